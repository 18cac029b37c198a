/*
 * Holds one form definition: its task id, name, constraint words, required flags, field names,
 * per-slot formula lists and, when it came with form markup, a list of PageGroup parts. parseXml
 * fills it from one fs element, and readFrom and writeTo move it through the store's binary stream
 * in one fixed field order. matches decides whether a freshly parsed set is the same form as a
 * stored one, so that user preferences can be carried over. It is Serializable because SavedRecord
 * also writes a copy of it with ObjectOutputStream.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import org.xmlpull.v1.XmlPullParser;

public class FieldSet implements Serializable {
    public long timestamp = -1;
    /**
     * Identifies the form. FieldSetStore uses -1 in findDefault and deleteById, and -2 and -3 in
     * getVisibleSets, as marker values; saved records point at it through formId.
     */
    public long taskId;
    /**
     * parseXml stores an empty n tag as Form Screen, and matches accepts an empty name on the
     * other set when this one is named Form Screen.
     */
    public String name = "";
    public long constraints;
    /**
     * When the store re-parses, it copies true from the old matching set to the new one, so a set
     * once made read-only stays read-only.
     */
    public boolean readOnly = false;
    // user preferred key order
    public int sortKey = 0;
    public int groupKey = 0;
    public int displayKey = 0;
    // Flags from task
    public int bitmask = 0;
    public long constraints2;
    
    /**
     * Set when FieldSetStore.parseXml catches an exception while parsing this set; it is stored
     * and reloaded with the other fields.
     */
    public boolean corrupt = false;
    public int spare = 0;
    
    public int requiredFlags;
    /**
     * Null unless a form element was parsed or a stored count was above zero; findPart requires it
     * to be non-null.
     */
    public Vector parts = null;
    // when the form screen opened (seconds) and the saved record's extra count; not stored
    public int startTime = 0;
    public int extraKey = 0;
    
    public Vector fieldNames = new Vector();
    public Vector fieldNamesExtra = new Vector();
    /**
     * One entry per formula slot, each either null or a Vector of Strings; matches skips null
     * slots and writeTo writes them as -1.
     */
    public Vector formulas= new Vector();
        

    /**
     * Sets with parts are the same form when timestamp and taskId agree, with nothing else
     * checked. Otherwise taskId, both constraint words, requiredFlags, the name and the three list
     * sizes must agree, and then each name matches by position. Example: fieldNames [A,B] against
     * [A,C] fails at index 1.
     */
    public boolean matches(FieldSet fs) {
        if (this.parts != null) {
            if (fs.timestamp != this.timestamp || fs.taskId != this.taskId)
                return false;
            return true;
        }

        if (fs.taskId != this.taskId || fs.constraints != this.constraints
                || fs.constraints2 != this.constraints2
                || fs.requiredFlags != this.requiredFlags
                || !(fs.name.equals(this.name) || (this.name.equals("Form Screen") && fs.name
                        .equals("")))
                || this.fieldNames.size() != fs.fieldNames.size()
                || this.fieldNamesExtra.size() != fs.fieldNamesExtra.size()
                || this.formulas.size() != fs.formulas.size())
            return false;

        for (int f = 0; f < this.fieldNames.size(); f++) {
            if (!((String) this.fieldNames.elementAt(f)).equals((String) fs.fieldNames
                    .elementAt(f)))
                return false;
        }

        for (int f = 0; f < this.fieldNamesExtra.size(); f++) {
            if (!((String) this.fieldNamesExtra.elementAt(f))
                    .equals((String) fs.fieldNamesExtra.elementAt(f)))
                return false;
        }

        for (int f = 0; f < this.formulas.size(); f++) {
            Vector vec = (Vector) this.formulas.elementAt(f);
            // A null slot on either side is skipped, so null against [x] still counts as a match.
            if (vec == null || fs.formulas.elementAt(f) == null) {
                continue;
            } else if (vec.size() != ((Vector) fs.formulas.elementAt(f)).size()) {
                return false;
            } else {
                // Anything thrown while comparing, such as a non-String element, makes the sets
                // differ instead of propagating.
                try {
                    for (int z = 0; z < vec.size(); z++) {
                        if (!((String) vec.elementAt(z)).equals((String) ((Vector) fs.formulas
                                .elementAt(f)).elementAt(z))) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return true;
    }

    public PageGroup findPart(int pageIndex) {
        for (int z = 0; z < this.parts.size(); z++) {
            PageGroup part = (PageGroup) this.parts.elementAt(z);
            if (part.pageIndex == pageIndex)
                return part;
        }
        return null;
    }

    /**
     * Reads the fields in exactly the order writeTo writes them; changing one method without the
     * other shifts every later field. The lists are appended to, so this needs a fresh FieldSet,
     * as FieldSetStore.readRecord supplies.
     */
    public void readFrom(DataInputStream r) throws IOException {
        timestamp = r.readLong();
        taskId = r.readLong();
        name = r.readUTF();
        constraints = r.readLong();
        constraints2 = r.readLong();
        requiredFlags = r.readInt();

        int ct = r.readInt();
        for (int x = 0; x < ct; x++)
            fieldNames.addElement(r.readUTF());
        ct = r.readInt();
        for (int x = 0; x < ct; x++)
            fieldNamesExtra.addElement(r.readUTF());
        ct = r.readInt();
        for (int x = 0; x < ct; x++) {
            // A count of -1 marks a null slot; any other count is followed by that many strings.
            int z = r.readInt();
            if (z == -1) {
                formulas.addElement(null);
                continue;
            }
            Vector temp = new Vector();
            for (int y = 0; y < z; y++)
                temp.addElement(r.readUTF());
            formulas.addElement(temp);
        }
        readOnly = r.readBoolean();
        sortKey = r.readInt();
        groupKey = r.readInt();
        displayKey = r.readInt();
        bitmask = r.readInt();

        ct = r.readInt();
        // A count of zero restores parts as null, so an empty list that was written comes back
        // null, and matches then compares by fields rather than by timestamp.
        if (ct > 0)
            this.parts = new Vector();
        else
            this.parts = null;
        for (int w = 0; w < ct; w++) {
            PageGroup part = new PageGroup();
            part.readFrom(r);
            this.parts.addElement(part);
        }
        corrupt = r.readBoolean();
    }

    /**
     * Walks the children of one fs element until its end tag, dispatching on each tag name. An
     * unknown tag inside form, or an unknown tag at this level other than fs, throws;
     * FieldSetStore catches the exception and marks the set corrupt.
     */
    public void parseXml(XmlPullParser xpp) throws Exception {
        // The local name shadows the field and only carries the raw n text into the log line for
        // unknown tags.
        String tag, name = null;
        xpp.nextTag();

        do {
            tag = xpp.getName();
            if (tag.equals("form")) {
                this.parts = new Vector();
                do {
                    tag = xpp.getName();
                    if (tag.equals("pa")) {
                        PageGroup part = new PageGroup();
                        part.parseXml(xpp);
                        this.parts.addElement(part);
                    } else if (tag.equals("ts")) {
                        this.timestamp = Long.parseLong(xpp.nextText());
                    } else if (tag.equals("expressions")) {
                        // Formulas are registered under the current taskId, so a rid tag must come
                        // before form, or they go under the default 0.
                        FormulaStore.getInstance().parseFormulas(xpp, this.taskId);
                    } else if (tag.equals("dver")) {
                        xpp.nextText();
                    } else if (tag == null || tag.equalsIgnoreCase("form")
                            || tag.equalsIgnoreCase("dver")) {

                    } else {

                        throw new Exception("Unknown Form Tag Found: " + tag);
                    }
                    xpp.nextTag();
                } while (!xpp.getName().equals("form"));
            } else if (tag.equals("rid")) {
                try {
                    taskId = Long.parseLong(xpp.nextText());
                } catch (Exception nf) {
                    Logger.log("Invalid FSI, defaulting task");
                    // getVisibleSets treats -2 as visible whatever the bitmask.
                    taskId = -2L;
                }
            } else if (tag.equals("n")) {
                name = xpp.nextText();
                if (name == null || name.equals(""))
                    this.name = "Form Screen";
                else
                    this.name = name;
            } else if (tag.equals("c")) {
                try {
                    this.constraints = Long.parseLong(xpp.nextText());
                } catch (Exception nf) {
                    Logger.log("FSR:Invalid constraints");
                    this.constraints = 1152921504606846975L;
                }
            } else if (tag.equals("tm")) {
                try {
                    this.bitmask = Integer.parseInt(xpp.nextText());
                } catch (Exception nf) {
                    Logger.log("TM:Invalid bitmask");
                }
            } else if (tag.equals("c2")) {
                try {
                    this.constraints2 = Long.parseLong(xpp.nextText());
                } catch (Exception nf) {
                    Logger.log("FSR:Invalid constraints");
                    this.constraints2 = 1152921504606846975L;
                }

            } else if (tag.equals("r")) {
                try {
                    requiredFlags = Integer.parseInt(xpp.nextText());
                } catch (Exception nf) {
                    Logger.log("FSR:Invalid req fields");
                    requiredFlags = 0;
                }
            } else if (tag.equals("f")) {

                // Entries 0 to 9 fill fieldNames and the rest fill fieldNamesExtra, with empty
                // entries skipped. Example: twelve entries with entry 3 empty give nine names and
                // two extras. Fewer than ten entries make elementAt throw.
                Vector fields = Utils.splitString(xpp.nextText(), ',');
                int f = 0;
                for (f = 0; f < 10; f++)
                    if (((String) fields.elementAt(f)).length() > 0)
                        fieldNames.addElement(fields.elementAt(f));
                for (f = 10; f < fields.size(); f++)
                    if (((String) fields.elementAt(f)).length() > 0)
                        fieldNamesExtra.addElement(fields.elementAt(f));
            } else if (tag.equals("d")) {
                // Exactly fifteen slots are taken, and each is split on semicolons; a slot with no
                // parts is stored as null. Fewer than fifteen entries make elementAt throw.
                Vector frmls = Utils.splitString(xpp.nextText(), ',');
                int z = 0;
                for (z = 0; z < 15; z++) {
                    Vector inners = Utils.splitString((String) frmls.elementAt(z), ';');
                    Vector slot = new Vector();
                    for (int x = 0; x < inners.size(); x++)
                        slot.addElement(inners.elementAt(x));
                    if (slot.isEmpty())
                        slot = null;
                    formulas.addElement(slot);
                }

            } else {
                Logger.log("FSR:Not found " + tag + '=' + name);
                if (tag == null || tag.equalsIgnoreCase("fs")) {

                } else {
                    throw new Exception("Unknown Rec Tag Found");
                }
            }
            xpp.nextTag();
        } while (!xpp.getName().equals("fs"));
    }

    /**
     * Mirrors readFrom: every list is preceded by its count, null formula slots are written as -1,
     * and a null parts list is written as count 0.
     */
    public void writeTo(DataOutputStream w) throws IOException {
        w.writeLong(timestamp);
        w.writeLong(taskId);
        w.writeUTF(name);
        w.writeLong(constraints);
        w.writeLong(constraints2);
        w.writeInt(requiredFlags);

        w.writeInt(fieldNames.size());
        for (int x = 0; x < fieldNames.size(); x++)
            w.writeUTF((String) fieldNames.elementAt(x));
        w.writeInt(fieldNamesExtra.size());
        for (int x = 0; x < fieldNamesExtra.size(); x++)
            w.writeUTF((String) fieldNamesExtra.elementAt(x));
        w.writeInt(formulas.size());
        for (int x = 0; x < formulas.size(); x++) {
            if (formulas.elementAt(x) != null) {
                w.writeInt(((Vector) formulas.elementAt(x)).size());
                for (int z = 0; z < ((Vector) formulas.elementAt(x)).size(); z++) {
                    w.writeUTF((String) ((Vector) formulas.elementAt(x)).elementAt(z));
                }
            } else {
                w.writeInt(-1);
            }
        }

        w.writeBoolean(readOnly);
        w.writeInt(sortKey);
        w.writeInt(groupKey);
        w.writeInt(displayKey);
        w.writeInt(bitmask);

        // Groups of screens
        int x, z = (this.parts == null) ? 0 : this.parts.size();
        w.writeInt(z);
        for (x = 0; x < z; x++)
            ((PageGroup) this.parts.elementAt(x)).writeTo(w);

        w.writeBoolean(corrupt);
    }

    @Override
    public String toString() {
        // FieldSetStore.isBefore compares these strings, so sets sort by name without regard to
        // case.
        return name.toLowerCase();
    }
}
