/*
 * Runs CMSVerify end to end against a PKI generated once before all tests: a root, an
 * intermediate, a code-signing and a release-signing end entity under the intermediate, and a TSA
 * under the root. Each case writes the signature, data, root certificate and a concatenated CRL
 * file to a per-test temporary directory, or feeds the same bytes in memory. It then expects
 * verify() to return true or to throw, mostly with a message naming an error code. The shared
 * certificates are never changed; a test needing another certificate issues its own.
 */
package com.huawei.cms.verify.bc;

import static com.huawei.cms.verify.bc.TestPki.RSA;
import static com.huawei.cms.verify.bc.TestPki.ca;
import static com.huawei.cms.verify.bc.TestPki.crl;
import static com.huawei.cms.verify.bc.TestPki.days;
import static com.huawei.cms.verify.bc.TestPki.issue;
import static com.huawei.cms.verify.bc.TestPki.root;
import static com.huawei.cms.verify.bc.TestPki.sign;
import static com.huawei.cms.verify.bc.TestPki.signer;
import static com.huawei.cms.verify.bc.TestPki.tsa;
import static com.huawei.cms.verify.bc.TestPki.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.huawei.cms.verify.bc.TestPki.Entity;

class CMSVerifyTest {
    /**
     * The payload every signature here covers, unless a case substitutes other bytes.
     */
    private static final byte[] DATA = "release payload".getBytes(StandardCharsets.UTF_8);

    private static Entity root;

    private static Entity inter;

    private static Entity signer;

    private static Entity releaseSigner;

    private static Entity tsa;

    /**
     * Root CRL, intermediate certificate, intermediate CRL. The CRL file also delivers the
     * intermediate, since the signatures carry only the signer's certificate.
     */
    private static byte[][] bundle;

    @TempDir
    Path dir;

    /**
     * Counter that prefixes file names. JUnit makes a new instance per test, so it restarts at one
     * in each fresh directory.
     */
    private int files;

    @BeforeAll
    static void chain() throws Exception {
        root = root("Root", RSA);
        inter = ca("Inter", root);
        signer = signer("Signer", inter, KeyPurposeId.id_kp_codeSigning);
        releaseSigner = signer("Release", inter, KeyPurposeId.getInstance(HuaweiObjectIdentifiers.ID_HW_KP_RELEASE_SIGNING));
        tsa = tsa("TSA", root);
        bundle = new byte[][] {crl(root).getEncoded(), inter.cert.getEncoded(), crl(inter).getEncoded()};
    }

    /** Verification from files: the root as the CA file and one CRL file holding crlFile. */
    private CMSVerify fromFiles(CMSSignedData sig, byte[] data, Entity anchor, byte[]... crlFile) throws Exception {
        files++;
        Path sigFile = write(dir, files + ".cms", sig.getEncoded());
        Path src = write(dir, files + ".bin", data);
        Path ca = write(dir, files + ".cer", anchor.cert.getEncoded());
        // The CRL parts are concatenated into one file, in the order given.
        Path crls = write(dir, files + ".crl", crlFile);
        return new CMSVerify(sigFile.toString(), src.toString(), new String[] {ca.toString()},
            new String[] {crls.toString()});
    }

    private CMSVerify fromFiles(CMSSignedData sig, byte[]... crlFile) throws Exception {
        return fromFiles(sig, DATA, root, crlFile);
    }

    private static void fails(String reason, CMSVerify verify) {
        Exception e = assertThrows(Exception.class, verify::verify);
        // Matches on a substring of the message, which for CmsValidationException starts with the
        // error code. String.valueOf guards a null message.
        assertTrue(String.valueOf(e.getMessage()).contains(reason), e.toString());
    }

    @Test
    void verifiesTimestampedSignatureFromFiles() throws Exception {
        CMSSignedData sig = sign(DATA, signer, tsa, signer.cert);
        assertTrue(fromFiles(sig, bundle).verify());

        byte[] tampered = "release payloaD".getBytes(StandardCharsets.UTF_8);
        // Changing one letter of the data surfaces as the library's digest mismatch exception
        // rather than a coded message, so it is checked by type.
        assertThrows(CMSSignerDigestMismatchException.class, fromFiles(sig, tampered, root, bundle)::verify);
        // This line's intermediate CRL revokes the signer; the next line's root CRL revokes the
        // intermediate instead.
        fails("PKI_CERT_REVOKED", fromFiles(sig, bundle[0], bundle[1], crl(inter, signer.cert).getEncoded()));
        fails("PKI_CERT_REVOKED", fromFiles(sig, crl(root, inter.cert).getEncoded(), bundle[1], bundle[2]));
    }

    @Test
    void checksReleaseAndOtherPurposes() throws Exception {
        CMSVerify release = fromFiles(sign(DATA, releaseSigner, tsa, releaseSigner.cert), bundle);
        release.setSignatureType(SignatureType.RELEASE_SIGNATURE);
        assertTrue(release.verify());

        CMSVerify codeSigning = fromFiles(sign(DATA, signer, tsa, signer.cert), bundle);
        codeSigning.setSignatureType(SignatureType.RELEASE_SIGNATURE);
        // A code-signing certificate under RELEASE_SIGNATURE lacks the release-signing purpose and
        // is refused.
        fails("PKI_CERT_UNMATCHED_PURPOSE", codeSigning);

        Entity mail = signer("Mail", inter, KeyPurposeId.id_kp_emailProtection);
        CMSVerify other = fromFiles(sign(DATA, mail, tsa, mail.cert), bundle);
        // An integrity signature accepts an email-protection signer once that purpose is added by
        // its OID string.
        other.addExpectedPurposeId(KeyPurposeId.id_kp_emailProtection.getId());
        assertTrue(other.verify());
    }

    @Test
    void verifiesFromMemory() throws Exception {
        String pem = "-----BEGIN PKCS7-----\n"
            + Base64.getMimeEncoder().encodeToString(sign(DATA, signer, tsa, signer.cert).getEncoded())
            + "\n-----END PKCS7-----\n";
        // "head" is four bytes, so the arguments 4 and DATA.length (15) must pick out exactly the
        // payload between prefix and suffix for the digest to match.
        byte[] framed = ("head" + new String(DATA, StandardCharsets.UTF_8) + "tail").getBytes(StandardCharsets.UTF_8);
        CMSVerify verify = new CMSVerify(pem.getBytes(StandardCharsets.US_ASCII), new ByteArrayInputStream(framed), 4,
            DATA.length, null, null);
        // The in-memory path takes the root and the three bundle parts one by one instead of as
        // files.
        verify.addCrtData(root.cert.getEncoded());
        for (byte[] part : bundle) {
            verify.addCrlData(part);
        }
        assertTrue(verify.verify());
    }

    @Test
    void checksTsaWithoutItsOwnCrlOnRequest() throws Exception {
        CMSSignedData sig = sign(DATA, signer, tsa, signer.cert);
        byte[] tsaRevoked = crl(root, tsa.cert).getEncoded();
        // A TSA certificate revoked in the root CRL fails by default. With the TSA end-entity CRL
        // check turned off, the same files pass.
        fails("PKI_CERT_REVOKED", fromFiles(sig, tsaRevoked, bundle[1], bundle[2]));

        CMSVerify lenient = fromFiles(sig, tsaRevoked, bundle[1], bundle[2]);
        lenient.setCheckTsaEndEntryByCrl(false);
        assertTrue(lenient.verify());
    }

    @Test
    void verifiesAgainAfterReset() throws Exception {
        CMSVerify verify = fromFiles(sign(DATA, releaseSigner, tsa, releaseSigner.cert), bundle);
        verify.setSignatureType(SignatureType.RELEASE_SIGNATURE);
        assertTrue(verify.verify());

        // After reSet the object is filled again through setters. The code-signing signer passes
        // only if the release type set earlier was cleared too.
        verify.reSet();
        verify.setSigData(sign(DATA, signer, tsa, signer.cert).getEncoded());
        verify.setSrcInputStream(new ByteArrayInputStream(DATA));
        verify.addCrtData(root.cert.getEncoded());
        for (byte[] part : bundle) {
            verify.addCrlData(part);
        }
        assertTrue(verify.verify());
    }

    @ParameterizedTest
    @ValueSource(strings = {"SHA384withECDSA", "SHA256withRSAandMGF1", "SM3withSM2"})
    void acceptsEcdsaPssAndSm2(String algorithm) throws Exception {
        // A full separate chain per algorithm, since TestPki derives each child's algorithm and
        // key type from its issuer.
        Entity otherRoot = root("Root " + algorithm, algorithm);
        Entity otherInter = ca("Inter " + algorithm, otherRoot);
        Entity otherSigner = signer("Signer " + algorithm, otherInter, KeyPurposeId.id_kp_codeSigning);
        Entity otherTsa = tsa("TSA " + algorithm, otherRoot);
        CMSSignedData sig = sign(DATA, otherSigner, otherTsa, otherSigner.cert);
        assertTrue(fromFiles(sig, DATA, otherRoot, crl(otherRoot).getEncoded(), otherInter.cert.getEncoded(),
            crl(otherInter).getEncoded()).verify());
    }

    @Test
    void refusesSha1CertificateAndSignature() throws Exception {
        Entity sha1Cert = issue("SHA-1 Signer", inter, "SHA1withRSA", false, days(-1), days(365),
            KeyPurposeId.id_kp_codeSigning);
        // First a certificate whose own signature uses SHA-1 over an RSA key, then a SHA-256
        // certificate with a SHA-1 CMS signature; both report the same code.
        fails("PKI_CERT_SIG_ALGO", fromFiles(sign(DATA, sha1Cert, RSA, tsa, sha1Cert.cert), bundle));
        fails("PKI_CERT_SIG_ALGO", fromFiles(sign(DATA, signer, "SHA1withRSA", tsa, signer.cert), bundle));
    }

    @Test
    void refusesExpiredCertificate() throws Exception {
        // Validity ended two days before NOW, which is also the timestamp's time.
        Entity expired = issue("Expired", inter, RSA, false, days(-20), days(-2), KeyPurposeId.id_kp_codeSigning);
        fails("PKI_CERT_DATETIME_EXPIRED", fromFiles(sign(DATA, expired, tsa, expired.cert), bundle));
    }

    @Test
    void refusesCrlWithoutNumber() throws Exception {
        // Same as TestPki.crl for the intermediate, but without a cRLNumber extension.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(inter.cert.getSubject(), TestPki.hours(-2));
        builder.setNextUpdate(days(7));
        builder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(inter.ski()));
        byte[] noNumber = builder.build(TestPki.signer(RSA, inter.keys)).getEncoded();
        fails("PKI_CRL_MISSING_EXTN", fromFiles(sign(DATA, signer, tsa, signer.cert), bundle[0], bundle[1], noNumber));
    }

    @Test
    void refusesTimestampOfAnotherSignature() throws Exception {
        CMSSignedData unstamped = sign(DATA, signer, null, signer.cert);
        CMSSignedData other = sign("other".getBytes(StandardCharsets.UTF_8), signer, tsa, signer.cert);
        // Grafts a timestamp made over a signature of other bytes. Its imprint hashes that
        // signature's value, not this one.
        SignerInformation info = SignerInformation.replaceUnsignedAttributes(
            unstamped.getSignerInfos().iterator().next(),
            other.getSignerInfos().iterator().next().getUnsignedAttributes());
        CMSSignedData mixed = CMSSignedData.replaceSigners(unstamped, new SignerInformationStore(info));
        fails("MessageImprint digest value does not match", fromFiles(mixed, bundle));
    }

    @Test
    void refusesUnsignedAttributesWithoutTimestamp() throws Exception {
        CMSSignedData unstamped = sign(DATA, signer, null, signer.cert);
        // A contentHint alone as unsigned attribute: there is no timestamp token, hence no
        // verification time.
        SignerInformation info = SignerInformation.replaceUnsignedAttributes(
            unstamped.getSignerInfos().iterator().next(),
            new AttributeTable(new Attribute(CMSAttributes.contentHint, new DERSet(new DERUTF8String("hint")))));
        fails("verificationTime is null",
            fromFiles(CMSSignedData.replaceSigners(unstamped, new SignerInformationStore(info)), bundle));
    }

    @Test
    void digestIsNotMixedWithAnAbortedOne() throws Exception {
        DigestAlgorithmCalculator provider = new DigestAlgorithmCalculator();
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        // This calculator is written to and then abandoned. The next one from the same provider
        // must start empty, so the result equals the digest of DATA once, not of DATA twice.
        provider.get(sha256).getOutputStream().write(DATA);
        DigestCalculator calculator = provider.get(sha256);
        calculator.getOutputStream().write(DATA);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), calculator.getDigest());
    }
}
