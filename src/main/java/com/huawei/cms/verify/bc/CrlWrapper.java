/*
 * Wraps one decoded CRL and precomputes what revocation lookups need. That covers thisUpdate,
 * nextUpdate, the issuer name with its key identifier, the CRL number, the indirect flag and a map
 * from certificate issuer name to revoked serial numbers. isCandidateForCert and isRevoked answer
 * from that map, going back to the CRL entries only for revocation date and reason. The verified
 * flag and issuerCertPath start unset and are filled in by callers; isRelatedCert depends on
 * issuerCertPath. compareTo orders wrappers newest first.
 */
package com.huawei.cms.verify.bc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * 对X509CRLHolder进行优化，从而能更快操作crl
 */
public class CrlWrapper implements Comparable<CrlWrapper>
{

    private final X509CRLHolder crl;

    /**
     * Issuer name paired with the key identifier from the authority key identifier extension; the
     * constructor requires both.
     */
    private final CrlIssuer crlIssuer;

    private final Date thisUpdate;

    private final Date nextUpdate;

    /**
     * Positive value of the CRL number extension, which the constructor requires.
     */
    private final BigInteger crlNumber;

    /**
     * True only when an issuingDistributionPoint extension marks the CRL indirect; it decides how
     * revokedMap is filled.
     */
    private final boolean isIndirect;

    // 吊销列表
    private final Map<X500Name, Set<BigInteger>> revokedMap = new HashMap<>();

    // CRL是否通过可信校验
    private Boolean verified;

    // CRL颁发者的证书链
    private CertPath issuerCertPath;

    public CrlWrapper(X509CRLHolder crl) throws CmsValidationException
    {
        CommonUtil.requireNonNull(crl, "crl");
        this.crl = crl;
        this.thisUpdate = crl.getThisUpdate();
        this.nextUpdate = crl.getNextUpdate();
        // The extension is fetched before the null checks. A CRL lacking it fails with
        // PKI_CRL_MISSING_EXTN, while one with no key identifier or no nextUpdate fails with
        // PKI_CRL_DECODE.
        AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(
                getNonNullExtension(crl, Extension.authorityKeyIdentifier).getParsedValue());
        byte[] akiInfo = aki.getKeyIdentifier();
        if (this.thisUpdate == null || this.nextUpdate == null || akiInfo == null)
        {
            throw new CmsValidationException(CmscbbErr.PKI_CRL_DECODE);
        }
        this.crlIssuer = new CrlIssuer(crl.getIssuer(), akiInfo);

        // A missing CRL number extension also raises PKI_CRL_MISSING_EXTN.
        ASN1Integer crlNumberExt =
                ASN1Integer.getInstance(getNonNullExtension(crl, Extension.cRLNumber).getParsedValue());
        this.crlNumber = crlNumberExt.getPositiveValue();
        this.isIndirect = isIndirectCrl(crl);

        // 为crl创建证书吊销列表
        TBSCertList tbsCertList = crl.toASN1Structure().getTBSCertList();
        if (this.isIndirect)
        {
            filledRevokedMap(tbsCertList);
        }
        else
        {
            // 直接crl中的吊销证书均由crl颁发者签发
            Set<BigInteger> revokedSerial = new HashSet<>();
            // The CRL's own issuer is always a key, even when the CRL lists no entries, so
            // isCandidateForCert holds for that issuer's certificates.
            revokedMap.put(crlIssuer.getIssuer(), revokedSerial);
            for (TBSCertList.CRLEntry revokedCert : tbsCertList.getRevokedCertificates())
            {
                revokedSerial.add(revokedCert.getUserCertificate().getPositiveValue());
            }
        }
    }

    private Extension getNonNullExtension(X509CRLHolder crl, ASN1ObjectIdentifier extensionType)
            throws CmsValidationException
    {
        Extension ext = crl.getExtension(extensionType);
        if (ext == null)
        {
            throw new CmsValidationException(CmscbbErr.PKI_CRL_MISSING_EXTN);
        }

        return ext;
    }

    private boolean isIndirectCrl(X509CRLHolder crl)
    {
        // indirect crl由crl扩展点决定
        Extensions extensions = crl.getExtensions();
        if (extensions == null)
        {
            return false;
        }

        Extension idpExt = extensions.getExtension(Extension.issuingDistributionPoint);
        return idpExt != null
                && IssuingDistributionPoint.getInstance(idpExt.getParsedValue()).isIndirectCRL();
    }

    // 获取crl吊销列表，crl内吊销证书来源于不同的CA
    private void filledRevokedMap(TBSCertList tbsCertList)
    {
        // The CRL issuer's key is added first; it holds the entries that come before any
        // certificateIssuer extension.
        Set<BigInteger> currCrlRevokeSerial = new HashSet<>();
        revokedMap.put(crlIssuer.getIssuer(), currCrlRevokeSerial);
        X500Name currCrlIssuer = crlIssuer.getIssuer();
        boolean ignoreFollowCert = false;
        for (TBSCertList.CRLEntry revokedCert : tbsCertList.getRevokedCertificates())
        {
            Extensions entryExtensions = revokedCert.getExtensions();
            Extension certIssuerExt =
                    entryExtensions == null ? null : entryExtensions.getExtension(Extension.certificateIssuer);
            // The returned map sets the issuer for this entry and the ones after it, and whether
            // to skip them. Example with one name per extension: entry A naming directory X and
            // entry B with no extension go under X. Entry C naming a URI and entry D with no
            // extension are skipped. Entry E naming directory Y goes under Y.
            for (Map.Entry<X500Name, Boolean> entry : getIgnoreTillNextCaMap(certIssuerExt, currCrlIssuer,
                    ignoreFollowCert).entrySet())
            {
                currCrlIssuer = entry.getKey();
                ignoreFollowCert = entry.getValue();
            }
            if (ignoreFollowCert)
            {
                continue;
            }

            Set<BigInteger> revokedSerial = null;
            if (revokedMap.containsKey(currCrlIssuer))
            {
                revokedSerial = revokedMap.get(currCrlIssuer);
            }
            else
            {
                revokedSerial = new HashSet<>();
                // A set is created the first time an issuer appears in the entries.
                revokedMap.put(currCrlIssuer, revokedSerial);
            }
            revokedSerial.add(revokedCert.getUserCertificate().getPositiveValue());
        }
    }

    private Map<X500Name, Boolean> getIgnoreTillNextCaMap(Extension certIssuerExt, X500Name currCrlIssuer,
            boolean isIgnoreFollowCert)
    {
        Map<X500Name, Boolean> map = new HashMap<>(1);
        // 已经存在cert issuer证书扩展时，即crlEntry为新的CA, 否则为上一个crlEntry的CA
        if (certIssuerExt == null)
        {
            // With no extension, the previous entry's issuer and skip state carry over.
            map.put(currCrlIssuer, isIgnoreFollowCert);
            return map;
        }

        GeneralNames generalNames = GeneralNames.getInstance(certIssuerExt.getParsedValue());
        for (GeneralName generalName : generalNames.getNames())

        {
            // 颁发者不是目录名时无法识别，忽略后续条目直至出现新的CA
            if (generalName.getTagNo() != GeneralName.directoryName)
            {
                // A non-directory name keeps the current issuer but turns skipping on.
                map.put(currCrlIssuer, true);
            }
            else
            {
                map.put(X500Name.getInstance(generalName.getName()), false);
            }
        }

        return map;
    }

    // 获取内部crl
    public X509CRLHolder getCrl()
    {
        return this.crl;
    }

    // 获取最近更新日期
    public Date getThisUpdate()
    {
        // Returns a clone so callers cannot change the stored date.
        return (Date) this.thisUpdate.clone();
    }

    // 获取下次更新日期
    public Date getNextUpdate()
    {
        return (Date) this.nextUpdate.clone();
    }

    public CrlIssuer getCrlIssuer()
    {
        return this.crlIssuer;
    }

    public Boolean getVerified()
    {
        // null until setVerified is called.
        return verified;
    }

    public void setVerified(Boolean verified)
    {
        this.verified = verified;
    }

    public CertPath getIssuerCertPath()
    {
        return issuerCertPath;
    }

    public void setIssuerCertPath(CertPath issuerCertPath)
    {
        this.issuerCertPath = issuerCertPath;
    }

    public boolean isCandidateForCert(CertWrapper cert)
    {
        // Matches on issuer name only; the key identifier is not compared.
        return revokedMap.containsKey(cert.getIssuer());
    }

    // 证书是否被吊销
    public boolean isRevoked(CertWrapper cert, Date checkTime, boolean isCheckCrlFlag)
            throws GeneralSecurityException
    {

        // revokedMap.get returns null for an issuer with no entry, so callers must check
        // isCandidateForCert first.
        boolean isRevoke = revokedMap.get(cert.getIssuer())
                .contains(cert.getSerialNumber());

        if (!isRevoke)
        {
            return false;
        }

        // 在crl黑名单中有证书，但不知道撤销时间
        Optional<X509CRLEntry> crlEntry = getCrlEntry(CommonUtil.coverte(cert.getCert()));
        if (!crlEntry.isPresent())
        {
            // A serial found in the map but with no matching JCA entry counts as revoked.
            return true;
        }

        // 效验撤销列表中的撤销原因是否是可接受的范围内，无效原因默认为被吊销
        if (needToCheckRevokeReason(isCheckCrlFlag, cert.isCA())
                && CommonUtil.checkRevokeReason(crlEntry.get().getRevocationReason()) != CmscbbErr.OK)
        {
            // An unacceptable reason counts as revoked regardless of checkTime, but only when
            // reasons are checked.
            return true;
        }

        // 验证时撤销证书在撤销列表，且在验证时间点之前
        if (crlEntry.get().getRevocationDate().before(checkTime))
        {
            // Otherwise the certificate is revoked only if it was revoked strictly before
            // checkTime; revoked at T and checked at T returns false.
            return true;
        }
        return false;
    }

    private boolean needToCheckRevokeReason(boolean isCheckCrlFlag, boolean isCa)
    {
        // 开启检查或为中间证书时进行撤销原因的检查
        return isCheckCrlFlag || isCa;
    }

    // 获取crl entry，用于状态检查
    private Optional<X509CRLEntry> getCrlEntry(X509Certificate cert) throws GeneralSecurityException
    {
        // Converts the whole CRL to JCA form on every call, matches by serial number only and
        // returns the first hit.
        for (X509CRLEntry curCrlEntry : CommonUtil.coverte(crl).getRevokedCertificates())
        {
            if (curCrlEntry.getSerialNumber().equals(cert.getSerialNumber()))
            {
                return Optional.of(curCrlEntry);
            }
        }

        return Optional.empty();
    }

    // 对CrlWrapper进行排序，优先对最新的crl进行校验
    @Override
    public int compareTo(CrlWrapper another)
    {
        // The operands are reversed so a later thisUpdate sorts first; at equal times, CRL number
        // 9 sorts before 8.
        int ret = another.thisUpdate.compareTo(this.thisUpdate);
        // 如果日期相同，则比较crl number
        if ((ret == 0) && (this.crlNumber != null) && (another.crlNumber != null))
        {
            ret = another.crlNumber.compareTo(this.crlNumber);
        }
        return ret;
    }

    // crl颁发者信息，包含crl颁发者和akid
    public static class CrlIssuer
    {

        private final X500Name issuer; // crlIssuer

        private final byte[] aki;

        private CrlIssuer(X500Name issuer, byte[] aki)
        {
            this.issuer = issuer;
            this.aki = aki;
        }

        public X500Name getIssuer()
        {
            return this.issuer;
        }

        public byte[] getAki()
        {
            // Returns a copy so the stored key identifier cannot be altered.
            return this.aki.clone();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof CrlWrapper.CrlIssuer))
            {
                return false;
            }
            CrlIssuer other = (CrlIssuer) obj;
            // Equality needs the same issuer name and a byte-for-byte equal key identifier, which
            // matches hashCode.
            return this.issuer.equals(other.getIssuer())
                    && Arrays.equals(this.aki, other.getAki());

        }

        @Override
        public int hashCode()
        {
            return this.issuer.hashCode() + 7 * Arrays.hashCode(this.aki);
        }

    }

    public boolean isRelatedCert(CertPath certPath)
    {
        // An unset issuerCertPath means the CRL's issuer chain is unknown, so no relation is
        // claimed.
        if (issuerCertPath == null)
        {
            return false;
        }

        // The target's issuer must have an entry in this CRL's map.
        X500Name targetCertIssuer = certPath.getTarget().getIssuer();
        Set<BigInteger> revokedSerial = revokedMap.get(targetCertIssuer);
        if (revokedSerial == null)
        {
            return false;
        }

        CertWrapper issuerOfTarget = certPath.getIssuerOfTarget();
        // 当颁发者是CrlWrapper的证书或者是它上级证书时，
        // 那么CrlWrapper能通过certPath的有效性进行自身有效性的校验
        boolean result = issuerCertPath.getTarget().equals(issuerOfTarget);
        if (!result)
        {
            // Second case: the issuer of the CRL issuer path's target is the same certificate as
            // the issuer of certPath's target.
            result = issuerCertPath.getIssuerOfTarget().equals(issuerOfTarget);
        }
        return result;
    }

}
