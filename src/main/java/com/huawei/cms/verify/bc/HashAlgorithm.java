/*
 * Maps each supported digest to its name, output length in bytes, OID and the AlgorithmIdentifier
 * used in encoded structures, and computes digests with Bouncy Castle's lightweight Digest
 * classes. Callers resolve a constant from a parsed OID with of(), then hash a byte array or a
 * stream. Each hashing call builds a fresh Digest through createDigest(), so no digest state is
 * shared between calls or threads.
 */
package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

public enum HashAlgorithm {
    SHA1("SHA-1", 20, OIWObjectIdentifiers.idSHA1, true),
    SHA256("SHA-256", 32, NISTObjectIdentifiers.id_sha256, false),
    SHA384("SHA-384", 48, NISTObjectIdentifiers.id_sha384, false),
    SHA512("SHA-512", 64, NISTObjectIdentifiers.id_sha512, false),
    SM3("SM3", 32, GMObjectIdentifiers.sm3, false);

    private final int hashSize;
    private final String hashName;
    private final ASN1ObjectIdentifier oid;
    private final AlgorithmIdentifier algId;

    HashAlgorithm(final String family, final int hashSize, final ASN1ObjectIdentifier oid,
        boolean parameter) {
        this.hashSize = hashSize;
        this.hashName = family;
        this.oid = oid;
        // Only SHA-1 is built with true, so its AlgorithmIdentifier carries an explicit DER NULL
        // parameter, while the SHA-2 and SM3 identifiers are built with the parameters absent.
        this.algId = parameter ? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);
    }

    /**
     * Scans values() linearly, comparing OIDs with equals. An OID that matches none of the five
     * constants, including null, ends in IllegalArgumentException rather than a null return.
     */
    public static HashAlgorithm of(final ASN1ObjectIdentifier oid) {
        for (HashAlgorithm hashAlgo : HashAlgorithm.values()) {
            if (hashAlgo.oid.equals(oid)) {
                return hashAlgo;
            }
        }
        throw new IllegalArgumentException("unknown ASN1ObjectIdentifier value");
    }

    public int getHashSize() {
        return hashSize;
    }

    public String getHashName() {
        return hashName;
    }

    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    public AlgorithmIdentifier getAlgId() {
        return algId;
    }

    public byte[] hash(final byte[] data) {
        Digest digest = createDigest();
        digest.update(data, 0, data.length);
        // The output buffer is sized from the digest itself rather than from hashSize; for
        // example, SHA-384 yields 48 bytes either way.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    public byte[] hash(final InputStream in) throws IOException {
        Digest digest = createDigest();
        // Reads in 4096-byte chunks until the end of the stream. The stream is left open for the
        // caller to close, and a zero-length read simply loops again.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (read > 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    public Digest createDigest() {
        Digest digest;
        switch (this) {
            case SHA1:
                digest = new SHA1Digest();
                break;
            case SHA256:
                digest = new SHA256Digest();
                break;
            case SHA384:
                digest = new SHA384Digest();
                break;
            case SHA512:
                digest = new SHA512Digest();
                break;
            case SM3:
                digest = new SM3Digest();
                break;
            default:
                throw new IllegalStateException("should not reach here");
        }
        return digest;
    }
}
