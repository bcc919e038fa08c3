/*
 * Holds one CRL bundle's configuration and, once checkCRLs has run, maps from issuer name to CRL
 * and from subject name to certificate, which every query reads. Until checkCRLs fills crlMap, the
 * query methods throw "CRL has not been checked!". When isContainCa is set, each CRL's issuing
 * certificate must be present in the bundle, must pass chain validation at the CRL's thisUpdate
 * time, and must verify the CRL signature. CRLs issued by a trust anchor are gathered into
 * rootCRLs, which the comparison and output methods hand to CrlCompareUtil together with issuer
 * serial numbers. updateCrl merges incoming CRLs into crlMap, and getUpdateCrlList encodes the
 * merged state.
 */
package com.huawei.cms.verify.bc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.AnnotatedException;

/**
 * Holds and checks the CRLs of one CRL bundle.
 */
class CRLNode {
    private static final String MESSAGE = "CRL has not been checked!";

    /**
     * Filled by addRootCrl from both issuerCertVerify and updateCrl and never cleared, so running
     * checkCRLs a second time adds the same CRLs again.
     */
    private final List<X509CRL> rootCRLs = new ArrayList<>();

    /**
     * Controls whether CRLs are verified against their issuing certificates in checkCRLs, and
     * whether getUpdateCrlList appends certificates to its output.
     */
    private final boolean isContainCa;

    private final InternalCmscbbConf conf;

    /**
     * Null until checkCRLs runs, and isUnChecked relies on that. Because the map is keyed by
     * issuer, a later CRL from the same issuer replaces an earlier one.
     */
    private Map<X500Principal, X509CRL> crlMap;

    private Map<X500Principal, X509Certificate> certMap;

    /**
     * Uses isContainCa true and a null conf.
     */
    public CRLNode() {
        this(true);
    }

    public CRLNode(boolean isContainCa) {
        this(isContainCa, null);
        // The maps start out null, so the node counts as unchecked.
        crlMap = null;
        certMap = null;
    }

    public CRLNode(boolean isContainCa, InternalCmscbbConf conf) {
        this.isContainCa = isContainCa;
        this.conf = conf;
    }

    /**
     * getRootCRLs
     * @return Root CRLs
     */
    public List<X509CRL> getRootCRLs() {
        return rootCRLs;
    }

    /**
     * getConf
     * @return Conf
     */
    public InternalCmscbbConf getConf() {
        return conf;
    }

    private void checkCrlMap(boolean cond, String str)
        throws AnnotatedException {
        if (cond) {
            throw new AnnotatedException(str);
        }
    }

    /**
     * getDate
     *
     * @param subject subject
     * @return date
     * @throws AnnotatedException a
     */
    Optional<Date> getDate(X500Principal subject) throws AnnotatedException {
        // Returns the thisUpdate of this node's CRL from the given issuer, or empty when this node
        // has no CRL from that issuer.
        checkCrlMap(isUnChecked(), MESSAGE);
        X509CRL crl = crlMap.get(subject);
        return crl == null ? Optional.empty() : Optional.of(crl.getThisUpdate());
    }

    /**
     * lackCRLIssuer
     * @param other other
     * @return true / false
     * @throws AnnotatedException a
     */
    boolean lackCRLIssuer(X500Principal other) throws AnnotatedException {
        checkCrlMap(isUnChecked(), MESSAGE);
        return !crlMap.containsKey(other);
    }

    /**
     * Scans certMap for the certificate whose subject equals the CRL issuer and verifies the CRL
     * signature with its public key. A bad signature throws from verify, and a missing issuer
     * throws AnnotatedException.
     */
    private void crlVerify(X509CRL crl)
        throws GeneralSecurityException, AnnotatedException {
        boolean hasIssuer = false;
        for (Map.Entry<X500Principal, X509Certificate> entry : certMap.entrySet()) {
            if (entry.getKey().equals(crl.getIssuerX500Principal())) {
                hasIssuer = true;
                crl.verify(entry.getValue().getPublicKey());
                break;
            }
        }
        if (!hasIssuer) {
            throw new AnnotatedException("CRL issuer not found!");
        }
    }

    /**
     * checkCRLs
     * @throws GeneralSecurityException ge
     * @throws AnnotatedException an
     * @throws CmsValidationException cms
     */
    void checkCRLs() throws GeneralSecurityException, AnnotatedException,
        CmsValidationException {
        // Both maps are rebuilt on each call, so results from an earlier check are dropped;
        // rootCRLs, by contrast, is kept.
        certMap = new HashMap<>();
        crlMap = new HashMap<>();
        // Certificates are keyed by subject, so when two share a subject the later one wins.
        for (X509Certificate cert : conf.getX509Certs()) {
            certMap.put(cert.getSubjectX500Principal(), cert);
        }
        for (X509CRL crl : conf.getX509CRLs()) {
            // When isContainCa is false, CRLs are stored without chain or signature checks, and
            // rootCRLs gains nothing here.
            if (isContainCa) {
                X509Certificate publisher = certMap
                    .get(crl.getIssuerX500Principal());
                // The publisher is null when the bundle has no certificate for the CRL issuer, and
                // issuerCertVerify then throws "CRL publisher not found!".
                ValidationResult res = issuerCertVerify(publisher, crl);
                if (res.getErrorCode() != CmscbbErr.OK) {
                    throw new CertPathBuilderException(
                        "Failed to build the certificate chain.");
                }
                // The signature is checked only after the issuer's chain has validated.
                crlVerify(crl);
            }

            crlMap.put(crl.getIssuerX500Principal(), crl);
        }
    }

    /**
     * issuerCertVerify
     *
     * @param cert X509Certificate the certificate
     * @param crl X509CRL
     * @return ValidationResult
     * @throws AnnotatedException ae
     * @throws GeneralSecurityException e
     * @throws CmsValidationException ce
     */
    ValidationResult issuerCertVerify(X509Certificate cert, X509CRL crl)
        throws AnnotatedException, GeneralSecurityException,
        CmsValidationException {
        if (cert == null) {
            throw new AnnotatedException("CRL publisher not found!");
        }
        // The CRL is recorded as a root CRL before the issuer is validated, so it stays in
        // rootCRLs even if validation then fails.
        addRootCrl(crl);
        ValidationResult validRes = new ValidationResult().setErrorCode(CmscbbErr.OK);
        List<CrlWrapper> crlWrappers = conf.getCrlWrappers();
        PkiValidator validator = new PkiValidator(conf);
        // The issuer chain is validated as of the CRL's thisUpdate, so the issuer must have been
        // valid when the CRL was issued rather than now.
        validator.setVerificationTime(crl.getThisUpdate());
        // Problems that are not thrown are reported through the error code in validRes, which
        // checkCRLs compares with OK.
        validator.checkTrustOfSignerCert(validRes, false,
            new CertWrapper(cert.getEncoded()), crlWrappers);
        return validRes;
    }

    /**
     * addRootCrl
     * @param crl X509CRL
     * @throws GeneralSecurityException ge
     */
    void addRootCrl(X509CRL crl) throws GeneralSecurityException {
        // The CRL's issuer is compared with each trust anchor subject, and the CRL is added at
        // most once per call.
        for (CertWrapper certWrapper : conf.getTrustAnchors()) {
            X509Certificate trustCert = CommonUtil
                .coverte(certWrapper.getCert());
            if (crl.getIssuerX500Principal()
                .equals(trustCert.getSubjectX500Principal())) {
                rootCRLs.add(crl);
                return;
            }
        }
    }

    /**
     * isUnChecked
     * @return true if the CRLs have not been checked yet
     */
    boolean isUnChecked() {
        return crlMap == null;
    }

    /**
     * isHasDuplicateCrlIssuer
     *
     * @return is DuplicateCrlIssuer
     * @throws AnnotatedException a
     */
    boolean isHasDuplicateCrlIssuer() throws AnnotatedException {
        // The checked state is required only when isContainCa is set. The answer comes from the
        // configuration, not from crlMap.
        checkCrlMap(isContainCa && isUnChecked(), MESSAGE);
        return conf.isHasDuplicateCrlIssuer();
    }

    /**
     * compareUpdateTime
     *
     * @param other CRLNode
     * @return status
     * @throws AnnotatedException a
     */
    int compareUpdateTime(CRLNode other) throws AnnotatedException {
        checkCrlMap(isUnChecked() || other.isUnChecked(),
            "Comparing CRLs have not been checked.");
        int res = CRLCompare.CRL_SAME;
        // Only this node's issuers are visited, so issuers that appear only in the other node
        // never affect the result. A missing counterpart is passed to getCompareRes as null.
        for (X509CRL crl : crlMap.values()) {
            Date date = crl.getThisUpdate();
            res = CrlCompareUtil
                .getCompareRes(other.getDate(crl.getIssuerX500Principal()).orElse(null),
                    date, res);
            // Once CRL_MIX is reached, the remaining CRLs are not compared.
            if (res == CRLCompare.CRL_MIX) {
                break;
            }
        }
        return res;
    }

    /**
     * checkCRLIssuer
     * @param other down node
     * @return true/false
     * @throws AnnotatedException a
     */
    boolean checkCRLIssuer(CRLNode other) throws AnnotatedException {
        checkCrlMap(isUnChecked() || other.isUnChecked(), MESSAGE);

        for (X500Principal crlIssuer : crlMap.keySet()) {
            if (other.lackCRLIssuer(crlIssuer)) {
                // When isContainCa is set, checkCRLs has already thrown if any CRL issuer lacked a
                // certificate in certMap.
                BigInteger sn = certMap.get(crlIssuer).getSerialNumber();
                // Returns false as soon as one issuer that is missing from the other node is
                // matched by CrlCompareUtil against the other node's root CRLs by serial number.
                if (CrlCompareUtil.unrevokeIssuerByRootCRL(other.getRootCRLs(), sn)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * updateCrl
     *
     * @param newCrl X509CRL
     * @throws GeneralSecurityException ge
     * @throws AnnotatedException a
     */
    void updateCrl(X509CRL newCrl) throws GeneralSecurityException,
        AnnotatedException {
        checkCrlMap(isUnChecked(), MESSAGE);
        // The incoming CRL is recorded as a root CRL whenever its issuer is a trust anchor, even
        // if the comparison below leaves the stored CRL in place.
        addRootCrl(newCrl);
        X500Principal crlSubject = newCrl.getIssuerX500Principal();
        if (!crlMap.containsKey(crlSubject)) {
            crlMap.put(crlSubject, newCrl);
        } else {
            // The incoming CRL is not signature-checked here. A comparison result of zero or more
            // replaces the stored CRL, so a CRL that compares equal also takes its place.
            int cmp = CommonUtil.crlCompare(newCrl, crlMap.get(crlSubject));
            if (cmp >= 0) {
                crlMap.remove(crlSubject);
                crlMap.put(crlSubject, newCrl);
            }
        }
    }

    /**
     * getUpdateCrlList
     *
     * @return List byte[]
     * @param crts List X509Certificate
     * @throws CRLException ce
     * @throws CertificateEncodingException ce
     * @throws AnnotatedException a
     */
    List<byte[]> getUpdateCrlList(List<X509Certificate> crts)
        throws CRLException, CertificateEncodingException, AnnotatedException {
        checkCrlMap(isUnChecked(), MESSAGE);
        List<byte[]> res = new ArrayList<>();
        for (X509CRL crl : crlMap.values()) {
            // Each CRL is kept only if CrlCompareUtil.isUnrevoked accepts it, given isContainCa,
            // the incoming certificates, certMap and rootCRLs.
            if (CrlCompareUtil.isUnrevoked(isContainCa, crts, certMap, rootCRLs, crl)) {
                res.add(crl.getEncoded());
            }
        }

        if (isContainCa) {
            // This node's own certificates are offered first. An incoming certificate is offered
            // only when no stored certificate has the same subject, so stored certificates take
            // precedence.
            for (X509Certificate cert : certMap.values()) {
                CrlCompareUtil.updateCert(res, rootCRLs, cert);
            }
            for (X509Certificate cert : crts) {
                if (!certMap.containsKey(cert.getSubjectX500Principal())) {
                    CrlCompareUtil.updateCert(res, rootCRLs, cert);
                }
            }
        }
        return res;
    }
}
