/*
 * Shows employees grouped by time-clock status in a checkable list and moves the checked ones to
 * their next status with the clock, break and lunch buttons. onCreate tags each button, loads the
 * store's records, builds the list through LoadEntriesTask and starts a refresh chain that
 * recomputes durations every 5 seconds. A button click stores its tag in lastAction, which
 * getNextStatus reads. One checked employee goes through changeStatus, which opens a task screen.
 * Several go through updateAllStatuses, which sends task data on a worker thread. The entries
 * vector, the updating flag and the static lastAction are shared by all of these paths.
 */
package com.sollaren.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.CancelableProgressDialog;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.EmployeeRecord;
import app.store.EmployeeStore;
import app.store.FieldSet;
import app.store.FieldSetStore;
import app.ui.UiHelper;

import java.util.Arrays;
import java.util.Vector;

// Status codes: 7 clocked in, 8 clocked out, 9 on break, 10 off break, 13 on lunch, 14 off lunch.
public class SteActivity extends BaseListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Singleton record store. buildEntries and updateAllStatuses both match the non-header rows of
	 * entries to its records by position.
	 */
	private EmployeeStore timeClockDb = EmployeeStore.getInstance();
	private Button clockButton, lunchButton, breakButton;
	/**
	 * List model read by EntryAdapter: each header entry is followed by the employee entries of
	 * that status. A full load replaces the vector; deletes and duration updates change it in
	 * place.
	 */
	private Vector<Entry> entries;
	/**
	 * While true, refreshRunnable stops reposting. pauseRefresh sets it and scheduleRefresh clears
	 * it.
	 */
	private boolean updating = false;
	// 1 = break button, 2 = clock button, 3 = lunch button
	private static int lastAction = -1;

	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			// This reposts itself every 5 seconds until the activity finishes, is destroyed or
			// updating is set.
			// After that the chain stops, and scheduleRefresh has to start it again.
			if (!isFinishing() && !isDestroyed() && !updating) {
				// A time-only load returns null, so the rows are kept and only their durations
				// change.
				loadEntries(true);
				handler.postDelayed(refreshRunnable, 5000);
			}
		}
	};

	/**
	 * Runs buildEntries off the UI thread and applies its result in onPostExecute, which runs on
	 * the UI thread.
	 */
	private class LoadEntriesTask extends AsyncTask<Boolean, Void, Vector<Entry>> {
		@Override
		protected Vector<Entry> doInBackground(Boolean... params) {
			return buildEntries(params[0]);
		}

		@Override
		protected void onPostExecute(Vector<Entry> result) {
			EntryAdapter adapter;
			adapter = (EntryAdapter) (listView.getAdapter());
			// A null result with no adapter yet falls through to the else branch, which wraps the
			// current entries in a new adapter.
			if (adapter != null && result == null) {
				refreshList();
			} else {
				if (result != null) entries = result;
				listView.setAdapter(new EntryAdapter());
			}
		}
	}

	public SteActivity() {
		// Passes the layout and title resources to BaseListActivity.
		super(R.layout.ste_activity, R.string.ste);
	}

	/**
	 * The runnable reads entries at position only after confirmation, so it uses the list as it is
	 * at that moment.
	 */
	private void deleteEntry(final int position) {
		final Runnable doit = new Runnable() {
			public void run() {
				Entry e = entries.get(position);
				// Header rows are never deleted here.
				if (e.isHeader) return;
				timeClockDb.deleteRecord(e.name);
				int index = entries.indexOf(e);

				// The header is removed when the deleted row is its only child. Example: [H7, A,
				// H8, B]; deleting A at index 1 finds H7 above and H8 below, so H7 goes and the
				// list becomes [H8, B].
				if (entries.get(index - 1).isHeader) {
					// only one child under the header
					if (index + 1 >= entries.size() || entries.get(index + 1).isHeader) {
						entries.remove(index - 1);
					}
				}
				// Removed by object, because removing the header first moved e down one index.
				entries.remove(e);
				EntryAdapter adapter = (EntryAdapter) listView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		};
		UiHelper.showConfirm(this, R.string.really_delete, doit);
	}

	/**
	 * After confirmation, clears both the store and the list, then invalidates the adapter.
	 */
	private void deleteAllEntries() {
		final Runnable doit = new Runnable() {
			public void run() {
				timeClockDb.deleteAllRecords();
				entries.removeAllElements();
				EntryAdapter adapter = (EntryAdapter) listView.getAdapter();
				adapter.notifyDataSetInvalidated();
			}
		};
		UiHelper.showConfirm(this, R.string.really_delete_all, doit);
	}

	/**
	 * The clock button always shows. The break and lunch buttons show only when their setting
	 * equals 1.
	 */
	private void updateButtons() {
		clockButton.setVisibility(View.VISIBLE);
		clockButton.setText(getResources().getString(R.string.clock_in_out));
		if (settings.getInt("use_emp_break") == 1) {
			breakButton.setVisibility(View.VISIBLE);
			breakButton.setText(getResources().getString(R.string.break_on_off));
		} else {
			breakButton.setVisibility(View.GONE);
		}
		if (settings.getInt("use_emp_lunch") == 1) {
			lunchButton.setVisibility(View.VISIBLE);
			lunchButton.setText(getResources().getString(R.string.lunch_on_off));
		} else {
			lunchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Status tasks use the field set with id -1. If it is missing or has no field names, an error
	 * is shown and null is returned, and callers stop.
	 */
	public static FieldSet getStatusRecord(final Activity a) {
		FieldSetStore fieldSetDb = FieldSetStore.getInstance();
		FieldSet fs = fieldSetDb.findById(-1L);
		if (fs == null || fs.fieldNames.size() == 0) {
			UiHelper.showError(a, R.string.no_data_field_defined);
			return null;
		}
		return fs;
	}

	/**
	 * Uses lastAction to pick the next status. From 7, 10 or 14, clock gives 8, break gives 9 and
	 * lunch gives 13. Pressing the same button again from 8, 9 or 13 gives 7, 10 or 14. Every
	 * other pair, including lastAction -1, gives -1. Example: lastAction 3 with status 10 gives
	 * 13, and lastAction 1 with status 13 gives -1.
	 */
	public static int getNextStatus(int status) {
		switch (lastAction) {
		case 1:
			switch (status) {
			case 7:
			case 10:
			case 14:
				return 9;

			case 9:
				return 10;

			default:
				return -1;
			}

		case 2:
			switch (status) {
			case 7:
			case 10:
			case 14:
				return 8;

			case 8:
				return 7;

			default:
				return -1;
			}

		case 3:
			switch (status) {
			case 7:
			case 10:
			case 14:
				return 13;

			case 13:
				return 14;

			default:
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Gives the localized title for a task. Codes outside the six give the literal "Unknown".
	 */
	public static String getStatusLabel(int statusCode) {
		switch (statusCode) {
		case 7:
			return MainApp.getAppContext().getResources().getString(R.string.clock_in);

		case 8:
			return MainApp.getAppContext().getResources().getString(R.string.clock_out);

		case 9:
			return MainApp.getAppContext().getResources().getString(R.string.on_break);

		case 10:
			return MainApp.getAppContext().getResources().getString(R.string.off_break);

		case 13:
			return MainApp.getAppContext().getResources().getString(R.string.on_lunch);

		case 14:
			return MainApp.getAppContext().getResources().getString(R.string.off_lunch);

		default:
			return "Unknown";
		}
	}

	/**
	 * Sends a status change for every checked employee on a worker thread behind a cancelable
	 * progress dialog. Refresh is paused first, so periodic loads stop while the thread walks
	 * entries, and the final UI post restarts it.
	 */
	private final void updateAllStatuses() {
		final CancelableProgressDialog dialog = CancelableProgressDialog.createAndShow(this, "Updating status", "Please wait...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		pauseRefresh();
		new Thread(new Runnable() {
			public void run() {
				StringBuffer data = new StringBuffer();
				// Index, from 0 to 9, of the one slot in the data record that receives the
				// employee name.
				int employeeNumberField = settings.getInt("emp_num_field");
				int recordCount = timeClockDb.getRecordCount();
				int entryIndex = 0;
				// i counts store records, and entryIndex counts rows of entries. The loop ends
				// early on cancel, or on an exception whose message is not "Invalid change in
				// status".
				for (int i = 0; i < recordCount; i++) {
					try {
						if (dialog.isCancelled()) break;

						try {
							// entryIndex walks entries while i walks the store's records. Headers
							// are skipped so the two stay aligned.
							while (entries.get(entryIndex).isHeader) {
								// skip headers
								entryIndex++;
							}
						} catch (Exception ex) {
							Logger.log("Err while" + ex.getMessage() + " " + ex.toString());
						}
						Entry e = entries.get(entryIndex);
						// Search for this employee's record
						EmployeeRecord rec = timeClockDb.findRecord(e.name);

						try {
							// Runs at most once. The breaks skip unchecked rows and records with
							// no valid next status.
							while (true) {
								if (!e.checked) break;
								if (getNextStatus(rec.status) <= 0) break;

								data.setLength(0);
								data.append("<d>");
								// Builds ten slots: the name in the employee-number slot and a
								// comma for each other slot. Example: with emp_num_field 2 and
								// name E42 the result is "<d>,,E42,,,,,,,</d>".
								for (int field = 0; field < 10; field++) {
									if (field == employeeNumberField) {
										//	field to contain employee number
										data.append(rec.name);
									} else {
										//	all other fields are empty
										data.append(',');
									}
								}
								data.append("</d>");
								// Sends the computed next status. The sixth argument, after the
								// name, is true only for the store's last record.
								TaskActivity.sendTaskData(null, getNextStatus(rec.status), data, (i == recordCount - 1), rec.name, false, false, true, null, null);

								// After sending, an in-memory record in state 10 or 14 is set to
								// 7.
								if (rec.status == 10 || rec.status == 14) {
									rec.status = 7;
								}
								break;
							}
						} catch (Exception ex) {
							Logger.log("Err if: " + ex);
						}
					} catch (Exception ex) {
						Logger.log("Ex: " + ex.toString() + " " + ex.getMessage());
						// An exception with that exact message is only logged and the loop goes
						// on. Any other exception is shown on the UI thread and ends the loop.
						if (!ex.getMessage().equals("Invalid change in status")) {
							final Exception shown = ex;
							handler.post(new Runnable() {
								public void run() {
									UiHelper.showException(SteActivity.this, shown);
								}
							});
							break;
						}
					}
					entryIndex++;
				}
				handler.post(new Runnable() {
					// always back on the UI thread when updating Android UIs
					public void run() {
						if (!dialog.isCancelled()) {
							dialog.dismiss();
						}
						// Runs on the UI thread. It reloads and saves the store, rebuilds the
						// whole list and restarts the refresh chain.
						EmployeeStore.getInstance().getAllRecords();
						EmployeeStore.getInstance().saveIfDirty();
						loadEntries(false);
						scheduleRefresh();
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the task for status with its label as title and request code 0, so onActivityResult
	 * runs when it returns. Returns null if no status field set exists.
	 */
	public static Intent startTaskForStatus(Activity a, int status) {
		FieldSet fs = getStatusRecord(a);
		if (fs == null) return null;
		Intent intent = TaskActivity.buildTaskIntent(a, getStatusLabel(status), fs.taskId, false, status, false, false, false, -1L, true);
		a.startActivityForResult(intent, 0);
		return intent;
	}

	private void scheduleRefresh() {
		updating = false;
		// The first refresh runs after 1 second, and then every 5 seconds through refreshRunnable.
		handler.postDelayed(refreshRunnable, 1000);
	}

	private void pauseRefresh() {
		updating = true;
	}

	/**
	 * One list row. A header uses header and isHeader; an employee uses name, time, duration and
	 * substatus lines. Both kinds use checked.
	 */
	private class Entry {
		private String name, time, duration, header;
		private StringBuffer substatus;
		private boolean isHeader = false;
		private boolean checked = false;

		public Entry() {
			substatus = new StringBuffer();
		}

		/**
		 * Type 0 is labeled "Break: " and type 1 "Lunch: ". The start is formatted "h:m a", and
		 * the end, with its date, is added only when end > 0. Example: end -1 gives "Lunch: 12:0
		 * PM - ", so the line has no end part.
		 */
		public void addInterval(int start, int end, int type) {
			StringBuffer buf = new StringBuffer(100);
			switch (type) {
			case 0:
				buf.append("Break: ");
				break;

			case 1:
				buf.append("Lunch: ");
				break;
			}
			buf.append(Utils.formatTimestamp(start, "h:m a"));
			buf.append(" - ");
			if (end > 0) {
				buf.append(Utils.formatTimestamp(end, "h:m a MM/dd"));
			}
			// Lines are separated by newlines, with none before the first.
			if (substatus.length() > 0) substatus.append("\n");
			substatus.append(buf);
		}

		/**
		 * @param duration
		 *            the duration to set
		 */
		public void setDuration(String duration) {
			this.duration = duration;
		}

		/**
		 * @return the duration
		 */
		public String getDuration() {
			return duration;
		}

		public void setHeader(String str) {
			header = str;
			isHeader = true;
		}

		public void setName(String str) {
			name = str;
		}

		public void setTime(String str) {
			time = str;
		}

		public boolean toggleChecked() {
			// XOR with true flips the flag, and the new value is returned.
			checked ^= true;
			return checked;
		}

		public void setChecked(boolean flag) {
			checked = flag;
		}

		// Sorts the break/lunch lines of substatus.
		// Each line ("Break: h:m a - h:m a MM/dd") is rearranged to start with the date and the start time,
		// hours 10 and 11 and months 10 to 12 get a ';' prefix so they sort after one-digit values,
		// the lines are sorted as strings and then put back into their original layout.
		public void formatIntervals(){
			String str = substatus.toString();

			String[] lines = str.split("\n");
			substatus.delete(0, substatus.length());

			//Rearrange each line into a sortable form
			for(int i = 0; i < lines.length; i++){
				String[] words = lines[i].split(" ");
				// Expects seven space-separated words per line (label, start time, AM/PM, "-", end
				// time, AM/PM, month/day), which only closed intervals have.
				String[] date = words[6].split("/");
				String[] time = words[1].split(":");
				if(time[0].equals("10") || time[0].equals("11")){
					// ';' sorts after every digit and ':' sorts after '2'. Example: hours "12",
					// "1", "9" and ";10" sort in that order.
					time[0] = ";"+time[0];
				}
				if(date[0].equals("10") || date[0].equals("11") || date[0].equals("12")){
					date[0] = ";"+date[0];
				}
				// Key layout: date, start AM/PM, start hour:minute, "-", end time, end AM/PM,
				// label, ending in a tab that separates keys.
				substatus.append(date[0]+"/"+date[1]+" "+words[2]+" "+time[0]+":"+time[1]+" "+words[3]+" "+words[4]+" "+words[5]+" "+words[0]+"\t");
			}
			String[] sortable = substatus.toString().split("\t");
			substatus.delete(0, substatus.length());

			// Plain string sort, so rows are ordered by date, then AM/PM, then start time.
			Arrays.sort(sortable);
			for(int i = 0; i < sortable.length; i++){
				//Restore the original layout without the ';' markers
				String[] vals = sortable[i].split(" ");
				// Maps key words 6, 2, 1, 3, 4, 5, 0 back to the label-first layout.
				substatus.append(vals[6]+" "+vals[2].replace(";","")+" "+vals[1]+" "+vals[3]+" "+vals[4]+" "+vals[5]+" "+vals[0].replace(";",""));
				//Append new line to substatus if there is another line in sorted array
				if(i < sortable.length-1){
					substatus.append("\n");
				}
			}
		}
	}

	/**
	 * Adapter over entries with two view types, 0 for headers and 1 for employee rows.
	 */
	private class EntryAdapter extends BaseAdapter {
		public EntryAdapter() {
		}

		public int getCount() {
			return entries.size();
		}

		public Object getItem(int position) {
			return entries.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			// Used by getView and by ListView recycling, so a recycled view always carries the
			// holder type of its layout.
			return !entries.get(position).isHeader ? 1 : 0;
		}

		/**
		 * A new view stores its holder in its tag, and a recycled view reuses that holder. Both
		 * paths then bind the current entry.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			HeaderHolder headerHolder;
			RowHolder rowHolder;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				switch (viewType) {
				case 0:
					convertView = inflater.inflate(R.layout.check_header_row, null);
					headerHolder = new HeaderHolder(convertView);
					convertView.setTag(headerHolder);
					headerHolder.bind((Entry) getItem(position));
					break;

				case 1:
					convertView = inflater.inflate(R.layout.ste_row, null);
					rowHolder = new RowHolder(convertView);
					convertView.setTag(rowHolder);
					rowHolder.bind((Entry) getItem(position));
					break;
				}
			} else {
				switch (viewType) {
				case 0:
					headerHolder = (HeaderHolder) convertView.getTag();
					headerHolder.bind((Entry) getItem(position));
					break;

				case 1:
					rowHolder = (RowHolder) convertView.getTag();
					rowHolder.bind((Entry) getItem(position));
					break;
				}
			}
			return convertView;
		}
	}

	/**
	 * Looks up each child view on first use and keeps it for later binds.
	 */
	private class RowHolder {
		private View rowView = null;

		private CheckBox checkBox = null;
		private TextView timeView = null;
		private TextView durationView = null;
		private TextView substatusView = null;

		RowHolder(View row) {
			rowView = row;
		}

		CheckBox checkBox() {
			if (checkBox == null) {
				checkBox = (CheckBox) rowView.findViewById(R.id.check);
			}
			return checkBox;
		}

		TextView durationView() {
			if (durationView == null) {
				durationView = (TextView) rowView.findViewById(R.id.duration);
			}
			return durationView;
		}

		TextView substatusView() {
			if (substatusView == null) {
				substatusView = (TextView) rowView.findViewById(R.id.substatus);
			}
			return substatusView;
		}

		TextView timeView() {
			if (timeView == null) {
				timeView = (TextView) rowView.findViewById(R.id.time);
			}
			return timeView;
		}

		void bind(Entry e) {
			checkBox().setText(e.name);
			checkBox().setChecked(e.checked);
			timeView().setText(e.time);
			durationView().setText(e.duration);

			// The interval area is hidden when the entry has no break or lunch lines.
			if (e.substatus.length() > 0) {
				substatusView().setText(e.substatus);
				substatusView().setVisibility(View.VISIBLE);
			} else {
				substatusView().setVisibility(View.GONE);
			}
		}
	}

	private class HeaderHolder {
		private View rowView = null;

		private CheckBox checkBox = null;
		private TextView headerView = null;

		HeaderHolder(View row) {
			rowView = row;
		}

		CheckBox checkBox() {
			if (checkBox == null) {
				checkBox = (CheckBox) rowView.findViewById(R.id.check);
			}
			return checkBox;
		}

		TextView headerView() {
			if (headerView == null) {
				headerView = (TextView) rowView.findViewById(R.id.header);
			}
			return headerView;
		}

		void bind(Entry e) {
			// The header's "All" checkbox reflects the header's own flag, and onItemClick copies
			// that flag to the group's rows.
			checkBox().setText("All");
			checkBox().setChecked(e.checked);
			headerView().setText(e.header);
		}
	}

	/**
	 * Walks forward from a header until the next header or the end of the list. Example: [H, A, B,
	 * H2, C] at position 0 sets A and B only.
	 */
	private void setChildrenChecked(final int position, boolean flag) {
		int i = position;
		while (true) {
			i++;
			if (entries.size() == i) break;
			Entry entry = entries.get(i);
			if (entry.isHeader) break;
			entry.setChecked(flag);
		}
	}

	/**
	 * Synchronized on the activity. With timeOnly it updates the current entries; otherwise it
	 * builds a new list.
	 */
	public synchronized Vector<Entry> buildEntries(boolean timeOnly) {
		Vector<Entry> result;
		EmployeeStore employeeDb = EmployeeStore.getInstance();

		if (timeOnly) {
			// Non-header entries are assumed to be in the same order as the store's records, so
			// the n-th row is matched with record n. Only durations are recomputed, and null is
			// returned so the existing list is kept.
			int recordIndex = 0;
			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				if (!e.isHeader) {
					EmployeeRecord rec = employeeDb.getRecord(recordIndex++);
					int elapsed;
					// A clocked-out record shows timestamp minus clockInTime. All others show the time
					// elapsed since timestamp, and negative values are clamped to 0.
					if (rec.status == 8) {
						elapsed = rec.timestamp - rec.clockInTime;
					} else {
						elapsed = Utils.getLocalTimestamp() - rec.timestamp;
					}

					if (elapsed < 0) elapsed = 0;
					String duration = Utils.formatElapsed(elapsed, true);
					// Rows whose text did not change are skipped.
					if (duration.equals(e.getDuration())) continue;
					e.setDuration(duration);
				}
			}
			// Null tells onPostExecute to notify the existing adapter instead of replacing the
			// list.
			return null;
		}
		result = new Vector<Entry>();
		int lastStatus = -1;
		// A header is added whenever a record's status differs from the previous record's.
		// Example: statuses 7,7,8,7 give H7,A,B,H8,C,H7,D. A status outside the six codes gets a
		// header entry with null text.
		for (int i = 0; i < employeeDb.getRecordCount(); i++) {
			EmployeeRecord rec = employeeDb.getRecord(i);
			if (lastStatus != rec.status) {
				Entry entry = new Entry();
				switch (rec.status) {
				case 7:
					entry.setHeader("Clocked In ");
					break;

				case 8:
					entry.setHeader("Clocked Out ");
					break;

				case 9:
					entry.setHeader("On Break ");
					break;

				case 10:
					entry.setHeader("Off Break");
					break;

				case 13:
					entry.setHeader("On Lunch ");
					break;

				case 14:
					entry.setHeader("Off Lunch");
					break;
				}
				lastStatus = rec.status;
				result.add(entry);
			}

			int elapsed;
			// The same elapsed rule as the time-only pass.
			if (rec.status == 8) {
				elapsed = rec.timestamp - rec.clockInTime;
			} else {
				elapsed = Utils.getLocalTimestamp() - rec.timestamp;
			}
			if (elapsed < 0) elapsed = 0;

			Entry entry = new Entry();

			// Add breaks to substatus String
			if (rec.status == 7 || rec.status == 8) {
				// breakTimes holds break start/end pairs and lunchTimes holds lunch pairs. On an odd count
				// the last elementAt(k + 1) throws, and the interval is added with end -1, so no
				// end time is printed.
				for (int k = 0; k < rec.breakTimes.size(); k += 2) {
					try {
						entry.addInterval(rec.breakTimes.elementAt(k), rec.breakTimes.elementAt(k + 1), 0);
					} catch (Exception ex) {
						entry.addInterval(rec.breakTimes.elementAt(k), -1, 0);
					}
				}
				for (int k = 0; k < rec.lunchTimes.size(); k += 2) {
					try {
						entry.addInterval(rec.lunchTimes.elementAt(k), rec.lunchTimes.elementAt(k + 1), 1);
					} catch (Exception ex) {
						entry.addInterval(rec.lunchTimes.elementAt(k), -1, 1);
					}
				}
				// Sorting runs only when at least one interval was added and none is open: an open
				// line lacks the end time and date that formatIntervals rearranges.
				if((rec.breakTimes.size() > 0 || rec.lunchTimes.size() > 0) && rec.breakTimes.size() % 2 == 0 && rec.lunchTimes.size() % 2 == 0){
					entry.formatIntervals();
				}
			}
			// The time column shows the record's own timestamp.
			entry.setName(rec.name);
			entry.setTime(Utils.formatTimestamp(rec.timestamp, "M/d h:m:s a"));
			entry.setDuration(Utils.formatElapsed(elapsed, true));
			result.add(entry);
		}
		return result;
	}

	public void loadEntries(boolean timeOnly) {
		// Runs asynchronously, so entries changes only later, on the UI thread.
		new LoadEntriesTask().execute(timeOnly);
	}

	/**
	 * An empty or null name opens a clock-in task. Otherwise the next status is checked first, and
	 * an invalid change shows an error.
	 */
	public void changeStatus(final String name) {
		if (name == null || name.length() == 0) {
			startTaskForStatus(this, 7);
			return;
		} 
		// An empty list does nothing.
		if (entries.size() > 0) {
			EmployeeRecord rec = timeClockDb.findRecord(name);
			int statusCode = getNextStatus(rec.status);
			if (statusCode == -1) {
				UiHelper.showError(this, R.string.invalid_status_change);
				return;
			}
			if (startTaskForStatus(this, statusCode) != null) {
				// Posted 1 second after the task screen opens. It broadcasts the name as the value
				// of the employee-number field.
				final Runnable runnable = new Runnable() {
					public void run() {
						Intent i = new Intent("com.sollaren.mcomet.TaskActivity.FIELD_VALUE_UPDATE");
						i.putExtra("fieldNumber", settings.getInt("emp_num_field"));
						i.putExtra("fieldValue", name);
						BroadcastSender.sendBroadcast(SteActivity.this, i);
					}
				};
				handler.postDelayed(runnable, 1000);
			}
		}
	}

	public void refreshList() {
		EntryAdapter adapter = (EntryAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every return from a task, whatever its result code, rebuilds the list and restarts the
	 * refresh chain.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		pauseRefresh();
		loadEntries(false);
		scheduleRefresh();
	}

	public void onClick(View v) {
		// The tag set in onCreate: 1 break, 2 clock, 3 lunch.
		lastAction = (Integer) v.getTag();
		int checkedCount = 0;
		Entry entry = null;
		// Counts every checked entry, headers included. Scanning backwards leaves entry as the
		// first checked one in list order.
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).checked) {
				checkedCount++;
				entry = entries.get(i);
			}
		}
		if (checkedCount == 0) return;
		// One checked entry takes the single task path; more than one asks for confirmation and
		// then runs the batch.
		if (checkedCount == 1) {
			changeStatus(entry.name);
		} else {
			final Runnable doit = new Runnable() {
				public void run() {
					updateAllStatuses();
				}
			};
			UiHelper.showConfirm(this, R.string.really, doit);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before first setup it opens the main menu with this class and finishes. The rest of
		// onCreate still runs.
		if (!MainApp.firstSetupCompleted) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra("class", SteActivity.class);
			startActivity(intent);
			finish();
		}

		// the button tags select the action used by getNextStatus
		clockButton = (Button) findViewById(R.id.button_one);
		clockButton.setTag(Integer.valueOf(2));
		clockButton.setOnClickListener(this);
		breakButton = (Button) findViewById(R.id.button_two);
		breakButton.setTag(Integer.valueOf(1));
		breakButton.setOnClickListener(this);
		lunchButton = (Button) findViewById(R.id.button_three);
		lunchButton.setTag(Integer.valueOf(3));
		lunchButton.setOnClickListener(this);
		entries = new Vector<Entry>();
		updateButtons();

		// Loads the records into the store before the first build reads them.
		EmployeeStore.getInstance().getAllRecords();
		loadEntries(false);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		scheduleRefresh();

		// After 2 seconds a help toast shows, unless the activity is finishing.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					Toast.makeText(SteActivity.this, R.string.add_employee_help, Toast.LENGTH_SHORT).show();
				}
			}
		}, 2000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 2 adds an employee and id 1 sets the PIN; onOptionsItemSelected handles both.
		menu.add(0, 2, 0, R.string.add_employee);
		menu.add(0, 1, 0, R.string.set_pin);
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Entry e = (Entry) listView.getItemAtPosition(position);

		// A header click toggles the header and gives its rows the same value. A row click toggles
		// only that row.
		if (e.isHeader) {
			boolean checked = e.toggleChecked();
			setChildrenChecked(position, checked);
		} else {
			e.toggleChecked();
		}
		refreshList();
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
		Entry e = entries.get(position);
		// Long clicks on headers are consumed with no dialog. Choice 0 deletes this employee and
		// any other choice deletes all.
		if (!e.isHeader) {
			new AlertDialog.Builder(this).setItems(R.array.delete_employee, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int choice) {
					if (choice == 0) {
						deleteEntry(position);
					} else {
						deleteAllEntries();
					}
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles are consumed before this switch runs.
		if (super.onOptionsItemSelected(item)) return true;

		int id = item.getItemId();
		switch (id) {
		case 2:
			changeStatus(null);
			break;

		case 1:
			Intent intent = new Intent(this, PinCodeActivity.class);
			// Opens the PIN screen in set mode for the "SUPERVISOR" id.
			intent.putExtra("pinCodeID", "SUPERVISOR");
			intent.putExtra("setPinCode", true);
			startActivity(intent);
			break;
		}
		return true;
	}
}
