/*
 * Decides whether a signer certificate chains to a trust anchor from InternalCmscbbConf and is
 * unrevoked at one fixed verification time, which setVerificationTime must set before
 * checkTrustOfSignerCert. It first grows a pool of verified CA and CRL-issuer certificates outward
 * from the anchors. It then builds a path from the signer to an anchor, splits that path into
 * nested paths ordered anchor side first, and checks each one's signatures and its CRLs; each
 * CRL's own issuer path is validated recursively. Results are cached on CertWrapper, CertPath and
 * CrlWrapper, so repeated work is skipped and earlier failures are rethrown, while an
 * AtomicInteger counter bounds the recursion depth.
 */
package com.huawei.cms.verify.bc;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.AnnotatedException;

import com.huawei.cms.verify.bc.CrlWrapper.CrlIssuer;

/**
 * Assemble just one CertPath. Because we don't support certificate and CRL
 * extensions completely, all the extension verification is handled
 * conservatively: when a critical extension is not known, an error occurs.
 */

public class PkiValidator {
    /**
     * Indexes into the two-element list returned by getCertsList: certificates that passed, then
     * certificates that failed.
     */
    private static final int NEW_VERIFIED_CERTS_IND = 0;
    private static final int UNTRUSTED_CERTS_IND = 1;
    private final InternalCmscbbConf conf;
    /**
     * Stays null until setVerificationTime is called; verifyPrepare throws if it is still null.
     */
    private Date verificationTime = null;

    // critical extensions accepted during verification
    private final static List<ASN1ObjectIdentifier> KNOWN_EXTN_TYPES =
            Arrays.asList(Extension.authorityInfoAccess,
                          Extension.authorityKeyIdentifier,
                          Extension.basicConstraints,
                          Extension.certificatePolicies,
                          Extension.cRLDistributionPoints,
                          Extension.extendedKeyUsage,
                          Extension.keyUsage,
                          Extension.subjectKeyIdentifier,
                          Extension.subjectAlternativeName);

    public PkiValidator(InternalCmscbbConf conf) {
        this.conf = conf;
    }

    /**
     * The clone means later changes to the caller's Date do not shift the verification time; a
     * null argument fails here on the clone call.
     */
    public void setVerificationTime(Date verificationTime) {
        this.verificationTime = (Date) verificationTime.clone();
    }

    /**
     * Verifies the pool in layers, starting with the anchors as issuers. Each round checks
     * remaining certificates signed by the current issuers, and those that pass become the next
     * round's issuers. Both passed and failed certificates leave the pool, so nothing is retried
     * and the loop ends. Example: anchor A signs B and B signs C; round one verifies B, round two
     * verifies C, and the empty pool stops the loop. The result is [B, C] and never includes the
     * anchors.
     */
    private List<CertWrapper> extractTrustedCaOrCrlIssuers() {
        List<CertWrapper> remainCerts = getRemainCerts();
        List<CertWrapper> trustedcerts = conf.getTrustAnchors(verificationTime);
        List<CertWrapper> issuers = trustedcerts;
        List<CertWrapper> certs = new LinkedList<>();

        while (true) {
            List<List<CertWrapper>> certsList = getCertsList(issuers, remainCerts, trustedcerts);
            List<CertWrapper> verifiedCerts = certsList.get(NEW_VERIFIED_CERTS_IND);
            if (verifiedCerts.isEmpty()) {
                break;
            }
            issuers = verifiedCerts;
            certs.addAll(verifiedCerts);
            remainCerts.removeAll(verifiedCerts);
            remainCerts.removeAll(certsList.get(UNTRUSTED_CERTS_IND));
            if (remainCerts.isEmpty()) {
                break;
            }
        }

        return certs;
    }

    /**
     * Only certificates with keyCertSign or cRLSign usage that are valid at the verification time
     * enter the pool; end-entity certificates are therefore never layered.
     */
    private List<CertWrapper> getRemainCerts() {
        List<CertWrapper> certs = new LinkedList<>();
        for (CertWrapper cert : conf.getCertWrappers()) {
            boolean isForPkixOrCms = cert.hasUsages(KeyUsage.keyCertSign)
                    || cert.hasUsages(KeyUsage.cRLSign);
            if (isForPkixOrCms && cert.isValidOn(verificationTime)) {
                certs.add(cert);
            }
        }
        return certs;
    }

    private List<List<CertWrapper>> getCertsList(List<CertWrapper> issuers,
                                                 List<CertWrapper> remainCerts,
                                                 List<CertWrapper> trustedCerts) {
        List<CertWrapper> verifiedCerts = new LinkedList<>();
        List<CertWrapper> untrustedCerts = new LinkedList<>();

        // Issuers that are not CAs are skipped, so a verified certificate without CA status never
        // extends the next layer.
        for (CertWrapper issuer : issuers) {
            if (!issuer.isCA()) {
                continue;
            }
            updateCertLists(remainCerts, trustedCerts, verifiedCerts, untrustedCerts, issuer);
        }
        List<List<CertWrapper>> result = new ArrayList<>();
        result.add(NEW_VERIFIED_CERTS_IND, verifiedCerts);
        result.add(UNTRUSTED_CERTS_IND, untrustedCerts);
        return result;
    }

    /**
     * For each subject the issuer signed, any earlier signature result is cleared, the issuer is
     * recorded, and then OK or the failing code is stored. A subject matched by several issuers in
     * one round is checked once per issuer, and the last check leaves its values on the subject.
     */
    private void updateCertLists(List<CertWrapper> toBeVerify, List<CertWrapper> trustedCerts,
                                 List<CertWrapper> verifiedCerts, List<CertWrapper> untrustedCerts,
                                 CertWrapper issuer) {
        for (CertWrapper subject : toBeVerify) {
            if (!issuer.isCertIssuer(subject)) {
                continue;
            }

            subject.setSigVerification(null);
            subject.setIssuerCert(issuer);
            CmscbbErr err = checkCertValid(subject, trustedCerts, issuer);

            if (err == CmscbbErr.OK) {
                subject.setSigVerification(CmscbbErr.OK);
                verifiedCerts.add(subject);
            } else {
                subject.setSigVerification(err);
                untrustedCerts.add(subject);
            }
        }
    }

    /**
     * Checks run in this order: validity time, critical extensions, signature algorithm, then the
     * signature itself. The first failure is returned, and OK is returned only when all four pass.
     */
    private CmscbbErr checkCertValid(CertWrapper subject, List<CertWrapper> trustedcerts,
                                     CertWrapper issuer) {
        CmscbbErr err;
        err = getCheckCertTimeErr(subject, trustedcerts);
        if (err != CmscbbErr.OK) {
            return err;
        }

        if (!checkCriticalExtend(subject.getCert().getCriticalExtensionOIDs())) {
            return CmscbbErr.PKI_CERT_UNKNOWN_CRITICAL_EXTNS;
        }

        if (!conf.getAlgorithmValidator().allowsAlgorithm(subject.getCertSignAlgo())) {
            return CmscbbErr.PKI_CERT_SIG_ALGO;
        }

        if (!issuer.verifySignature(subject)) {
            return CmscbbErr.PKI_CERT_VERIFY_FAILED;
        }

        return err;
    }

    private CmscbbErr getCheckCertTimeErr(CertWrapper subject, List<CertWrapper> trustedcerts) {
        // trust anchor is always valid, link certificate could be expired.
        if (!subject.isLinkCert() && !trustedcerts.contains(subject)) {
            if (subject.getNotBefore().after(verificationTime)) {
                return CmscbbErr.PKI_CERT_DATETIME_NO_VALID_YET;
            }
            if (subject.getNotAfter().before(verificationTime)) {
                return CmscbbErr.PKI_CERT_DATETIME_EXPIRED;
            }
        }
        return CmscbbErr.OK;
    }

    /**
     * An empty set passes; any element that KNOWN_EXTN_TYPES.contains does not match makes the
     * whole check fail.
     */
    private boolean checkCriticalExtend(Set<?> criticalOidStrings) {
        for (Object obj : criticalOidStrings) {
            if (!KNOWN_EXTN_TYPES.contains(obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Failures found by verifyPrepare are written to result and the method returns normally.
     * Path-building, CRL and revocation failures throw instead, with CmsValidationException
     * rewrapped as CertPathBuilderException carrying the error code's text. A successful run
     * leaves result unchanged, and each nested path starts with a fresh depth counter.
     */
    public void checkTrustOfSignerCert(ValidationResult result, boolean isStrictRevocationRequired,
                                 CertWrapper signerCert, List<CrlWrapper> toBeVerify)
                                 throws GeneralSecurityException, AnnotatedException {
        CmscbbErr err;
        err = verifyPrepare(signerCert);
        if (err != CmscbbErr.OK) {
            result.setErrorCode(err);
            return;
        }
        
        List<CertWrapper> certs = extractTrustedCaOrCrlIssuers();
        
        CertPath certPath = buildCertPath(signerCert, certs);
        List<CertPath> validCertPathList = generateCertPaths(certPath);

        try {
            for (CertPath validCertPath : validCertPathList) {
                validateCert(validCertPath, certs, toBeVerify, 
                             new AtomicInteger(0), isStrictRevocationRequired);
            }
        }catch(CmsValidationException e1) {
        	throw new CertPathBuilderException(e1.getErrorCode().toString());
        }

    }

    /**
     * A null cached result means the check has not run yet and passes; only a stored non-OK code
     * fails.
     */
    private CmscbbErr verifyPrepare(CertWrapper cert) throws AnnotatedException {
        if (verificationTime == null) {
            throw new AnnotatedException("verificationTime is null");
        }
        if (isErr(cert.getSigVerification())) {
            return CmscbbErr.PKI_CERT_VERIFY_FAILED;
        }
        if (isErr(cert.getStatusVerification())) {
            return CmscbbErr.PKI_CERT_VERIFY_FAILED;
        }
        if (!cert.isValidOn(verificationTime)) {
            return CmscbbErr.PKI_CERT_DATETIME_EXPIRED;
        }
        return CmscbbErr.OK;
    }

    private boolean isErr(CmscbbErr err) {
        return err != null && err != CmscbbErr.OK;
    }

    /**
     * Keeps prepending the first path's issuer path until that issuer path would target a trust
     * anchor, so issuers are validated before their subjects. Example: signer S, intermediate I,
     * anchor A gives [path(I), path(S)], because the issuer path of path(I) targets A.
     */
    private List<CertPath> generateCertPaths(CertPath certPath) {
        List<CertPath> certPaths = new LinkedList<>();
        certPaths.add(certPath);

        while (true) {
            CertPath issuerCertPath = certPaths.get(0).certPathOfIssuer();
            if (issuerCertPath.getTargetIsTrustAnchor()) {
                break;
            }
            certPaths.add(0, issuerCertPath);
        }

        return certPaths;
    }

    /**
     * Finds and path-builds the CRL's issuer, and returns at once when a cached result for the
     * same path exists. A CRL signed by an anchor is accepted without further checks. Otherwise
     * the issuer's path is validated, by a special route when the CRL could cover its own issuer.
     * Any failure marks the CRL unverified before rethrowing, so getCrls skips it later.
     */
    private void validateCrl(CrlWrapper crl, List<CertWrapper> certs, List<CrlWrapper> toBeVerify,
                             AtomicInteger level, boolean isStrictRevocationRequired)
            throws CmsValidationException, GeneralSecurityException, AnnotatedException {
        checkLevel(level);

        CertWrapper crlIssuer = getCrlIssuer(crl, certs);

        CertPath crlIssuerPath = buildCertPath(crlIssuer, certs);

        if (crlHasValidated(crl, crlIssuerPath)) {
            return;
        }
        crl.setIssuerCertPath(crlIssuerPath);

        if (conf.isContainsTrustAnchor(crlIssuer)) {
            crl.setVerified(Boolean.TRUE);
            return;
        }

        // The counter is shared with validateCert, so it counts the combined nesting of CRL and
        // certificate checks in one top-level validation.
        level.incrementAndGet();

        if (crl.isCandidateForCert(crlIssuer)) {
            try {
                validateCertPathOfIssuer(crl, certs, toBeVerify, level, isStrictRevocationRequired);
            } catch (CmsValidationException | GeneralSecurityException | AnnotatedException e) {
                crl.setVerified(Boolean.FALSE);
                throw e;
            }
            return;
        }
        try {
            validateCert(crlIssuerPath, certs, toBeVerify, level, isStrictRevocationRequired);
        } catch (CmsValidationException | GeneralSecurityException | AnnotatedException e) {
            crl.setVerified(Boolean.FALSE);
            throw e;
        }

        crl.setVerified(Boolean.TRUE);
    }

    /**
     * Throws once the counter exceeds 10; the counter only increases during one top-level
     * validation.
     */
    private void checkLevel(AtomicInteger level) throws CmsValidationException {
        if (level.get() > 10) {
            throw new CmsValidationException(CmscbbErr.PKI_CRL_TOO_MUCH,
                                             "too many recursive calls of validateCrl");
        }
    }

    /**
     * When the CRL lists its own issuer as revoked, the CRL is marked unverified and the method
     * returns without an exception, so getTrustedCrls simply skips it. Otherwise validation
     * continues with the path of the issuer's issuer rather than the issuer's own path.
     */
    private void validateCertPathOfIssuer(CrlWrapper crl, List<CertWrapper> certs,
                                          List<CrlWrapper> toBeVerify, AtomicInteger level,
                                          boolean isStrictRevocationRequired)
            throws GeneralSecurityException, AnnotatedException, CmsValidationException {
        
        CertPath crlIssuerPath = crl.getIssuerCertPath();
        if (crl.isRevoked(crlIssuerPath.getTarget(), verificationTime,
                          isStrictRevocationRequired)) {
            crl.setVerified(Boolean.FALSE);
            return;
        }

        CertPath certPathOfSelf = crlIssuerPath.certPathOfIssuer();

        validateCert(certPathOfSelf, certs, toBeVerify, level, isStrictRevocationRequired);

        crl.setVerified(Boolean.TRUE);
    }

    /**
     * A null flag means the CRL has not been checked. A cached result for a different issuer path
     * is discarded so the caller re-validates. A cached success returns true, and a cached failure
     * throws PKI_CRL_INVALID.
     */
    private boolean crlHasValidated(CrlWrapper crl, CertPath issuerCertPath)
            throws CmsValidationException {
        if (crl.getVerified() == null) {
            return false;
        }
        if (!crl.getIssuerCertPath().equals(issuerCertPath)) {
            crl.setVerified(null);
            crl.setIssuerCertPath(null);
            return false;
        }

        if (crl.getVerified()) {
            return true;
        }

        throw new CmsValidationException(CmscbbErr.PKI_CRL_INVALID);
    }

    /**
     * Skips paths that target an anchor or whose own and issuer results are already OK. Otherwise
     * it checks signatures down the chain, collects verified CRLs for the target and applies them.
     * The outcome is stored on the target before any throw, so later calls see it through the
     * cache.
     */
    private void validateCert(CertPath certPath, List<CertWrapper> certs, List<CrlWrapper> toBeVerify,
                              AtomicInteger level, boolean isStrictRevocationRequired)
            throws CmsValidationException, GeneralSecurityException, AnnotatedException {
        if (noNeedToValidate(certPath)) {
            return;
        }

        validateSignature(certPath);
        level.getAndIncrement();

        CertWrapper tarCert = certPath.getTarget();

        List<CrlWrapper> crls = getTrustedCrls(tarCert, certs, toBeVerify, level,
                                               isStrictRevocationRequired);

        CmscbbErr err = revokeCert(crls, certPath, isStrictRevocationRequired);

        tarCert.setStatusVerification(err);
        if (err != CmscbbErr.OK) {
            throw new CmsValidationException(err);
        }

    }

    private boolean noNeedToValidate(CertPath certPath) throws CmsValidationException {
        if (certPath.getTargetIsTrustAnchor()) {
            return true;
        }
        return getCertPathVerifyRes(certPath);
    }

    /**
     * Requires both the path's own signature and status results and those of its issuer path to be
     * true.
     */
    private boolean getCertPathVerifyRes(CertPath certPath) throws CmsValidationException {
        boolean self = (certPath.getSigVerification() && certPath.getStatusVerification());
        CertPath issuerCertPath = certPath.certPathOfIssuer();

        return self && issuerCertPath.getSigVerification()
                && issuerCertPath.getStatusVerification();
    }

    /**
     * Candidate CRLs are grouped by issuer; in each group they are sorted and the first one that
     * validates is taken. validateCrl may throw and abort the whole search. An empty result throws
     * even though getCrls already found candidates.
     */
    private List<CrlWrapper> getTrustedCrls(CertWrapper cert, List<CertWrapper> certs,
                                            List<CrlWrapper> toBeVerified, AtomicInteger level,
                                            boolean isStrictRevocationRequired)
            throws GeneralSecurityException, AnnotatedException, CmsValidationException {
        Map<CrlIssuer, List<CrlWrapper>> crlMap = getCrls(cert, toBeVerified);

        List<CrlWrapper> crlList = new LinkedList<>();
        for (List<CrlWrapper> crls : crlMap.values()) {
            // take the first verified CRL per issuer in sorted order
            Collections.sort(crls);
            for (CrlWrapper crl : crls) {
                validateCrl(crl, certs, toBeVerified, level, isStrictRevocationRequired);
                if (crl.getVerified()) {
                    crlList.add(crl);
                    break;
                }
            }
        }

        if (crlList.isEmpty()) {
            throw new CertPathBuilderException(CmscbbErr.PKI_CRL_INVALID.toString());
        }

        return crlList;

    }

    /**
     * Starts from PKI_CERT_NO_CRL, so a list with no related CRL reports that code. The first
     * related CRL alone decides between OK and revoked.
     */
    private CmscbbErr revokeCert(List<CrlWrapper> crlList, CertPath certPath,
                                 boolean isStrictRevocationRequired) throws GeneralSecurityException {
        CmscbbErr err = CmscbbErr.PKI_CERT_NO_CRL;
        for (CrlWrapper crl : crlList) {
            if (crl.isRelatedCert(certPath)) {
                if (!crl.isRevoked(certPath.getTarget(), verificationTime,
                                   isStrictRevocationRequired)) {
                    err = CmscbbErr.OK;
                } else {
                    err = CmscbbErr.PKI_CERT_REVOKED;
                }
                break;
            }
        }
        return err;
    }

    /**
     * Anchors are searched before the pool; the first certificate whose name, key identifier and
     * signature all match is returned, and an exception is thrown when none match.
     */
    private CertWrapper getCrlIssuer(CrlWrapper crl, List<CertWrapper> certs)
            throws CmsValidationException {

        List<CertWrapper> trustedCerts = conf.getTrustAnchors(verificationTime);
        for (CertWrapper cert : trustedCerts) {
            if (isCrlIssuer(cert, crl)) {
                return cert;
            }
        }

        for (CertWrapper cert : certs) {
            if (isCrlIssuer(cert, crl)) {
                return cert;
            }
        }

        throw new CmsValidationException(CmscbbErr.PKI_CRL_INVALID_ISSUER,
                                         "found no issuer for CRL");

    }

    /**
     * A name and key-identifier match that lacks cRLSign throws immediately instead of moving on
     * to other candidates.
     */
    private boolean isCrlIssuer(CertWrapper issuer, CrlWrapper toBeVerifyCrl)
            throws CmsValidationException {
        boolean found = certIssueCrl(issuer, toBeVerifyCrl);
        if (found && !issuer.hasUsages(KeyUsage.cRLSign)) {
            throw new CmsValidationException(CmscbbErr.PKI_CRL_SIGNER_NO_USAGE_CRLSIGN);
        }

        return found && issuer.verifySignature(toBeVerifyCrl);
    }

    /**
     * The certificate's subject must equal the CRL issuer name, and its SKI must equal the CRL's
     * AKI byte for byte; Arrays.equals treats two null arrays as equal.
     */
    private boolean certIssueCrl(CertWrapper issuer, CrlWrapper toBeVerifyCrl) {
        if (!issuer.getSubject().equals(toBeVerifyCrl.getCrlIssuer().getIssuer())) {
            return false;
        }
        return Arrays.equals(issuer.getSki(), toBeVerifyCrl.getCrlIssuer().getAki());
    }

    private void validateSignature(CertPath certPath) throws CmsValidationException {
        List<CertWrapper> certChain = certPath.getAllCert();

        int size = certChain.size();
        for (int i = size - 1; i > 0; --i) {
            CertWrapper issuer = certChain.get(i);
            CertWrapper subject = certChain.get(i - 1);

            if (certHasChecked(issuer, subject)) {
                continue;
            }

            subject.setIssuerCert(issuer);
            verifyToCheckCert(issuer, subject);
        }
    }

    /**
     * Uses reference identity with the recorded issuer. The same issuer with a stored OK skips the
     * pair, while the same issuer with any other stored value, null included, throws.
     */
    private boolean certHasChecked(CertWrapper issuer, CertWrapper subject)
            throws CmsValidationException {
        if (issuer == subject.getIssuerCert()) {
            if (subject.getSigVerification() == CmscbbErr.OK) {
                return true;
            } else {
                throw new CmsValidationException(CmscbbErr.PKI_CERT_VERIFY_FAILED);
            }
        }
        return false;
    }

    // cert check has execute only once.
    private void verifyToCheckCert(CertWrapper issuer, CertWrapper certToBeVerify)
            throws CmsValidationException {
        // Matches checkCertValid apart from the time check, and stores the failure on the
        // certificate before throwing. An extension failure stores PKI_CERT_VERIFY_FAILED but
        // throws the unknown-critical-extension code.
        if (!checkCriticalExtend(certToBeVerify.getCert().getCriticalExtensionOIDs())) {
            certToBeVerify.setSigVerification(CmscbbErr.PKI_CERT_VERIFY_FAILED);
            throw new CmsValidationException(CmscbbErr.PKI_CERT_UNKNOWN_CRITICAL_EXTNS);
        }

        if (!conf.getAlgorithmValidator().allowsAlgorithm(certToBeVerify.getCertSignAlgo())) {
            certToBeVerify.setSigVerification(CmscbbErr.PKI_CERT_SIG_ALGO);
            throw new CmsValidationException(certToBeVerify.getSigVerification());
        }

        if (!issuer.verifySignature(certToBeVerify)) {
            certToBeVerify.setSigVerification(CmscbbErr.PKI_CERT_VERIFY_FAILED);
            throw new CmsValidationException(certToBeVerify.getSigVerification());
        }
        certToBeVerify.setSigVerification(CmscbbErr.OK);
    }

    /**
     * Skips CRLs that already failed or are stale, as well as those that are not candidates for
     * the certificate. The rest are grouped using CrlIssuer as a map key. No candidates at all
     * throws PKI_CERT_NO_CRL.
     */
    private Map<CrlIssuer, List<CrlWrapper>> getCrls(CertWrapper cert, List<CrlWrapper> toBeVerify)
            throws GeneralSecurityException {
        Map<CrlIssuer, List<CrlWrapper>> crlMap = new HashMap<>();

        for (CrlWrapper crl : toBeVerify) {
            if (ignoreCrl(crl)) {
                continue;
            }
            if (!crl.isCandidateForCert(cert)) {
                continue;
            }

            CrlIssuer issuer = crl.getCrlIssuer();
            List<CrlWrapper> crls;
            if (crlMap.containsKey(issuer)) {
                crls = crlMap.get(issuer);
            } else {
                crls = new LinkedList<>();
                crlMap.put(issuer, crls);
            }

            crls.add(crl);
        }

        if (crlMap.isEmpty()) {
            throw new CertPathBuilderException(CmscbbErr.PKI_CERT_NO_CRL.toString());
        }

        return crlMap;
    }

    /**
     * A CRL whose flag is still null is not ignored. A CRL is stale when the verification time is
     * strictly after its nextUpdate.
     */
    private boolean ignoreCrl(CrlWrapper crl) throws GeneralSecurityException {
        if (crl.getVerified() != null && !crl.getVerified()) {
            return true;
        }

        return verificationTime.after(crl.getNextUpdate());
    }


    /**
     * A self-signed certificate must itself be an anchor. Any other certificate is walked up
     * through the pool, and an anchor must have issued the last certificate reached (or the
     * certificate itself when no intermediates were found); otherwise the build fails.
     */
    private CertPath buildCertPath(CertWrapper cert, List<CertWrapper> certs)
                                   throws CertPathBuilderException {
        List<CertWrapper> trustedCerts = conf.getTrustAnchors(verificationTime);
        List<CertWrapper> interMediates;
        if (cert.isSelfSigned()) {
            return getSelfSignedCertPath(cert, trustedCerts);
        }

        interMediates = findInterMediates(trustedCerts, cert, certs);
        // if intermediates.size() == 0, it will use cert itself.
        CertWrapper lastCert = (interMediates.size() == 0) ? cert
                : interMediates.get(interMediates.size() - 1);

        for (CertWrapper trustAnchor : trustedCerts) {
            if (trustAnchor.isCertIssuer(lastCert)) {
                return new CertPath(cert, trustAnchor, interMediates);
            }
        }

        throw new CertPathBuilderException(CmscbbErr.PKI_CERT_VERIFY_FAILED.toString());
    }

    /**
     * The match uses equals, and the resulting path has null intermediates.
     */
    private CertPath getSelfSignedCertPath(CertWrapper cert, List<CertWrapper> trustedCerts)
                                           throws CertPathBuilderException {
        CertWrapper targetCert = null;
        for (CertWrapper tmp : trustedCerts) {
            if (tmp.equals(cert)) {
                targetCert = tmp;
                break;
            }
        }

        if (targetCert == null) {
            throw new CertPathBuilderException("Failed to build the certificate chain");
        }
        return new CertPath(cert, targetCert, null);
    }

    /* walk up from cert through the given certs, collecting intermediates
     * until one is issued by a trusted cert or no issuer is found.
     */
    private List<CertWrapper> findInterMediates(List<CertWrapper> trustedCerts, CertWrapper cert, List<CertWrapper> certs) {
        CertWrapper currentCert = cert;
        List<CertWrapper> interMediates = new LinkedList<>();
        // Anchors are checked before each step, so the walk stops as soon as any anchor can issue
        // the current certificate; at each step the first matching pool certificate in list order
        // is taken.
        while (findCertIssuer(trustedCerts,currentCert) == null) {
            CertWrapper cur = findCertIssuer(certs,currentCert);
            if (cur == null) {
                break;
            }
            interMediates.add(cur);
            currentCert = cur;
        }
        return interMediates;
    }

    /**
     * Returns the first certificate in list order that issued currentCert, or null when none did.
     */
    private CertWrapper findCertIssuer(List<CertWrapper> certs, CertWrapper currentCert) {
        CertWrapper cur = null;
        for (CertWrapper node : certs) {
            if (node.isCertIssuer(currentCert)) {
                cur = node;
                break;
            }
        }
        return cur;
    }

}
