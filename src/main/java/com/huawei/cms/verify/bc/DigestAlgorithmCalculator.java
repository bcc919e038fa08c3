/*
 * Supplies Bouncy Castle DigestCalculator objects for SHA-1, SHA-256, SHA-384, SHA-512 and SM3,
 * chosen by the digest OID of an AlgorithmIdentifier. get copies the stored digest through
 * Memoable and wraps the copy in a calculator. Bytes written to the calculator's output stream
 * feed that copy, and getDigest finishes and returns the hash.
 */
package com.huawei.cms.verify.bc;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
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
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Memoable;

public class DigestAlgorithmCalculator implements DigestCalculatorProvider
{

    /**
     * Keyed by OID only, so AlgorithmIdentifier parameters play no part in lookup; the stored
     * digests are never fed data themselves.
     */
    private final Map<ASN1ObjectIdentifier, Digest> digestAlgorithmMap =
            new HashMap<ASN1ObjectIdentifier, Digest>();

    public DigestAlgorithmCalculator()
    {
        // One Digest object per OID is kept here; every calculator for that OID gets its own copy.
        digestAlgorithmMap.put(OIWObjectIdentifiers.idSHA1, new SHA1Digest());
        digestAlgorithmMap.put(NISTObjectIdentifiers.id_sha256, new SHA256Digest());
        digestAlgorithmMap.put(NISTObjectIdentifiers.id_sha384, new SHA384Digest());
        digestAlgorithmMap.put(NISTObjectIdentifiers.id_sha512, new SHA512Digest());
        digestAlgorithmMap.put(GMObjectIdentifiers.sm3, new SM3Digest());
    }

    /**
     * Only the single-byte write is overridden, so OutputStream's default array writes arrive here
     * one byte at a time.
     */
    private static class ContentStream extends OutputStream
    {
        private Digest digestAlgo;

        public ContentStream(Digest digestAlgo)
        {
            this.digestAlgo = digestAlgo;
        }

        @Override
        public void write(int b)
        {
            digestAlgo.update((byte) b);
        }
    }

    // 摘要计算器
    private static class CmsDigestCalculator implements DigestCalculator
    {
        private AlgorithmIdentifier algorithmId;

        private Digest digestAlgo;

        public CmsDigestCalculator(AlgorithmIdentifier algorithmId, Digest digestAlgo)
        {
            this.algorithmId = algorithmId;
            this.digestAlgo = digestAlgo;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier()
        {
            return algorithmId;
        }

        @Override
        public OutputStream getOutputStream()
        {
            // Each call returns a new stream over the same digest, so bytes from every stream of
            // one calculator go into one hash.
            return new ContentStream(digestAlgo);
        }

        @Override
        public byte[] getDigest()
        {
            byte[] digest = new byte[digestAlgo.getDigestSize()];

            // doFinal also resets the digest, leaving this calculator's copy ready for reuse.
            digestAlgo.doFinal(digest, 0);

            return digest;
        }
    }

    @Override
    public DigestCalculator get(AlgorithmIdentifier digAlgId) throws OperatorCreationException
    {
        // An OID outside the five stored ones, such as SHA-224 or MD5, fails here.
        Digest digestAlgo = digestAlgorithmMap.get(digAlgId.getAlgorithm());
        if (digestAlgo == null)
        {
            throw new OperatorCreationException("cannot recognize digest algorithm.");
        }

        // The cast holds because each of the five stored digest classes implements Memoable.
        return new CmsDigestCalculator(digAlgId, (Digest) ((Memoable) digestAlgo).copy());
    }

}
