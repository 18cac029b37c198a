/*
 * Shows the confirmation history from ConfirmationTable as a list that can be searched by title,
 * narrowed by which history types are kept, and cleared. refresh reloads the entries, marks the
 * first entry of each calendar day, applies the current query and installs a new HistoryAdapter.
 * The search button, the options dialog and the clear confirmation all end in refresh. Tapping an
 * entry that carries form HTML opens FormPreviewActivity with the entry's message id.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.HistoryAdapter;

import app.store.Confirmation;
import app.store.ConfirmationTable;

import java.util.Vector;

public class HistoryActivity extends BaseListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Shared table instance, set in onCreate before the first refresh.
	 */
	private ConfirmationTable historyManager;
	private Vector<Confirmation> entries;
	private EditText searchText;
	private ImageButton searchButton;
	/**
	 * Lowercased search text; null means no filter. Only the search button sets it.
	 */
	private String query = null;

	public HistoryActivity() {
		super(R.layout.list_activity, R.string.history);
	}

	/**
	 * Clearing happens only after Yes. The list is then reloaded, showing whatever loadHistory now
	 * returns.
	 */
	private void confirmClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.clear_history_warning));
		builder.setPositiveButton(R.string.yes, new  DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				historyManager.clear();

				refresh();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	/**
	 * Day markers are stored on the Confirmation objects in reserved: 1 for the first entry of a
	 * new calendarDay, 0 otherwise. For days 5, 5, 6 that gives 1, 0, 1. currentCalDay starts at
	 * 0, so a leading entry with calendarDay 0 gets 0.
	 */
	private void refresh() {
		entries = historyManager.loadHistory();
		int currentCalDay = 0;
		for(int i = 0; entries != null && i < entries.size(); i++) {
			Confirmation confirmation = entries.elementAt(i);
			int calDay = confirmation.calendarDay;
			if(calDay != currentCalDay) {
				currentCalDay = calDay;
				confirmation.reserved = 1;
			}
			else {
				confirmation.reserved = 0;
			}
		}
		// Filtering runs after the markers are set, so removing a day's first entry leaves the
		// rest of that day marked 0. Matching is a substring test of the lowercased title against
		// the already lowercased query.
		if(entries != null && query != null && query.length() > 0) {
			for(int i = 0; i < entries.size(); i++) {
				boolean matches = entries.elementAt(i).title.toLowerCase().contains(query);
				if(!matches) {
					entries.removeElementAt(i);
					// Stepping back after a removal keeps the next element, which has shifted into
					// index i, from being skipped.
					i--;
				}
			}
		}

		if (entries != null) {
			HistoryAdapter adapter = new HistoryAdapter(getApplicationContext(), 0, entries);
			listView.setAdapter(adapter);
		}
		else {
			listView.setAdapter(null);
		}
	}

	/**
	 * Shows the history settings prefilled from settings; OK writes them back and refreshes.
	 */
	private void showOptions() {
		LayoutInflater inflater = (LayoutInflater) MainApp.getAppContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.history_options_dialog,
				(ViewGroup) findViewById(R.id.history_group));

        final EditText maxResultsInput = (EditText)layout.findViewById(R.id.max_results_value);
        maxResultsInput.setText(Integer.toString(settings.getInt("history_max")));

        Button deleteHistory = (Button)layout.findViewById(R.id.delete_history);
        // This listener is replaced below by one that opens the clear confirmation.
        deleteHistory.setOnClickListener(this);

        final CheckBox forms = (CheckBox)layout.findViewById(R.id.history_forms);
        forms.setChecked(settings.getInt("history_forms") == 1);

        final CheckBox panic = (CheckBox)layout.findViewById(R.id.history_panic);
        panic.setChecked(settings.getInt("history_panic") == 1);

        final CheckBox timekeeping = (CheckBox)layout.findViewById(R.id.history_timekeeping);
        timekeeping.setChecked(settings.getInt("history_timekeeping") == 1);

        final CheckBox orders = (CheckBox)layout.findViewById(R.id.history_orders);
        orders.setChecked(settings.getInt("history_orders") == 1);

        final CheckBox workspaces = (CheckBox)layout.findViewById(R.id.history_ws);
        workspaces.setChecked(settings.getInt("history_ws") == 1);

        final CheckBox landmarks = (CheckBox)layout.findViewById(R.id.history_landmarks);
        landmarks.setChecked(settings.getInt("history_landmarks") == 1);

        final CheckBox stateTracking = (CheckBox)layout.findViewById(R.id.history_ste);
        stateTracking.setChecked(settings.getInt("history_ste") == 1);

        final CheckBox timePunch = (CheckBox)layout.findViewById(R.id.history_timepunch);
        timePunch.setChecked(settings.getInt("history_timepunch") == 1);

        // Hide the options that don't apply with capability 8
        if(settings.isCmwFlagSet(8)) {
        	timekeeping.setVisibility(View.GONE);
        	orders.setVisibility(View.GONE);
        	workspaces.setVisibility(View.GONE);
        	landmarks.setVisibility(View.GONE);
        	stateTracking.setVisibility(View.GONE);
        	timePunch.setVisibility(View.GONE);
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.setView(layout);
		builder.setIcon(R.drawable.icon_history_dialog);
		builder.setPositiveButton(R.string.ok, new  DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				String maxResultsStr = maxResultsInput.getText().toString();
				try {
					settings.updateInt("history_max", Integer.parseInt(maxResultsStr));
				} catch (NumberFormatException e) {
					// An empty or non-numeric entry keeps the stored maximum; the other options are still saved.
				}

				// Each flag is written only when it differs from the stored value, so unchanged
				// options cause no update call. Hidden checkboxes still take part and keep the
				// value they were loaded with.
				int timekeepingInt = timekeeping.isChecked() ? 1 : 0;
				if(settings.getInt("history_timekeeping") != timekeepingInt) {
					settings.updateInt("history_timekeeping", timekeepingInt);
				}

				int ordersInt = orders.isChecked() ? 1 : 0;
				if(settings.getInt("history_orders") != ordersInt) {
					settings.updateInt("history_orders", ordersInt);
				}

				int formsInt = forms.isChecked() ? 1 : 0;
				if(settings.getInt("history_forms") != formsInt) {
					settings.updateInt("history_forms", formsInt);
				}

				int panicInt = panic.isChecked() ? 1 : 0;
				if(settings.getInt("history_panic") != panicInt) {
					settings.updateInt("history_panic", panicInt);
				}

				int wsInt = workspaces.isChecked() ? 1 : 0;
				if(settings.getInt("history_ws") != wsInt) {
					settings.updateInt("history_ws", wsInt);
				}

				int landmarkInt = landmarks.isChecked() ? 1 : 0;
				if(settings.getInt("history_landmarks") != landmarkInt) {
					settings.updateInt("history_landmarks", landmarkInt);
				}

				int steInt = stateTracking.isChecked() ? 1 : 0;
				if(settings.getInt("history_ste") != steInt) {
					settings.updateInt("history_ste", steInt);
				}

				int timePunchTracking = timePunch.isChecked() ? 1 : 0;
				if(settings.getInt("history_timepunch") != timePunchTracking) {
					settings.updateInt("history_timepunch", timePunchTracking);
				}

				refresh();
			}
		});
		builder.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
		deleteHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClear();
			}
		});
		builder.show();
	}

	/**
	 * Handles only the search button. The text is lowercased to match refresh's test. An empty
	 * entry clears the stored query without reloading, so the list keeps its current contents
	 * until the next refresh.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.search_button) {
			query = searchText.getText().toString().toLowerCase();
			if(query == null || query.length() == 0) {
				query = null;
			}
			else {
				refresh();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before first setup, the main menu is shown with this class named in the "class" extra,
		// and onCreate stops.
		if(!MainApp.firstSetupCompleted) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra("class", HistoryActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// historyManager must be set before refresh, which reads from it.
		historyManager = ConfirmationTable.getInstance();
		LinearLayout searchContainer = (LinearLayout)findViewById(R.id.history_search_container);
		searchContainer.setVisibility(View.VISIBLE);

		searchButton = (ImageButton)findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		searchText = (EditText)findViewById(R.id.search_text);
		refresh();
		listView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu id 1 opens the options dialog in onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.options);
		return true;
	}

	/**
	 * FormPreviewActivity receives only the message id and looks the confirmation up again by it,
	 * so the entry must still be in ConfirmationTable. Entries without form HTML just show a
	 * toast.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Confirmation confirmation = (Confirmation)adapter.getItemAtPosition(position);
		String formHtml = confirmation.formHtml;
		if(formHtml != null) {
			Intent intent = new Intent(this, FormPreviewActivity.class);
			intent.putExtra("id", confirmation.msgId);
			intent.putExtra("type", "Form Review");
			startActivity(intent);
		}
		else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_form_data), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(super.onOptionsItemSelected(item)) {
			return true;
		}

		switch(item.getItemId()) {
		case 1:
			showOptions();
			break;
		}
		return true;
	}
}
