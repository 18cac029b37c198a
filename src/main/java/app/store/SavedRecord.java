package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.sollaren.util.Logger;

/**
 * A saved record. writeTo and readFrom must keep the same field order.
 */
public class SavedRecord {
    public long timestamp = 0;
    public String name;
    public Vector values = new Vector();
    public Vector slots = new Vector();
    public Vector cellsA = new Vector();
    public Vector cellsB = new Vector();
    public boolean active;
    public Vector repeatGroups = new Vector();
    public Vector repeatCells = new Vector();
    public int majorCount, minorCount, groupCount, extraCount;
    public FieldSet fieldSet;
    public Vector<Formula> extras;
    public Hashtable<Integer,Formula> lookup;
    
    
public void readFrom(DataInputStream r) throws IOException {
	timestamp = r.readLong();
	name = r.readUTF();
	active = r.readBoolean();
	int ct = r.readInt();
	for(int x = 0; x < ct; x++) {
		int val = r.readInt();
		// Type tags are 0 Integer, 1 String vector, 2 String and 3 Long. Any other tag adds no
		// value and reads no value bytes.
		if(val == 0) { //Integer
			values.addElement(new Integer(r.readInt()));
		} else if(val == 1) { //vector
			int za = r.readInt();
			Vector t = new Vector();
			for(int zz = 0; zz < za; zz++) {
				t.addElement(r.readUTF());
			}
			values.addElement(t);
		} else if(val == 2) {
			values.addElement(r.readUTF());
		} else if(val == 3) {
			values.addElement(new Long(r.readLong()));
		}
	}
	ct = r.readInt();
	for(int x = 0; x < ct; x++) {
		TaskRecord tr = new TaskRecord();
		tr.readFrom(r);
		slots.addElement(tr);
	}
	ct = r.readInt();
	for(int x = 0; x < ct; x++) {
		StoreRecord ir = new StoreRecord();
		ir.readFrom(r);
		cellsA.addElement(ir);
	}
	ct = r.readInt();


	for(int x = 0; x < ct; x++) {
		StoreRecord ir = new StoreRecord();
		ir.readFrom(r);
		cellsB.addElement(ir);
	}
	
	majorCount = r.readInt();
	minorCount = r.readInt();
	groupCount = r.readInt();
	extraCount = r.readInt();

	// Each repeat group is stored as a count followed by that many TaskRecords.
	int zint = r.readInt();
	for(int y = 0; y < zint; y++) {
		int ff = r.readInt();
		Vector xt = new Vector();
		for(int se = 0; se < ff; se++) {
			TaskRecord tr = new TaskRecord();
			tr.readFrom(r);
			xt.addElement(tr);
		}
		repeatGroups.addElement(xt);
	}

	zint = r.readInt();
	for(int y = 0; y < zint; y++) {
		int ff = r.readInt();
		Vector xt = new Vector();
		for(int se = 0; se < ff; se++) {
			StoreRecord xr = new StoreRecord();
			xr.readFrom(r);
			xt.addElement(xr);
		}
		repeatCells.addElement(xt);
	}

	// The trailing section is read with Java serialization. Any failure is swallowed, leaving
	// fieldSet, extras and lookup as they were.
	try{
        	ObjectInputStream ro = new ObjectInputStream(r);
        	fieldSet = (FieldSet)ro.readObject();
        	extras = (Vector<Formula>)ro.readObject();
        	lookup = (Hashtable<Integer,Formula>)ro.readObject();
	} catch(Exception ex) {}	
}
public void writeTo(DataOutputStream w) throws IOException {
	w.writeLong(timestamp);
	w.writeUTF(name);
	w.writeBoolean(active);
	w.writeInt(values.size());
	for(int x = 0; x < values.size(); x++) {
		// Any value that is not a String, Integer or Long must be a Vector of Strings, or the cast
		// throws.
		if(values.elementAt(x) instanceof String) {
			w.writeInt(2);
			w.writeUTF((String)values.elementAt(x));
		} else  if(values.elementAt(x) instanceof Integer) {
			w.writeInt(0);
			w.writeInt(((Integer)values.elementAt(x)).intValue());
		} else  if(values.elementAt(x) instanceof Long) {
			w.writeInt(3);
			w.writeLong(((Long)values.elementAt(x)).longValue());
		} else {
			w.writeInt(1);
			w.writeInt(((Vector)values.elementAt(x)).size());
			for(int zz = 0; zz < ((Vector)values.elementAt(x)).size(); zz++) {
				w.writeUTF((String)((Vector)values.elementAt(x)).elementAt(zz));
			}
		}
	}
	w.writeInt(slots.size());
	for(int x = 0; x < slots.size(); x++) {
		((TaskRecord)slots.elementAt(x)).writeTo(w);
	}
	w.writeInt(cellsA.size());
	for(int x = 0; x < cellsA.size(); x++) {
		((StoreRecord)cellsA.elementAt(x)).writeTo(w);
	}
	w.writeInt(cellsB.size());
	for(int x = 0; x < cellsB.size(); x++) {
		((StoreRecord)cellsB.elementAt(x)).writeTo(w);
	}
	
	w.writeInt(majorCount);
	w.writeInt(minorCount);
	w.writeInt(groupCount);
	w.writeInt(extraCount);

	Logger.log("repeat recs: "+repeatGroups.size());

	w.writeInt(repeatGroups.size());
	for(int y = 0; y < repeatGroups.size(); y++) {
		w.writeInt(((Vector)repeatGroups.elementAt(y)).size());
		for(int se = 0; se < ((Vector)repeatGroups.elementAt(y)).size(); se++) {
			((TaskRecord)((Vector)repeatGroups.elementAt(y)).elementAt(se)).writeTo(w);
		}
	}

	w.writeInt(repeatCells.size());
	for(int y = 0; y < repeatCells.size(); y++) {
		w.writeInt(((Vector)repeatCells.elementAt(y)).size());
		for(int se = 0; se < ((Vector)repeatCells.elementAt(y)).size(); se++) {
			((StoreRecord)((Vector)repeatCells.elementAt(y)).elementAt(se)).writeTo(w);
		}
	}
	
	// Written after all the binary fields, so readFrom must read it last. Failures while writing
	// are silent.
	try{
	ObjectOutputStream ww = new ObjectOutputStream(w);
	ww.writeObject(fieldSet);
	ww.writeObject(extras);
	ww.writeObject(lookup);
	}catch(Exception ex) {}
}	
}
