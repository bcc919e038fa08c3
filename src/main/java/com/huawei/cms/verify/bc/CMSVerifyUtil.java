package com.huawei.cms.verify.bc;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.util.CollectionStore;

/**
 * Helper checks for CMS signature verification.
 */
public final class CMSVerifyUtil {
    private static final ASN1ObjectIdentifier ID_GM_SIGNEDDATA = new
        ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    private CMSVerifyUtil() {
    }

    /**
     * Check the CRLs of the CA chain, walking up until a self-issued CRL issuer is reached.
     *
     * @param cert X509Certificate the certificate
     * @param storeCer CollectionStore
     * @param verificationTime Date
     * @param crlCerts crl cert
     * @param crlWrappers crl
     *
     * @throws GeneralSecurityException exception
     * @throws AnnotatedException exception
     */
    public static void checkCAOfCrl(X509Certificate cert,
        CollectionStore<X509CertificateHolder> storeCer,
        Date verificationTime, List<CertWrapper> crlCerts,
        Map<X500Principal, CrlWrapper>
            crlWrappers) throws GeneralSecurityException, AnnotatedException {
        // The walk starts at the signer certificate and moves to the CRL issuer's certificate on
        // each round, until that certificate is self-issued.
        X509Certificate certificate = cert;
        X509CRL crl;
        while (true) {
            // The CRL is looked up by the issuer name of the current certificate. A missing CRL at
            // any level of the chain stops the whole check.
            crl = getCRLFromCAIssuer(certificate, crlWrappers).orElse(null);
            if (crl == null) {
                throw new AnnotatedException(
                    "No crl issuered by " + certificate.getIssuerX500Principal()
                        .getName() + " is found.");
            }

            // Rejects a CRL whose nextUpdate is earlier than the verification time. This runs
            // before the signature is checked.
            if (verificationTime.after(crl.getNextUpdate())) {
                throw new CertPathBuilderException(
                    CmscbbErr.PKI_CERT_DATETIME_EXPIRED.toString());
            }

            // The CRL issuer's certificate must have CA usage before its key is used to check the
            // CRL signature.
            X509Certificate crlIssuerCert = CommonUtil
                .getSignCert(storeCer, crl.getIssuerX500Principal(),
                    crlCerts);
            CommonUtil.checkCAUsage(crlIssuerCert);
            crl.verify(crlIssuerCert.getPublicKey());

            // A null entry means the certificate is not listed, and emptyCrlCheck then accepts it.
            X509CRLEntry entry = crl.getRevokedCertificate(certificate);
            emptyCrlCheck(entry, verificationTime);

            // The CRL's thisUpdate must fall inside the issuer certificate's notBefore to notAfter
            // range.
            if (crl.getThisUpdate().before(crlIssuerCert.getNotBefore())
                || crl.getThisUpdate().after(crlIssuerCert.getNotAfter())) {
                throw new CertPathBuilderException(
                    "CRL issue time is not in the period of validity of issuer.");
            }

            if (crl.getNextUpdate().before(verificationTime)) {
                throw new AnnotatedException(
                    "Crl issuerd by" + certificate.getIssuerX500Principal()
                        .getName() + " is not valid.");
            }
            // Stopping on a self-issued issuer ends the chain. Otherwise that issuer is itself
            // checked against the CRL of its own issuer.
            if (CommonUtil.isSelfIssued(crlIssuerCert)) {
                break;
            }
            certificate = crlIssuerCert;
        }
    }

    private static void emptyCrlCheck(X509CRLEntry entry, Date verificationTime)
        throws AnnotatedException {
        // The crl has already been verified by the caller,
        // so only the crl entry is checked here
        if (entry != null) {
            // The revocation reason is checked first. Any reason other than OK fails at once,
            // whatever the dates.
            if (CommonUtil
                .checkRevokeReason(entry.getRevocationReason()) != CmscbbErr.OK) {
                throw new AnnotatedException("Certificate has revoked");
            }

            // A listed certificate passes only if its revocation date is not before the
            // verification time.
            if (entry.getRevocationDate().before(verificationTime)) {
                throw new AnnotatedException(
                    "CRL revoke date is before timestamp date");
            }
        }
    }

    private static Optional<X509CRL> getCRLFromCAIssuer(
        X509Certificate issuedCert,
        Map<X500Principal, CrlWrapper> crlWrappers)
        throws GeneralSecurityException {
        // Matches on issuer name. If several keys were equal, the first one found in the stream is
        // used.
        Optional<Map.Entry<X500Principal, CrlWrapper>> crlEntry = crlWrappers
            .entrySet().stream().filter(entry -> entry.getKey().equals(
                issuedCert.getIssuerX500Principal())).findFirst();

        if (crlEntry.isPresent()) {
            return Optional.of(
                CommonUtil.coverte(crlEntry.get().getValue().getCrl()));
        }
        return Optional.empty();
    }

    /**
     * check algorithm
     *
     * @param digestId provided Algorithm
     * @param digestAlgs allowed Algorithm
     *
     * @throws AnnotatedException when the algorithm is not allowed
     */
    public static void checkHashAlgo(AlgorithmIdentifier digestId,
        Set<AlgorithmIdentifier> digestAlgs) throws AnnotatedException {
        ASN1ObjectIdentifier providedAlg = digestId.getAlgorithm();
        // The algorithm must pass the global check before it is looked up in the allowed set. An
        // empty set always throws.
        CommonUtil.checkAlgAlgorithm(providedAlg.getId());
        boolean isCheckPass = false;
        for (AlgorithmIdentifier allowAlg : digestAlgs) {
            if (allowAlg.getAlgorithm().equals(providedAlg)) {
                isCheckPass = true;
                break;
            }
        }
        if (!isCheckPass) {
            throw new AnnotatedException("Algorithm is not in AlgorithmSet.");
        }
    }

    /**
     * check oid for signeddata
     *
     * @param signedDataOid signeddata oid
     * @param signatureOid signature oid
     *
     * @throws AnnotatedException when checkout failed
     */
    public static void checkSignedDataOid(String signedDataOid,
        String signatureOid)
        throws AnnotatedException {
        // The GM algorithm uses the dedicated SignedData OID.
        // In other cases, the system uses the standard SignedData OID.
        if (signatureOid.equals(GMObjectIdentifiers.sm2sign_with_sm3.getId())) {
            if (!signedDataOid.equals(ID_GM_SIGNEDDATA.getId())) {
                throw new AnnotatedException("signedData is not GM-SignedData.");
            }
        } else if (!signedDataOid.equals(PKCSObjectIdentifiers.signedData.getId())) {
            throw new AnnotatedException("signedData Oid error.");
        }
    }
}
