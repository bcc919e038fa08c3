/*
 * Generates the test PKI on demand: key pairs, X.509 certificates chained by subject and key
 * identifiers, CRLs, and detached CMS signatures whose unsigned attributes hold an RFC 3161
 * timestamp over the signature value. An Entity pairs a key with its certificate and its algorithm
 * name. ca, signer and tsa pass the issuer's algorithm down, so one root's choice fixes the whole
 * chain. All times are offsets from NOW in whole seconds, and serials come from one shared
 * counter. SM2 outputs are rewrapped under another content type after signing.
 */
package com.huawei.cms.verify.bc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

/**
 * Makes keys, certificates, CRLs and timestamped detached CMS signatures at run time, all valid
 * around the current time.
 */
final class TestPki {
    static final String RSA = "SHA256withRSA";

    /**
     * Content type OID that gm puts on SM2 signatures and timestamp tokens in place of the
     * standard SignedData one.
     */
    private static final ASN1ObjectIdentifier GM_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    /** Whole seconds, as certificates and CRLs encode them. */
    static final Date NOW = new Date(System.currentTimeMillis() / 1000 * 1000);

    /**
     * Passed explicitly wherever a provider is named, so it need not be registered with Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * incrementAndGet makes the first serial 101 and keeps serials unique across all certificates
     * in a run.
     */
    private static final AtomicLong SERIAL = new AtomicLong(100);

    private TestPki() {
    }

    static Date days(long n) {
        // Example: days(-1) is hours(-24), which is NOW minus 86,400,000 ms.
        return hours(24 * n);
    }

    static Date hours(long n) {
        // n * 3600 * 1000 is long arithmetic since n is long; a negative n gives times before NOW.
        return new Date(NOW.getTime() + n * 3600 * 1000);
    }

    static KeyPair keys(String signatureAlgorithm) throws Exception {
        // Key type follows the algorithm name. Names containing SM2 get an sm2p256v1 EC key, and
        // ECDSA names get a secp256r1 key whatever their hash. Every other name,
        // SHA256withRSAandMGF1 and SHA1withRSA included, gets a 2048-bit RSA key.
        boolean sm2 = signatureAlgorithm.contains("SM2");
        if (sm2 || signatureAlgorithm.contains("ECDSA")) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", BC);
            gen.initialize(new ECGenParameterSpec(sm2 ? "sm2p256v1" : "secp256r1"));
            return gen.generateKeyPair();
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", BC);
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    static ContentSigner signer(String algorithm, KeyPair keys) throws Exception {
        return new JcaContentSignerBuilder(algorithm).setProvider(BC).build(keys.getPrivate());
    }

    /** A key pair with its certificate. */
    static final class Entity {
        final KeyPair keys;

        final X509CertificateHolder cert;

        /**
         * Signature name this entity's CRLs use, and which ca, signer and tsa reuse for its
         * children's certificates and keys.
         */
        final String algorithm;

        Entity(KeyPair keys, X509CertificateHolder cert, String algorithm) {
            this.keys = keys;
            this.cert = cert;
            this.algorithm = algorithm;
        }

        byte[] ski() {
            return SubjectKeyIdentifier.fromExtensions(cert.getExtensions()).getKeyIdentifier();
        }
    }

    static Entity root(String name, String algorithm) throws Exception {
        // A root is self-issued: issuer null makes the issuer name, AKI and signing key its own.
        return issue(name, null, algorithm, true, days(-30), days(365));
    }

    static Entity ca(String name, Entity issuer) throws Exception {
        return issue(name, issuer, issuer.algorithm, true, days(-30), days(365));
    }

    static Entity signer(String name, Entity issuer, KeyPurposeId... purposes) throws Exception {
        return issue(name, issuer, issuer.algorithm, false, days(-1), days(365), purposes);
    }

    static Entity tsa(String name, Entity issuer) throws Exception {
        return issue(name, issuer, issuer.algorithm, false, days(-1), days(365), KeyPurposeId.id_kp_timeStamping);
    }

    /**
     * A certificate with keyUsage, basicConstraints, SKI and AKI. A CA gets keyCertSign and
     * cRLSign; an end entity digitalSignature and the given purposes, critical for time stamping.
     */
    static Entity issue(String name, Entity issuer, String algorithm, boolean ca, Date notBefore, Date notAfter,
        KeyPurposeId... purposes) throws Exception {
        KeyPair keys = keys(algorithm);
        X500Name subject = new X500Name("CN=" + name + ",O=Test");
        // The issuer name is the subject for a root, otherwise the issuer's subject, which is how
        // a chain is linked by name.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
            issuer == null ? subject : issuer.cert.getSubject(), BigInteger.valueOf(SERIAL.incrementAndGet()),
            notBefore, notAfter, subject, keys.getPublic());
        // The SKI is the SHA-1 of the whole encoded SubjectPublicKeyInfo, and a child's AKI copies
        // the issuer's SKI.
        byte[] ski = MessageDigest.getInstance("SHA-1").digest(keys.getPublic().getEncoded());
        builder.addExtension(Extension.subjectKeyIdentifier, false,
            new SubjectKeyIdentifier(ski));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
            new AuthorityKeyIdentifier(issuer == null ? ski : issuer.ski()));
        // Both basicConstraints and keyUsage are critical.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true,
            new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        if (purposes.length > 0) {
            // EKU is critical only when time stamping is among the purposes. No purposes means no
            // EKU extension at all.
            builder.addExtension(Extension.extendedKeyUsage,
                Arrays.asList(purposes).contains(KeyPurposeId.id_kp_timeStamping), new ExtendedKeyUsage(purposes));
        }
        // Signed with the algorithm argument, not the issuer's own, so a caller of issue can
        // choose SHA-1 for one certificate under a SHA-256 issuer.
        X509CertificateHolder cert = builder.build(signer(algorithm, issuer == null ? keys : issuer.keys));
        return new Entity(keys, cert, algorithm);
    }

    /** A CRL with AKI, cRLNumber and nextUpdate, revoking the given certificates three hours ago. */
    static X509CRLHolder crl(Entity issuer, long number, Date thisUpdate, X509CertificateHolder... revoked)
        throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer.cert.getSubject(), thisUpdate);
        // nextUpdate is always NOW plus seven days, whatever thisUpdate is.
        builder.setNextUpdate(days(7));
        builder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(issuer.ski()));
        builder.addExtension(Extension.cRLNumber, false,
            new CRLNumber(BigInteger.valueOf(number)));
        for (X509CertificateHolder cert : revoked) {
            // Each revoked serial is dated three hours ago, before the default thisUpdate of two
            // hours ago.
            builder.addCRLEntry(cert.getSerialNumber(), hours(-3), CRLReason.keyCompromise);
        }
        return builder.build(signer(issuer.algorithm, issuer.keys));
    }

    static X509CRLHolder crl(Entity issuer, X509CertificateHolder... revoked) throws Exception {
        return crl(issuer, 1, hours(-2), revoked);
    }

    /** A detached signature over data, timestamped by tsa over the signature value. */
    static CMSSignedData sign(byte[] data, Entity signer, Entity tsa, X509CertificateHolder... certs) throws Exception {
        return sign(data, signer, signer.algorithm, tsa, certs);
    }

    static CMSSignedData sign(byte[] data, Entity signer, String algorithm, Entity tsa,
        X509CertificateHolder... certs) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(signerInfo(algorithm, signer));
        gen.addCertificates(new CollectionStore<>(Arrays.asList(certs)));
        // false leaves the content out, giving a detached signature; the verifier must be given
        // the data separately.
        CMSSignedData signed = gm(gen.generate(new CMSProcessableByteArray(data), false), algorithm);
        if (tsa == null) {
            return signed;
        }
        SignerInformation info = signed.getSignerInfos().iterator().next();
        // The imprint is SHA-256 over the signer's signature value, as in an RFC 3161 signature
        // timestamp, so a token fits only the signature it was made for.
        byte[] token = timestamp(MessageDigest.getInstance("SHA-256").digest(info.getSignature()), tsa);
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
            new DERSet(ContentInfo.getInstance(token)));
        // The timestamp becomes the only unsigned attribute.
        info = SignerInformation.replaceUnsignedAttributes(info, new AttributeTable(attribute));
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(info));
    }

    /** A timestamp token over the given SHA-256 imprint, carrying the TSA certificate. */
    static byte[] timestamp(byte[] imprint, Entity tsa) throws Exception {
        // The token is signed with the TSA's own algorithm and certificate, with a SHA-256 digest
        // calculator given to the generator.
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(signerInfo(tsa.algorithm, tsa),
            new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()
                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
            new ASN1ObjectIdentifier("1.2.3.4"));
        gen.addCertificates(new CollectionStore<>(Arrays.asList(tsa.cert)));
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        // Requesting the certificate makes the token include the TSA certificate added above.
        request.setCertReq(true);
        // Every token gets serial number one and genTime NOW. The token's SignedData is rewrapped
        // for SM2 in the same way as the signature's.
        return gm(gen.generate(request.generate(NISTObjectIdentifiers.id_sha256, imprint), BigInteger.ONE, NOW)
            .toCMSSignedData(), tsa.algorithm).getEncoded();
    }

    /** An SM2 signature goes under the GM SignedData content type. */
    private static CMSSignedData gm(CMSSignedData signed, String algorithm) throws Exception {
        if (!algorithm.contains("SM2")) {
            return signed;
        }
        // Only the outer content type changes; the inner SignedData and all its signatures stay as
        // generated.
        ContentInfo info = new ContentInfo(GM_SIGNED_DATA, signed.toASN1Structure().getContent());
        return new CMSSignedData(signed.getSignedContent(), info);
    }

    private static SignerInfoGenerator signerInfo(String algorithm, Entity entity) throws Exception {
        return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
            .build(signer(algorithm, entity.keys), entity.cert);
    }

    static Path write(Path dir, String name, byte[]... parts) throws IOException {
        // Parts are concatenated in order. With no parts the file is empty, and Files.write
        // replaces any existing file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return Files.write(dir.resolve(name), out.toByteArray());
    }
}
