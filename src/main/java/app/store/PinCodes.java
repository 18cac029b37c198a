/*
 * Holds string pin values by string key in an in-memory Hashtable, filled from the record store
 * when the shared single instance is built. The same table is written back through the RecordStore
 * base class. Each change (add, remove, clear) sets dirty and saves at once, passing the map size
 * as the record count. Within a save, writeHeader must run before the writeRecord calls, because
 * writeHeader captures the key enumeration that writeRecord then reads one pair from per call.
 */
package app.store;

import com.sollaren.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PinCodes extends RecordStore {

    /**
     * Built eagerly, so the stored pins are loaded the first time the class is used.
     */
    private static PinCodes instance = new PinCodes();
    public boolean dirty = false;
    /**
     * Set only by writeHeader and read by writeRecord, which throws a NullPointerException if no
     * header was written first.
     */
    private Enumeration keys = null;
    private Hashtable pins = new Hashtable();

    private PinCodes() {
        super("PinCodes", "1");
        loadStore();
    }

    public static PinCodes getInstance() {
        return instance;
    }

    @Override
    protected boolean readRecord(DataInputStream instr) throws IOException {

        // Each record is a key followed by its value, both as modified UTF-8, in the same order
        // writeRecord writes them.
        String key = instr.readUTF();
        String val = instr.readUTF();
        pins.put(key, val);

        return true;
    }

    @Override
    protected void readHeader(DataInputStream instr) {
    }

    @Override
    protected void writeHeader(DataOutputStream outStr) {
        keys = pins.keys();
    }

    @Override
    protected void writeRecord(int index, DataOutputStream outStr) throws IOException {

        // The index argument is ignored; pairs come in enumeration order. Calls beyond the number
        // of keys write nothing.
        if (keys.hasMoreElements()) {

            String key = (String) keys.nextElement();
            String val = (String) pins.get(key);
            outStr.writeUTF(key);
            outStr.writeUTF(val);
        }
    }

    public void addPin(String key, String value) {
        Logger.log("PC:Added:" + key);
        pins.put(key, value);
        dirty = true;
        commitIfDirty();
    }

    public void removePin(String key) {
        // Hashtable.remove returns null for an absent key, so removing an unknown key neither
        // saves nor logs.
        Object val = pins.remove(key);

        if (val != null) {
            dirty = true;
            commitIfDirty();
            Logger.log("PC:Deleted:" + key);
        }
    }

    public String getPin(String key) {
        return (String) pins.get(key);
    }

    public void clear() {
        pins.clear();
        dirty = true;
        commitIfDirty();
    }

    public void commitIfDirty() {
        if (dirty) {
            // The count tells saveStore how many records to ask for, one per entry; an empty map
            // saves zero records.
            int count = pins.size();
            super.saveStore(count);
        }
    }
}
