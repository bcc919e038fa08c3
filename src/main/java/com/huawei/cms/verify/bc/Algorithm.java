/*
 * Maps a certificate signature AlgorithmIdentifier to one of eight accepted algorithms by
 * comparing OIDs alone, so parameters such as PSS settings are not examined here. An OID outside
 * the list, SHA-1 with RSA for example, gives an empty Optional.
 */
package com.huawei.cms.verify.bc;

import java.util.Optional;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Certificate signature algorithms this library verifies: the OIDs that CMSVerifyBuilder accepts.
 */
public enum Algorithm {
    SHA256_WITH_RSA(PKCSObjectIdentifiers.sha256WithRSAEncryption),
    SHA384_WITH_RSA(PKCSObjectIdentifiers.sha384WithRSAEncryption),
    SHA512_WITH_RSA(PKCSObjectIdentifiers.sha512WithRSAEncryption),
    RSASSA_PSS(PKCSObjectIdentifiers.id_RSASSA_PSS),
    SHA256_WITH_ECDSA(X9ObjectIdentifiers.ecdsa_with_SHA256),
    SHA384_WITH_ECDSA(X9ObjectIdentifiers.ecdsa_with_SHA384),
    SHA512_WITH_ECDSA(X9ObjectIdentifiers.ecdsa_with_SHA512),
    SM2_WITH_SM3(GMObjectIdentifiers.sm2sign_with_sm3);

    private final ASN1ObjectIdentifier oid;

    Algorithm(ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }

    /**
     * Matches on the OID alone; any other algorithm gives an empty result.
     */
    public static Optional<Algorithm> ofAlgId(AlgorithmIdentifier algId) {
        for (Algorithm algorithm : values()) {
            // A null algId throws NullPointerException here. The eight OIDs are distinct, so at
            // most one constant can match and declaration order does not matter.
            if (algorithm.oid.equals(algId.getAlgorithm())) {
                return Optional.of(algorithm);
            }
        }
        return Optional.empty();
    }
}
