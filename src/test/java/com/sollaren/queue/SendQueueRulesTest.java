/*
 * Plain JUnit test, without Robolectric, checking that a PostMessage written with toBytes reads
 * back through readFrom with its record id, body and skipSsl flag intact. The input stream it
 * reads from hands out at most 100 bytes per read.
 */
package com.sollaren.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollaren.transport.PostMessage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;

/** Job 15's rules that need no app: a kept post read back as it was written. */
public class SendQueueRulesTest {

    /** A binary post read from a stream that hands out its bytes a few at a time, as a file or socket may. */
    @Test
    public void aBinaryPostReadsBackWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // write keeps only the low 8 bits, so the 300 bytes run 0 to 255 and then 0 to 43. The
        // body is longer than the 100-byte cap, which forces several reads.
        for (int i = 0; i < 300; i++) body.write(i);
        byte[] kept = new PostMessage(1, 7, "http://localhost:8080/mcomet", body, true, null).toBytes();
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(kept)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Caps each bulk read at 100 bytes, so a reader that expects one read to fill its
                // buffer would get a short body.
                return super.read(b, off, Math.min(len, 100));
            }
        });

        // recordId, data and skipSsl are checked only as readFrom fills them from the stream.
        PostMessage back = new PostMessage(2);
        back.readFrom(in);
        assertEquals(7, back.recordId);
        assertArrayEquals(body.toByteArray(), ((ByteArrayOutputStream) back.data).toByteArray());
        assertTrue(back.skipSsl);
    }
}
