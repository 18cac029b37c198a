/*
 * Stores one filled-in form: its form id, name, typed field values, child and repeat-group
 * records, binary data, counters, and a Java-serialized copy of the FieldSet and formulas in use.
 * writeTo and readFrom walk the sections in the same order, each preceded by its count.
 * FieldSetStore matches records to forms by formId, and checks fieldSet to decide which records
 * survive when their form disappears.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.sollaren.util.Logger;

public class SavedRecord {
    public long formId = 0;
    public String name;
    public Vector values = new Vector();
    public Vector childRecords = new Vector();
    public Vector binaryData = new Vector();
    public Vector childBinaryData = new Vector();
    public boolean active;
    public Vector repeatGroups = new Vector();
    public Vector repeatCells = new Vector();
    public int archiveId, minorCount, secondsOpen, extraCount;
    /**
     * Null unless the serialized tail was read or assigned; FieldSetStore.parseXml deletes only
     * those records of a removed form whose fieldSet is null.
     */
    public FieldSet fieldSet;
    public Vector<Formula> formulas;
    public Hashtable<Integer,Formula> formulasById;
    
    
public void readFrom(DataInputStream r) throws IOException {
	formId = r.readLong();
	name = r.readUTF();
	active = r.readBoolean();
	// Each value is preceded by a type tag: 0 is an int, 1 is a count followed by strings, 2 is a
	// UTF string and 3 is a long.
	int ct = r.readInt();
	for(int x = 0; x < ct; x++) {
		int val = r.readInt();
		if(val == 0) { //Integer
			values.addElement(new Integer(r.readInt()));
		} else if(val == 1) { //vector
			int size = r.readInt();
			Vector t = new Vector();
			for(int j = 0; j < size; j++) {
				t.addElement(r.readUTF());
			}
			values.addElement(t);
		} else if(val == 2) {
			values.addElement(r.readUTF());
		} else if(val == 3) {
			values.addElement(new Long(r.readLong()));
		}
	}
	// Child records, binary data and child binary data each use a count followed by each item's
	// own readFrom.
	ct = r.readInt();
	for(int x = 0; x < ct; x++) {
		TaskRecord tr = new TaskRecord();
		tr.readFrom(r);
		childRecords.addElement(tr);
	}
	ct = r.readInt();
	for(int x = 0; x < ct; x++) {
		StoreRecord ir = new StoreRecord();
		ir.readFrom(r);
		binaryData.addElement(ir);
	}
	ct = r.readInt();


	for(int x = 0; x < ct; x++) {
		StoreRecord ir = new StoreRecord();
		ir.readFrom(r);
		childBinaryData.addElement(ir);
	}
	
	archiveId = r.readInt();
	minorCount = r.readInt();
	secondsOpen = r.readInt();
	extraCount = r.readInt();

	// Repeat groups are a count of groups, then for each group a size and that many records;
	// repeat cells follow the same layout.
	int count = r.readInt();
	for(int y = 0; y < count; y++) {
		int size = r.readInt();
		Vector group = new Vector();
		for(int j = 0; j < size; j++) {
			TaskRecord tr = new TaskRecord();
			tr.readFrom(r);
			group.addElement(tr);
		}
		repeatGroups.addElement(group);
	}

	count = r.readInt();
	for(int y = 0; y < count; y++) {
		int size = r.readInt();
		Vector group = new Vector();
		for(int j = 0; j < size; j++) {
			StoreRecord xr = new StoreRecord();
			xr.readFrom(r);
			group.addElement(xr);
		}
		repeatCells.addElement(group);
	}

	// The trailing section is read with Java serialization. Any failure is swallowed, leaving
	// fieldSet, formulas and formulasById as they were.
	try{
        	// Reads the stream header that the ObjectOutputStream in writeTo wrote, so the two
        	// must stay paired.
        	ObjectInputStream objects = new ObjectInputStream(r);
        	fieldSet = (FieldSet)objects.readObject();
        	formulas = (Vector<Formula>)objects.readObject();
        	formulasById = (Hashtable<Integer,Formula>)objects.readObject();
	} catch(Exception ex) {}	
}
public void writeTo(DataOutputStream w) throws IOException {
	w.writeLong(formId);
	w.writeUTF(name);
	w.writeBoolean(active);
	w.writeInt(values.size());
	for(int x = 0; x < values.size(); x++) {
		// Anything that is not a String, Integer or Long is written with tag 1 and cast to a
		// Vector of Strings, so any other type throws here.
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
			for(int j = 0; j < ((Vector)values.elementAt(x)).size(); j++) {
				w.writeUTF((String)((Vector)values.elementAt(x)).elementAt(j));
			}
		}
	}
	w.writeInt(childRecords.size());
	for(int x = 0; x < childRecords.size(); x++) {
		((TaskRecord)childRecords.elementAt(x)).writeTo(w);
	}
	w.writeInt(binaryData.size());
	for(int x = 0; x < binaryData.size(); x++) {
		((StoreRecord)binaryData.elementAt(x)).writeTo(w);
	}
	w.writeInt(childBinaryData.size());
	for(int x = 0; x < childBinaryData.size(); x++) {
		((StoreRecord)childBinaryData.elementAt(x)).writeTo(w);
	}
	
	// The counters sit between the binary sections and the repeat groups, in the order readFrom
	// reads them.
	w.writeInt(archiveId);
	w.writeInt(minorCount);
	w.writeInt(secondsOpen);
	w.writeInt(extraCount);

	Logger.log("repeat recs: "+repeatGroups.size());

	w.writeInt(repeatGroups.size());
	for(int y = 0; y < repeatGroups.size(); y++) {
		w.writeInt(((Vector)repeatGroups.elementAt(y)).size());
		for(int j = 0; j < ((Vector)repeatGroups.elementAt(y)).size(); j++) {
			((TaskRecord)((Vector)repeatGroups.elementAt(y)).elementAt(j)).writeTo(w);
		}
	}

	w.writeInt(repeatCells.size());
	for(int y = 0; y < repeatCells.size(); y++) {
		w.writeInt(((Vector)repeatCells.elementAt(y)).size());
		for(int j = 0; j < ((Vector)repeatCells.elementAt(y)).size(); j++) {
			((StoreRecord)((Vector)repeatCells.elementAt(y)).elementAt(j)).writeTo(w);
		}
	}
	
	try{
	// The object stream wraps w directly and adds its own header before the three objects.
	// Exceptions are swallowed here, so the data sections above stay written even when
	// serialization fails.
	ObjectOutputStream objects = new ObjectOutputStream(w);
	objects.writeObject(fieldSet);
	objects.writeObject(formulas);
	objects.writeObject(formulasById);
	}catch(Exception ex) {}
}	
}
