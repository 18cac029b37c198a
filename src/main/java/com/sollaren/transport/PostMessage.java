/*
 * Holds one queued POST and turns its persistable fields into bytes and back for the message
 * store. toBytes writes the URL, the recordId, a length (-1 for a string body), the body and then
 * skipSsl, and readFrom reads them back in that same order. The callback, the cancel flag and
 * msgId are not written, so a message restored from the store has no callback and gets a fresh id.
 */
package com.sollaren.transport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PostMessage
{
    /**
     * In-memory id from the service's counter, used by cancelRequest.
     */
    public long msgId;
    public long recordId;
    public String url;
    /**
     * Either a String or a ByteArrayOutputStream; any other type makes toBytes and send throw.
     */
    public Object data;
    public boolean skipSsl;
    public PostCallback callback = null;
    public boolean cancelled = false;
    /** True once the message has a record in the message store (HTTPMsg). */
    public boolean stored = false;

    public PostMessage(long msgId)
    // Assumes recordId is zero
    {
        this.msgId = msgId;
    }

    public void readFrom(DataInputStream input) throws IOException
    {
        url = input.readUTF();
        recordId = input.readLong();
        int byteLen = input.readInt();
        // -1 marks a string body read with readUTF; any other value is the byte count of a binary
        // body, which is rebuilt as a ByteArrayOutputStream.
        if (byteLen == -1)
        {
            data = input.readUTF();
        }
        else
        {
            byte[] bytes = new byte[byteLen];
            input.readFully(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream(byteLen);
            out.write(bytes);
            out.flush();
            data = out;
        }
        skipSsl = input.readBoolean();
    }

    public byte[] toBytes() throws Exception
    {
        byte[] bytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeUTF(url);
        dos.writeLong(recordId);

        if (data instanceof String)
        {
            dos.writeInt(-1);
            String val = (String) data;
            // writeUTF throws when the encoded string exceeds 65535 bytes, so such a body cannot
            // be stored.
            dos.writeUTF(val);
        }
        else if (data instanceof ByteArrayOutputStream)
        {
            ByteArrayOutputStream out = (ByteArrayOutputStream) data;
            bytes = out.toByteArray();
            dos.writeInt(bytes.length);
            dos.write(bytes, 0, bytes.length);
        }
        else
        {
            throw new Exception("Unrecognized input object");
        }

        dos.writeBoolean(skipSsl);
        dos.flush();

        bytes = baos.toByteArray();

        return bytes;
    }

    public PostMessage(long msgId, long recordId, String url, Object data, boolean skipSsl, PostCallback callback)
    {
        this.msgId = msgId;
        this.recordId = recordId;
        this.url = url;
        this.data = data;
        this.skipSsl = skipSsl;
        this.callback = callback;
    }
}
