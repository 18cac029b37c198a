/*
 * Persists RangeRecord time entries as a singleton RecordStore with startValue and endValue in its
 * header, and tracks the entry that is still open.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.sollaren.util.Logger;

public class TimekeepingStore extends RecordStore {
    private static TimekeepingStore instance = new TimekeepingStore();
    
    public int startValue = 0, endValue = 0;
    /**
     * Holds one of the objects in entries rather than a separate record; readRecord sets it for an
     * entry whose endType is -1.
     */
    public RangeRecord openEntry = null;
    public Vector entries = null;
         
    private TimekeepingStore() {
        super("Timekeeping", "2");
        entries = new Vector();
        loadStore();
    }
    
    public static TimekeepingStore getInstance() {
        if (instance == null)
            instance = new TimekeepingStore();
        return instance;
    }

    @Override
    protected void readHeader(DataInputStream r) throws IOException {
        // The header order is startValue then endValue, matching writeHeader.
        startValue = r.readInt();
        endValue = r.readInt();
    }
    
    @Override
    protected boolean readRecord(DataInputStream r) throws IOException {
        RangeRecord rec = new RangeRecord();
        Logger.log("Loading: "+rec.startType +" " +rec.endType);
        rec.readFrom(r);
        entries.addElement(rec);
        // The record with endType == -1 becomes openEntry. If several have it, the last one loaded
        // wins.
        if (rec.endType == -1)
            openEntry = rec;
        return true;
    }
    
    @Override
    protected void writeHeader(DataOutputStream w) throws IOException {
        w.writeInt(startValue);
        w.writeInt(endValue);
    }
    
    @Override
    protected void writeRecord(int i, DataOutputStream w) throws IOException {
        // Record indexes start at 1, hence i - 1.
        RangeRecord rec = (RangeRecord) entries.elementAt(i - 1);
        Logger.log("Saving: "+rec.startType +" "+rec.endType);
        rec.writeTo(w);
    }
    
    /**
     * Empties the entries and saves at once with a count of zero.
     */
    public void clearAll() {
        Logger.log("ES:Delete all");
        this.entries.removeAllElements();
        // an open break or lunch row goes with the others
        this.openEntry = null;
        this.updateCount();
    }
    
    /**
     * Saves the store with entries.size() as the record count.
     */
    public void updateCount() { 
        super.saveStore(entries.size());
    }
    
}
