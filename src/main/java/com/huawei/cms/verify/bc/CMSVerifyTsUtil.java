package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

/**
 * This class includes CMS timestamp verification.
 * 
 */
public final class CMSVerifyTsUtil {
    /**
     * Uses the CMSVerify logger name, so its messages appear under that class.
     */
    private static final Logger LOGGER = Logger.getLogger(CMSVerify.class.getName());

    private CMSVerifyTsUtil() {

    }

    /**
     * Checks that the TSP token matches the signature information of the CMS
     * signature.
     * 
     * @throws AnnotatedException
     * @param verifier
     * @param signature Signature information of the CMS signature.
     * @param timeStampToken Timestamp token.
     */
    public static void verifyTSPMatchCMS(SignerInformationVerifier verifier, CMSTypedData signature,
            TimeStampToken timeStampToken) throws AnnotatedException, OperatorCreationException, CMSException {
        // Stays null if no output stream is available, and then ends in the mismatch exception
        // below.
        byte[] calculatedDigest = null;
        // The digest algorithm is the one named in the token's message imprint, not the CMS
        // signer's.
        DigestCalculator calculator = verifier
                .getDigestCalculator(timeStampToken.getTimeStampInfo().getHashAlgorithm());

        OutputStream out = calculator.getOutputStream();
        if (out != null) {
            try {
                signature.write(out);
                calculatedDigest = calculator.getDigest();
            } catch (CMSException e) {
                throw new CMSException("write output stream failed.");
            } catch (IOException e) {
                throw new CMSException("write output stream failed.");
            } finally {
                try {
                    // A close failure is only logged, since the digest has already been computed.
                    out.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Close output stream failed.");
                }
            }
        }

        if (calculatedDigest != null) {
            byte[] tsMsgDig = timeStampToken.getTimeStampInfo().getMessageImprintDigest();
            // Constant-time comparison; arrays of different lengths compare unequal.
            if (Arrays.constantTimeAreEqual(calculatedDigest, tsMsgDig)) {
                return;
            }
        }

        throw new AnnotatedException("MessageImprint digest value does not match calculated value.");
    }

    /**
     * Check TSA cert chain store in CollectionStore<X509CertificateHolder> with
     * CRLMap from the endCert.
     * 
     * @param cms RFC 5652 CMS Signed-data.
     * @param date Timestamp.
     * @param endEntityCert Timestamp issuer.
     * @param trustedCerts Trusted certificates in a list.
     * @param crlMap Crl Map from issuer to crl.
     * @throws AnnotatedException
     */
    public static void checkTimestampCertChainWithoutEndCrl(CMSSignedData cms, Date date,
                                                            X509Certificate endEntityCert,
                                                            List<CertWrapper> trustedCerts, Map<X500Principal,
                                                            CrlWrapper> crlMap)
            throws GeneralSecurityException, AnnotatedException {

        Store<X509CertificateHolder> certHolderStore = cms.getCertificates();
        // Guards the unchecked cast below.
        if (!(certHolderStore instanceof CollectionStore<?>)) {
            throw new AnnotatedException("Type conversion error!");
        }
        CollectionStore<X509CertificateHolder> certStore = (CollectionStore<X509CertificateHolder>) certHolderStore;
        X500Principal tsaIssuer = endEntityCert.getIssuerX500Principal();

        // Find the CA certificate that issued the TSA certificate.
        X509Certificate tsaCaCert = CommonUtil.getSignCert(certStore, tsaIssuer, trustedCerts);

        CommonUtil.checkCAUsage(tsaCaCert);

        // The bounds are inclusive: a date exactly equal to notBefore or notAfter is accepted.
        if (date.before(tsaCaCert.getNotBefore()) || (date.after(tsaCaCert.getNotAfter()))) {
            throw new CertPathBuilderException(CmscbbErr.PKI_CERT_DATETIME_EXPIRED.toString());
        } else {
            // Only the CA's revocation status is checked here; the TSA end-entity certificate is
            // not checked against a CRL.
            CMSVerifyUtil.checkCAOfCrl(tsaCaCert, certStore, date, trustedCerts, crlMap);
        }

    }

}
