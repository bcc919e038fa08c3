/*
 * Wraps a parsed X.509 certificate and precomputes the values that chain building compares: key
 * identifiers, key usage, basic constraints, signature algorithm, a link-cert flag, self-signed
 * status and a SHA-256 fingerprint, which alone decides equals and hashCode. It also carries three
 * mutable slots, the signature result, status result and issuer certificate, which other code
 * fills in and CertPath reads. isCertIssuer decides from constraints, names, key identifiers and
 * dates whether this certificate could have issued another, and verifySignature checks the real
 * signature with this certificate's public key.
 */
package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.operator.ContentVerifierProvider;

public class CertWrapper {

    private final X509CertificateHolder cert;

    /**
     * Digest of the full DER encoding; it is the identity of the wrapper.
     */
    private final byte[] sha256Fp;

    /**
     * Null when the certificate has no authority key identifier extension.
     */
    private final byte[] aki;

    /**
     * Null when the certificate has no subject key identifier extension.
     */
    private final byte[] ski;

    private final KeyUsage keyUsage;

    private final BasicConstraints basicConstraints;

    /**
     * Null when Algorithm.ofAlgId does not recognise the signature algorithm.
     */
    private final Algorithm certSignAlgo;

    /**
     * Set only from whether the link-cert extension is present; its content is not read.
     */
    private final boolean linkCert;

    private final boolean selfSigned;

    /**
     * Null means not yet checked; CertPath reads null as incomplete and any code other than OK as
     * failure.
     */
    private CmscbbErr sigVerification;

    /**
     * Same null, OK and failure meaning as sigVerification, for the status check.
     */
    private CmscbbErr statusVerification;

    /**
     * Not set by the constructor; stays null until setIssuerCert is called.
     */
    private CertWrapper issuerCert;

    /**
     * Bytes that cannot be parsed as a certificate raise PKI_CERT_DECODE.
     */
    public CertWrapper(byte[] encoded) throws CmsValidationException, AnnotatedException {
        this(toX509CertificateHolder(encoded));
    }

    /**
     * Requires both the key usage and basic constraints extensions; when either is missing,
     * AnnotatedException propagates out. An IOException while reading extension contents or the
     * encoding becomes PKI_CERT_DECODE.
     */
    public CertWrapper(X509CertificateHolder cert) throws CmsValidationException, AnnotatedException {
        CommonUtil.requireNonNull(cert, "cert");
        this.cert = cert;
        try {
            Extension skiExtn = cert.getExtension(Extension.subjectKeyIdentifier);
            this.ski = skiExtn == null ? null : ASN1OctetString.getInstance(skiExtn.getParsedValue()).getOctets();
            Extension akiExtn = cert.getExtension(Extension.authorityKeyIdentifier);
            this.aki = akiExtn == null ? null
                : AuthorityKeyIdentifier.getInstance(akiExtn.getParsedValue()).getKeyIdentifier();
            this.keyUsage = KeyUsage.getInstance(getNonNullExtension(Extension.keyUsage).getParsedValue());
            this.basicConstraints = BasicConstraints
                .getInstance(getNonNullExtension(Extension.basicConstraints).getParsedValue());
            this.certSignAlgo = Algorithm.ofAlgId(cert.getSignatureAlgorithm()).orElse(null);
            this.linkCert = cert.getExtension(HuaweiObjectIdentifiers.ID_HW_EXT_LINKCERT) != null;
            // Must stay after the ski, aki and cert assignments, because isSelfSignedCert reads
            // ski and aki and verifySignature(this) reads cert.
            this.selfSigned = isSelfSignedCert(cert);
            this.sha256Fp = HashAlgorithm.SHA256.hash(cert.getEncoded());
        } catch (IOException e) {
            throw new CmsValidationException(CmscbbErr.PKI_CERT_DECODE, e.getMessage());
        }
    }

    private static X509CertificateHolder toX509CertificateHolder(byte[] encoded) throws CmsValidationException {
        try {
            return new X509CertificateHolder(encoded);
        } catch (IOException e) {
            throw new CmsValidationException(CmscbbErr.PKI_CERT_DECODE, e.getMessage());
        }
    }

    /**
     * Used only for the two extensions this class cannot work without.
     */
    private Extension getNonNullExtension(ASN1ObjectIdentifier value) throws AnnotatedException {
        Extension ext = this.cert.getExtension(value);
        if (ext != null) {
            return ext;
        }
        throw new AnnotatedException("Certificate does not have keyUsage.");
    }

    /**
     * Three tests in turn: subject equals issuer; when an AKI is present it must equal the SKI
     * byte for byte, which fails if the SKI is absent; and the signature must verify under the
     * certificate's own public key. With matching names and no AKI, only the signature decides.
     */
    private boolean isSelfSignedCert(X509CertificateHolder ch) {
        boolean selfIssued = ch.getSubject().equals(ch.getIssuer());
        if (selfIssued && this.aki != null) {
            selfIssued = Arrays.equals(this.ski, this.aki);
        }
        return selfIssued && verifySignature(this);
    }

    public boolean isCA() {
        return this.basicConstraints.isCA();
    }

    public byte[] getSha256Fp() {
        return this.sha256Fp.clone();
    }

    public boolean isValidOn(Date date) {
        return this.cert.isValidOn(date);
    }

    public boolean isSelfSigned() {
        return this.selfSigned;
    }

    /**
     * Returns an empty array rather than null when absent, and a clone otherwise, so callers
     * cannot change the stored bytes.
     */
    public byte[] getAki() {
        return this.aki == null ? new byte[0] : this.aki.clone();
    }

    public byte[] getSki() {
        return this.ski == null ? new byte[0] : this.ski.clone();
    }

    public Algorithm getCertSignAlgo() {
        return this.certSignAlgo;
    }

    /**
     * Passes the bit mask straight to KeyUsage.hasUsages.
     */
    public boolean hasUsages(int usage) {
        return this.keyUsage.hasUsages(usage);
    }

    public BasicConstraints getBasicConstraints() {
        return basicConstraints;
    }

    public X500Name getIssuer() {
        return this.cert.getIssuer();
    }

    public X500Name getSubject() {
        return this.cert.getSubject();
    }

    public BigInteger getSerialNumber() {
        return this.cert.getSerialNumber();
    }

    public boolean matchSubjectKeyIdentifier(byte[] skiExtnValue) {
        return Arrays.equals(skiExtnValue, this.ski);
    }

    public CmscbbErr getSigVerification() {
        return sigVerification;
    }

    public void setSigVerification(CmscbbErr sigVerification) {
        this.sigVerification = sigVerification;
    }

    public CmscbbErr getStatusVerification() {
        return statusVerification;
    }

    public void setStatusVerification(CmscbbErr statusVerification) {
        this.statusVerification = statusVerification;
    }

    public Date getNotBefore() {
        return this.cert.getNotBefore();
    }

    public Date getNotAfter() {
        return this.cert.getNotAfter();
    }

    public X509CertificateHolder getCert() {
        return cert;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return cert.getSubjectPublicKeyInfo();
    }

    public boolean isLinkCert() {
        return linkCert;
    }

    public CertWrapper getIssuerCert() {
        return issuerCert;
    }

    public void setIssuerCert(CertWrapper issuerCert) {
        this.issuerCert = issuerCert;
    }

    /**
     * Checks run in order and the first failure returns false: CA flag, keyCertSign usage, path
     * length, the target's issuer name equal to this subject, this SKI equal to the target's AKI,
     * and this certificate valid at the target's notBefore. A target without an AKI yields an
     * empty array, which never equals a stored SKI that is null or non-empty, so such a target is
     * never accepted.
     */
    public boolean isCertIssuer(CertWrapper target) {
        if (!this.basicConstraints.isCA()) {
            return false;
        }
        if (!this.hasUsages(KeyUsage.keyCertSign)) {
            return false;
        }
        if (this.thisPathLenSmaller(target)) {
            return false;
        }
        if (!target.getIssuer().equals(this.getSubject())) {
            return false;
        }
        if (!this.matchSubjectKeyIdentifier(target.getAki())) {
            return false;
        }
        return this.cert.isValidOn(target.getNotBefore());
    }

    /**
     * A CA target with pathLen n needs this certificate to allow at least n + 1, a non-CA target
     * needs at least 0, and an absent constraint counts as Integer.MAX_VALUE. Example: target
     * pathLen 0 requires 1, so an issuer with pathLen 0 gives 0 < 1 and is rejected; an unlimited
     * target accepts only an unlimited issuer.
     */
    private boolean thisPathLenSmaller(CertWrapper cert) {
        int intermediateMaxPathLen = 0;
        if (cert.getBasicConstraints().isCA()) {
            BigInteger pathLenCt = cert.basicConstraints.getPathLenConstraint();
            intermediateMaxPathLen = pathLenCt == null ? Integer.MAX_VALUE : pathLenCt.intValue() + 1;
        }
        BigInteger pathLen = this.basicConstraints.getPathLenConstraint();
        return (pathLen == null ? Integer.MAX_VALUE : pathLen.intValue()) < intermediateMaxPathLen;
    }

    /**
     * 用本证书的公钥验证目标证书的签名
     *
     * @param cert 目标验证证书
     * @return true 验签通过 false 验签失败
     */
    public boolean verifySignature(CertWrapper cert) {
        try {
            ContentVerifierProvider verifierProvider =
                CommonUtil.getContentVerifierProvider(this.getSubjectPublicKeyInfo());
            return cert.cert.isSignatureValid(verifierProvider);
        } catch (InvalidKeyException | CertException e) {
            return false;
        }
    }

    /**
     * A signature that simply does not match returns false and leaves the CRL's verified flag
     * alone; a key or processing error sets the flag to false and throws PKI_CRL_INVALID.
     */
    public boolean verifySignature(CrlWrapper crlWrapper) throws CmsValidationException {
        try {
            ContentVerifierProvider verifierProvider =
                CommonUtil.getContentVerifierProvider(this.getSubjectPublicKeyInfo());
            return crlWrapper.getCrl().isSignatureValid(verifierProvider);
        } catch (InvalidKeyException | CertException e) {
            crlWrapper.setVerified(Boolean.FALSE);
            throw new CmsValidationException(CmscbbErr.PKI_CRL_INVALID);
        }
    }

    /**
     * Based on the fingerprint alone, consistent with equals, so two wrappers of the same encoding
     * collide even when their mutable result fields differ.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.sha256Fp);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CertWrapper)) {
            return false;
        }
        CertWrapper cert = (CertWrapper) obj;
        // Mutable fields such as sigVerification and issuerCert take no part in equality.
        return Arrays.equals(this.sha256Fp, cert.sha256Fp);
    }
}
