/*
 * Holds one certificate chain running from a target certificate through ordered intermediates up
 * to a trust anchor, and reports whether each link has a recorded passing signature and status
 * result. The results are not computed here but read from each CertWrapper, so the code that calls
 * setSigVerification and setStatusVerification must run before getAllCert, getSigVerification or
 * getStatusVerification give a settled answer. certPathOfIssuer drops one step, so repeated calls
 * walk from the target toward the anchor and end in a path whose target is the anchor itself.
 */
package com.huawei.cms.verify.bc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class CertPath {
    private final CertWrapper trustAnchor;
    private final List<CertWrapper> intermediates;
    private final CertWrapper target;
    /**
     * True when the target and anchor have the same SHA-256 fingerprint (CertWrapper.equals); such
     * a path counts as verified without checking anything.
     */
    private final boolean targetIsTrustAnchor;

    public CertPath(CertWrapper target, CertWrapper trustAnchor, List<CertWrapper> intermediates) {
        CommonUtil.requireNonNull(target, "target");
        CommonUtil.requireNonNull(trustAnchor, "trustAnchor");
        this.target = target;
        this.trustAnchor = trustAnchor;
        this.targetIsTrustAnchor = target.equals(trustAnchor);
        // When the target is the anchor, any supplied intermediates are dropped, so that path
        // holds just the anchor twice.
        if (this.targetIsTrustAnchor || intermediates == null) {
            this.intermediates = Collections.emptyList();
        } else {
            // Collections.unmodifiableList is a read-only view, not a copy, so later changes to
            // the caller's list still show through here.
            this.intermediates = Collections.unmodifiableList(intermediates);
        }
    }

    public CertWrapper getTrustAnchor() {
        return this.trustAnchor;
    }

    public List<CertWrapper> getIntermediates() {
        return this.intermediates;
    }

    /**
     * Only intermediates are checked: one with a recorded non-OK signature code throws that code,
     * while null (not yet checked) passes, and the target and anchor are never looked at. The
     * order is target, intermediates, anchor, so target T with [I1, I2] and anchor A gives [T, I1,
     * I2, A], and a self-anchored path gives [A, A].
     */
    public List<CertWrapper> getAllCert() throws CmsValidationException {
        List<CertWrapper> result = new ArrayList<>();
        for (CertWrapper cert : this.intermediates) {
            CmscbbErr pass = cert.getSigVerification();
            if (pass != null && pass != CmscbbErr.OK) {
                throw new CmsValidationException(pass);
            }
        }
        result.add(this.target);
        result.addAll(this.intermediates);
        result.add(this.trustAnchor);
        return result;
    }

    public CertWrapper getTarget() {
        return target;
    }

    public boolean getTargetIsTrustAnchor() {
        return targetIsTrustAnchor;
    }

    @Override
    public int hashCode() {
        int result = this.target.hashCode();
        result = 31 * result + this.target.hashCode();
        return 31 * result + this.intermediates.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof CertPath) {
            CertPath other = (CertPath) obj;
            return this.target.equals(other.target) && this.trustAnchor.equals(other.trustAnchor)
                && this.intermediates.equals(other.intermediates);
        }
        return false;
    }

    /**
     * With intermediates [I1, I2] the result is I1 over [I2] to the same anchor; with none it is
     * the anchor over itself, which has targetIsTrustAnchor set.
     */
    public CertPath certPathOfIssuer() {
        if (this.intermediates.isEmpty()) {
            return new CertPath(this.trustAnchor, this.trustAnchor, null);
        }
        CertWrapper issuerTarget = this.intermediates.get(0);
        List<CertWrapper> intermediatesOfIssuer = new LinkedList<>();
        for (int i = 1; i < this.intermediates.size(); i++) {
            intermediatesOfIssuer.add(this.intermediates.get(i));
        }
        return new CertPath(issuerTarget, this.trustAnchor, intermediatesOfIssuer);
    }

    /**
     * Goes from the target through the intermediates in order, so a thrown code comes from the
     * lowest failing certificate. The first null result returns false, meaning incomplete rather
     * than failed, and the anchor's own result is never read.
     */
    public boolean getSigVerification() throws CmsValidationException {
        if (this.targetIsTrustAnchor) {
            return true;
        }
        CmscbbErr pass = this.target.getSigVerification();
        checkResIsError(pass);
        if (pass == null) {
            return false;
        }
        for (CertWrapper cert : this.intermediates) {
            pass = cert.getSigVerification();
            checkResIsError(pass);
            if (pass == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared by both verification walks: null and OK fall through, and any other code becomes an
     * exception.
     */
    private void checkResIsError(CmscbbErr res) throws CmsValidationException {
        if (res != null && res != CmscbbErr.OK) {
            throw new CmsValidationException(res);
        }
    }

    /**
     * Same walk as getSigVerification, applied to the recorded status results.
     */
    public boolean getStatusVerification() throws CmsValidationException {
        if (this.targetIsTrustAnchor) {
            return true;
        }
        CmscbbErr pass = this.target.getStatusVerification();
        checkResIsError(pass);
        if (pass == null) {
            return false;
        }
        for (CertWrapper cert : this.intermediates) {
            pass = cert.getStatusVerification();
            checkResIsError(pass);
            if (pass == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the target that certPathOfIssuer would return.
     */
    public CertWrapper getIssuerOfTarget() {
        return this.intermediates.isEmpty() ? this.trustAnchor : this.intermediates.get(0);
    }

}
