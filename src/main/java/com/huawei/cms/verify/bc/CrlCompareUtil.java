/*
 * Package-private static checks used when choosing which CA certificates and CRLs to keep. They
 * test whether a certificate is a non-self-issued CA and whether a serial is absent from every
 * given CRL. They also find the certificate that issued a CRL and fold thisUpdate comparisons into
 * one result. Nothing is stored between calls; each method reads only its arguments.
 */
package com.huawei.cms.verify.bc;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

class CrlCompareUtil
{

    static boolean unrevokeIssuerByRootCRL(List<X509CRL> rootCrl, BigInteger serialNum)
    {
        // An empty CRL list returns false, so with no CRLs nothing counts as unrevoked.
        if (rootCrl.isEmpty())
        {
            return false;
        }
        for (X509CRL crl : rootCrl)
        {
            // Lookup is by serial number alone, and any one CRL listing it is enough to return
            // false.
            if (crl.getRevokedCertificate(serialNum) != null)
            {
                return false;
            }
        }
        return true;
    }

    static boolean isCaCert(X509Certificate cert)
    {
        // getBasicConstraints returns -1 when the certificate is not a CA.
        if (cert.getBasicConstraints() == -1)
        {
            return false;
        }
        // Certificates whose subject equals their issuer, such as roots, are excluded.
        return !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    static void updateCert(List<byte[]> updateCerts, List<X509CRL> crls, X509Certificate cert)
            throws CertificateEncodingException
    {
        // 仅保存未被吊销的CA证书
        boolean keep = isCaCert(cert) && unrevokeIssuerByRootCRL(crls, cert.getSerialNumber());
        // Appends the DER encoding. A non-CA, self-issued or revoked certificate, or an empty crls
        // list, adds nothing.
        if (keep)
        {
            updateCerts.add(cert.getEncoded());
        }
    }

    private static Optional<X509Certificate> getIssuerCert(List<X509Certificate> storeCert,
            Map<X500Principal, X509Certificate> trustCaMap, X509CRL crl)
    {
        // The trusted CA map is checked before the linear scan of stored certificates, so a
        // trusted CA wins when both hold the same name.
        X509Certificate issueCert = trustCaMap.get(crl.getIssuerX500Principal());
        if (issueCert != null)
        {
            return Optional.of(issueCert);
        }

        for (X509Certificate storeIssueCert : storeCert)
        {
            if (storeIssueCert.getSubjectX500Principal().equals(crl.getIssuerX500Principal()))
            {
                return Optional.of(storeIssueCert);
            }
        }

        return Optional.empty();
    }

    static boolean isUnrevoked(boolean save, List<X509Certificate> storeCerts, Map<X500Principal, X509Certificate> trustCaMap,
            List<X509CRL> localCRL, X509CRL crlX509)
    {
        if (!save)
        {
            // When save is false the issuer check is skipped entirely and the CRL counts as
            // unrevoked.
            return true;
        }

        X509Certificate issueCert = getIssuerCert(storeCerts, trustCaMap, crlX509).orElse(null);
        if (issueCert != null)
        {
            // The CRL's issuer must itself be absent from every local CRL; when no issuer is found
            // the result is false.
            return unrevokeIssuerByRootCRL(localCRL, issueCert.getSerialNumber());
        }
        return false;
    }

    /**
     * Folds one timestamp comparison into res. CRL_OLD means crlLastUpdate is before lastUpdate,
     * and CRL_NEW means it is after. Equal times or a null lastUpdate leave res unchanged. A first
     * result replaces CRL_SAME, and a conflicting one gives CRL_MIX. For example, res CRL_NEW
     * followed by an earlier crlLastUpdate returns CRL_MIX.
     */
    static int getCompareRes(Date lastUpdate, Date crlLastUpdate, int res)
    {
        if (lastUpdate == null)
        {
            return res;
        }

        int tmpres = res;
        // crlLastUpdate is dereferenced here, so it must not be null.
        if (crlLastUpdate.before(lastUpdate))
        {
            tmpres = CRLCompare.CRL_OLD;
        }
        else if (crlLastUpdate.after(lastUpdate))
        {
            tmpres = CRLCompare.CRL_NEW;
        }
        else
        {
            return res;
        }

        if (res != tmpres)
        {
            if (res == CRLCompare.CRL_SAME)
            {
                res = tmpres;
            }
            else
            {
                res = CRLCompare.CRL_MIX;
            }
        }

        return res;
    }

}
