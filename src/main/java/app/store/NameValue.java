/*
 * Holds one key code with a label and value, read and written as an int followed by two UTF
 * strings in the same order; dirty is kept only in memory.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NameValue {
    public int keyCode;
    public String label = null, value = null;
    public boolean dirty = false;
    
    public void readFrom(DataInputStream r) throws IOException {
        keyCode = r.readInt();
        label = r.readUTF();
        value = r.readUTF();
    }

    public void writeTo(DataOutputStream w) throws IOException {
        w.writeInt(keyCode);
        w.writeUTF(label);
        w.writeUTF(value);
    }
}
