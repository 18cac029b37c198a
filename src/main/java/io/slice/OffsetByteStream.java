package io.slice;

import common.io.source.SliceableStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class OffsetByteStream extends ByteArrayInputStream implements SliceableStream {

    protected int offset = 0;

    public OffsetByteStream(byte[] buf) {
        super(buf);
    }

    public OffsetByteStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
        this.offset = offset;
    }

    @Override
    public InputStream slice(long start, long size) {
        if (start < 0) {
            throw new java.lang.IllegalArgumentException("start < 0");
        }
        if (size == -1) {
            size = count - offset;
        }
        // The new stream starts at offset plus start and holds size minus start bytes; size -1
        // takes the end as count minus offset.
        return new OffsetByteStream(buf, offset + (int) start, (int) (size - start));
    }


    @Override
    public long position() {
        // Relative to this stream's own offset, so a fresh slice reports 0.
        return pos - offset;
    }


}
