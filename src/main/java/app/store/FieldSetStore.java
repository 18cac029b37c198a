/*
 * Keeps the persistent list of FieldSet form definitions as a singleton RecordStore whose header
 * is one version int and whose records are FieldSet streams. parseXml replaces the list from a tfs
 * document. It carries user ordering and read-only choices over from matching old sets, and
 * removes templates and records of forms that disappeared. The lookups return the default set, a
 * set by task id, or the sets to offer for new or saved forms. setVersion must run before
 * parseXml, since parseXml copies the static formatVersion into the stored header field.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.util.ElementOrder;
import com.sollaren.util.Logger;
import com.sollaren.util.SortableVector;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FieldSetStore extends RecordStore implements ElementOrder {

    /**
     * Built eagerly at class load, so the store is loaded before getInstance first returns.
     */
    private static FieldSetStore instance = new FieldSetStore();
    public SortableVector fieldSets = null;
    public int loadedVersion = 0;

    /**
     * Removes only the first set with the given taskId; any later duplicates stay.
     */
    private void deleteById(int taskId) {
        int sz = this.fieldSets.size();
        for (int x = 0; x < sz; x++) {
            if (((FieldSet) this.fieldSets.elementAt(x)).taskId == taskId) {
                Logger.log("FS:Delete " + taskId);
                this.fieldSets.removeElementAt(x);
                return;
            }
        }
    }

    private FieldSetStore() {
        super("FieldSets", "3");
        this.fieldSets = new SortableVector(this);
        this.loadStore();
    }

    public static FieldSetStore getInstance() {
        return instance;
    }

    @Override
    protected void readHeader(DataInputStream r) throws IOException {
        this.loadedVersion = r.readInt();
    }

    @Override
    protected boolean readRecord(DataInputStream r) throws IOException {
        FieldSet rec = new FieldSet();
        rec.readFrom(r);
        this.fieldSets.addElement(rec);
        return true;
    }

    @Override
    protected void writeHeader(DataOutputStream w) throws IOException {
        w.writeInt(this.loadedVersion);
    }

    /**
     * Record indexes start at 1, hence i - 1 into fieldSets.
     */
    @Override
    protected void writeRecord(int i, DataOutputStream w) throws IOException {
        ((FieldSet) this.fieldSets.elementAt(i - 1)).writeTo(w);
    }

    /**
     * Returns the first set whose bitmask has mask 8 set; failing that, the last set with taskId
     * -1, or null.
     */
    public FieldSet findDefault() {
        int x, sz = fieldSets.size();
        FieldSet result = null;
        for (x = 0; x < sz; x++) {
            FieldSet fs = (FieldSet) fieldSets.elementAt(x);
            if ((fs.bitmask & 8) > 0)// Default to using
                // this one
                return fs;
            else if (fs.taskId == -1L)
                result = fs;
        }
        return result;
    }

    public FieldSet findById(long rid) {
        int x;
        for (x = 0; x < fieldSets.size(); x++) {
            FieldSet fs = (FieldSet) fieldSets.elementAt(x);
            if (fs.taskId == rid) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Orders by the lower-cased names that FieldSet.toString returns; both SortableVectors here
     * are built with this store as their order.
     */
    @Override
    public boolean isBefore(Object recA, Object recB) {
        return recA.toString().compareTo(recB.toString()) < 0;
    }
    
	public int getVersion() {
	    return loadedVersion;
	}

    /**
     * A set qualifies when its taskId is -2 or its bitmask has bit 1 set, and its taskId is not
     * -3.
     */
    public final Vector<FieldSet> getVisibleSets(boolean isNew) {
        Vector<FieldSet> result = new Vector<FieldSet>();
        int x, sz = fieldSets.size();
        for (x = 0; x < sz; x++) {
            FieldSet fs = (FieldSet) fieldSets.elementAt(x);
            long rid = fs.taskId;
            // without isNew only read-only sets are included
            if ((rid == -2L || (fs.bitmask & 1) == 1) && rid != -3L
                    && (isNew || !isNew && fs.readOnly))
                result.addElement(fs);
        }
        return result;
    }
    
    /**
     * With sectionsDeleted every old set is dropped; otherwise only the -1 set goes, and the rest
     * stay so their preferences can carry over. All formulas are cleared because each fs element
     * registers its own again.
     */
    public void parseXml(XmlPullParser xpp, boolean sectionsDeleted) throws IOException, XmlPullParserException {
        String tag;
        Logger.log("FS:Parsing field sets");
        if(sectionsDeleted) {
            Logger.log("FS:Delete all");
            fieldSets.removeAllElements();
        } else {
            deleteById(-1);
        }
        FormulaStore.getInstance().formulasById.clear();
        FormulaStore.getInstance().formulas.removeAllElements();

        FieldSet rec;
        SortableVector sv = new SortableVector(this);

        tag = xpp.getName();
        int eventType = xpp.getEventType();
        // This skips to the first fs start tag or to the tfs end tag.
        while (!(eventType == XmlPullParser.START_TAG && "fs".equalsIgnoreCase(tag))
                && !("tfs".equals(tag) && eventType == XmlPullParser.END_TAG)) {
            xpp.next();
            eventType = xpp.getEventType();
            tag = xpp.getName();
        }

        // Skipped entirely when no fs element comes before the tfs end tag, which leaves the new
        // list empty.
        if (eventType != XmlPullParser.END_TAG || !tag.equals("tfs")) {
            do {
            // current lets the catch block mark the set being parsed.
            rec = this.current = new FieldSet();
                try {
                    rec.parseXml(xpp);
                } catch (Exception e) {
                    if (this.current.parts != null)
                        this.current.parts.removeAllElements();
                    this.current.corrupt = true;
                    Logger.log("Invalid Form: " + this.current.name + " detected: " + e.getMessage());
                } finally {
                    // A set that failed to parse is still added, marked corrupt and with its parts
                    // emptied.
                    sv.addElement(rec);
                }

                eventType = xpp.getEventType();
                tag = xpp.getName();
                // Advances to the next fs start tag or to any tfs event; the outer loop stops at
                // tfs.
                while (!((eventType == XmlPullParser.START_TAG) && "fs".equalsIgnoreCase(tag))
                        && !"tfs".equalsIgnoreCase(tag)) {
                    xpp.next();
                    eventType = xpp.getEventType();
                    tag = xpp.getName();
                }
            } while (!xpp.getName().equals("tfs"));
        }
        
        Vector removedSets = new Vector();
        boolean matchFound = false, templatesRemoved = false;
        if (fieldSets == null || fieldSets.size() == 0) {
            fieldSets = sv;
        } else {
            int a, b;
            // Each old set takes the first new set it matches and passes on readOnly (only when
            // true) and its three keys; an old set with no match goes into removedSets.
            for (a = 0; a < fieldSets.size(); a++) {
                FieldSet fsA = (FieldSet) fieldSets.elementAt(a);
                for (b = 0; b < sv.size(); b++) {
                    FieldSet fsB = (FieldSet) sv.elementAt(b);
                    if (fsA.matches(fsB)) {
                        if (fsA.readOnly)
                            fsB.readOnly = true;
                        fsB.displayKey = fsA.displayKey;
                        fsB.groupKey = fsA.groupKey;
                        fsB.sortKey = fsA.sortKey;
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    removedSets.addElement(fsA);
                }
                matchFound = false;
            }
            // For each old set with no match, its templates are deleted and saved records whose
            // formId equals its taskId are gathered.
            for (a = 0; a < removedSets.size(); a++) {
                Vector removedTaskRecords = new Vector();
                for (b = 0; b < FieldValueStore.fieldValues.size(); b++) {
                    if (((FieldSet) removedSets.elementAt(a)).taskId == ((SavedRecord) FieldValueStore.fieldValues.elementAt(b)).formId) {
                        removedTaskRecords.addElement((SavedRecord) FieldValueStore.fieldValues.elementAt(b));
                    }
                }

                FormTemplateStore.deleteTemplates(((FieldSet) removedSets.elementAt(a)).taskId);

                // Only records without an embedded fieldSet are deleted, and records carrying
                // their own copy are left. templatesRemoved is still set whenever any record
                // matched.
                if (!removedTaskRecords.isEmpty()) {
                    for (b = 0; b < removedTaskRecords.size(); b++) {
                        Logger.log("Removing saved values: " + ((SavedRecord) removedTaskRecords.elementAt(b)).formId);
                        if (((SavedRecord) removedTaskRecords.elementAt(b)).fieldSet == null) {
                            FieldValueStore.deleteByArchiveId(((SavedRecord) removedTaskRecords.elementAt(b)).archiveId, true);
                        }
                    }
                    templatesRemoved = true;
                }
            }

            // The new list replaces the old one, so old sets missing from the document are gone
            // even when they had no records.
            fieldSets = sv;
        }
        // Set before updateCount, so the save writes the version from setVersion through
        // writeHeader.
        this.loadedVersion = formatVersion;
        // Mock mode keeps document order.
        if (!MockDataHelper.isMockMode())
            fieldSets.sortElements();
        this.updateCount();
        FormulaStore.getInstance().saveAll();
        if (templatesRemoved)
            FieldValueStore.getInstance().updateRecordCount();
        Logger.log("FS:Done " + fieldSets.size() + " Formulas: " + FormulaStore.getInstance().formulas.size());
    }
    
    /**
     * The set parseXml is working on; it has package visibility and is not persisted.
     */
    FieldSet current;
    /**
     * Saves the store with the current list size as the record count.
     */
    public void updateCount() {
        super.saveStore(fieldSets.size());
    }

    public static int formatVersion;

    /**
     * Throws NumberFormatException for non-numeric text and leaves formatVersion unchanged.
     */
    public void setVersion(String number) {
        formatVersion = Integer.parseInt(number);
    }

}
