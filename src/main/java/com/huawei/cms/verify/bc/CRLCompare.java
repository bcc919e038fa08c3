/*
 * Verifies CRL bundles against root certificates taken from configured certificate files or
 * buffers, and then either classifies two bundles against each other or merges one bundle into a
 * local CRL file. loadRoot keeps only the self-signed certificates, and createAndVerifyNode
 * installs them as trust anchors in a CRLNode whose CRLs are checked before the node is used.
 * compare reduces two verified nodes to one of the four CRL_* codes, and updateLocalCrlFile
 * verifies an update bundle and writes either the bundle itself or its merge with the local file.
 * At least one certificate source must be added before either public method runs, because loadRoot
 * throws when none is set.
 */
package com.huawei.cms.verify.bc;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Compares CRL bundles and updates local CRL files.
 */
public class CRLCompare {
    /**
     * crl_same
     */
    public static final int CRL_SAME = 0;

    /**
     * crl_new
     */
    public static final int CRL_NEW = 1;

    /**
     * crl_old
     */
    public static final int CRL_OLD = 2;

    /**
     * crl_mix
     */
    public static final int CRL_MIX = 3;

    /**
     * Certificate file paths; each one is read again on every loadRoot call, so changes to a file
     * between calls take effect.
     */
    private final List<String> crtFiles = new ArrayList<>();

    /**
     * Raw certificate buffers. The constructor stores a copy, while addCrtData keeps the caller's
     * array as given.
     */
    private final List<byte[]> crtDatas = new ArrayList<>();

    static {
        // Runs once when the class loads and registers the BouncyCastle provider with the JCA for
        // the certificate and CRL operations that follow.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * CRLCompare
     *
     * @param buff certificate data
     */
    public CRLCompare(byte[] buff) {
        // A null buffer fails here with NullPointerException. The clone keeps later changes to the
        // caller's array from reaching the stored root data.
        crtDatas.add(buff.clone());
    }

    /**
     * CRLCompare
     */
    public CRLCompare() {

    }

    /**
     * CRLCompare
     *
     * @param crtPath certificate file path
     */
    public CRLCompare(String crtPath) {
        // A null path is ignored. If nothing else is added, loadRoot later throws because both
        // sources are empty.
        if (crtPath != null) {
            crtFiles.add(crtPath);
        }
    }

    /**
     * add Crt File
     * @param path crt path
     */
    public void addCrtFile(String path) {
        if (path != null) {
            crtFiles.add(path);
        }
    }

    /**
     * add Crt Buffer
     * @param buff crt buff
     */
    public void addCrtData(byte[] buff) {
        // Null and zero-length buffers are skipped, so they can never reach the parser in
        // loadRoot.
        if (buff != null && buff.length != 0) {
            crtDatas.add(buff);
        }
    }

    /**
     * The result can be empty without any error: files and buffers that parse but are not
     * self-signed are dropped silently. A failure to read a file or parse a buffer is thrown
     * instead.
     */
    private List<X509CertificateHolder> loadRoot()
        throws GeneralSecurityException, AnnotatedException, IOException {
        if (crtFiles.isEmpty() && crtDatas.isEmpty()) {
            throw new AnnotatedException("Certificate setting has conflict.");
        }

        List<X509CertificateHolder> roots = new ArrayList<>();

        for (String crt : crtFiles) {
            X509CertificateHolder certHolder = FileToX509.readCertHolder(crt);
            if (isRootCert(certHolder)) {
                roots.add(certHolder);
            }
        }
        for (byte[] certbuff : crtDatas) {
            // The buffer is parsed into a certificate by readCertBuf and then re-encoded into a
            // BouncyCastle holder, so both sources yield the same holder type.
            X509CertificateHolder certHolder = new X509CertificateHolder(
                FileToX509.readCertBuf(certbuff).getEncoded());
            if (isRootCert(certHolder)) {
                roots.add(certHolder);
            }
        }

        return roots;
    }

    /**
     * CertWrapper decides whether the certificate is self-signed. A CmsValidationException from
     * building the wrapper becomes an AnnotatedException that carries the error code text.
     */
    private boolean isRootCert(X509CertificateHolder certHolder)
        throws AnnotatedException {
        CertWrapper certWrapper = null;
        try {
            certWrapper = new CertWrapper(certHolder);
        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getErrorCode().toString());
        }
        return certWrapper.isSelfSigned();
    }

    /**
     * Every root is added as a trust anchor before the node is created, and checkCRLs fills the
     * node's maps. The CRLNode query methods throw until this check has run.
     */
    private CRLNode createAndVerifyNode(String crlPath,
        List<X509CertificateHolder> roots, boolean isContainCa)
        throws GeneralSecurityException, AnnotatedException,
        CmsValidationException {
        InternalCmscbbConf conf = new InternalCmscbbConf(crlPath);

        // Set the trusted anchor point.
        for (X509CertificateHolder certHolder : roots) {
            conf.addTrustAnchor(certHolder);
        }
        CRLNode crlNode = new CRLNode(isContainCa, conf);
        crlNode.checkCRLs();
        return crlNode;
    }

    /**
     * compare crl
     * @param path1 path1
     * @param path2 path2
     * @return result
     * @throws AnnotatedException anno
     * @throws GeneralSecurityException se
     */
    public int compare(String path1, String path2)
        throws AnnotatedException, GeneralSecurityException {


        // Both nodes are built in one try block, so IO and validation failures surface as
        // AnnotatedException. The roots are loaded once and shared by both nodes.
        CRLNode node1 = null;
        CRLNode node2 = null;
        try {
            List<X509CertificateHolder> roots = loadRoot();
            node1 = createAndVerifyNode(path1, roots, true);
            node2 = createAndVerifyNode(path2, roots, true);
        } catch (IOException e) {
            throw new AnnotatedException("Failed to parse the certificate.");

        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getMessage());
        }

        // Duplicate CRL issuers in either bundle settle the result as CRL_MIX before any update
        // time is looked at.
        if (node1.isHasDuplicateCrlIssuer() || node2.isHasDuplicateCrlIssuer()) {
            return CRL_MIX;
        }
        // The result is seen from node1's side: it compares the thisUpdate of each CRL in node1
        // with node2's CRL from the same issuer.
        int res = node1.compareUpdateTime(node2);

        if (res == CRL_SAME) {
            int crlCount1 = node1.getConf().getCrlMap().size();
            int crlCount2 = node2.getConf().getCrlMap().size();
            // Determine the update time based on the number of CRLs issued by the CA.
            if (crlCount1 != crlCount2) {
                // The tie-break happens only when the times compare as equal. For example, 3 CRLs
                // in node1 and 2 in node2 give CRL_NEW, and 2 against 3 give CRL_OLD.
                res = crlCount1 > crlCount2 ? CRL_NEW : CRL_OLD;
            }
        }

        // node2 is passed as the node checked strictly and node1 as the other node.
        return checkPublishCrl(res, node2, node1);
    }

    /**
     * For CRL_NEW, each issuer in strictVerNode that otherNode lacks is checked against
     * otherNode's root CRLs. For CRL_SAME, CRL_OLD and CRL_MIX the roles are swapped. A failed
     * check downgrades the result to CRL_MIX, and an incoming CRL_MIX stays CRL_MIX either way.
     */
    private int checkPublishCrl(int res, CRLNode strictVerNode,
        CRLNode otherNode)
        throws AnnotatedException {
        int result = res;
        if (result == CRL_NEW) {
            if (!strictVerNode.checkCRLIssuer(otherNode)) {
                result = CRL_MIX;
            }
        } else {
            if (!otherNode.checkCRLIssuer(strictVerNode)) {
                result = CRL_MIX;
            }
        }
        return result;
    }

    private List<byte[]> updateLocalList(List<X509Certificate> caCrlCerts,
        List<X509CRL> caCrls, List<X509CertificateHolder> roots, String crlPath,
        boolean isContainCa)
        throws GeneralSecurityException, AnnotatedException, IOException,
        CmsValidationException {
        // The existing local file is verified as its own node, using the caller's isContainCa,
        // before anything is merged into it.
        CRLNode oldNode = createAndVerifyNode(crlPath, roots, isContainCa);
        if (oldNode.isHasDuplicateCrlIssuer()) {
            throw new AnnotatedException(
                "there are duplicate crls in the localCrl.");
        }

        for (X509CRL newCrl : caCrls) {
            // Each incoming CRL is merged in the bundle's order. updateCrl replaces a stored CRL
            // from the same issuer only when the incoming one compares equal or newer.
            oldNode.updateCrl(newCrl);
        }
        return oldNode.getUpdateCrlList(caCrlCerts);
    }

    /**
     * This path is used only when the local file is empty. All bundle CRLs are encoded in order,
     * followed by the CA certificates that isCaCert accepts when isContainCa is set; nothing is
     * compared with local content.
     */
    private List<byte[]> convertBundleToList(List<X509Certificate> caCrlCerts,
        List<X509CRL> caCrls, boolean isContainCa)
        throws CRLException, CertificateEncodingException {
        List<byte[]> crlBytes = new ArrayList<>();
        for (X509CRL crl : caCrls) {
            crlBytes.add(crl.getEncoded());
        }
        // Also include the CA certificates when requested.
        if (isContainCa) {
            for (X509Certificate certCrl : caCrlCerts) {
                if (CrlCompareUtil.isCaCert(certCrl)) {
                    crlBytes.add(certCrl.getEncoded());
                }
            }
        }
        return crlBytes;
    }

    private void updateLocalCrl(List<X509Certificate> caCrlCerts,
        List<X509CRL> caCrls,
        List<X509CertificateHolder> roots, String crlPath, boolean isContainCa)
        throws
        GeneralSecurityException,
        AnnotatedException, IOException, CmsValidationException {

        List<byte[]> crlBytes;

        // An empty local file receives the bundle directly, while a non-empty one is verified and
        // merged.
        if (CommonUtil.fileIsEmpty(crlPath)) {
            crlBytes = convertBundleToList(caCrlCerts, caCrls, isContainCa);
        } else {
            crlBytes = updateLocalList(caCrlCerts, caCrls, roots, crlPath,
                isContainCa);
        }
        // The local file is rewritten with the encoded CRLs and certificates built above.
        CommonUtil.updateFile(crlPath, crlBytes);
    }

    /**
     * updateLocalCrl
     * @param crlPath crlPath
     * @param localPath local path
     * @param isContainCa is contain ca
     * @throws AnnotatedException an
     * @throws GeneralSecurityException ge
     */
    public void updateLocalCrlFile(String crlPath, String localPath,
        boolean isContainCa)
        throws AnnotatedException, GeneralSecurityException {

        // crlPath is only checked for null here, and its readability shows up later while the node
        // is built. localPath must already exist even when it is empty.
        if (crlPath == null || localPath == null || !(new File(localPath)
            .exists())) {
            throw new AnnotatedException("file is not exsit!");
        }

        try {
            List<X509CertificateHolder> roots = loadRoot();
            // The update bundle is always verified with isContainCa set to true, whatever the
            // caller passed. The parameter affects only the local node and the written output.
            CRLNode node = createAndVerifyNode(crlPath, roots, true);
            if (node.isHasDuplicateCrlIssuer()) {
                throw new AnnotatedException(
                    "there are duplicate crls in the updateCrl.");
            }
            // Only the certificates and CRLs of the verified update bundle are passed on, together
            // with the same roots, to the local merge.
            this.updateLocalCrl(node.getConf().getX509Certs(),
                node.getConf().getX509CRLs(), roots, localPath, isContainCa);
        } catch (IOException | CmsValidationException e) {
            throw new AnnotatedException(e.getMessage());
        }
    }
}
