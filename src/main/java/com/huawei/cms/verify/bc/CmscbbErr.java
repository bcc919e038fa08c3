/*
 * Lists the error codes that verification code throws through CmsValidationException and that
 * CertWrapper stores as per-certificate results; each constant pairs a numeric code with a display
 * name. OK is the only success value, and CertPath treats every other constant as a failure, while
 * null is not a constant here but stands for a check not yet run.
 */
package com.huawei.cms.verify.bc;

/**
 * 记录方圆CMSCBB相关的错误码
 */
public enum  CmscbbErr {
    //!< 成功
    OK(0,"OK"),
    //!< 系统异常，未定义的异常
    SYS_UNKNOWN(0x88000000,"SYS_UNKNOWN"),
    //!< 读取文件错误
    SYS_FILE_READ(0x88000102,"SYS_FILE_READ"),

    //!< 上下文异常，未定义的异常
    CONTEXT_UNKNOWN(0x88100000,"CONTEXT_UNKNOWN"),
    //!< 验证上下文无效
    CONTEXT_INVALID_PARAM(0x88100001,"CONTEXT_INVALID_PARAM"),

    //!< PKI异常，未定义的异常
    PKI_UNKNOWN(0x88200000,"PKI_UNKNOWN"),
    //!< 证书已撤销
    PKI_CERT_REVOKED(0x88200002,"PKI_CERT_REVOKED"),
    //!< 证书颁发者不匹配
    PKI_CERT_INVALID_ISSUER(0x88200005,"PKI_CERT_INVALID_ISSUER"),
    //!< 证书用途不匹配
    PKI_CERT_UNMATCHED_PURPOSE(0x88200007,"PKI_CERT_UNMATCHED_PURPOSE"),
    //!< 证书解码失败
    PKI_CERT_DECODE(0x88200008,"PKI_CERT_DECODE"),

    //!< 证书验证失败
    PKI_CERT_VERIFY_FAILED(0x88200009,"PKI_CERT_VERIFY_FAILED"),

    //!< 证书版本太老，不支持CRL
    PKI_CERT_OLD_VERSION(0x88200010,"PKI_CERT_OLD_VERSION"),
    //!< 证书没有关联的CRL
    PKI_CERT_NO_CRL(0x88200012,"PKI_CERT_NO_CRL"),
    //!< 证书尚未生效
    PKI_CERT_DATETIME_NO_VALID_YET(0x88200013,"PKI_CERT_DATETIME_NO_VALID_YET"),
    //!< 证书已到期
    PKI_CERT_DATETIME_EXPIRED(0x88200014,"PKI_CERT_DATETIME_EXPIRED"),
    //!< 不支持的证书摘要算法
    PKI_CERT_HASH_ALGO(0x88200015,"PKI_CERT_HASH_ALGO"),
    //!< 不支持的证书签名算法
    PKI_CERT_SIG_ALGO(0x88200016,"PKI_CERT_SIG_ALGO"),
    //!< 证书用法无效
    PKI_CERT_KEYUSAGE(0x88200017,"PKI_CERT_KEYUSAGE"),
    //!< 证书扩展用法无效
    PKI_CERT_EXTENDKEYUSAGE(0x88200018,"PKI_CERT_EXTENDKEYUSAGE"),
    //!< 证书未找到
    PKI_CERT_NOT_FIND(0x88200019,"PKI_CERT_NOT_FIND"),
    //!< 存在未知意义的关键扩展
    PKI_CERT_UNKNOWN_CRITICAL_EXTNS(0x88200020,"PKI_CERT_UNKNOWN_CRITICAL_EXTNS"),
    //!< 存在非法数据的证书扩展
    PKI_CERT_INVALID_EXTN(0x88200021,"PKI_CERT_INVALID_EXTN"),
    //!< CRL解码失败
    PKI_CRL_DECODE(0x88200102,"PKI_CRL_DECODE"),
    //!< CRL颁发者不匹配
    PKI_CRL_INVALID_ISSUER(0x88200104,"PKI_CRL_INVALID_ISSUER"),
    //!< CRL无效（签名/对象标识符不匹配）
    PKI_CRL_INVALID(0x88200106,"PKI_CRL_INVALID"),
    //!< 吊销列表过多
    PKI_CRL_TOO_MUCH(0x88200108,"PKI_CRL_TOO_MUCH"),
    //!< CRL中缺失扩展信息
    PKI_CRL_MISSING_EXTN(0x88200111,"PKI_CRL_MISSING_EXTN"),
   //!< 颁发证书没有Crl用法标志
    PKI_CRL_SIGNER_NO_USAGE_CRLSIGN(0x88200112,"PKI_CRL_SIGNER_NO_USAGE_CRLSIGN"),

    //!< CMS中缺失密钥属性
    PKI_CMS_MISSING_KEY_ATTR(0x88200302,"PKI_CMS_MISSING_KEY_ATTR"),
    //!< CMS中未找到任何签名结构
    PKI_CMS_NO_SIGNER_INFO(0x88200308,"PKI_CMS_NO_SIGNER_INFO"),
    //!< CMS中的签名或摘要值错误
    PKI_CMS_VERIFY_FAILED(0x88200309,"PKI_CMS_VERIFY_FAILED"),
    //!< CMS解码失败
    PKI_CMS_DECODE(0x88200312,"PKI_CMS_DECODE"),
    //!< CMS中指定了非法的属性值
    PKI_CMS_ATTR_INVALID(0x88200331,"PKI_CMS_ATTR_INVALID"),

    //!< CMS中签名人信息个数错误
    PKI_CMS_INVALID_NUM_SIGNER_INFO(0x88200332,"PKI_CMS_INVALID_NUM_SIGNER_INFO"),
    //!< CMS验失败
    PKI_CMS_CONTENT_VERIFY(0x88200333,"PKI_CMS_CONTENT_VERIFY"),
    //!< CMS中的签名人证书错误
    PKI_CMS_NO_SIGNER_CERT(0x88200334,"PKI_CMS_NO_SIGNER_CERT"),
    //!< 不受支持的签名算法
    PKI_CMS_SIGALGO_UNPERMITTED(0x88200335,"PKI_CMS_SIGALGO_UNPERMITTED"),
    //!< CMS中签名人信息中的证书与签名人证书不匹配
    PKI_CMS_CERTID_CERT_UNMATCH(0x88200336,"PKI_CMS_CERTID_CERT_UNMATCH"),

    //!< Timestamp中的信息验证错误
    PKI_TST_INFO_VERIFY(0x88200402,"PKI_TST_INFO_VERIFY"),
    //!< Timestamp验证失败
    PKI_TST_CONTENT_VERIFY(0x88200403,"PKI_TST_CONTENT_VERIFY"),
    //!< Timestamp解码失败
    PKI_TST_DECODE(0x88200404,"PKI_TST_DECODE"),
    //!< Timestamp中缺失密钥属性
    PKI_TST_MISSING_KEY_ATTR(0x88200430,"PKI_TST_MISSING_KEY_ATTR"),
    //!< Timestamp中指定了非法的属性值
    PKI_TST_ATTR_INVALID(0x88200431,"PKI_TST_ATTR_INVALID"),
    //!< Timestamp中签名人信息个数错误
    PKI_TST_INVALID_NUM_SIGNER_INFO(0x88200432,"PKI_TST_INVALID_NUM_SIGNER_INFO"),
    //!< Timestamp中的签名人证书错误
    PKI_TST_NO_SIGNER_CERT(0x88200434,"PKI_TST_NO_SIGNER_CERT"),
    //!< Timestamp中指定了不受支持的签名算法
    PKI_TST_SIGALGO_UNPERMITTED(0x88200435,"PKI_TST_SIGALGO_UNPERMITTED"),
    //!< Timestamp中的签名人证书与TSTInfo中的证书不匹配
    PKI_TST_CERTID_CERT_UNMATCH(0x88200436,"PKI_TST_CERTID_CERT_UNMATCH"),
    //!< Timestamp中认证属性的摘要错误
    PKI_TST_CMSSIGNATURE_TS_UNMATCH(0x88200437,"PKI_TST_CMSSIGNATURE_TS_UNMATCH"),
    //!< Timestamp的签名或摘要值错误
    PKI_TST_VERIFY_FAILED(0x88200438,"PKI_TST_VERIFY_FAILED"),
    //!< Timestamp中未找到任何签名结构
    PKI_TST_NO_SIGNER_INFO(0x88200439,"PKI_TST_NO_SIGNER_INFO"),

    //!< ASN1异常，未定义的异常
    ASN1_UNKNOWN(0x88300000,"ASN1_UNKNOWN");


    /**
     * Every code other than OK is a hex literal above Integer.MAX_VALUE, so as a Java int it is
     * negative and getCode returns a negative number for it.
     */
    private final int code;

    /**
     * In every constant here this string is spelled the same as the constant's identifier, so
     * getName and name() agree as long as new entries keep that pattern.
     */
    private final String name;

    /**
     * Enum constructors are private, so this fixed list is the whole set of codes; callers compare
     * constants by identity, as CertPath does with OK.
     */
    CmscbbErr(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the signed int form; to compare it with the hex literals, format it as unsigned hex
     * the way toString does.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns only the name, without the code that toString appends.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Integer.toHexString prints the unsigned two's-complement value in lower case, with no 0x
        // prefix and no leading zeros, so PKI_CERT_DECODE prints as PKI_CERT_DECODE(88200008) and
        // OK as OK(0).
        return this.name + "(" + Integer.toHexString(this.code) + ")";
    }

}
