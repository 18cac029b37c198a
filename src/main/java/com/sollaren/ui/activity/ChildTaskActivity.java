/*
 * Runs a screen for entering a list of repeatable child records for one page of a parent form,
 * keeping edits in a static per-page cache that outlives the screen. onCreate loads any cached
 * records for the page, snapshots them and their binary (image) records to byte streams, and
 * starts on a blank slot at index size. Navigation, "more", delete and done all go through
 * saveRecord, which turns the field views into a TaskRecord, and moveToRecord, which loads one
 * back into the views. commitAndFinish either keeps the edits or restores the snapshots, then
 * writes the cache and deletes files no record still references. The static methods read the
 * cache, or the saved record when a page has no entry, to post the records as XML or render them
 * as HTML.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.BaseField;
import com.sollaren.ui.component.DropDownItem;
import com.sollaren.ui.component.EmailItem;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.ui.component.DividerView;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.store.FieldSet;
import app.store.FieldValueStore;
import app.store.Formula;
import app.store.PageGroup;
import app.store.SavedRecord;
import app.store.SetupSettings;
import app.store.StoreRecord;
import app.store.TaskRecord;
import app.ui.UiHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ChildTaskActivity extends BaseFieldsActivity implements View.OnClickListener
{
	/**
	 * Child records and binary records per page index; commitAndFinish writes an entry and
	 * onCreate, sendChildRecords, buildRecordsHtml, hasNoPendingChanges and deleteAllBinaryFiles
	 * read it.
	 */
	public static Hashtable<Integer,ChildTaskCache> cache = new Hashtable<Integer, ChildTaskCache>();
	/**
	 * Records of this page; index repeatIndex equal to its size means the blank new-record slot
	 * rather than a stored one.
	 */
	public Vector<TaskRecord> childTaskRecs = null;
	/**
	 * Formula nodes of the matching PageGroup; saveAndFinish passes them the final record list.
	 */
	public Vector<Formula.FormulaNode> valueListeners;

	private Intent intent;
	private String title;
	/**
	 * Maximum record count from the intent; 0 (the default when absent) disables every limit
	 * check, since they all test limit > 0.
	 */
	private int limit;
	/**
	 * Set by saveRecord when it deletes the current record, so the previous/next handler skips its
	 * extra move after deleteRecords has already repositioned.
	 */
	private boolean suppressNavigation = false;
	/**
	 * Marks that the record list changed during this visit, which makes confirmSaveAndExit ask
	 * before leaving even if the current form is untouched.
	 */
	private boolean dirty = false;
	private FieldTag tagTemplate = new FieldTag();
	/**
	 * Serialized copy of the records as they were on entry, as a count followed by each record;
	 * read back when changes are discarded.
	 */
	private ByteArrayInputStream recordsSnapshot = null;
	/**
	 * Serialized copy of the binary records on entry, in the same count-then-records form.
	 */
	private ByteArrayInputStream binarySnapshot = null;
	/**
	 * Names of files that may need deleting on exit: those referenced on entry plus any created
	 * here.
	 */
	private Vector<String> fileNames;
	/**
	 * File names of the binary records on entry, by index, put back into the restored records'
	 * values.
	 */
	private Vector binaryNames = null;
	/**
	 * True while a save-and-exit is in progress, so the image-delete dialog's confirm path can
	 * finish the exit itself.
	 */
	private boolean saving = false;

	/**
	 * Holds one page's records and binary records; both getters yield an empty vector when records
	 * is null, while getBinaryData otherwise returns blobData as stored, which may be null.
	 */
	public static class ChildTaskCache
	{
		private Vector<TaskRecord> records;
		private Vector<StoreRecord> blobData;

		public ChildTaskCache(Vector<TaskRecord> records, Vector<StoreRecord> blobData)
		{
			this.records = records;
			this.blobData = blobData;
		}

		public Vector<StoreRecord> getBinaryData()
		{
			if(records == null)
				return new Vector<StoreRecord>();

			return blobData;
		}

		public Vector<TaskRecord> getRecords()
		{
			return records == null ? new Vector<TaskRecord>() : records;
		}
	}

	public ChildTaskActivity()
	{
		super(R.layout.task_activity);
	}

	private boolean isExistingRecord()
	{
		// An index equal to the list size is the blank slot, so this is false there; e.g. with 3
		// records, index 3 is new and 0 to 2 are existing.
		return repeatIndex < childTaskRecs.size();
	}

	/**
	 * Modes 0 to 3 pick first, last, next and previous; any other value leaves the index alone and
	 * only clamps it into range. On an empty list nothing is loaded and only focus and counter are
	 * updated.
	 */
	private void moveToRecord(int mode)
	{
		if (childTaskRecs == null) Logger.log("ChildTaskActivity.moveToRec(): childTaskRecs == null");
		if (!childTaskRecs.isEmpty())
		{
			resetFields();
			resetFieldViews();
			
			switch (mode)
			{
				case 0: // first
					repeatIndex = 0;
					break;
				case 1: // last
					repeatIndex = childTaskRecs.size() - 1;
					break;
				case 2: // next
					repeatIndex++;
					break;
				case 3: // previous
					repeatIndex--;
					break;
			}
			// Clamping keeps next on the last record and previous on the first from leaving the
			// list.
			if (repeatIndex >= childTaskRecs.size()) repeatIndex = (childTaskRecs.size() - 1);
			if (repeatIndex < 0) repeatIndex = 0;
			
			final TaskRecord record = childTaskRecs.elementAt(repeatIndex);
			
			// Slot i of a record matches fieldViews[i]; a null slot was disabled or an image at
			// save time and leaves the view as reset.
			for (int i = 0 ; i < fieldViews.length; i++)
			{
				if (record.values.elementAt(i) != null)
				{
					final BaseField field = fieldViews[i];
					final FieldTag tag = (FieldTag) field.getTag();
					// The type checks follow the same order saveRecord used to build the slot, so
					// each cast fits the stored shape, e.g. a date slot is a vector whose first
					// element is the millis string.
					if (tag.isChoice) field.setSelectedIndexes((Vector) record.values.elementAt(i));
					else if (tag.isCheckboxes) field.setCheckedBoxes((Vector) record.values.elementAt(i));
					else if (tag.isRadio) field.setRadioIndex((String) record.values.elementAt(i));
					else if (tag.isDate) field.setDate(Long.parseLong((String) ((Vector) record.values.elementAt(i)).elementAt(0)));
					else if (tag.isMaskedField) field.setCalcDisplay((String) ((Vector) record.values.elementAt(i)).elementAt(0));
					else if (!tag.isImage)
					{
						// Rebuilds the image strip for this record before the text is shown.
						if (tag.hasImageButton) updateImages(field, this.repeatIndex);
						field.setText((String) record.values.elementAt(i));
					}
					field.setDirty(false);
				}
			}
			
			// Posted so every field is refreshed after all values above are set, on a later pass
			// of the handler.
			handler.post(new Runnable()
			{
				public void run()
				{
					for (int i = 0; i < fieldViews.length; i++)
					{
				        if (record.values.elementAt(i) != null)
				        {
							fieldViews[i].refreshValue();
				        }
					}
				}
			});
		}
		fieldViews[0].focusField();
		updateCounter();
	}

	/**
	 * Builds or updates the record at repeatIndex from the field views; with createNew it then
	 * moves to a fresh blank slot. Returns false when it stopped (limit, failed validation, too
	 * many records, or a pending image-delete dialog), and callers navigate only on true. It can
	 * also delete the current record instead of saving it.
	 */
	@SuppressWarnings("unchecked")
	private boolean saveRecord(final boolean createNew)
	{
		/* Exit if the record limit has been reached */
		if (createNew && limit > 0 && childTaskRecs.size() == limit)
		{
			Toast.makeText(getApplicationContext(), "Maximum repeatable forms", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Nothing is built when no field is modified and no image belongs to this index; only the
		// createNew step below runs.
		if (hasUnsavedData())
		{
			int i;
			TaskRecord newChildRec;
			boolean allLastFieldsValid = false;
			boolean update = isExistingRecord();
			
			if (update)
			{
				newChildRec = childTaskRecs.elementAt(repeatIndex);
				// An existing record is refilled in place, so its position and object stay the
				// same in the list.
				newChildRec.values.removeAllElements();
			}
			else
			{
				newChildRec = new TaskRecord(fieldViews.length);
			}
			try
			{
				// Any exception here, such as no active field tag, gives kind 0.
				newChildRec.kind = (byte) SetupSettings.activeFieldTag.position;
			}
			catch(Exception e)
			{
				newChildRec.kind = 0;
			}
			
			for (i = 0; i < fieldViews.length; i++)
			{
				final BaseField field = fieldViews[i];
				final FieldTag tag = (FieldTag) field.getTag();
				// A null placeholder keeps each slot aligned with its field index even for skipped
				// fields.
				if (!field.isEnabled() && !tag.alwaysActive)
				{
					newChildRec.values.addElement(null);
					continue;
				}
				
				if (tag.isChoice)
				{
					Vector slotValues;
					boolean emailMode = false;

					final List dropDownList = field.getDropDownList();
					// The list is read as email items when its first entry is one; then checked
					// keys are stored instead of labels.
					if(dropDownList.size() > 0)
						emailMode = dropDownList.get(0) instanceof EmailItem;
					
					final Vector singleSelection = new Vector();
					final Vector dropDownVec = field.getDropDownVectorChanges();

					if (!emailMode)
					{
						for (int j = 0; j < dropDownList.size(); j++)
						{
							final Boolean isSelected = ((DropDownItem) dropDownList.get(j)).checked;
							final String label = ((DropDownItem) dropDownList.get(j)).label;
							if(isSelected)
							{
								singleSelection.addElement(label);
							}
						}
					}
					else
					{
						for (int j = 0; j < dropDownList.size(); j++)
						{
							final Boolean isChecked = ((EmailItem) dropDownList.get(j)).checked;
							final String key = ((EmailItem) dropDownList.get(j)).key;
							if (isChecked)
								singleSelection.addElement(key);
						}
					}
					newChildRec.values.addElement(singleSelection);

					// Each entry from getDropDownVectorChanges is removed from every vector slot
					// of every stored record, in all fields, not only this one.
					if (dropDownVec.size() > 0)
					{
						for (int k = 0; k < dropDownVec.size(); k++)
						{
							for (int s = 0; s < childTaskRecs.size(); s++)
							{
								TaskRecord storedRecord = childTaskRecs.elementAt(s);
								for (int m = 0; m < storedRecord.values.size(); m++)
								{
									if (storedRecord.values.elementAt(m) instanceof Vector)
									{
										slotValues = (Vector) storedRecord.values.elementAt(m);
										slotValues.remove(dropDownVec.elementAt(k));
									}
								}
							}
						}
					}
				}
				else if (tag.isCheckboxes)
				{
					newChildRec.values.addElement(field.getCheckedChoices(true));
					if (field.multiValue) newChildRec.multiValue[i] = true;
				}
				else if (tag.isRadio)
				{
					newChildRec.values.addElement(field.getRadioValue(true));
				}
				else if (tag.isImage)
				{
					newChildRec.values.addElement(null);
				}
				else if (tag.isDate)
				{
					// Stored as [millis as string, display text]; moveToRecord and
					// sendChildRecords read only element 0.
					Vector v = new Vector();
					v.addElement(String.valueOf(field.getDateLong()));
					v.addElement(field.getDate());
					newChildRec.values.addElement(v);
				}
				else if (tag.isMaskedField)
				{
					Vector v = new Vector();
					v.addElement(field.getValueText(true));
					newChildRec.values.addElement(v);
				}
				else
				{
					newChildRec.values.addElement(field.getText());
				}
				
				// The flag is set when any field's isValid() returns false; only then is the
				// record validated and kept.
				if (!field.isValid())
					allLastFieldsValid = true;
			}

			if (allLastFieldsValid)
			{
				try
				{
					// Required flags and constraints are shifted the same way as in onCreate's
					// initFields call, so both see the same bits.
					validateRequiredFields(fieldSet.requiredFlags >> 10, repeatIndex);
				}
				catch (Exception e)
				{
					// An exception whose message contains "no error" is not shown, but the save
					// still fails.
					if(!Utils.getErrorMessage(e).contains("no error"))
						UiHelper.showException(this, e);
					return false;
				}

				if (!update)
				{
					// Checked against the count before adding; e.g. 10 records of 16 fields give
					// 160, over 150, so an 11th is refused.
					if ((childTaskRecs.size() * fieldSet.fieldNamesExtra.size()) > 150)
					{
						UiHelper.showError(this, R.string.too_many_child);
						return false;
					}

					for (i = 0; i < fieldViews.length; i++)
					{
						FieldTag tag = (FieldTag) fieldViews[i].getTag();
						// A new record takes the pending enabled and editable state of each field
						// view.
						newChildRec.enabled[i] = tag.enabledPending;
						newChildRec.editable[i] = tag.editablePending;
						tagTemplate.enabledPending = false;
						tagTemplate.editablePending = false;
						fieldViews[i].setTag(tag);
					}

					childTaskRecs.addElement(newChildRec);
				}
				dirty = true;
			}
			else if (update)
			{
				suppressNavigation = true;
				deleteRecords(false);
			}
			else if(hasBinaryForRecord(repeatIndex))
			{
				UiHelper.showTwoButtonDialogRes(
					ChildTaskActivity.this,
					R.string.delete_image_title,
					R.string.delete_image,
					R.string.delete,
					R.string.back,
					/*if yes*/
					new Runnable()
					{
						public void run()
						{
							removeBinaryForRecord();
							fieldViews[0].focusField();
							// Advances to a blank slot only when under the limit; with limit 0
							// this test is false, so the view stays where it is.
							if(createNew && (childTaskRecs.size() < limit))
							{
								repeatIndex = childTaskRecs.size();
								resetFields();
							}
							updateCounter();
							if(saving)
								commitAndFinish(false);
						}
					},
					/*if no*/
					new Runnable()
					{
						public void run()
						{
							saving = false;
						}
					}
				);
				return false;
			}
		}

		if (createNew)
		{
			// At the limit no blank slot is opened; e.g. with limit 5 and 5 records, "more" only
			// refreshes the counter.
			if (limit > 0 && childTaskRecs.size() == limit)
			{
				updateCounter();
				saving = false;
				return false;
			}
				
			// Index equal to size selects the blank new-record slot.
			repeatIndex = childTaskRecs.size();
			UiHelper.setKeyboardVisible(this, false);
			resetFields();
	        final FieldTag tag = (FieldTag) fieldViews[0].getTag();
	        
	        // A first field set to capture automatically opens the camera for each new record.
	        if (tag.autoCapture)
	        {
	        	tag.captureAttempted = true;
				launchCamera();
	        }
	        
			// Cleared after reset so the blank form does not count as unsaved data.
			for (int i = 0; i < fieldViews.length; i++) fieldViews[i].setDirty(false);
		}
		
		fieldViews[0].focusField();
		updateCounter();
		saving = false;
		return true;		
	}
		
	/**
	 * Posts one page's child records as XML, using the cache entry when present and otherwise the
	 * saved record for storeId. Each record's first numFields slots become one comma-separated
	 * line; records go in batches of five per post, then binary records are sent.
	 */
	public static void sendChildRecords(int pageIndex, int storeId, int userId, int numFields, boolean keepFiles)
	{
		Vector childRecs = null;
		Vector blobRecs = null;

		if (cache.get(pageIndex) != null)
		{
			childRecs = cache.get(pageIndex).getRecords();
			blobRecs = cache.get(pageIndex).getBinaryData();
		}
		else
		{
			SavedRecord savedRecord = FieldValueStore.findByArchiveId(storeId);
			if (savedRecord != null)
			{
				childRecs = savedRecord.childRecords;
				blobRecs = savedRecord.childBinaryData;
			}
		}

		if (childRecs != null && childRecs.size() != 0)
		{
			final String el = "ctk";
			StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
			XmlBuilder.openTag(sb, el);
			XmlBuilder.appendIndex(sb, userId);
			XmlBuilder.appendIntAttr(sb, "st", storeId);
			// sb keeps the opening header so each batch can start over from it after a post.
			StringBuffer msg = new StringBuffer(sb.toString());
			TaskRecord rec;
			String text;
			for (int i = 0; i < childRecs.size(); i++)
			{
				rec = (TaskRecord) childRecs.elementAt(i);
				XmlBuilder.openTag(msg, "c");
				// Kind is a byte, so the mask yields 0 to 255; e.g. kind 3 gives n=4.
				XmlBuilder.appendIntAttr(msg, "n", (rec.kind + 1) & 0xff);
				XmlBuilder.appendIntAttr(msg, "s", i);
				XmlBuilder.openTag(msg, "d");
				for (int j = 0; j < numFields; j++)
				{
					text = null;
					// Vector slots send only their first element, e.g. a date sends its millis
					// string; an empty vector or null slot leaves an empty value between commas.
					if (rec.values.elementAt(j) instanceof Vector)
					{
						if (((Vector) rec.values.elementAt(j)).size() > 0)
						{
							try
							{
								text = (String) ((Vector) rec.values.elementAt(j)).elementAt(0);
							}
							catch (Exception e)
							{
								Logger.log("Failed to attach child field - " + e);
							}
						}
					}
					else
					{
						text = (String) rec.values.elementAt(j);
					}
					if (text != null && text.length() > 0)
					{
						msg.append(XmlBuilder.escapeValue(text));
					}
					// Values [a, null, [x]] become "a,,x" once the trailing comma below is
					// dropped.
					msg.append(',');
				}

				/*
				 * Remove the last occurrence of ','
				 */
				msg.setLength(msg.length() - 1);

				XmlBuilder.closeTag(msg, "d");
				XmlBuilder.closeTag(msg, "c");

				/*
				 * Send the records in batches of five
				 */
				if ((i > 0 && i % 5 == 4) || (i == childRecs.size() - 1))
				{
					XmlBuilder.closeTag(msg, el);
					MainApp.getHttpPosterService().post(MainApp.getServerUrl(), msg.toString(), false);
					msg.setLength(0);
					msg.append(sb.toString());
				}
			}
			
			// trigger blob record transmissions
			if (blobRecs != null && blobRecs.size() > 0)
				sendBinaryDataRecords(storeId, blobRecs, userId, keepFiles);
		}
	}

	/**
	 * With status flag 8 set the title reads "Repeatable (n/total)", otherwise the screen title
	 * followed by the counter unless limit is 1. n is repeatIndex + 1 for a stored record or the
	 * _new string on the blank slot, e.g. index 2 of 5 gives "(3/5)".
	 */
	private void updateCounter()
    {
		StringBuffer title = new StringBuffer();
		if(settings.hasStatusFlag(8))
		{
			title.append("Repeatable ");
			title.append("(");

			if(isExistingRecord())
				title.append(repeatIndex + 1);
			else
				title.append(getString(R.string._new));

			title.append("/").append(childTaskRecs.size()).append(")");

			setPageTitle(title.toString());
		}
		else
		{
			title.append(this.title);
			
			if(limit != 1)
			{
				title.append("(");
				if(isExistingRecord())
					title.append(repeatIndex + 1);
				else
					title.append(getString(R.string._new));
	
				title.append("/");
				title.append(childTaskRecs.size());
				title.append(")");
			}
			setPageTitle(title.toString());
		}
    }

	/**
	 * Page index -1 and no limit extra, so onCreate reads limit 0.
	 */
	public static Intent createIntent(Context context, FieldSet fieldSetRec)
	{
		return createIntentAt(context, context.getString(R.string.child_fields), fieldSetRec, -1);
	}

	public static Intent createIntentAt(Context context, String caption, FieldSet fieldSetRec, int pageIndex)
	{
		final Intent intent = new Intent(context, ChildTaskActivity.class);
		intent.putExtra("title", caption);
		intent.putExtra("fieldSetId", fieldSetRec.taskId);
		intent.putExtra("dataPageIndex", pageIndex);
		return intent;
	}

	public static Intent createIntentWithLimit(Context context, String caption, FieldSet fieldSetRec, int pageIndex, int maxRecords)
	{
		final Intent intent = new Intent(context, ChildTaskActivity.class);
		intent.putExtra("title", caption);
		intent.putExtra("fieldSetId", fieldSetRec.taskId);
		intent.putExtra("dataPageIndex", pageIndex);
		intent.putExtra("limit", maxRecords);
		return intent;
	}

	/**
	 * Renders one page's child records as HTML rows for the parent summary, from the cache or the
	 * saved record for storeId; returns an empty string when there are none. Each record becomes a
	 * table of field name against value, with any images of that record and field inlined as
	 * base64 JPEG.
	 */
	public static String buildRecordsHtml(int pageIndex, int storeId, Vector<String> fields)
	{
		Vector childRecords = null;
		StringBuffer html;
		Vector blobRecs = null;
		
		if (cache.get(pageIndex) != null)
		{
			ChildTaskCache cached = cache.get(pageIndex);
			childRecords = cached.getRecords();
			blobRecs = cached.getBinaryData();
		}
		else
		{
			SavedRecord savedRecord = FieldValueStore.findByArchiveId(storeId);
			if (savedRecord != null)
			{
				childRecords = savedRecord.childRecords;
				blobRecs = savedRecord.childBinaryData;
			}
		}

		if (childRecords == null || childRecords.size() == 0)
		{
			return "";
		}

		html = new StringBuffer("<tr><td colspan='2'>");
		TaskRecord rec;
		StringBuilder value;
		StoreRecord br;
		
		for (int i = 0; i < childRecords.size(); i++)
		{
			html = html.append("<table align='center' border='1' cellspacing='0' width='80%'><tr bgcolor='#b0c4d1'><td align='center' colspan='2'><font size='4'><b>Record (" + (i + 1) + "/" + childRecords.size() + ")</b></font></td></tr>");
			
			rec = (TaskRecord) childRecords.elementAt(i);
			// fields supplies the row labels and the slot index, so it is read against values by
			// position.
			for (int j = 0; j < fields.size(); j++)
			{
				html = html.append("<tr>" + "<td width ='50%'>" + htmlText((String) fields.elementAt(j)) + "</td>" + "<td>");
				value = new StringBuilder();

				if (rec.values.elementAt(j) instanceof Vector)
				{
					if (((Vector) rec.values.elementAt(j)).size() > 0)
					{
						try
						{
							value.append(htmlText((String) ((Vector) rec.values.elementAt(j)).elementAt(0)));
						}
						catch (Exception e)
						{
							Logger.log("Failed to attach child field - " + e);
						}
					}
				}
				else
				{
					value.append(htmlText((String) rec.values.elementAt(j)));
				}

				//Encode images recorded to html
				if (blobRecs != null && blobRecs.size() > 0)
				{
					boolean images = false;
					StringBuilder imageHtml = new StringBuilder("<div>");
					for (int k = 0; k < blobRecs.size(); k++)
					{
						br = (StoreRecord) blobRecs.elementAt(k);
						// A binary record belongs here when first is the record index and type is
						// the field index.
						if (br.first == i && br.type == j)
						{
							imageHtml.append("<img style='border:5px solid white' src='data:image/jpeg;base64," +
								Utils.encodeImageBase64((String) br.value) + "'>");
							images = true;
						}
					}
					if (images)
						value.append(imageHtml.toString() + "</div></td></tr>");
				}
				html.append(value.append("</td></tr>"));
			}
			html.append("</table>");
		}

		return html.append("</td></tr>").toString();
	}

	private static String htmlText(String text)
	{
		// Null (an image or disabled field's slot) becomes empty; other text is HTML-escaped.
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	/**
	 * Asks only when the current form has edits that are non-empty or belong to a stored record,
	 * or the list or an image changed; otherwise it commits without restoring. Save runs
	 * saveAndFinish, discard restores the entry snapshots, and cancel stays.
	 */
	private void confirmSaveAndExit()
	{
	    if((hasUnsavedData() && (!areAllFieldsEmpty() || isExistingRecord())) || dirty || imageDeleted)
        {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.save_changes);
			final String[] items = {getString(R.string.save), getString(R.string.discard), getString(R.string.cancel)};
			final ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.list_row, R.id.name, items);
	
			builder.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					switch (item)
					{
						case 0:
						    saveAndFinish();
							break;
						case 1:
						    commitAndFinish(true);
							break;
						case 2:
							break;
					}
				}
			}).show();
        }
	    else
        {
	    	commitAndFinish(false);
        }
	}

	/**
	 * Drops every page's cached records; files on disk are not touched here.
	 */
	public static void clearCache()
	{
		cache.clear();
	}
	
	/**
	 * Replaces the image strip of each camera/gallery field with a fresh DividerView.
	 */
	private void resetFieldViews()
	{
		LinearLayout container;
		FieldTag tag;
		View view;
		for (int i = 0; i < fieldViews.length; i++)
		{
			container = (LinearLayout) fieldViews[i];
			tag = (FieldTag) fieldViews[i].getTag();
			
			if (tag.hasImageButton)
			{
				// Only the first four children are scanned; after a removal j is stepped back so
				// the child that moved into that position is checked too.
				for (int j = 0; j < 4; j++)
				{
					view = container.getChildAt(j);
					if (view != null)
					{
						String type = view.getClass().getName();
						// Class names are compared exactly, so subclasses of these views are left
						// in place.
						if (type.equals(DividerView.class.getName()) || type.equals("android.widget.HorizontalScrollView"))
						{
							container.removeViewAt(j);
							j--;
						}
					}
				}
				
				container.addView(new DividerView(this));
			}
		}
	}
	
	/**
	 * True when no cached page holds records or binary records, including when the cache is empty.
	 */
	public static boolean hasNoPendingChanges()
	{
		if (cache.size() > 0)
		{
			for (Iterator<ChildTaskCache> iterator = cache.values().iterator(); iterator.hasNext();)
			{
				ChildTaskCache cached = iterator.next();
				if (cached.getRecords().size() > 0 || cached.getBinaryData().size() > 0)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes all binary records of the current index and shifts those of later records down by
	 * one to match the list after a removal; e.g. with repeatIndex 1, firsts 0,1,2,1 become 0,1.
	 */
	private void removeBinaryForRecord()
	{
		int length = binaryDataRecs.size();
		if (length > 0)
		{
			int i = 0;
			while (i < length)
			{
				StoreRecord r = binaryDataRecs.elementAt(i);
				if (r.first == repeatIndex)
				{
					binaryDataRecs.removeElementAt(i);
					length--;
					// No increment after a removal, since the next element now sits at i.
					continue;
				}
				if (r.first > repeatIndex)
				{
					r.first--;
				}
				i++;
			}
		}
	}
	
	/**
	 * Deletes the file of every cached binary record across all pages; the cache entries
	 * themselves stay.
	 */
	public static void deleteAllBinaryFiles()
	{
		int length;
		if (cache.size() > 0)
		{
			for (Iterator<ChildTaskCache> iterator = cache.values().iterator(); iterator.hasNext();)
			{
				ChildTaskCache cached = iterator.next();
				length = cached.getBinaryData().size();
				if(length > 0)
				{
					Enumeration<StoreRecord> e = cached.getBinaryData().elements();
					while (e.hasMoreElements())
					{
						StoreRecord r = e.nextElement();
						BaseFieldsActivity.deleteBinaryFile(r.value.toString());
					}
				}
			}
		}
	}
	
	/**
	 * With deleteAll every record and binary record goes and the index returns to 0; otherwise the
	 * current stored record and its images are removed and the index steps back one, while on the
	 * blank slot only its images are dropped.
	 */
	private void deleteRecords(boolean deleteAll)
	{
		if (!childTaskRecs.isEmpty())
		{
			if (deleteAll)
			{
				childTaskRecs.removeAllElements();
				binaryDataRecs.removeAllElements();
				repeatIndex = 0;
			}
			else
			{
				if(isExistingRecord())
				{
					childTaskRecs.removeElementAt(repeatIndex);
					removeBinaryForRecord();
					
					// Stepping back keeps the index on a stored record after removing one; at 0
					// the next record moves into place.
					if(repeatIndex > 0)
						repeatIndex--;
				}
				else
					removeBinaryForRecord();
			}
			
			dirty = true;
			resetFields();

			for (int i = 0; i < fieldViews.length; i++)
				fieldViews[i].setDirty(false);
		}

		// no navigation, only keeps the index in range
		moveToRecord(4);
	}

	/*
	 * Saves the current record, notifies the value listeners and closes the screen
	 */
	private void saveAndFinish()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null && imm != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

		// Set before saving so that, if saveRecord defers to the image-delete dialog, the dialog's
		// confirm path finishes the exit.
		saving = true;
		if (saveRecord(false))
		{
			if (valueListeners != null)
			{
				// Listeners fire in reverse order, each aggregating the whole record list.
				for (int i = valueListeners.size() -1 ; i >= 0; i--)
				{
					Logger.log("firing a child value listener");
					Formula.FormulaNode f = valueListeners.elementAt(i);
					if(f != null)
						f.aggregateChildren(childTaskRecs);
				}
			}
			commitAndFinish(false);
		}
	}
	
	/**
	 * Linear scan; binary records carry their record index in first.
	 */
	private boolean hasBinaryForRecord(int index)
	{
		int length = binaryDataRecs.size();
		if (length > 0)
		{
			for (int i = 0; i < length; i++)
			{
				StoreRecord r = binaryDataRecs.elementAt(i);
				if (r.first == index)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	Vector<Formula.FormulaNode> getExpressionValues() 
	{
		return valueListeners;
	}

	@Override
	public boolean hasUnsavedData()
	{
		// Images attached to the current index count as unsaved even when no field is modified.
		if(hasBinaryForRecord(repeatIndex))
			return true;

		int length = fieldViews.length;
		for (int i = 0; i < length; i++)
		{
			if ((fieldViews[i]).isModified())
			{
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onFileCreated(String fileName)
	{
		// Recorded so commitAndFinish deletes the file if no binary record refers to it on exit.
		fileNames.add(fileName);
	}

	@Override
	public void onBackPressed()
	{
		confirmSaveAndExit();
	}

	@Override
	public void onClick(View view)
	{
		// Acts only when the counter was at 0 before this click; each button case resets it to 0,
		// but showImage leaves it, so further clicks wait until it is reset elsewhere.
		if (++imageDialogState < 2)
		{
			switch (view.getId())
			{
				case R.id.button_one:
					if (saveRecord(true))
					{
						resetFieldViews();
					}
					imageDialogState = 0;
					break;

				case R.id.button_two:
				    saveAndFinish();
					imageDialogState = 0;
					break;
					
				case R.id.button_first:
					if (saveRecord(false))
					{
						moveToRecord(0);
					}
					imageDialogState = 0;
					break;
					
				case R.id.button_previous:
					// suppressNavigation is true when saveRecord deleted the record, whose
					// deleteRecords already moved the index, so the step is skipped and the flag
					// cleared.
					if (saveRecord(false) && !suppressNavigation)
					{
						moveToRecord(3);
					}
					suppressNavigation = false;
					imageDialogState = 0;
					break;
					
				case R.id.button_next:
					if (saveRecord(false) && !suppressNavigation)
					{
						moveToRecord(2);
					}
					suppressNavigation = false;
					imageDialogState = 0;
					break;
					
				case R.id.button_last:
					if (saveRecord(false))
					{
						moveToRecord(1);
					}
					imageDialogState = 0;
					break;
					
				default:
					showImage(view);
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log("ChildTaskActivity.onCreate()");

		Logger.log("ChildTaskActivity.onCreate(): MainApp.firstSetupCompleted = " + MainApp.firstSetupCompleted);
		// Closes at once if the app's first setup has not finished.
		if (!MainApp.firstSetupCompleted)
		{
			Logger.log("ChildTaskActivity.onCreate(): !MainApp.firstSetupCompleted finishing ChildTaskActivity");
			finish();
			return;
		}

		int i;
		intent = getIntent();
		if (intent == null) Logger.log("ChildTaskActivity.onCreate(): intent == null");
		title = intent.getStringExtra("title");
		pageIndex = intent.getIntExtra("dataPageIndex", 0);
		limit = intent.getIntExtra("limit", 0);
		childTaskRecs = new Vector();
		paginated = true;

		
		if (fieldSet == null) Logger.log("ChildTaskActivity.onCreate(): fieldSetRec == null");
		
		try
        {
            // If several page groups match, the last one's tags are used; an exception leaves
            // valueListeners null.
            for (int index = 0; index < fieldSet.parts.size(); index++) 
            {
                if(((PageGroup)fieldSet.parts.elementAt(index)).pageIndex == pageIndex)
                {
                	valueListeners = ((PageGroup)fieldSet.parts.elementAt(index)).pageTags;
                }
            }
        } catch (Exception e) 
        {
            e.printStackTrace();
        }       

		initFields(fieldSet.fieldNamesExtra, null, fieldSet.constraints >> 40, fieldSet.constraints2 >> 40, new int[] { 30 }, fieldSet.requiredFlags >> 10);

		ChildTaskCache cached = cache.get(pageIndex);
		if (cached != null)
		{
			childTaskRecs = cached.getRecords();
			binaryDataRecs = cached.getBinaryData();
		}
		if (buttonOne == null) Logger.log("ChildTaskActivity.onCreate(): buttonOne == null");
		// A single-record page hides the "more" button and never shows the navigation row.
		if (limit != 1)
		{
			buttonOne.setOnClickListener(this);
			buttonOne.setText(R.string.more);
			((ViewGroup) findViewById(R.id.navigation_layout)).setVisibility(View.VISIBLE);
			findViewById(R.id.button_first).setOnClickListener(this);
			findViewById(R.id.button_previous).setOnClickListener(this);
			findViewById(R.id.button_next).setOnClickListener(this);
			findViewById(R.id.button_last).setOnClickListener(this);
		}
		else
		{
			buttonOne.setVisibility(View.GONE);
		}
		buttonTwo.setText(R.string.done);
		buttonTwo.setOnClickListener(this);
		
		// Keeps the scroll area above the navigation row so the fields are not hidden behind it.
		RelativeLayout.LayoutParams navParams = (RelativeLayout.LayoutParams) ((ScrollView) findViewById(R.id.scroll_container)).getLayoutParams();
		navParams.addRule(RelativeLayout.ABOVE, R.id.navigation_layout);

		suppressNavigation = false;
		dirty = false;
		
		if (settings == null) Logger.log("ChildTaskActivity.onCreate(): buttonOne == null");
		
		// Flag 8 switches updateCounter to the repeatable title and is cleared by commitAndFinish.
		settings.setStatusFlag(8);
		
		if (childTaskRecs == null) Logger.log("ChildTaskActivity.onCreate(): childTaskRecs == null");
		
		// Starts on the blank slot after the stored records.
		repeatIndex = childTaskRecs.size();
		Logger.log("ChildTaskActivity.onCreate(): recIdx == " + repeatIndex);
		
		// Snapshot of the records on entry, written as a count then each record, restored only by
		// commitAndFinish(true).
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(repeatIndex);
			for (i = 0; i < repeatIndex; i++)
			{
				childTaskRecs.elementAt(i).writeTo(dos);
			}
			recordsSnapshot = new ByteArrayInputStream(bos.toByteArray());
		}
		catch (Exception e)
		{
			Logger.log("SCT:" + e.toString());
		}
		updateCounter();
		resetFields();
		if (fieldViews == null) Logger.log("ChildTaskActivity.onCreate(): fields == null");

		for (i = 0; i < fieldViews.length; i++) fieldViews[i].setDirty(false);
	
		fieldViews[0].focusField();
		// With the limit already reached no new record can be made, so the last stored one is
		// shown instead.
		if (limit > 0 && childTaskRecs.size() >= limit)
			moveToRecord(1);

		fileNames = new Vector<String>();
		if (binaryDataRecs == null) Logger.log("ChildTaskActivity.onCreate(): binaryDataRecs == null");

		int length = binaryDataRecs.size();
		binaryNames = new Vector(length);
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(length);
			for (i = 0; i < length; i++)
			{
				StoreRecord r = binaryDataRecs.elementAt(i);
				r.writeTo(dos);
				binaryNames.addElement(r.value);
				// Seeding with the entry files lets commitAndFinish delete those whose binary
				// records were removed in this visit.
				fileNames.add(r.value.toString());
			}
			binarySnapshot = new ByteArrayInputStream(bos.toByteArray());
		}
		catch (Exception e)
		{
			Logger.log("SBD:" + e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// "More" and "delete all" are offered only when more than one record is allowed.
		if (limit != 1)
		{
			menu.add(0, 1, 0, R.string.more);
			menu.add(0, 4, 0, R.string.delete_all);
		}
		menu.add(0, 2, 0, R.string.done);
		menu.add(0, 3, 0, R.string.delete);
		menu.add(0, 10, 0, R.string.save_template);
		menu.add(0, 11, 0, R.string.clear_template);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles back only on its first key event, so a held key does not open the dialog twice.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			confirmSaveAndExit();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (!super.onOptionsItemSelected(item))
		{
			final int id = item.getItemId();
			if (id == 1)
		    {
				if (saveRecord(true))
				{
					resetFieldViews();
				}
		    }
		    else if (id == 2)
		    {
		    	saveAndFinish();
		    }
		    else if (id == 3)
		    {
		    	UiHelper.showConfirm(this, R.string.really_delete_child, new Runnable()
		    	{
		            public void run()
		            {
		            	deleteRecords(false);
		            }
		    	});
		    }
		    else if (id == 4)
		    {
		    	UiHelper.showConfirm(this, R.string.really_delete_all_child, new Runnable()
		    	{
		            public void run()
		            {
		            	deleteRecords(true);
		            }
		    	});
		    }
			else if (id == 5)
			{
				confirmSaveAndExit();
			}
			else if (id == 10)
			{
				// After the template is saved, the screen closes with the entry snapshots
				// restored.
				saveTemplate(new Runnable()
				{
					public void run()
					{
						commitAndFinish(true);
					}
				});
			}
			else if (id == 11)
			{
					clearTemplate();
			}
		}
		// Always reports the item as handled.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Template items are shown only when the form has a printable field.
		menu.findItem(10).setVisible(hasPrintableField);
		menu.findItem(11).setVisible(hasPrintableField);
		return true;
	}

	/**
	 * Ends the screen: with restoreSnapshot the record and binary lists are rebuilt from the entry
	 * snapshots before being cached for the page. Files recorded in fileNames and not named by any
	 * remaining binary record are deleted, and the result is returned to the caller.
	 */
	public void commitAndFinish(boolean restoreSnapshot)
	{
		if (restoreSnapshot)
		{
			try
			{
				childTaskRecs.removeAllElements();
				DataInputStream dis = new DataInputStream(recordsSnapshot);
				int size = dis.readInt();
				for (int i = 0; i < size; i++)
				{
					// Each record is sized to the current field count before reading its saved
					// values.
					TaskRecord r = new TaskRecord(fieldViews.length);
					r.readFrom(dis);
					childTaskRecs.addElement(r);
				}
			}
			catch (Exception e)
			{
				Logger.log("RCT:" + e.toString());
			}
			try
			{
				binaryDataRecs.removeAllElements();
				DataInputStream dis = new DataInputStream(binarySnapshot);
				int size = dis.readInt();
				for (int i = 0; i < size; i++)
				{
					StoreRecord r = new StoreRecord();
					r.readFrom(dis);
					// The value of each restored binary record is set from the name captured at
					// the same index in onCreate.
					r.value = (String) binaryNames.elementAt(i);
					binaryDataRecs.addElement(r);
				}
			}
			catch (Exception e)
			{
				Logger.log("RBD:" + e.toString());
			}
		}

		// The same vector objects are cached, so later changes to them show in the cache.
		ChildTaskActivity.cache.put(pageIndex, new ChildTaskCache(childTaskRecs, binaryDataRecs));

		// delete files created here that are no longer referenced by any binary record
		Iterator<String> iterator = fileNames.iterator();
		while (iterator.hasNext())
		{
			String image = iterator.next();
			boolean exists = false;
			for (Iterator<StoreRecord> binaryIterator = binaryDataRecs.iterator(); binaryIterator.hasNext() && !exists;)
			{
				StoreRecord r = binaryIterator.next();
				if (r.value.toString().equals(image))
				{
					exists = true;
				}
			}

			if (!exists)
			{
			    BaseFieldsActivity.deleteBinaryFile(image);
			}
			
		}
		
		settings.clearStatusFlag(8);
		// Returns the starting intent with RESULT_FIRST_USER to the calling screen.
		setResult(RESULT_FIRST_USER, intent);
		finish();
	}
}
