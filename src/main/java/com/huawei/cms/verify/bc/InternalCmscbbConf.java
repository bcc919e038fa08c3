/*
 * Gathers the material for CMS signature verification: self-signed trust anchors, other
 * certificates found in CRL sources, and CRLs keyed by issuer, with at most one CRL per issuer.
 * Construction loads everything from a CertCtx (root certificates, then expected extended key
 * purposes, then CRL files followed by CRL byte arrays) or from a single CRL path. Either way it
 * ends by clearing each CRL's verified status. Certificates and CRLs are parsed by FileToX509 and
 * held as CertWrapper and CrlWrapper. Several getters hand out the live collections, so callers
 * share this state, and cleanUp() empties it for reuse.
 */
package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.AnnotatedException;

public class InternalCmscbbConf {
    private final List<CertWrapper> trustAnchors = new LinkedList<>();
    private final Map<X500Principal, CrlWrapper> crlMap = new HashMap<>();
    private final List<CertWrapper> certList = new ArrayList<>();
    private Set<KeyPurposeId> expectedKeyUsages = new HashSet<>();
    /**
     * Set as soon as any CRL source yields a second CRL for an issuer already in crlMap; only
     * cleanUp() clears it.
     */
    private boolean hasDuplicateCrlIssuer = false;
    private AlgorithmValidator algorithmValidator = new AlgorithmValidator();

    /**
     * Loads a single CRL source and clears verified statuses. No trust anchors or key purposes are
     * added, so those collections stay empty.
     */
    public InternalCmscbbConf(final String crlPath) throws CmsValidationException, GeneralSecurityException,
        AnnotatedException {
        addCertAndCrlFromCrlFile(crlPath);
        resetCrlVerified();
    }

    public InternalCmscbbConf(final CertCtx ctx)
        throws AnnotatedException, CmsValidationException, GeneralSecurityException, CMSException {
        addRootCrt(ctx);

        addExpectedKeyUsages(ctx);

        for (String crlPath : ctx.getCrlFiles()) {
            addCertAndCrlFromCrlFile(crlPath);
        }
        for (byte[] crlBytes : ctx.getCrlDatas()) {
            addCertAndCrlFromCrlFile(crlBytes);
        }

        resetCrlVerified();
    }

    private void addRootCrt(final CertCtx ctx) throws GeneralSecurityException, AnnotatedException {
        for (String crtPath : ctx.getCrtFiles()) {
            addTrustAnchor(FileToX509.readCertHolder(crtPath));
        }
        for (byte[] crtData : ctx.getCrtDatas()) {
            // readCertBuf throws for null or unparsable data, so one bad entry aborts the whole
            // construction. The parsed certificate is re-encoded into a holder for addTrustAnchor.
            X509Certificate trust = FileToX509.readCertBuf(crtData);
            try {
                addTrustAnchor(new X509CertificateHolder(trust.getEncoded()));
            } catch (IOException ioe) {
                throw new AnnotatedException("Parse X509Certificate's encoded failed.");
            }
        }
    }

    private void addExpectedKeyUsages(CertCtx ctx) throws CMSException {
        for (String purposeId : ctx.getExpectedPurposeIds()) {
            if (purposeId == null) {
                throw new CMSException("oid cannot be null");
            }
            try {
                // A string that is not a valid dotted OID makes the ASN1ObjectIdentifier
                // constructor throw IllegalArgumentException, which is rethrown as CMSException
                // with the same message. Duplicate purposes collapse in the set.
                expectedKeyUsages.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(purposeId)));
            } catch (IllegalArgumentException iae) {
                throw new CMSException(iae.getMessage());
            }
        }
    }

    public List<CertWrapper> getTrustAnchors() {
        return trustAnchors;
    }

    public Map<X500Principal, CrlWrapper> getCrlMap() {
        return crlMap;
    }

    public List<CertWrapper> getCertList() {
        return certList;
    }

    public List<CertWrapper> getAllCert() {
        List<CertWrapper> wrapperList = new ArrayList<>();
        wrapperList.addAll(certList);
        wrapperList.addAll(trustAnchors);
        return wrapperList;
    }

    /**
     * Intermediate certificates are matched before trust anchors, and the first match in list
     * order wins. No match ends in an exception carrying PKI_CERT_NOT_FIND.
     */
    public CertWrapper getSignCert(SignerId signer) throws AnnotatedException {
        for (CertWrapper cert : certList) {
            if (!signer.match(cert.getCert())) {
                continue;
            }
            return cert;
        }
        for (CertWrapper cert : trustAnchors) {
            if (!signer.match(cert.getCert())) {
                continue;
            }
            return cert;
        }
        throw new AnnotatedException(CmscbbErr.PKI_CERT_NOT_FIND.toString());
    }

    /**
     * crlData must be a String path or a byte array, otherwise FileToX509 throws. Certificates are
     * stored before CRLs, and an exception part-way leaves the entries stored before it in place.
     */
    public final <T> void addCertAndCrlFromCrlFile(final T crlData)
        throws CmsValidationException, GeneralSecurityException, AnnotatedException {
        List<X509CertificateHolder> certList = new ArrayList<>();
        List<X509CRLHolder> crlList = new ArrayList<>();
        FileToX509.extractCRLsAndCerts(crlData, crlList, certList);
        for (X509CertificateHolder cert : certList) {
            addCertToList(cert);
        }
        for (X509CRLHolder crl : crlList) {
            addCrlToMap(crl);
        }
    }

    public void addCrlToMap(final X509CRLHolder crlHolder) throws GeneralSecurityException, CmsValidationException {
        X509CRL crlItem = CommonUtil.coverte(crlHolder);
        X500Principal key = crlItem.getIssuerX500Principal();
        if (crlMap.containsKey(key)) {
            hasDuplicateCrlIssuer = true;
            X509CRL oldCrl = CommonUtil.coverte(crlMap.get(key).getCrl());
            // A comparison result of 0 also replaces the stored CRL, so among equally ranked CRLs
            // for one issuer, the last one added is kept.
            if (CommonUtil.crlCompare(crlItem, oldCrl) >= 0) {
                // replace the stored crl unless the new one compares older
                crlMap.replace(key, new CrlWrapper(crlHolder));
            }
        } else {
            crlMap.put(key, new CrlWrapper(crlHolder));
        }
    }

    public void addCertToList(final X509CertificateHolder cert) throws AnnotatedException {
        try {
            CertWrapper certWrapper = new CertWrapper(cert);
            // Self-signed certificates are skipped silently, the opposite of addTrustAnchor's
            // filter, so through these two methods a certificate lands in at most one of the two
            // lists.
            if (!certWrapper.isSelfSigned()) {
                certList.add(certWrapper);
            }
        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getErrorCode() + ":" + e.getErrorMessage());
        }
    }

    public final void resetCrlVerified() {
        // clear signature verified status of all crls
        for (CrlWrapper crl : crlMap.values()) {
            // Runs once loading finishes, so every CRL kept in the map has its status set to null,
            // whichever source it came from.
            crl.setVerified(null);
        }
    }

    /**
     * algorithmValidator is left as it is, so a validator set earlier survives cleanup.
     */
    public void cleanUp() {
        certList.clear();
        crlMap.clear();
        trustAnchors.clear();
        hasDuplicateCrlIssuer = false;
        expectedKeyUsages.clear();
    }

    public void addTrustAnchor(final X509CertificateHolder trustAnchorCert) throws AnnotatedException {
        try {
            CertWrapper certWrapper = new CertWrapper(trustAnchorCert);
            // A non-self-signed certificate passed as a root is ignored without an error, so it
            // cannot act as a trust anchor.
            if (certWrapper.isSelfSigned()) {
                trustAnchors.add(certWrapper);
            }
        } catch (CmsValidationException e) {
            throw new AnnotatedException(e.getErrorMessage());
        }
    }

    public Set<KeyPurposeId> getExpectedKeyUsages() {
        return expectedKeyUsages;
    }

    public AlgorithmValidator getAlgorithmValidator() {
        return algorithmValidator;
    }

    public void setAlgorithmValidator(AlgorithmValidator algorithmValidator) {
        this.algorithmValidator = algorithmValidator;
    }

    public List<CertWrapper> getCertWrappers() {
        return certList;
    }

    /**
     * The local list shadows the field, hence this.certList. Intermediates come first, then
     * anchors, matching the order of getAllCert().
     */
    public List<X509Certificate> getX509Certs() throws GeneralSecurityException, AnnotatedException {
        List<X509Certificate> certList = new ArrayList<>();
        for (CertWrapper certWrapper : this.certList) {
            certList.add(CommonUtil.coverte(certWrapper.getCert()));
        }
        for (CertWrapper certWrapper : this.trustAnchors) {
            certList.add(CommonUtil.coverte(certWrapper.getCert()));
        }
        return certList;
    }

    /**
     * Returns a copy, unlike getCrlMap(), so changes to this list do not alter the map.
     */
    public List<CrlWrapper> getCrlWrappers() {
        return new ArrayList<>(crlMap.values());
    }

    public List<X509CRL> getX509CRLs() throws GeneralSecurityException {
        List<X509CRL> crls = new ArrayList<>();
        for (CrlWrapper crlWrapper : this.crlMap.values()) {
            crls.add(CommonUtil.coverte(crlWrapper.getCrl()));
        }
        return crls;
    }

    /**
     * Anchors not valid on validityDate are filtered out. The result is a new list, while
     * getTrustAnchors() without a date returns the live one.
     */
    public List<CertWrapper> getTrustAnchors(final Date validityDate) {
        List<CertWrapper> trust = new ArrayList<>();
        for (CertWrapper crt : this.trustAnchors) {
            if (!crt.isValidOn(validityDate)) {
                continue;
            }
            trust.add(crt);
        }
        return trust;
    }

    /**
     * Uses List.contains, so the match depends on CertWrapper.equals.
     */
    public boolean isContainsTrustAnchor(final CertWrapper certWrapper) {
        return trustAnchors.contains(certWrapper);
    }

    public boolean isHasDuplicateCrlIssuer() {
        return hasDuplicateCrlIssuer;
    }
}
