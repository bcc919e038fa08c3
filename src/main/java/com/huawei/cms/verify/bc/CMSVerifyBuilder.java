/*
 * Builds BouncyCastle lightweight signers for verifying CMS and timestamp signatures, accepting
 * only a fixed set of RSA and EC signature algorithm OIDs. The inherited verifier-provider
 * machinery calls createSigner with the signature AlgorithmIdentifier and calls
 * extractKeyParameters to turn the signer's public key into key parameters. Non-PSS algorithms get
 * their digest through the injected finder and the inherited digestProvider; RSASSA-PSS takes its
 * hash, mask hash, salt length and trailer from the algorithm parameters; SM2 is accepted only
 * together with SM3.
 */
package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.DigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;

public class CMSVerifyBuilder extends BcContentVerifierProviderBuilder {

    // Support signature algorithms;
    private static final List<ASN1ObjectIdentifier> RSA_ALGO = new ArrayList<ASN1ObjectIdentifier>();
    private static final List<ASN1ObjectIdentifier> EC_ALGO = new ArrayList<ASN1ObjectIdentifier>();

    static {

        RSA_ALGO.add(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        RSA_ALGO.add(PKCSObjectIdentifiers.sha384WithRSAEncryption);
        RSA_ALGO.add(PKCSObjectIdentifiers.sha512WithRSAEncryption);
        RSA_ALGO.add(PKCSObjectIdentifiers.id_RSASSA_PSS);

        EC_ALGO.add(X9ObjectIdentifiers.ecdsa_with_SHA256);
        EC_ALGO.add(X9ObjectIdentifiers.ecdsa_with_SHA384);
        EC_ALGO.add(X9ObjectIdentifiers.ecdsa_with_SHA512);
        EC_ALGO.add(GMObjectIdentifiers.sm2sign_with_sm3);
    }

    /**
     * Maps a signature AlgorithmIdentifier to its digest AlgorithmIdentifier; it is used for every
     * accepted algorithm except RSASSA-PSS.
     */
    private DigestAlgorithmIdentifierFinder digestAlgorithmFinder;

    public CMSVerifyBuilder(DigestAlgorithmIdentifierFinder digestAlgorithmFinder) {
        this.digestAlgorithmFinder = digestAlgorithmFinder;
    }

    @Override
    protected Signer createSigner(AlgorithmIdentifier sigAlgId) throws OperatorCreationException {
        ASN1ObjectIdentifier oid = sigAlgId.getAlgorithm();
        if (RSA_ALGO.contains(oid)) {
            return getRsaSigner(sigAlgId);
        } else if (EC_ALGO.contains(oid)) {
            return getEcSigner(sigAlgId);
        } else {
            throw new OperatorCreationException("sigAlgId is not support!");
        }
    }

    private Signer getEcSigner(AlgorithmIdentifier sigAlgId) throws OperatorCreationException {
        // The SM2 branch checks that the finder maps sm2sign_with_sm3 to SM3, and otherwise
        // rejects the algorithm, before returning an SM2Signer.
        boolean isGM = GMObjectIdentifiers.sm2sign_with_sm3.equals(sigAlgId.getAlgorithm());
        AlgorithmIdentifier digAlgId = digestAlgorithmFinder.find(sigAlgId);
        if (isGM) {
            if (GMObjectIdentifiers.sm3.equals(digAlgId.getAlgorithm())) {
                return new SM2Signer();
            } else {
                throw new OperatorCreationException(
                        "cannot create SM2 signer for hash algorithm " + digAlgId.getAlgorithm().getId());
            }
        } else {
            // digestProvider is inherited from the base builder and creates the digest that the
            // finder named, e.g. SHA-384 for ecdsa_with_SHA384.
            ExtendedDigest digest = digestProvider.get(digAlgId);
            return new DSADigestSigner(new ECDSASigner(), digest);
        }
    }

    private Signer getRsaSigner(AlgorithmIdentifier sigAlgId) throws OperatorCreationException {

        Signer sig = null;

        if (!PKCSObjectIdentifiers.id_RSASSA_PSS.equals(sigAlgId.getAlgorithm())) {
            AlgorithmIdentifier digAlgId = digestAlgorithmFinder.find(sigAlgId);
            sig = new RSADigestSigner(digestProvider.get(digAlgId));
        } else {
            // For PSS the digest comes from the encoded parameters rather than the finder, because
            // the PSS OID itself names no hash.
            RSASSAPSSparams p = RSASSAPSSparams.getInstance(sigAlgId.getParameters());
            ASN1ObjectIdentifier digAlgOid = p.getHashAlgorithm().getAlgorithm();
            // The mask generation algorithm's own parameters hold the AlgorithmIdentifier of the
            // hash used inside MGF1, so the mask digest is read from there.
            AlgorithmIdentifier mgfAlgId = AlgorithmIdentifier.getInstance(p.getMaskGenAlgorithm().getParameters());
            Digest digest = HashAlgorithm.of(digAlgOid).createDigest();
            Digest mgfDig = HashAlgorithm.of(mgfAlgId.getAlgorithm()).createDigest();
            RSABlindedEngine engine = new RSABlindedEngine();
            // Trailer field 1 is the only value PKCS#1 defines, and it corresponds to the trailer
            // byte 0xbc passed below; any other value raises IllegalArgumentException rather than
            // OperatorCreationException.
            if (p.getTrailerField().intValue() != 1) {
                throw new IllegalArgumentException("unknown trailer field");
            }
            sig = new PSSSigner(engine, digest, mgfDig, p.getSaltLength().intValue(), (byte) 0xbc);
        }

        return sig;
    }

    @Override
    protected AsymmetricKeyParameter extractKeyParameters(SubjectPublicKeyInfo publicKeyInfo) throws IOException {
        return PublicKeyFactory.createKey(publicKeyInfo);
    }
}
