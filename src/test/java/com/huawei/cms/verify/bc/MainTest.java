/*
 * Runs Main.main with argument lists and compares its printed output. It then verifies a .p7s with
 * embedded CRLs and a .cms with separate CRL files through CMSVerify directly, using a generated
 * root that Main's command line does not accept.
 */
package com.huawei.cms.verify.bc;

import static com.huawei.cms.verify.bc.TestPki.RSA;
import static com.huawei.cms.verify.bc.TestPki.ca;
import static com.huawei.cms.verify.bc.TestPki.crl;
import static com.huawei.cms.verify.bc.TestPki.root;
import static com.huawei.cms.verify.bc.TestPki.sign;
import static com.huawei.cms.verify.bc.TestPki.signer;
import static com.huawei.cms.verify.bc.TestPki.tsa;
import static com.huawei.cms.verify.bc.TestPki.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.huawei.cms.verify.bc.TestPki.Entity;

class MainTest {
    private static final byte[] DATA = "release payload".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private static String run(String... args) {
        // System.out is swapped for a buffer and restored in finally, so a throwing main does not
        // leave later tests writing into it. trim drops the final line separator.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    @Test
    void printsItsMessagesAndKeepsThePinnedCa() throws Exception {
        assertEquals("valid params", run("a.cms", "a.bin"));
        // An unrecognised .sig extension prints a reason line, then the same failure line as a bad
        // chain.
        assertEquals("verify: error, reason: unknown sig type" + System.lineSeparator() + "Cert verify failed",
            run("a.sig", "a.bin", "ca.cer"));
        Path otherCa = write(dir, "ca.cer", root("Other Root", RSA).cert.getEncoded());
        // A CA file holding an unrelated root still ends in certificate failure for both .cms and
        // .p7s.
        assertEquals("Cert verify failed", run("a.cms", "a.bin", otherCa.toString(), "a.crl"));
        assertEquals("Cert verify failed", run("a.p7s", "a.bin", otherCa.toString()));
    }

    /** Past the pin: CMSVerify with the arguments that Main builds for a .p7s and for a .cms. */
    @Test
    void verifiesWhatMainBuilds() throws Exception {
        Entity root = root("Root", RSA);
        Entity inter = ca("Inter", root);
        Entity tsa = tsa("TSA", root);
        Path data = write(dir, "a.bin", DATA);
        // split mirrors how a comma-separated argument becomes the CA array; here it gives one
        // path.
        String[] caFiles = write(dir, "root.cer", root.cert.getEncoded()).toString().split(",");

        Entity release = signer("Release", inter, KeyPurposeId.getInstance(HuaweiObjectIdentifiers.ID_HW_KP_RELEASE_SIGNING));
        CMSSignedData p7s = sign(DATA, release, tsa, release.cert, inter.cert);
        // The .p7s carries the intermediate certificate and both CRLs inside the signature, so no
        // CRL files are passed.
        p7s = CMSSignedData.replaceCertificatesAndCRLs(p7s, p7s.getCertificates(), null,
            new CollectionStore<>(Arrays.asList(crl(root), crl(inter))));
        CMSVerify check = new CMSVerify(write(dir, "a.p7s", p7s.getEncoded()).toString(), data.toString(), caFiles, null);
        check.setSignatureType(SignatureType.RELEASE_SIGNATURE);
        assertTrue(check.verify());

        Entity signer = signer("Signer", inter, KeyPurposeId.id_kp_codeSigning);
        Path cms = write(dir, "a.cms", sign(DATA, signer, tsa, signer.cert).getEncoded());
        // Two CRL files joined by a comma. The intermediate's certificate is written ahead of its
        // CRL in the second file.
        String crlFiles = write(dir, "root.crl", crl(root).getEncoded()) + ","
            + write(dir, "inter.crl", inter.cert.getEncoded(), crl(inter).getEncoded());
        assertTrue(new CMSVerify(cms.toString(), data.toString(), caFiles, crlFiles.split(",")).verify());
    }
}
