/*
 * Reads a byte range and can hand out further streams over parts of the same array without
 * copying. start keeps the offset of this stream's range in buf, so newStream and getPosition work
 * relative to it.
 */
package javax.mail.util;

import javax.mail.internet.SharedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SharedByteArrayInputStream extends ByteArrayInputStream implements SharedInputStream {

    protected int start = 0;

    public SharedByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    public SharedByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
        this.start = offset;
    }

    @Override
    public InputStream newStream(long start, long end) {
        if (start < 0) {
            throw new java.lang.IllegalArgumentException("start < 0");
        }
        // Example: over buf with offset 10 and length 20 (count 30), newStream(5, -1) sets end to
        // 20 and returns 15 bytes starting at index 15.
        if (end == -1) {
            end = count - this.start;
        }
        // The new stream starts at this.start plus start and holds end minus start bytes; end -1
        // takes the end as count minus this.start.
        return new SharedByteArrayInputStream(buf, this.start + (int) start, (int) (end - start));
    }


    @Override
    public long getPosition() {
        // Relative to this stream's own start, so a stream fresh from newStream reports 0.
        return pos - start;
    }


}
