/*
 * Checks how CRLCompare ranks two CRL bundle files trusted from a root certificate, and that
 * updating a local file brings it level with its source. Each bundle file holds a root CRL, the
 * intermediate certificate and an intermediate CRL, all rebuilt fresh for each test.
 */
package com.huawei.cms.verify.bc;

import static com.huawei.cms.verify.bc.TestPki.NOW;
import static com.huawei.cms.verify.bc.TestPki.RSA;
import static com.huawei.cms.verify.bc.TestPki.ca;
import static com.huawei.cms.verify.bc.TestPki.crl;
import static com.huawei.cms.verify.bc.TestPki.hours;
import static com.huawei.cms.verify.bc.TestPki.root;
import static com.huawei.cms.verify.bc.TestPki.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bouncycastle.cert.X509CRLHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.huawei.cms.verify.bc.TestPki.Entity;

class CRLCompareTest {
    private static Entity root;

    private static Entity inter;

    @TempDir
    Path dir;

    private CRLCompare compare;

    private String older;

    private String newer;

    @BeforeAll
    static void chain() throws Exception {
        root = root("Root", RSA);
        inter = ca("Inter", root);
    }

    @BeforeEach
    void bundles() throws Exception {
        compare = new CRLCompare(write(dir, "root.cer", root.cert.getEncoded()).toString());
        // Older bundle: CRL number 1 issued two hours ago for both CAs. Newer bundle: number 2
        // issued at NOW.
        older = bundle("older.crl", crl(root, 1, hours(-2)), crl(inter, 1, hours(-2)));
        newer = bundle("newer.crl", crl(root, 2, NOW), crl(inter, 2, NOW));
    }

    private String bundle(String name, X509CRLHolder rootCrl, X509CRLHolder interCrl) throws Exception {
        return write(dir, name, rootCrl.getEncoded(), inter.cert.getEncoded(), interCrl.getEncoded()).toString();
    }

    @Test
    void comparesBundles() throws Exception {
        // The result describes the first file relative to the second, so swapping the arguments
        // flips OLD and NEW.
        assertEquals(CRLCompare.CRL_OLD, compare.compare(older, newer));
        assertEquals(CRLCompare.CRL_NEW, compare.compare(newer, older));
        assertEquals(CRLCompare.CRL_SAME, compare.compare(older, older));
        // The root CRL is newer but the intermediate CRL is older (number 0, three hours ago) than
        // in the older bundle, so neither bundle wins outright.
        String mixed = bundle("mixed.crl", crl(root, 2, NOW), crl(inter, 0, hours(-3)));
        assertEquals(CRLCompare.CRL_MIX, compare.compare(older, mixed));
    }

    @Test
    void updatesLocalCrlFile() throws Exception {
        // Starts as an empty file. After each update it compares as the same as the bundle just
        // applied.
        String local = write(dir, "local.crl").toString();
        compare.updateLocalCrlFile(older, local, true);
        assertEquals(CRLCompare.CRL_SAME, compare.compare(local, older));

        compare.updateLocalCrlFile(newer, local, true);
        assertEquals(CRLCompare.CRL_SAME, compare.compare(local, newer));
    }
}
