package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.sollaren.util.Logger;

/**
 * Singleton store of FormTemplate entries, each keyed by the pair (templateId, subId), persisted
 * as "FormTemplates".
 */
public class FormTemplateStore extends RecordStore {
	
	// Singleton and only instance
	private static FormTemplateStore instance = new FormTemplateStore();
	
	// Collection of the saved form templates.
	public static Vector templates;

	/*
	 * Initialize the object for use. 
	 */
	private FormTemplateStore() { 
		super("FormTemplates", "1");

		// Must exist before loadStore, because readRecord appends here.
		templates = new Vector();
		
		loadStore();
		
	}

	/**
	 * Replaces the entry with the same (templateId, subId) in place, otherwise appends. The count
	 * is persisted in both cases. The subId is compared as given, without mapping 0 to -1.
	 */
	public static void saveTemplate(FormTemplate templ) {
		int n = templates.size();
		for (int i = 0; i < n; i++) {
			if (((FormTemplate)templates.elementAt(i)).templateId == templ.templateId
					&& ((FormTemplate)templates.elementAt(i)).subId == templ.subId) {
				templates.setElementAt(templ, i);
				getInstance().updateRecordCount();
				return;
			}
		}
		templates.addElement(templ);
		getInstance().updateRecordCount();
	}
	
	/**
     * Deletes all saved field values for a given template. 
     */
    public static void deleteTemplates(long templateId) {
        // Matches are collected first and removed afterwards, so removal does not shift indexes
        // during the scan. The store is saved only if something was removed.
        int num = templates.size();
        Vector found = new Vector();
        for (int i = 0; i < num; i++) {
            if (((FormTemplate)templates.elementAt(i)).templateId == templateId) {
                Logger.log("Removing saved template: " + templateId);
                found.addElement(templates.elementAt(i));
            }
        }
        if (!found.isEmpty()) {
            num = found.size();
            for (int i = num - 1; i >= 0; i--) {
                templates.removeElement(found.elementAt(i));
            }
            FormTemplateStore.getInstance().updateRecordCount();
        }
	}
	
	/**
     * Deletes saved field values for a given template and sub record. 
     */
    public static boolean deleteTemplate(long templateId, int subId) {
        // 0 is treated as -1, the subId of templates without a sub-record.
        if (subId == 0) subId = -1;
	    int num = templates.size();
        for (int i = 0; i < num; i++) {
            if (((FormTemplate)templates.elementAt(i)).templateId == templateId &&
            ((FormTemplate)templates.elementAt(i)).subId == subId) {
                // Removes only the first matching entry, then persists the new count.
                templates.removeElementAt(i);
                FormTemplateStore.getInstance().updateRecordCount();
                return true;
            }
        }
        return false;
	}
    
	/*
	 * Singleton method to return the instance of the only FormTemplateStore object. 
	 */
	public static FormTemplateStore getInstance() {
		return instance;
	}
	
	public static FormTemplate findTemplate(long templateId, long subId) {
		// 0 is treated as -1, matching deleteTemplate.
		if (subId == 0) subId = -1;
		int num = templates.size();
		for (int i = 0; i < num; i++) {
			if (((FormTemplate)templates.elementAt(i)).templateId == templateId &&
			((FormTemplate)templates.elementAt(i)).subId == subId) {
				return (FormTemplate)templates.elementAt(i);
			}
		}
		return null;
	}
	
//------------------------------------------------------------------------------	
// Persistence support
//------------------------------------------------------------------------------

	/*
	 * Called to tell parent class how to read in the header data.
	 */
	@Override
	protected void readHeader(final DataInputStream dis) {
	}
	
	/*
	 * Called to tell parent class how to read in a record data.
	 */
	@Override
	protected boolean readRecord(final DataInputStream dis) throws IOException {
		
		FormTemplate fl = new FormTemplate();
		
		// Read the values.
		fl.read(dis);
		
		templates.addElement(fl);
		
		return true;
	}

	/*
	 * Called to tell parent class how to write out the header data.
	 */
	@Override
	protected void writeHeader(final DataOutputStream dos) {
	}

	/*
	 * Called to tell parent class how to write out a record data.
	 */
	@Override
	protected void writeRecord(final int index, final DataOutputStream dos) throws IOException {
		// index is 1-based.
		FormTemplate tmp = (FormTemplate) templates.elementAt(index - 1);
		tmp.write(dos);
	}
	
	/*
	 * Ask parent to set the current count of records. 
	 */
	public void updateRecordCount() {
		super.saveStore(templates.size());

	}

}
