package com.huawei.cms.verify.bc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

/**
 * Signed content read from a range of a stream: the bytes from startIndex through endIndex, both
 * inclusive, or up to the end of the stream if it ends first.
 */
public class CMSProcessableInputStreamImpl implements CMSTypedData {
    private static final int BUFFER_SIZE = 4096;

    private final InputStream input;

    private final long startIndex;

    private final long endIndex;

    public CMSProcessableInputStreamImpl(InputStream input, long startIndex, long endIndex) {
        this.input = input;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public ASN1ObjectIdentifier getContentType() {
        return CMSObjectIdentifiers.data;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long position = 0;
        int read;
        // Reads up to endIndex and writes only the part at or past startIndex.
        while (position <= endIndex
            && (read = input.read(buffer, 0, (int) Math.min(buffer.length, endIndex + 1 - position))) != -1) {
            long from = Math.max(startIndex - position, 0);
            if (from < read) {
                out.write(buffer, (int) from, (int) (read - from));
            }
            position += read;
        }
    }

    @Override
    public Object getContent() {
        return input;
    }
}
