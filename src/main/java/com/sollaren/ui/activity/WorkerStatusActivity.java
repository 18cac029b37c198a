/*
 * Lists the worker statuses held in WorkerStatusStore.statuses and lets the user pick one. A tap
 * stores the status's recordId as the selected id and offers it to openTaskScreen. When that
 * returns false, the id is saved as current_worker_status, a status check-in is scheduled and task
 * data of type 12 is sent. The screen finishes after every tap, and rows show a 1-based number,
 * the name and a chevron through a recycled holder.
 */
package com.sollaren.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

import app.store.SetupSettings;
import app.store.WorkerStatus;
import app.store.WorkerStatusStore;

import java.util.List;

public class WorkerStatusActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
    /**
     * Store instance obtained in onCreate.
     */
    private WorkerStatusStore workerManager;

    public WorkerStatusActivity() {
        super(R.layout.list_activity, R.string.worker_status);
    }

    private void loadWorkers() {
        // Resource id 0 is passed because getView inflates list_row itself instead of using
        // ArrayAdapter's default row.
        WorkerAdapter adapter = new WorkerAdapter(this.getApplicationContext(),
                0,
                WorkerStatusStore.statuses);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainApp.firstSetupCompleted) {
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("class", WorkerStatusActivity.class);
            startActivity(intent);
            finish();
        }
        workerManager = WorkerStatusStore.getInstance();

        loadWorkers();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen status's recordId is stored in SetupSettings.selectedStatusId before openTaskScreen
        // is called.
        SetupSettings.selectedStatusId = ((WorkerAdapter) this.listView.getAdapter()).getItem(position).recordId;
        // When openTaskScreen returns false, the status is applied here: it is saved, the check-in
        // is scheduled and the type 12 task data is sent.
        if (!MainApp.getInstance().openTaskScreen(this, true)) {
            settings.updateLong("current_worker_status", SetupSettings.selectedStatusId);
            WorkerStatusStore.scheduleStatusCheckin();
            // An exception from sending is printed and ignored, so the screen still finishes.
            try {
                TaskActivity.sendTaskData(null,
                        12, new StringBuffer(""), false, "", true, false,
                        false, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Holds one row's views; each is looked up on first use and then cached.
     */
    class WorkerRowHolder {
        private ImageView chevronView = null;

        private TextView nameView = null;

        private TextView numberView = null;

        private View rowView = null;

	    WorkerRowHolder(View row) {
	        this.rowView = row;
	    }

	    ImageView getChevronView() {
	        if (this.chevronView == null) this.chevronView =
	            (ImageView)this.rowView.findViewById(R.id.chevron);
	        return this.chevronView;
	    }

	    TextView getNameView() {
	        if (this.nameView == null) this.nameView =
	            (TextView)this.rowView.findViewById(R.id.name);
	        return this.nameView;
	    }

	    TextView getNumberView() {
	        if (this.numberView == null) this.numberView =
	            (TextView)this.rowView.findViewById(R.id.number);
	        return this.numberView;
	    }

	    /**
	     * Shows a 1-based number, then the name with repeatTimer in parentheses when positive,
	     * e.g. "name (15)". The chevron is shown only when taskSetId (the status's form) is greater than 0.
	     */
	    void bind(int position, WorkerStatus status) {
            getNumberView().setVisibility(View.VISIBLE);
            getNumberView().setText(String.valueOf(position + 1));
            StringBuffer statusBuffer = new StringBuffer();
            statusBuffer.append(status.name);
            if (status.repeatTimer > 0) statusBuffer.append(String.format(" (%d)",status.repeatTimer));
            getNameView().setText(statusBuffer.toString());
            getChevronView().setVisibility(
                    status.taskSetId <= 0 ? View.GONE : View.VISIBLE);
	    }
    }

    class WorkerAdapter extends ArrayAdapter<WorkerStatus> {
        WorkerAdapter(Context context, int textViewResourceId,
                List<WorkerStatus> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Inflates list_row only for new rows; recycled rows keep their holder in the tag and
            // are rebound with the new position.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.list_row, null);
                row.setTag(new WorkerRowHolder(row));
            }

            ((WorkerRowHolder)row.getTag()).bind(position, getItem(position));
            return row;
        }
    }
}
