package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

/**
 * This class includes the api of CMS verification.
 * 
 */
public class CMSVerify {
    /**
     * Returned unchanged by getVersion().
     */
    private static final String VERSION = "Signature Verify CBB Library 23.0.0";
    /**
     * CertCtx stores certificate information.
     */
    private final CertCtx certCtx = new CertCtx();
    /**
     * When true, the TSA certificate goes through the same key-usage and PkiValidator trust checks
     * as the signer. When false, only its validity at the timestamp time and its issuing CA are
     * checked. reSet() restores true.
     */
    private boolean checkTsaSignatureCrl = true;
    /**
     * Rebuilt from certCtx on every verify() call, so inputs added after construction are picked
     * up.
     */
    private InternalCmscbbConf conf;

    static {
        // Replace the BC provider with one that maps ECDSA signature names to
        // EC algorithm parameters.
        Security.addProvider(new BouncyCastleProvider());
        // The removal below must come before this add: addProvider ignores a provider whose name
        // is already installed, so the aliased instance would otherwise never be registered.
        BouncyCastleProvider prov = new BouncyCastleProvider();
        // Lets AlgorithmParameters lookups made by ECDSA signature name resolve to the EC
        // parameters implementation.
        prov.addAlgorithm("Alg.Alias.AlgorithmParameters.SHA256WITHECDSA", "EC");
        prov.addAlgorithm("Alg.Alias.AlgorithmParameters.SHA384WITHECDSA", "EC");
        prov.addAlgorithm("Alg.Alias.AlgorithmParameters.SHA512WITHECDSA", "EC");
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(prov);
    }

    /**
     * Construct a CMSVerify object that initializes necessary information.
     */
    public CMSVerify() {
        // Every input starts empty here and must be supplied through the setters before verify().
        this((String) null, null, null, null);
    }

    /**
     * Construct a CMSVerify object that intializes necessary information.
     * 
     * @param sigFile File path that stores signature data. The data should be
     *            DER-encoded ASN.1 data. Usually, signature data is with PEM
     *            format and DER encoded. x509 signature is without PEM format.
     * @param srcFile File path that stores source data.
     * @param crtFiles Arranged by the order from the leaf certificate to the
     *            root certificate. The certificate files should be DER-encoded
     *            binary files and cannot contain the PEM format.
     * @param crlFiles Certificate revocation list file paths. The CRL files
     *            should be DER-encoded binary files and cannot contain the PEM
     *            format.
     */
    public CMSVerify(String sigFile, String srcFile, String[] crtFiles, String[] crlFiles) {
        certCtx.setSigFile(sigFile);
        certCtx.setSrcFile(srcFile);

        setCertAndCrlFiles(crtFiles, crlFiles);
    }

    /**
     * Construct a CMSVerify object that initializes necessary information.
     * 
     * @param sigData Signature data to be verified, which must be DER-encoded
     *            binary data and cannot contain the PEM format. Usually,
     *            signature data is with PEM format and DER encoded. x509
     *            signature is without PEM format.
     * @param srcFile File path that stores source data.
     * @param crtFiles Arranged by the order from the leaf certificate to the
     *            root certificate. The certificate files should be DER-encoded
     *            binary files and cannot contain the PEM format.
     * @param crlFiles Certificate revocation list file paths. The CRL files
     *            should be DER-encoded binary files and cannot contain the PEM
     *            format.
     */
    public CMSVerify(byte[] sigData, String srcFile, String[] crtFiles, String[] crlFiles) {
        certCtx.setSigData(sigData);
        certCtx.setSrcFile(srcFile);

        setCertAndCrlFiles(crtFiles, crlFiles);
    }

    /**
     * Construct a CMSVerify object that intializes necessary information.
     * 
     * @param sigFile File path that stores signature data. The data should be
     *            DER-encoded ASN.1 data. Usually, signature data is with PEM
     *            format and DER encoded. x509 signature is without PEM format.
     * @param srcInputStream Source data to be signed.
     * @param offset Offset of source data.
     * @param length Length of source data.
     * @param crtFiles Arranged by the order from the leaf certificate to the
     *            root certificate. The certificate files should be DER-encoded
     *            binary files and cannot contain the PEM format.
     * @param crlFiles Certificate revocation list file paths. The CRL files
     *            should be DER-encoded binary files and cannot contain the PEM
     *            format.
     */
    public CMSVerify(String sigFile, InputStream srcInputStream, long offset, long length, String[] crtFiles,
            String[] crlFiles) {
        certCtx.setSigFile(sigFile);
        certCtx.setSrcInputStream(srcInputStream, offset, offset + length - 1);

        setCertAndCrlFiles(crtFiles, crlFiles);
    }

    /**
     * Construct a CMSVerify object that initializes necessary information.
     * 
     * @param sigData Signature data to be verified, which must be DER-encoded
     *            binary data and cannot contain the PEM format. Usually,
     *            signature data is with PEM format and DER encoded. x509
     *            signature is without PEM format.
     * @param srcInputStream Source data to be signed.
     * @param offset Offset of source data.
     * @param length Length of source data.
     * @param crtFiles Arranged by the order from the leaf certificate to the
     *            root certificate. The certificate files should be DER-encoded
     *            binary files and cannot contain the PEM format.
     * @param crlFiles Certificate revocation list file paths. The CRL files
     *            should be DER-encoded binary files and cannot contain the PEM
     *            format.
     */
    public CMSVerify(byte[] sigData, InputStream srcInputStream, long offset, long length, String[] crtFiles,
            String[] crlFiles) {
        certCtx.setSigData(sigData);
        certCtx.setSrcInputStream(srcInputStream, offset, offset + length - 1);

        setCertAndCrlFiles(crtFiles, crlFiles);
    }

    /**
     * Get the version of the Signature Verify CBB Library.
     * 
     * @return Version of the Signature Verify CBB Library.
     */
    public static String getVersion() {
        return VERSION;
    }

    // Set the file path of the certificate and CRL file.
    private void setCertAndCrlFiles(String[] crtFiles, String[] crlFiles) {
        // Null arrays are skipped. Entries are appended in the given order to any already present,
        // so repeated calls accumulate paths.
        if (crtFiles != null) {
            for (String crtFile : crtFiles) {
                certCtx.getCrtFiles().add(crtFile);
            }
        }

        if (crlFiles != null) {
            for (String crlFile : crlFiles) {
                certCtx.getCrlFiles().add(crlFile);
            }
        }
    }

    public SignatureType getSignatureType() {
        return certCtx.getSignatureType();
    }

    public void setSignatureType(SignatureType signatureType) {
        certCtx.setSignatureType(signatureType);
    }

    /**
     * Add an expected purpose OID.
     * 
     * @param usage The OID to be added. It cannot be NULL.
     */
    public void addExpectedPurposeId(String usage) {
        certCtx.addExpectedPurposeId(usage);
    }

    public void setCheckTsaEndEntryByCrl(boolean checkTsaSignatureCrl) {
        this.checkTsaSignatureCrl = checkTsaSignatureCrl;
    }

    /**
     * Clears all inputs and the parsed configuration and restores the default TSA check mode, so
     * one instance can verify another message.
     */
    public void reSet() {
        certCtx.reset();
        if (conf != null) {
            conf.cleanUp();
        }
        checkTsaSignatureCrl = true;
    }
    /**
     * Get CRL file paths from certificate chain.
     * 
     * @return CRL file paths.
     */
    public String[] getCrlFile() {
        List<String> crlFiles = certCtx.getCrlFiles();
        // Returns a new array; changing it does not alter the stored list.
        return crlFiles.toArray(new String[crlFiles.size()]);
    }

    /**
     * Get certificate file paths from certificate chain.
     * 
     * @return Certificate chain file paths.
     */
    public String[] getCrtFile() {
        List<String> crtFiles = certCtx.getCrtFiles();
        return crtFiles.toArray(new String[crtFiles.size()]);
    }

    /**
     * Obtains the file path of source data.
     * 
     * @return File path of source data.
     */
    public String getSrcFile() {
        return certCtx.getSrcFile();
    }

    /**
     * Configure the function of verifying file information.
     * 
     * @param file File path of source data. The file should be DER-encoded
     *            binary data and cannot contain the PEM format.
     */
    public void setSrcFile(String file) {
        certCtx.setSrcFile(file);
    }

    public void setSrcInputStream(InputStream input) throws IOException {
        certCtx.setSrcInputStream(input, 0, input.available() - 1);
    }

    public void setSrcInputStream(InputStream input, long offset, long length) {
        certCtx.setSrcInputStream(input, offset, offset + length - 1);
    }

    /**
     * Add a certificate revocation list file path.
     * 
     * @param file CRL file path.
     */
    public void addCrlFile(String file) {
        certCtx.getCrlFiles().add(file);
    }

    public void addCrtData(byte[] crtData) {
        // Stores a copy, so later changes to the caller's array have no effect. A null argument
        // throws NullPointerException.
        certCtx.getCrtDatas().add(crtData.clone());
    }

    /**
     * Set certificate file paths in sequence. The certificate file paths start
     * from the leaf certificate and end with the root certification.
     * 
     * @param file Certificate file paths start from the leaf certificate and
     *            end with the root certification. The certificate file should
     *            be DER-encoded binary file and cannot contain the PEM format.
     */
    public void addCrtFile(String file) {
        certCtx.getCrtFiles().add(file);
    }

    public void addCrlData(byte[] crlData) {
        certCtx.getCrlDatas().add(crlData.clone());
    }

    /**
     * Set signature data.
     * 
     * @param file Signature data to be signed, which must be DER-encoded binary
     *            file and cannot contain the PEM format. Usually, signature
     *            data is with PEM format and DER encoded. x509 signature is
     *            without PEM format.
     */
    public void setSigFile(String file) {
        certCtx.setSigFile(file);
    }

    /**
     * Get signature data.
     * 
     * @return Signature data.
     */
    public byte[] getSigData() throws AnnotatedException {
        return certCtx.getSigData();
    }

    /**
     * Set signature data.
     * 
     * @param data Signature data to be signed, which must be DER-encoded binary
     *            file and cannot contain the PEM format. Usually, signature
     *            data is with PEM format and DER encoded. x509 signature is
     *            without PEM format.
     */
    public void setSigData(byte[] data) {
        certCtx.setSigData(data);
    }

    /**
     * Verify cms data.
     * 
     * @return Verification result. The value true indicates that the
     *         verification is successful; the value false indicates that the
     *         verification fails.
     * @throws GeneralSecurityException
     * @throws CMSException
     * @throws OperatorCreationException
     * @throws TSPException
     */
    public boolean verify()
            throws GeneralSecurityException, AnnotatedException, CMSException, OperatorCreationException, TSPException {
        // Parsing the certificate.
        try {
            // Parsing errors from the configured certificates and CRLs are rethrown carrying only
            // the message text.
            conf = new InternalCmscbbConf(certCtx);
        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getMessage());
        }
        // Detached signature: the source data is supplied separately from the signature.
        CMSSignedData cms = new CMSSignedData(certCtx.getSrcData(), certCtx.getSigData());

        SignerInformation signer;
        X509CertificateHolder signCertHolder;

        try {
            signer = checkSignedData(cms);
            // Besides returning the signer certificate, this loads the embedded certificates and
            // CRLs into conf, which the chain check below relies on.
            signCertHolder = extractCertsAndCrl(cms, signer.getSID());

            PkiValidator pkiValidator = new PkiValidator(this.conf);
            // Check end cert valid start
            List<CrlWrapper> crlsWrappers = conf.getCrlWrappers();
            // Starts as OK; the TSA check and the signer check both write into this same result.
            ValidationResult res = new ValidationResult();
            res.setErrorCode(CmscbbErr.OK);
            // Must run before the signer chain check. When a timestamp is present, it sets the
            // validator's verification time to the timestamp's generation time, and that time also
            // applies to the check of the signer's chain. It also adds the TSA's certificates and
            // CRLs to conf.
            getDate(signer, pkiValidator,res,crlsWrappers);

            CertWrapper signCertWrapper = new CertWrapper(signCertHolder);
            // false selects the purposes configured through addExpectedPurposeId, not time
            // stamping.
            CmscbbErr ret = checkCertUsage(false, signCertWrapper);
            if (ret != CmscbbErr.OK) {
                throw new CMSException(ret.toString());
            }
            pkiValidator.checkTrustOfSignerCert(res ,false, signCertWrapper, crlsWrappers);
            // Check end cert valid end.
            checkRes(res);
        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getErrorCode() + e.getErrorMessage());
        }

        // Only this last step can return false; every earlier failure is thrown as an exception.
        SignerInformationVerifier siv = CommonUtil.genVerifier(signCertHolder);
        return signer.verify(siv);
    }

    /**
     * Remove the self-signed certificate from the on-board certificate. Then,
     * Add certificate chain and CRL chain to the internal certificate
     * collection and CRL collection.
     */
    private X509CertificateHolder extractCertsAndCrl(CMSSignedData cms, SignerId sid)
            throws AnnotatedException, GeneralSecurityException,CmsValidationException {
        // Add CRL chain to the internal CRL collection.
        Store<X509CRLHolder> crlsHolderTemp = cms.getCRLs();
        // Guards the unchecked cast below.
        if (!(crlsHolderTemp instanceof CollectionStore<?>)) {
            throw new AnnotatedException("Type conversion error!");
        }
        CollectionStore<X509CRLHolder> crlStore = (CollectionStore<X509CRLHolder>) crlsHolderTemp;
        for (X509CRLHolder holder : crlStore) {
            conf.addCrlToMap(holder);
        }

        // Add certificate chain to the internal certificate collection and
        // remove the self-signed certificate, but keep the terminal
        // certificate.
        X509CertificateHolder endCert = null;
        Store<X509CertificateHolder> certsHolderTemp = cms.getCertificates();
        if (!(certsHolderTemp instanceof CollectionStore<?>)) {
            throw new AnnotatedException("Type conversion error!");
        }
        CollectionStore<X509CertificateHolder> certsHolderStore = (CollectionStore<X509CertificateHolder>) certsHolderTemp;
        for (X509CertificateHolder cert : certsHolderStore) {
            // Self-issued certificates carried in the message are never added, even if they match
            // the signer id. In that case the signer certificate comes from the fallback lookup
            // below.
            if (CommonUtil.isSelfIssued(CommonUtil.coverte(cert))) {
                continue;
            }
            conf.addCertToList(cert);
            // If several certificates match, the last one wins.
            if (sid.match(cert)) {
                endCert = cert;
            }
        }

        if (endCert != null) {
            return endCert;
        }

        // The signer certificate is not in the message, so it is looked up among the certificates
        // already held in conf.
        return conf.getSignCert(sid).getCert();
    }

    /**
     * Used for both the main signature and the timestamp token. Exactly one SignerInfo is
     * accepted. The digest check runs on the first signer before the count is checked, so a hash
     * mismatch is reported ahead of a multiple-signer error.
     */
    private SignerInformation checkSignedData(CMSSignedData cms) throws AnnotatedException {
        Collection<SignerInformation> signersCollection = cms.getSignerInfos().getSigners();
        Iterator<SignerInformation> it = signersCollection.iterator();
        // An empty signer set is rejected, not treated as vacuously valid.
        if (!it.hasNext()) {
            throw new AnnotatedException("CMS or Timestamp signature does not have signer information.");
        }
        SignerInformation signer = it.next();
        // (1)Check HashAlgID equals DigestAlgID in SignerInfo.
        CMSVerifyUtil.checkHashAlgo(signer.getDigestAlgorithmID(), cms.getDigestAlgorithmIDs());
        // (2)There must be one signerInfo.
        if (it.hasNext()) {
            throw new AnnotatedException(CmscbbErr.PKI_CMS_INVALID_NUM_SIGNER_INFO.toString());
        }
        // (3)Support check
        CMSVerifyUtil.checkSignedDataOid(cms.toASN1Structure().getContentType().getId(),
                signer.getEncryptionAlgOID());
        return signer;
    }

    private void getDate(SignerInformation signer,
                         PkiValidator pkiValidator, ValidationResult res,
                           List<CrlWrapper> crlsWrappers)
            throws TSPException, CMSException, AnnotatedException, OperatorCreationException,
            GeneralSecurityException {
        AttributeTable at = signer.getUnsignedAttributes();
        // No unsigned attributes, or none holding a timestamp, means no timestamp. Verification
        // time then stays at the validator's default, and no TSA check is made.
        if (at != null) {
            Attribute signatureTimeStampAttr = at.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            ASN1Set signatureTimeStampToken = signatureTimeStampAttr == null ? null
                    : signatureTimeStampAttr.getAttrValues();
            if (signatureTimeStampToken != null) {
                // Only the first timestamp token is used; any further values are ignored.
                ASN1Encodable timeStampToken = signatureTimeStampToken.getObjectAt(0);
                getSignDate(timeStampToken, signer,
                        pkiValidator,res,crlsWrappers);
            }
        }
    }

    private void getSignDate(ASN1Encodable cms, SignerInformation signer,
                             PkiValidator pkiValidator,ValidationResult res,
                               List<CrlWrapper> crlsWrappers)
            throws CMSException, TSPException, AnnotatedException, GeneralSecurityException,
            OperatorCreationException {
        TimeStampToken timeStampToken;
        if (cms == null) {
            throw new AnnotatedException("ASN1Encodable is null.");
        }
        try {
            CMSSignedData tstCmsSignedData = new CMSSignedData(cms.toASN1Primitive().getEncoded());
            // Zero signers and more than one signer are reported with distinct error codes.
            if (tstCmsSignedData.getSignerInfos().size() == 0) {
                throw new TSPValidationException(CmscbbErr.PKI_TST_NO_SIGNER_INFO.toString());
            }
            if (tstCmsSignedData.getSignerInfos().size() > 1) {
                throw new TSPValidationException(CmscbbErr.PKI_TST_INVALID_NUM_SIGNER_INFO.toString());
            }
            timeStampToken = new TimeStampToken(tstCmsSignedData);
        } catch (IOException e) {
            // Encoding failures are wrapped with no message of their own.
            throw new AnnotatedException(null, e);
        }

        // The timestamp's message imprint covers the signer's signature value bytes, not the
        // signed content.
        checkTimeStamp(new CMSProcessableByteArray(signer.getSignature()),
                timeStampToken, pkiValidator,res,crlsWrappers);
    }

    private void checkTimeStamp(CMSTypedData signature,
                                TimeStampToken timeStampToken, PkiValidator pkiValidator,
                                ValidationResult res, List<CrlWrapper> crlsWrappers)
            throws AnnotatedException, OperatorCreationException, TSPException,
            GeneralSecurityException, CMSException {
        CMSSignedData timeStamp = timeStampToken.toCMSSignedData();
        // The token's own SignedData must also have one signer and consistent digest algorithms.
        checkSignedData(timeStamp);

        TimeStampTokenInfo tstInfo = timeStampToken.getTimeStampInfo();
        String oid = tstInfo.getHashAlgorithm().getAlgorithm().getId();
        // The message-imprint hash algorithm must be one accepted by CommonUtil.
        CommonUtil.checkAlgAlgorithm(oid);
        Date signDate;
        X509CertificateHolder tsaCertHolder;
        try {
            // TSA certificates and CRLs go into the same conf used for the main signer, so they
            // are also available to the signer's chain check.
            tsaCertHolder = extractCertsAndCrl(timeStamp, timeStampToken.getSID());
        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getErrorCode().toString());
        }
        signDate = tstInfo.getGenTime();

        // Every later validator check, including the signer chain in verify(), is evaluated at
        // this time.
        pkiValidator.setVerificationTime(signDate);

        if (checkTsaSignatureCrl) {
            try {
                CertWrapper tsaCert = new CertWrapper(tsaCertHolder);
                   // true requires the time-stamping purpose instead of the configured signer
                   // purposes.
                   CmscbbErr ret = checkCertUsage(true, tsaCert);
                if (ret != CmscbbErr.OK) {
                    throw new CMSException(ret.toString());
                }
                pkiValidator.checkTrustOfSignerCert(res,true,tsaCert, crlsWrappers);
                checkRes(res);
            } catch (CmsValidationException e) {
                throw new AnnotatedException(e.getErrorMessage());
            }
        } else {
            X509Certificate tsaCert = CommonUtil.coverte(tsaCertHolder);
            // The TSA certificate itself is checked only for validity at the timestamp time. Its
            // revocation is not checked in this branch.
            if (!tsaCertHolder.isValidOn(signDate)) {
                throw new CertPathBuilderException(CmscbbErr.PKI_CERT_DATETIME_EXPIRED.toString());
            }
            CMSVerifyTsUtil.checkTimestampCertChainWithoutEndCrl(timeStamp, signDate, tsaCert,
                    conf.getAllCert(), conf.getCrlMap());
        }
        
        // The token signature is validated first. Only then is the imprint compared against the
        // CMS signature bytes.
        SignerInformationVerifier siv = CommonUtil.genVerifier(tsaCertHolder);
        timeStampToken.validate(siv);
        CMSVerifyTsUtil.verifyTSPMatchCMS(siv, signature, timeStampToken);
    }

    private CmscbbErr checkCertUsage(boolean isTime, CertWrapper certWrapper) {
        // The extended key usage extension is mandatory. Without it the check fails even if no
        // purposes are expected.
        Extension extendKeyUsage = certWrapper.getCert().getExtension(Extension.extendedKeyUsage);
        if (extendKeyUsage == null) {
            return CmscbbErr.PKI_CERT_EXTENDKEYUSAGE;
        }
        ExtendedKeyUsage extendedKeyUsage = ExtendedKeyUsage.getInstance(extendKeyUsage.getParsedValue());
        if (isTime) {
            if (!extendedKeyUsage.hasKeyPurposeId(KeyPurposeId.id_kp_timeStamping)) {
                return CmscbbErr.PKI_CERT_UNMATCHED_PURPOSE;
            }
        } else {
            // Every configured purpose must be present. With an empty set, any certificate
            // carrying the extension passes this step.
            Set<KeyPurposeId> expectedKeyUsage = conf.getExpectedKeyUsages();
            for (KeyPurposeId keyPurposeId : expectedKeyUsage) {
                if (!extendedKeyUsage.hasKeyPurposeId(keyPurposeId)) {
                    return CmscbbErr.PKI_CERT_UNMATCHED_PURPOSE;
                }
            }
        }
        // Runs after the purpose checks, so a certificate failing both reports the purpose error.
        if (!certWrapper.hasUsages(KeyUsage.digitalSignature)) {
            return CmscbbErr.PKI_CERT_KEYUSAGE;
        }
        return CmscbbErr.OK;
    }

    /**
     * Turns any non-OK result into an exception; callers never inspect the result themselves.
     */
    private void checkRes(ValidationResult res) throws CertPathBuilderException {
        if (res.getErrorCode() !=CmscbbErr.OK) {        
            throw new CertPathBuilderException("Failed to build the certificate chain, error:" + res.toString()); 
        }
    }
}
