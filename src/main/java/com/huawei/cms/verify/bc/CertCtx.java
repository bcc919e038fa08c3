/*
 * Collects the inputs of one signature verification: the signature as a path or bytes, the signed
 * content as a file or a stream range, certificate and CRL sources, and the expected key purposes.
 * The getters resolve these when called: getSigData prefers the file, getSrcData prefers the
 * stream, and an empty purpose set means code signing. reset clears every field so one context can
 * be reused.
 */
package com.huawei.cms.verify.bc;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.jce.provider.AnnotatedException;

/**
 * CertCtx
 */
public class CertCtx {
    /**
     * When both are set, the file path takes precedence over sigData.
     */
    private String sigFile;

    private byte[] sigData;

    private String srcFile;

    /**
     * When set, the stream replaces srcFile as the signed content, limited to the range from
     * startIndex to endIndex.
     */
    private InputStream srcInputStream;

    private long startIndex;

    private long endIndex;

    private List<String> crtFiles;

    private List<byte[]> crtDatas;

    private List<String> crlFiles;

    private List<byte[]> crlDatas;

    /**
     * Holds the expected key-purpose OID strings; an empty set stands for code signing in
     * getExpectedPurposeIds.
     */
    private Set<String> expectedPurposeIds;

    /**
     * CertCtx
     */
    public CertCtx() {
        crtFiles = new ArrayList<>();
        crtDatas = new ArrayList<>();
        crlFiles = new ArrayList<>();
        crlDatas = new ArrayList<>();
        expectedPurposeIds = new HashSet<>();
    }

    public void setSigFile(String sigFile) {
        this.sigFile = sigFile;
    }

    /**
     * get sig data
     *
     * @return sig data
     * @throws AnnotatedException when signature data is null
     */
    public byte[] getSigData() throws AnnotatedException {
        if (sigFile == null && sigData == null) {
            throw new AnnotatedException(
                "signature data is null, pls set signature data");
        }
        // A non-null path wins even when bytes were also set, and the signature is read again on
        // every call.
        if (sigFile != null) {
            return FileToX509.readSigFile(sigFile);
        }
        return FileToX509.readSigData(sigData);
    }

    public void setSigData(byte[] sigData) {
        // A null array throws NullPointerException here. The copy keeps later changes by the
        // caller out of the stored signature.
        this.sigData = sigData.clone();
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String file) {
        this.srcFile = file;
    }

    /**
     * get source data file
     * @return CMSProcessable
     * @throws AnnotatedException when set source data file is null
     */
    public CMSProcessable getSrcData() throws AnnotatedException {
        if (srcFile == null && srcInputStream == null) {
            throw new AnnotatedException("src data is null, pls set src data");
        }
        CMSProcessable srcData;
        // The stream is used whenever it is set, even if srcFile is also set.
        if (srcInputStream == null) {
            srcData = new CMSProcessableFile(new File(srcFile));
        } else {
            srcData = new CMSProcessableInputStreamImpl(srcInputStream,
                startIndex,
                endIndex);
        }
        return srcData;
    }

    public void setSrcInputStream(InputStream srcInputStream, long startIndex,
        long endIndex) {
        // Only the reference is stored; the stream is neither read nor closed here.
        this.srcInputStream = srcInputStream;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public List<String> getCrtFiles() {
        // Returns the live list, so callers register certificate files by adding to it directly.
        return crtFiles;
    }

    public List<byte[]> getCrtDatas() {
        return crtDatas;
    }

    public List<String> getCrlFiles() {
        return crlFiles;
    }

    public List<byte[]> getCrlDatas() {
        return crlDatas;
    }

    SignatureType getSignatureType() {
        // The release OID selects release signing no matter which other purpose IDs are present.
        if (expectedPurposeIds
            .contains(HuaweiObjectIdentifiers.ID_HW_KP_RELEASE_SIGNING.toString())) {
            return SignatureType.RELEASE_SIGNATURE;
        } else {
            return SignatureType.INTEGRITY_SIGNATURE;
        }
    }

    /**
     * set signatureType
     * @param signatureType SignatureType
     */
    public void setSignatureType(SignatureType signatureType) {
        // Only RELEASE_SIGNATURE changes state. Any other value neither adds an ID nor removes a
        // release ID added earlier.
        if (signatureType == SignatureType.RELEASE_SIGNATURE) {
            this.expectedPurposeIds.add(HuaweiObjectIdentifiers.ID_HW_KP_RELEASE_SIGNING.toString());
        }
    }

    /**
     * add ExpectedPurposeId
     * @param purposeId oid string
     */
    public void addExpectedPurposeId(String purposeId) {
        this.expectedPurposeIds.add(purposeId);
    }

    Set<String> getExpectedPurposeIds() {
        // When the set is empty, each call returns a new set holding only the code-signing OID;
        // otherwise it returns the live set.
        if (expectedPurposeIds.isEmpty()) {
            return new HashSet<>(Arrays.asList(KeyPurposeId.id_kp_codeSigning.toString()));
        } else {
            return expectedPurposeIds;
        }
    }

    /**
     * reset certificate context
     */
    public void reset() {
        this.sigFile = null;
        this.sigData = null;
        this.srcFile = null;
        this.srcInputStream = null;
        this.startIndex = 0;
        this.endIndex = 0;
        // The lists are cleared in place, so lists obtained earlier through the getters are
        // emptied as well.
        this.crtFiles.clear();
        this.crtDatas.clear();
        this.crlFiles.clear();
        this.crlDatas.clear();
        this.expectedPurposeIds.clear();
    }
}
