// Declares the JavaMail interface that javax.mail.util.SharedByteArrayInputStream implements; the app uses no more of that library.
package javax.mail.internet;

import java.io.InputStream;

/**
 * A stream whose contents can be read again in parts.
 */
public interface SharedInputStream {

    /**
     * @param start first byte, relative to this stream's start
     * @param end end of the part, or -1 for the end of this stream
     * @return a new stream over that part
     */
    InputStream newStream(long start, long end);

    /**
     * @return the current read position, relative to this stream's start
     */
    long getPosition();
}
