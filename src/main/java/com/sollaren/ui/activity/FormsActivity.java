/*
 * Lists either forms that can be started (isNew extra true) or saved form records, and opens the
 * chosen one through MainApp.openTask. loadForms builds the rows from FieldSetStore or
 * FieldValueStore, and ViewHolder.bind renders them, casting each row to FieldSet or FormItem by
 * the same isNew flag, so isNew must be set before the first loadForms call. Saved records can be
 * renamed or deleted from a long-press menu, and each change reloads or trims the list. When flag
 * 8 is set, a setup broadcast reloads the list or closes the screen, and back asks before exiting
 * the app.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Utils;
import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.SavedRecord;
import app.ui.UiHelper;

import java.util.Vector;

public class FormsActivity extends BaseListActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * Read once in onCreate from the intent. It decides the row type for loadForms, bind and
	 * onItemClick, and whether long-press is offered.
	 */
	private boolean isNew = false;
	/**
	 * True when opened from the archive; back then just closes the screen instead of asking to
	 * exit.
	 */
	private boolean fromArchive;
	private FormAdapter adapter;
	private RelativeLayout overlay;
	/**
	 * Registered in onCreate only when flag 8 is set. The work is posted to handler with a 1 ms
	 * delay, so it runs later rather than inside onReceive. The screen closes if flag 8 is no
	 * longer set; otherwise the list is rebuilt.
	 */
	private BroadcastReceiver setupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(!settings.isCmwFlagSet(8)) {
						finish();
					}
					else {
						loadForms();
					}
				}
			}, 1);
		}
	};

	/**
	 * Row adapter over the mixed Vector built by loadForms; rows are recycled through convertView.
	 */
	class FormAdapter extends ArrayAdapter<Object> {
		FormAdapter(Context context, int textViewResourceId, Vector<Object> objects) {
			super(context, textViewResourceId, objects);
		}

		 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
			 View row = convertView;
		        if(null == row){
		            // A fresh row gets the archived-form icon once. Recycled rows keep it, and
		            // bind only toggles its visibility.
		            row = getLayoutInflater().inflate(R.layout.list_row, null);
		            ((ImageView) row.findViewById(R.id.chevron)).setImageResource(R.drawable.icon_forms_list_archived);
		            ViewHolder viewHolder = new ViewHolder(row);
		            //add the tag for our viewHolder.
		            //this gives us an easy way to re-associate the ViewHolder with this view
		            row.setTag(viewHolder);
		        }

		        // Both new and recycled rows carry a ViewHolder in their tag, so this cast finds
		        // one either way.
		        ViewHolder holder = (ViewHolder) row.getTag();
		        holder.bind(position, getItem(position));
			 return row;
		 }
	}

	/**
	 * Caches the row's child views, looking each one up only on first use, so repeated binds of a
	 * recycled row skip findViewById.
	 */
	class ViewHolder {
		private TextView numberView = null;
		private TextView nameView = null;
		private ImageView chevronView = null;
		private View rootView = null;

		ViewHolder(View rootView){
			this.rootView = rootView;
		}

		ImageView getChevronView(){
			if(null == chevronView) chevronView = (ImageView) rootView.findViewById(R.id.chevron);
			return chevronView;
		}

		TextView getNameView(){
			if(null == nameView) nameView = (TextView) rootView.findViewById(R.id.name);
			return nameView;
		}

		TextView getNumberView(){
			if(null == numberView) numberView = (TextView) rootView.findViewById(R.id.number);
			return numberView;
		}

		/**
		 * Rows are numbered from 1, so position 0 shows "1". Saved records show their
		 * name-and-time label. New forms show their name, with the icon visible only for read-only
		 * sets; confirmDelete clears read-only once a set has no saved records left.
		 */
		void bind(int index, Object source) {

			if(!isNew) {
				TextView numberView = getNumberView();
				numberView.setVisibility(View.VISIBLE);
				numberView.setText(String.valueOf(index + 1));

				FormItem item = (FormItem) source;

				getNameView().setText(item.label);
			}
			else {
				TextView numberView = getNumberView();
				numberView.setVisibility(View.VISIBLE);
				numberView.setText(String.valueOf(index + 1));

				FieldSet item = (FieldSet) source;
				getNameView().setText(item.name);
				if(item.readOnly) {
					getChevronView().setVisibility(View.VISIBLE);
				}
				else {
					getChevronView().setVisibility(View.GONE);
				}
			}
		}
	}

	public FormsActivity() {
		super(R.layout.list_activity, R.string.form_selection);
	}

	/**
	 * After deleting, a form whose last saved record is gone is marked editable again. The screen
	 * closes with RESULT_FIRST_USER once the list is empty.
	 */
	private void confirmDelete(final FormItem item, final ArrayAdapter<Object> adapter) {
		// Runs only after the user confirms. Records are deleted first, so the findAllByFormId
		// check below sees the state after deletion.
		UiHelper.showConfirm(this, R.string.delete_saved_form, new Runnable() {
			@Override
			public void run() {
				FieldValueStore.deleteByArchiveId(item.archiveId, true);

				// No saved records left for this form
				if(FieldValueStore.findAllByFormId(item.formId) == null && FieldSetStore.getInstance().findById(item.formId) != null) {
					FieldSetStore.getInstance().findById(item.formId).readOnly = false;
					FieldSetStore.getInstance().updateCount();
				}

				FieldValueStore.getInstance().updateRecordCount();

				// Removing from the adapter updates the visible list without a full reload.
				adapter.remove(item);
				if(adapter.isEmpty()) {
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}
		});
	}

	/**
	 * Rebuilds the list from the stores and installs a new adapter each time, so it serves the
	 * initial load, a rename and a setup change alike.
	 */
	private void loadForms() {
		Vector<Object> forms = new Vector<Object>();

		if(isNew) {
			Vector<FieldSet> newForms = FieldSetStore.getInstance().getVisibleSets(isNew);
			for(int i = 0, numForms = newForms.size(); i < numForms; i++) {
				FieldSet thisForm = newForms.elementAt(i);
				// Sets whose taskId is -1 are left out, since onItemClick opens new forms by
				// taskId.
				if (thisForm.taskId != -1L) {
					forms.add(thisForm);
				}
			}
		}
		else {
			Vector<String> groups = new Vector<String>();
			Vector<Vector<Object>> groupItems = new Vector<Vector<Object>>();

			Vector<SavedRecord> records = FieldValueStore.getInstance().getFieldValues();
			String formatStr = "%s : %s";
			for(int i = 0; i < records.size(); i++) {
				SavedRecord record = records.elementAt(i);
				// archiveId is the archive key used for rename, delete and open. The same number
				// is also passed to the timestamp formatter for the label.
				int id = record.archiveId;
				String name = record.name;

				FormItem feedItem = null;
				// The FormItem's formId comes from the record itself when it has no field set,
				// otherwise from the set's taskId; either value is later passed to openTask. The
				// label reads "name : timestamp", with the time formatted from archiveId plus the
				// timezone offset.
				if (record.fieldSet == null) {
					feedItem = new FormItem(id, String.format(formatStr, name, Utils.formatTimestamp(Utils.addTimezoneOffset(id), "M/d, h:m:s a")), record.formId, name);
				}
				else {
					feedItem = new FormItem(id, String.format(formatStr, name, Utils.formatTimestamp(Utils.addTimezoneOffset(id), "M/d, h:m:s a")), record.fieldSet.taskId, name);
				}

				forms.add(feedItem);
			}
		}
		adapter = new FormAdapter(getApplicationContext(), 0, forms);
		listView.setAdapter(adapter);
	}

	/**
	 * Prefills the saved name. On Save it stores the typed text on the record, refreshes both
	 * stores' counts and reloads the list.
	 */
	private void renameForm(final FormItem item) {
		// Looked up once when the dialog opens; the Save handler changes this same object.
		final SavedRecord record = FieldValueStore.findByArchiveId(item.archiveId);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_save_as_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		final EditText nameInput = (EditText) layout.findViewById(R.id.archive_name);

		String name = item.name;
		if(name != null) {
			nameInput.setText(name);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("Save As:");
		builder.setPositiveButton(R.string.save, new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// A blank or whitespace-only name only shows a toast, and the record keeps its old
				// name. A non-blank name is stored as typed, without trimming.
				if(!(nameInput.getText().toString().trim().length() > 0)) {
					Toast.makeText(FormsActivity.this, "Please enter a valid form name", Toast.LENGTH_SHORT).show();
				}
				else {
					record.name = nameInput.getText().toString();
					FieldValueStore.getInstance().updateRecordCount();
					FieldSetStore.getInstance().updateCount();
					loadForms();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog can only be left through Save or Cancel.
		builder.setCancelable(false);

		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// Without flag 8, or when opened from the archive, back simply closes this screen.
		if(settings.isCmwFlagSet(8) && !fromArchive) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.really_exit)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					moveTaskToBack(true);
					finish();
					// System.exit(0) ends the whole process, not just this activity, after the
					// task has moved to the back.
					System.exit(0);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
		else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Until first setup completes, control goes to the main menu with ArchivedFormsActivity
		// named in the "class" extra. The return keeps the rest of onCreate from running on a
		// finishing screen.
		if(!MainApp.firstSetupCompleted) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra("class", ArchivedFormsActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// Without flag 8 a position manager service is required; without one the main menu is
		// shown instead.
		if(!settings.isCmwFlagSet(8) && MainApp.getPositionManagerService() == null) {
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
			return;
		}
		else if(!MainApp.formsTourDismissed && settings.isCmwFlagSet(8) && settings.getInt("marketing_tour") == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ImageView instructions = (ImageView) findViewById(R.id.awf_instructions_bottom);
			if(Utils.isTablet()) {
				instructions.setImageResource(R.drawable.awf_instruction_4);
			}
			overlay = (RelativeLayout) findViewById(R.id.translucent_overlay);
			overlay.setVisibility(View.VISIBLE);
		}

		Intent intent = getIntent();
		// isNew must be read before loadForms, since it selects which store fills the list.
		isNew = intent.getExtras().getBoolean("isNew", false);
		fromArchive = intent.getExtras().getBoolean("fromArchive", false);
		// Long-press is wired only for saved records, because onItemLongClick casts the row to
		// FormItem.
		if(!isNew) {
			listView.setOnItemLongClickListener(FormsActivity.this);
		}
		listView.setOnItemClickListener(FormsActivity.this);
		loadForms();
		// The receiver is registered only under flag 8; onDestroy tolerates the case where it
		// never was.
		if(settings.isCmwFlagSet(8)) {
			registerReceiver(setupReceiver, new IntentFilter("com.sollaren.mcomet.SetupUpdater.NEW_SETUP"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Menu ids: 1 setup, 2 messages, 4 history. All three are added only with flag 8.
		if(settings.isCmwFlagSet(8)) {
			menu.add(0, 2, 0, R.string.messages);
			menu.add(0, 1, 0, R.string.setup);
			menu.add(0, 4, 0, R.string.history);
		}

		return true;
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, as happens without flag 8, so the exception is swallowed.
		try {
			unregisterReceiver(setupReceiver);
		} catch (Exception e) {}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The list screen is finished, then the chosen entry is opened. Saved records open by
		// formId with their archiveId; new forms open by taskId with -1 as the archive id.
		finish();
		ArrayAdapter<Object> adapter = (ArrayAdapter<Object>)listView.getAdapter();
		if(!isNew) {
			FormItem item = (FormItem)adapter.getItem(pos);
			MainApp.getInstance().openTask(FormsActivity.this, item.formId, false, false, false, item.archiveId, isNew, false);
		}
		else {
			FieldSet item = (FieldSet)adapter.getItem(pos);
			MainApp.getInstance().openTask(FormsActivity.this, item.taskId, false, false, false, -1l, isNew, false);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		// Offers Rename or Delete for a saved record. Cancel does nothing, and the dialog closes.
		final ArrayAdapter<Object> adapter = (ArrayAdapter<Object>)parent.getAdapter();
		final FormItem item = (FormItem)adapter.getItem(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.setIcon(R.drawable.icon);
		builder.setPositiveButton("Rename", new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				renameForm(item);
			}
		});
		builder.setNeutralButton(R.string.delete, new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmDelete(item, adapter);
			}
		});
		builder.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();

		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles are not processed here.
		if(super.onOptionsItemSelected(item)) {
			return true;
		}

		int itemId = item.getItemId();
		if (itemId == 1) {
			Intent intent = new Intent(this, SetupActivity.class);
			// With flag 8, setup opens directly. Otherwise it goes through a PIN check that
			// launches the same intent.
			if(settings.isCmwFlagSet(8)) {
				startActivity(intent);
			}
			else {
				PinCodeActivity.launchPinCheck(this, "SETUP", false, intent);
			}
		}
		else if(itemId == 2) {
			startActivity(new Intent(this, MessageListActivity.class));
		}
		else if(itemId == 3) {
			SetupActivity.confirmExit(this, true);
		}
		else if (itemId == 4) {
			startActivity(new Intent(this, HistoryActivity.class));
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Visibility is recomputed each time the menu is shown. The null checks cover menus where
		// those items were never added.
		if(settings.isCmwFlagSet(8)) {
			if(menu.findItem(2) != null) {
				menu.findItem(2).setVisible(settings.hasCtrlFlag(262144));
			}
			if(menu.findItem(4) != null) {
				menu.findItem(4).setVisible(settings.getInt("show_history_button") == 1);
			}
		}
		return true;
	}

	/**
	 * One saved-record row. archiveId keys the record for open, rename and delete; label is the
	 * displayed text; formId is what openTask receives; name prefills the rename dialog.
	 */
	private static class FormItem {
		public int archiveId;
		public String label;
		public long formId;
		public String name;
		public FormItem(int archiveId, String label, long formId, String name) {
			this.archiveId = archiveId;
			this.label = label;
			this.formId = formId;
			this.name = name;
		}
	}

	/**
	 * Click handler for the tour overlay. It unlocks orientation, marks the tour dismissed in
	 * MainApp so onCreate skips it next time, and slides the overlay away.
	 */
	public void overlayOnClick(View v){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		MainApp.formsTourDismissed = true;
		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		overlay.startAnimation(slideDown);
		overlay.setVisibility(View.GONE);
	}

}
