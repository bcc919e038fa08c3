/*
 * Static helpers for checking CMS signatures and certificates with Bouncy Castle. They check a
 * CA's key usage, test algorithm OIDs against a fixed allow-list, convert Bouncy Castle holders
 * into JCA certificates and CRLs, and build signature verifiers. They also decide whether a
 * revocation reason is acceptable, find the signer certificate, order two CRLs by CRL number and
 * rewrite certificate or CRL files. The only shared state is ALG_NAMES, which is filled once at
 * class load and only read after that.
 */
package com.huawei.cms.verify.bc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;
import org.bouncycastle.util.CollectionStore;

/**
 * 证书通用工具类
 */
public final class CommonUtil
{

    /**
     * Dotted OID of the X.509 CRL number extension, the key that getCrlNumber passes to
     * getExtensionValue.
     */
    private static final String EXTENSION_CRLNUMBER_OID = "2.5.29.20";

    /**
     * One finder instance is shared by every getContentVerifierProvider call and handed to each
     * new CMSVerifyBuilder.
     */
    private static final DigestAlgorithmIdentifierFinder DIGESTALG_IDENTIFIER_FINDER = new DefaultDigestAlgorithmIdentifierFinder();

    // 支持的签名及摘要算法OID
    private static final Set<String> ALG_NAMES = new HashSet<>();

    /**
     * Fills ALG_NAMES once at class load. The set mixes signature OIDs (RSA with SHA-2,
     * RSASSA-PSS, ECDSA with SHA-2) with bare digest OIDs (SHA-2 and SM3), so checkAlgAlgorithm
     * accepts either kind of dotted OID string. Nothing in the shown code adds to it later.
     */
    static
    {
        ALG_NAMES.add(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
        ALG_NAMES.add(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId());
        ALG_NAMES.add(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId());
        ALG_NAMES.add(NISTObjectIdentifiers.id_sha256.getId());
        ALG_NAMES.add(NISTObjectIdentifiers.id_sha384.getId());
        ALG_NAMES.add(NISTObjectIdentifiers.id_sha512.getId());
        ALG_NAMES.add(PKCSObjectIdentifiers.id_RSASSA_PSS.getId());
        ALG_NAMES.add(X9ObjectIdentifiers.ecdsa_with_SHA384.getId());
        ALG_NAMES.add(X9ObjectIdentifiers.ecdsa_with_SHA256.getId());
        ALG_NAMES.add(X9ObjectIdentifiers.ecdsa_with_SHA512.getId());
        ALG_NAMES.add(GMObjectIdentifiers.sm3.getId());
    }

    private CommonUtil()
    { }

    /**
     * 校验证书Usage
     * @param cert 待校验的证书
     * @throws AnnotatedException Usage校验异常时抛出的异常
     */
    public static void checkCAUsage(X509Certificate cert) throws AnnotatedException
    {
        // getKeyUsage returns null when the certificate has no key usage extension, and that case
        // is rejected outright rather than treated as unrestricted.
        boolean[] ku = cert.getKeyUsage();
        if (ku == null)
        {
            throw new AnnotatedException("Key usage is null, certficcate subject:" + cert.getSubjectX500Principal().getName() + ".");
        }
        // 5:keyCertSign
        if (!ku[5])
        {
            throw new AnnotatedException("Certficate have not certficate sign usage, certficcate subject:" + cert.getSubjectX500Principal().getName() + ".");
        }
        // 6:cRLSign
        if (!ku[6])
        {
            throw new AnnotatedException("Certficate have not crl sign usage, certficcate subject:"
                    + cert.getSubjectX500Principal().getName() + ".");
        }
    }

    /**
     * 校验证书的算法 
     * @param algName 待校验的算法
     * @throws AnnotatedException 表明证书的算法错误
     */
    public static void checkAlgAlgorithm(String algName) throws AnnotatedException
    {
        // Exact string match on the dotted OID. A name like "SHA256withRSA", or any OID outside
        // the set such as a SHA-1 one, fails.
        if (!ALG_NAMES.contains(algName))
        {
            throw new AnnotatedException(CmscbbErr.PKI_CERT_SIG_ALGO.toString());
        }
    }

    /**
     * 转换成java原生的X509Certificate
     * @param x509CertHolder {@code X509CertificateHolder}
     * @return {@code X509Certificate}
     */
    public static X509Certificate coverte(X509CertificateHolder x509CertHolder) throws GeneralSecurityException
    {
        // Each call builds a fresh converter bound to the Bouncy Castle provider name, and
        // conversion errors surface as GeneralSecurityException.
        return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .getCertificate(x509CertHolder);
    }

    /**
     * 转换成java原生的X509CRL
     * @param x509CrlHolder {@code X509CRLHolder}
     * @return {@code X509CRL}
     */
    public static X509CRL coverte(X509CRLHolder x509CrlHolder) throws GeneralSecurityException
    {
        // Same approach as the certificate overload: a new converter per call, bound to the Bouncy
        // Castle provider name.
        return new JcaX509CRLConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCRL(x509CrlHolder);
    }

    /**
     * 判断证书是否自签名
     * @param cert 待判断的证书
     * @return true:自签名;false:非自签名
     */
    public static boolean isSelfIssued(X509Certificate cert)
    {
        // Compares only the subject and issuer names; no signature is checked, so any certificate
        // whose issuer name equals its subject name returns true.
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * 获取对应证书的验签器
     * @param cert 用于验签的证书
     * @return {@code SignerInformationVerifier} 验签器
     */
    public static SignerInformationVerifier genVerifier(X509CertificateHolder cert) throws OperatorCreationException
    {
        // A fresh name generator, finders and digest provider are created on every call and passed
        // to CMSProvider, which builds the verifier for this certificate; no verifier is cached.
        return new CMSProvider(new DefaultCMSSignatureAlgorithmNameGenerator(),
                new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(),
                new DigestAlgorithmCalculator()).build(cert);
    }

    /**
     * 判断撤销原因是否在可接受范围内
     * @param crlReason 撤销原因
     * @return OK:可接受；PKI_CERT_REVOKED:不可接受
     */
    public static CmscbbErr checkRevokeReason(CRLReason crlReason)
    {
        // Only these three reasons are acceptable. Every other value, including null for an entry
        // with no reason code, yields PKI_CERT_REVOKED.
        if (crlReason == CRLReason.AFFILIATION_CHANGED || crlReason == CRLReason.SUPERSEDED
                || crlReason == CRLReason.CESSATION_OF_OPERATION)
        {
            return CmscbbErr.OK;
        }
        return CmscbbErr.PKI_CERT_REVOKED;
    }

    /**
     * True only for a file that exists and has length 0; a missing file returns false.
     */
    public static boolean fileIsEmpty(String fileName)
    {
        File file = new File(fileName);
        if (file.exists() && file.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 获取签名证书
     * @param certCollection 证书集合
     * @param signerCertName 签名证书
     * @param certPathsTrusted 缓存的路径列表
     * @return 签名证书X509Certificate
     * @throws GeneralSecurityException 签名证书获取失败，抛出此异常
     * @throws AnnotatedException 签名证书获取失败，抛出此异常
     */
    public static X509Certificate getSignCert(CollectionStore<X509CertificateHolder> certCollection,
            X500Principal signerCertName, List<CertWrapper> certPathsTrusted)
            throws GeneralSecurityException, AnnotatedException
    {
        // Searches the CMS message's own certificates first and the cached trusted paths second.
        // The first certificate whose subject equals signerCertName wins, and a conversion failure
        // in either loop propagates instead of skipping that entry.
        X509Certificate signerCert = null;
        for (X509CertificateHolder x509Cert : certCollection)
        {
            signerCert = coverte(x509Cert);
            if ((signerCert == null) || !signerCert.getSubjectX500Principal().equals(signerCertName))
            {
                continue;
            }
            return signerCert;
        }
        for (CertWrapper entry : certPathsTrusted)
        {
            X509CertificateHolder x509Cert = entry.getCert();
            signerCert = coverte(x509Cert);
            if (signerCert.getSubjectX500Principal().equals(signerCertName))
            {
                return signerCert;
            }
        }
        // Reached only when neither source holds a matching subject, including when both are
        // empty.
        throw new AnnotatedException("Failed to get sign cert.");
    }

    /**
     * Returns the sign of the CRL number comparison, after checking that thisUpdate moves in the
     * same direction as the numbers. Either CRL lacking a CRL number raises CRLException.
     */
    public static int crlCompare(X509CRL crl, X509CRL crl1) throws CRLException
    {
        BigInteger crlNum = getCrlNumber(crl);
        BigInteger crlNum1 = getCrlNumber(crl1);
        if (crlNum == null || crlNum1 == null)
        {
            throw new CRLException("crl has't crlnumber extension.");
        }
        int crlCompare = crlNum.compareTo(crlNum1);
        boolean b1 = crl.getThisUpdate().before(crl1.getThisUpdate());
        boolean b2 = crl.getThisUpdate().after(crl1.getThisUpdate());
        // Each clause catches a mismatch. Numbers 7 vs 5 with crl's thisUpdate earlier trip the
        // first clause, as do equal numbers with crl earlier. Numbers 5 vs 7 with crl later trip
        // the second. Different numbers with equal thisUpdate (b1 and b2 both false) trip the
        // third. Numbers 7 vs 5 with crl later pass all three and return 1.
        boolean check = crlCompare >= 0 && b1;
        check = check || crlCompare <= 0 && b2;
        check = check || (crlCompare != 0 && b1 == b2);
        if (check)
        {
            throw new CRLException("crl has't Invalid CRLNumber.");
        }
        return crlCompare;
    }

    private static BigInteger getCrlNumber(X509CRL crl)
    {
        // getExtensionValue returns the DER OCTET STRING that wraps the extension value, so it is
        // unwrapped before the inner INTEGER is parsed.
        byte[] extBytes = crl.getExtensionValue(EXTENSION_CRLNUMBER_OID);
        // 不含crlNumber扩展
        if (extBytes == null)
        {
            // crlCompare treats this null as a CRL without a CRL number.
            return null;
        }
        ASN1OctetString crlNumberExt = ASN1OctetString.getInstance(extBytes);
        byte[] octet = crlNumberExt.getOctets();
        ASN1Integer crlNumber = ASN1Integer.getInstance(octet);
        return crlNumber.getValue();
    }

    /**
     * 更新证书或crl
     * @param fileName 需要更新的文件
     * @param contentBytes 新文件内容
     * @throws AnnotatedException 异常导致文件更新失败时，抛出此异常
     */
    public static void updateFile(String fileName, List<byte[]> contentBytes) throws AnnotatedException
    {
        // FileOutputStream creates or truncates the file, so the old content is gone as soon as
        // the file opens. The arrays are then written back to back in list order, and an empty
        // list leaves a zero-length file.
        try (FileOutputStream out = new FileOutputStream(fileName))
        {
            for (byte[] contentByte : contentBytes)
            {
                out.write(contentByte);
            }
        }
        catch (FileNotFoundException e)
        {
            // Raised when the file cannot be opened or created; the original exception is not kept
            // as the cause.
            throw new AnnotatedException("The file to be updated is not found.");
        }
        catch (IOException e)
        {
            throw new AnnotatedException("An exception occurred when updating the file.");
        }
    }

    /**
     * 判断对象不为空
     * @param obj 需要判断的对象
     * @param msg 打印Msg
     */
    public static <T> void requireNonNull(T obj, String msg)
    {
        if (obj == null)
        {
            // Throws IllegalArgumentException, not NullPointerException; msg names the argument,
            // e.g. "crl must not be null".
            throw new IllegalArgumentException(msg + " must not be null");
        }
    }

    /**
     * 根据公钥构建内容验签器提供者
     * @param subPubKeyInfo 公钥
     * @return {@code ContentVerifierProvider}
     * @throws InvalidKeyException 异常
     */
    public static ContentVerifierProvider getContentVerifierProvider(SubjectPublicKeyInfo subPubKeyInfo)
            throws InvalidKeyException
    {
        // A new builder is made per call; only the digest finder is shared between calls.
        BcContentVerifierProviderBuilder builder = new CMSVerifyBuilder(DIGESTALG_IDENTIFIER_FINDER);

        try
        {
            // Turns the encoded public key into a lightweight key parameter; malformed key data
            // gives IOException.
            AsymmetricKeyParameter cpk = PublicKeyFactory.createKey(subPubKeyInfo);

            return builder.build(cpk);
        }
        catch (OperatorCreationException | IOException ex)
        {
            // Both failure kinds become InvalidKeyException, keeping the original as the cause and
            // appending its message.
            throw new InvalidKeyException("could not build ContentVerifierProvider: " + ex.getMessage(), ex);
        }
    }
}
