/*
 * Shows the worker's clock, break and lunch controls with a live status line and a 14-day history
 * list. Button clicks reach onClick, which opens or closes the store's openEntry and stamps
 * endValue. It then calls sendBreakStatus to post a lnch or brk XML message and toggle status flag
 * 4 (break) or 256 (lunch). After that, updateButtons redraws the buttons from those flags, and
 * reloadRecords rebuilds the list off the UI thread through buildRecordRows and RecordAdapter.
 * pendingState, shared by these methods, is -1 when idle, 1 for a break and 0 for a lunch, and
 * blocks the back key while it is not -1; an auto clock-out broadcast closes the screen.
 */
package com.sollaren.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollaren.mcomet.MainApp;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.store.ConfirmationTable;
import app.store.RangeRecord;
import app.store.SetupSettings;
import app.store.TimekeepingStore;

import java.util.Vector;

public class TimekeepingActivity extends BaseListActivity implements View.OnClickListener {
    /**
     * Description text for the logged post; onClick sets it, e.g. to "On Break", just before each
     * sendBreakStatus call, and being static it keeps the last value across instances.
     */
    private static String eventLabel = "";
    private Button clockButton;
    private Button breakButton;
    private Button lunchButton;
    private TextView statusText;
    private ViewGroup buttonLayout;
    /**
     * Rows currently shown; LoadRecordsTask.onPostExecute replaces the whole vector and
     * RecordAdapter reads it.
     */
    private Vector<RecordItem> records;
    /**
     * Recomputed by updateButtons and read by statusUpdater, which then shows "Currently Clocked
     * Out" whatever the status flags say.
     */
    private boolean clockedOut;
    /**
     * -1 with no break or lunch in progress, 1 during a break, 0 during a lunch; onCreate restores
     * it from the store's open entry, and sendBreakStatus resets it to -1 when an event is turned
     * off.
     */
    private int pendingState = -1;
    private TimekeepingStore timeData;
    /**
     * Finishes the screen when the auto clock-out broadcast arrives; finish is posted to handler,
     * so it runs there and not inside onReceive.
     */
    private BroadcastReceiver autoClockOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
    /**
     * Refreshes the elapsed-time text and reposts itself every 5 seconds until the activity is
     * finishing or destroyed. Break and lunch both count from the store's endValue (break or lunch
     * start); a plain clock-in counts from its startValue (clock-in time).
     */
    private Runnable statusUpdater = new Runnable() {

        @Override
        public void run() {
            int currentTime = Utils.getLocalTimestamp();
            if (!clockedOut) {
                if (settings.hasStatusFlag(1)) {
                    if (settings.hasStatusFlag(4)) {
                        statusText.setText("Currently on Break: " + Utils.formatDuration(currentTime - timeData.endValue));
                    } else if (settings.hasStatusFlag(256)) {
                        statusText.setText("Currently on Lunch: " + Utils.formatDuration(currentTime - timeData.endValue));
                    } else {
                        statusText.setText("Currently Clocked In: "
                                + Utils.formatDuration(currentTime - timeData.startValue));
                    }
                } else {
                    statusText.setText("Currently Clocked Out");
                }
            } else {
                statusText.setText("Currently Clocked Out");
            }
            // Each run schedules the next one 5 s later, and the chain ends once the activity is
            // finishing or destroyed.
            if (!isFinishing() && !isDestroyed()) handler.postDelayed(statusUpdater, 5000);
        }
    };

    public TimekeepingActivity() {
        super(com.sollaren.mcomet2.R.layout.list_buttons_activity, com.sollaren.mcomet2.R.string.timekeeping);
    }

    private void updateButtons() {
        // Clocked out only when both ctrl flag 1024 and status flag 1 are clear; with ctrl flag
        // 1024 set but status flag 1 clear, the inner else below still shows the clock-in state.
        clockedOut = !settings.hasCtrlFlag(1024) && !settings.hasStatusFlag(1);
        if (clockedOut == false) {
            if (settings.hasStatusFlag(1)) {
                clockButton.setVisibility(View.VISIBLE);
                clockButton.setText("Clock Out");
                // Break in progress: only the End Break button stays visible and takes focus, so
                // the clock and lunch buttons cannot be pressed mid-break.
                if (settings.hasStatusFlag(4)) {
                    statusText.setText("Currently on Break: ");
                    breakButton.setVisibility(View.VISIBLE);
                    breakButton.setText("End Break");
                    breakButton.requestFocus();
                    lunchButton.setVisibility(View.GONE);
                    clockButton.setVisibility(View.GONE);
                } else if (settings.hasStatusFlag(256)) {
                    // Lunch in progress: the clock and break buttons are hidden, and the lunch
                    // button becomes End Lunch and takes focus.
                    statusText.setText("Currently on Lunch: ");
                    clockButton.setVisibility(View.GONE);
                    breakButton.setVisibility(View.GONE);
                    lunchButton.setText("End Lunch");
                    lunchButton.requestFocus();
                } else {
                    statusText.setText("Currently Clocked In");
                    clockButton.setVisibility(View.VISIBLE);
                    // The break and lunch buttons appear only when the settings use_time_break and
                    // use_time_lunch equal 1; any other value hides them.
                    if (settings.getInt("use_time_break") == 1) {
                        breakButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        breakButton.setVisibility(View.GONE);
                    }
                    if (settings.getInt("use_time_lunch") == 1) {
                        lunchButton.setVisibility(View.VISIBLE);

                    }
                    else {
                        lunchButton.setVisibility(View.GONE);
                    }
                    clockButton.setText("Clock Out");
                    breakButton.setText("Start Break");
                    lunchButton.setText("Start Lunch");
                }
            } else {
                statusText.setText("Currently Clocked Out");
                clockButton.setText("Clock In");
                breakButton.setVisibility(View.GONE);
                lunchButton.setVisibility(View.GONE);
            }
        } else {
            statusText.setText("Currently Clocked Out");
            clockButton.setText("Clock In");
            breakButton.setVisibility(View.GONE);
            lunchButton.setVisibility(View.GONE);
        }
        // Redraws the button row after the visibility and text changes above.
        buttonLayout.invalidate();
    }

    /**
     * onClick disables all three buttons on entry, and its finally block re-enables them one
     * second later, which swallows quick repeat taps.
     */
    private void setButtonsEnabled(boolean enable) {
        clockButton.setEnabled(enable);
        breakButton.setEnabled(enable);
        lunchButton.setEnabled(enable);
    }

    /**
     * True while a break or lunch is pending; the back key is ignored in that state.
     */
    private boolean isBreakActive() {
        return pendingState != -1;
    }

    /**
     * Static counterpart of sendBreakStatus that does not touch pendingState. Type 0 sends a lunch
     * event and toggles status flag 256; type 1 sends a break event and toggles flag 4. running
     * true sets the flag and false clears it and closes the open break or lunch row. An exception
     * from forceGetPos is not caught here, so in that case nothing is queued and nothing changes.
     */
    public static long recordBreakEvent(int type, boolean running) {
        long token;
        StringBuffer data = new StringBuffer(XmlBuilder.HEADER);
        if (type == 0) XmlBuilder.openTag(data, "lnch");
        else XmlBuilder.openTag(data, "brk");
        XmlBuilder.appendUser(data, SetupSettings.getInstance().getInt("user_id"));
        XmlBuilder.appendTime(data, "t", Utils.getCurrentSeconds());
        XmlBuilder.appendFlag(data, "on", running);
        if (type == 0) XmlBuilder.closeTag(data, "lnch");
        else XmlBuilder.closeTag(data, "brk");
        MainApp.getPositionManagerService().forceGetPos();
        token = MainApp.getHttpPosterService().postLogged(MainApp.getServerUrl(), data.toString(),
            false, null, "Timekeeping: " + (running ? "On " : "Off ") + (type == 0 ? "Lunch" : "Break"), 1);
        if (running && type == 1) SetupSettings.getInstance().setStatusFlag(4);
        else if (type == 1) SetupSettings.getInstance().clearStatusFlag(4);
        else if (running && type == 0) SetupSettings.getInstance().setStatusFlag(256);
        else if (type == 0) SetupSettings.getInstance().clearStatusFlag(256);
        RangeRecord open = TimekeepingStore.getInstance().openEntry;
        // Closes the open row only when it is still unended (endType -1) and matches the event: a
        // lunch call (type 0) matches startType 1 and stamps endType 4, and a break call (type 1)
        // matches startType 0 and stamps endType 3.
        if (!running && open != null && open.endType == -1 && open.startType == (type == 0 ? 1 : 0)) {
            open.endTime = Utils.getLocalTimestamp();
            open.endType = type == 0 ? 4 : 3;
        }
        return token;
    }

    /**
     * First prunes old entries, then walks the rest in order, adding a date header whenever the
     * day of month changes and one record row per entry. It is synchronized on the activity like
     * onClick, so while it runs on the task's worker thread it cannot overlap a click that edits
     * timeData.
     */
    public synchronized Vector<RecordItem> buildRecordRows() {
        Vector<RecordItem> table;
        RecordItem record;
        RecordItem header;
        Vector<RangeRecord> entries;
        RangeRecord rangeRecord;
        int i;
        int maxAge;
        int startTimeInSeconds;
        table = new Vector<RecordItem>();
        header = new RecordItem();
        entries = (Vector<RangeRecord>) timeData.entries;
        // Walks backwards so that removing an element never shifts an entry that has not been
        // visited yet.
        i = entries.size() - 1;
        // records older than 14 days are dropped
        maxAge = Utils.getLocalTimestamp() - 1209600;
        while (i >= 0) {
            rangeRecord = entries.elementAt(i);
            // Entries with a startTime are aged by it, and those without one fall back to endTime.
            // Example: at now = 2,000,000 the cutoff is 790,400, so an entry started at 700,000 is
            // removed.
            if (rangeRecord.startTime != 0) {
                if (rangeRecord.startTime < maxAge) {
                    Logger.log("Old time record detected, removing: Max age: 14 days");
                    TimekeepingStore.getInstance().entries.removeElement(rangeRecord);
                }
            } else if (rangeRecord.endTime < maxAge) {
                Logger.log("Old time record detected, removing: Max age: 14 days");
                timeData.entries.removeElement(rangeRecord);
            }
            i--;
        }
        // currentDay holds the day of month ("d" format) of the last timestamp seen; previousDay
        // stays -1 until a second timestamp arrives, so the first entry always gets a header.
        int currentDay = -1;
        int previousDay = -1;
        startTimeInSeconds = 0;
        int count = timeData.entries.size();
        for (i = 0; i < count; i++) {
            if (count == 0) {
                break;
            }
            rangeRecord = (RangeRecord) timeData.entries.elementAt(i);

            // Each nonzero start and end time is compared with the one before it. A start on the
            // 3rd after an end on the 3rd adds nothing, while one on the 4th adds an "M/d/yyyy"
            // header, which also becomes the target for later totals.
            if (rangeRecord.startTime != 0) {
                if (currentDay == -1) {
                    currentDay = Integer.valueOf(Utils.formatTimestamp(rangeRecord.startTime, "d"));
                } else {
                    previousDay = currentDay;
                    currentDay = Integer.valueOf(Utils.formatTimestamp(rangeRecord.startTime, "d"));
                }
                if (currentDay != previousDay) {
                    header = new RecordItem();
                    header.setHeaderDate(Utils.formatTimestamp(rangeRecord.startTime, "M/d/yyyy"));
                    table.add(header);
                }
            }
            if (rangeRecord.endTime != 0) {
                if (currentDay == -1) {
                    currentDay = Integer.valueOf(Utils.formatTimestamp(rangeRecord.endTime, "d"));
                } else {
                    previousDay = currentDay;
                    currentDay = Integer.valueOf(Utils.formatTimestamp(rangeRecord.endTime, "d"));
                }
                if (currentDay != previousDay) {
                    header = new RecordItem();
                    header.setHeaderDate(Utils.formatTimestamp(rangeRecord.endTime, "M/d/yyyy"));
                    table.add(header);
                }
            }
            // startType 0, 1 and 2 label break, lunch and clock-in rows; a clock-in also stores
            // its startTime for the clock-out total below.
            record = new RecordItem();
            if (rangeRecord.startType == 0) {
                record.setTitle("Started Break: ");
            } else if (rangeRecord.startType == 1) {
                record.setTitle("Started Lunch: ");
            } else if (rangeRecord.startType == 2) {
                startTimeInSeconds = rangeRecord.startTime;
                record.setTitle("Clocked In: ");
            }
            record.setClockTime(Utils.formatTimestamp(rangeRecord.startTime, "h:m a"));
            // endType 4 and 3 put the stop label and stop time in the right-hand columns.
            if (rangeRecord.endType == 4) {
                record.setDuration("Stopped Lunch: ");
                record.setStopTime(Utils.formatTimestamp(rangeRecord.endTime, "h:m a"));
            } else if (rangeRecord.endType == 3) {
                record.setDuration("Stopped Break: ");
                record.setStopTime(Utils.formatTimestamp(rangeRecord.endTime, "h:m a"));
            } else if (rangeRecord.endType == 5) {
                // endType 5 is a clock-out. The row shows the time since the last clock-in seen;
                // for example, 8:00 to 16:30 gives 30,600 seconds, and that amount is added to the
                // current date header's total.
                record.setDuration("Total Time: " + Utils.formatDuration(rangeRecord.endTime - startTimeInSeconds));
                header.addTotal(rangeRecord.endTime - startTimeInSeconds);
                record.setStopTime("");
                record.setTitle("Clocked out: ");
                record.setClockTime(Utils.formatTimestamp(rangeRecord.endTime, "h:m a"));
            }
            table.add(record);
        }
        return table;
    }

    /**
     * Rebuilds the rows on an AsyncTask; the adapter is swapped in on the UI thread when the task
     * finishes.
     */
    public void reloadRecords() {
        new LoadRecordsTask().execute();
    }

    /**
     * Posts a lnch message when pendingState is 0 and a brk message otherwise, carrying the user
     * id, the current time and the running flag, and returns the token from postLogged.
     */
    public long sendBreakStatus(boolean running) {
        StringBuffer data = new StringBuffer(XmlBuilder.HEADER);
        if (pendingState == 0) XmlBuilder.openTag(data, "lnch");
        else XmlBuilder.openTag(data, "brk");
        XmlBuilder.appendUser(data, SetupSettings.getInstance().getInt("user_id"));
        XmlBuilder.appendTime(data, "t", Utils.getCurrentSeconds());
        XmlBuilder.appendFlag(data, "on", running);
        if (pendingState == 0) XmlBuilder.closeTag(data, "lnch");
        else XmlBuilder.closeTag(data, "brk");
        // A failed position request is logged and the message is still posted, unlike in
        // recordBreakEvent.
        try {
            MainApp.getPositionManagerService().forceGetPos();
        } catch (Exception e) {
            Logger.log(
                    "TimekeepingActivity.setBreakStatus() - MainApp.getPositionManagerService().forceGetPos() failed - "
                            + e);
        }
        long token = MainApp.getHttpPosterService().postLogged(MainApp.getServerUrl(), data.toString(),
                false, null, "Timekeeping: " + eventLabel, 1);
        // running true sets the flag and keeps pendingState, so back stays blocked; running false
        // clears the flag and resets pendingState to -1.
        if (running && pendingState == 1) settings.setStatusFlag(4);
        else if (pendingState == 1) {
            pendingState = -1;
            settings.clearStatusFlag(4);
        } else if (running && pendingState == 0) settings.setStatusFlag(256);
        else if (pendingState == 0) {
            pendingState = -1;
            settings.clearStatusFlag(256);
        }
        return token;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a break or lunch is pending.
        if (!isBreakActive()) finish();
    }

    @Override
    public synchronized void onClick(View button) {
        int currentTime;
        RangeRecord insertion;
        setButtonsEnabled(false);
        try {
            currentTime = Utils.getLocalTimestamp();
            // The tags set in onCreate route clicks here: 1 is the break button, 2 the clock
            // button and 3 the lunch button.
            switch ((Integer) button.getTag()) {
                case 1:
                    // No event pending: a break starts with a new open entry of startType 0, and
                    // endValue is stamped because statusUpdater counts the break from it.
                    if (pendingState == -1) {
                        insertion = timeData.openEntry = new RangeRecord();
                        insertion.startTime = currentTime;
                        insertion.startType = 0;
                        MainApp.onBreak = true;
                        eventLabel = "On Break";
                        pendingState = 1;
                        timeData.endValue = currentTime;
                        // The on/off value follows the current break flag: with flag 4 already set
                        // this sends off, otherwise it sends on, which sets the flag.
                        if (settings.hasStatusFlag(4)) sendBreakStatus(false);
                        else sendBreakStatus(true);
                        // The new entry joins the stored list only after the message is posted.
                        timeData.entries.addElement(timeData.openEntry);
                        timeData.updateCount();
                    } else {
                        // An event is pending: it ends only when the open entry is a break; if it
                        // is a lunch or missing, nothing changes except the refresh below.
                        insertion = timeData.openEntry;
                        if (insertion != null && insertion.startType == 0) {
                            insertion.endTime = currentTime;
                            insertion.endType = 3;
                            MainApp.onBreak = false;
                            eventLabel = "Off Break";
                            pendingState = 1;
                            timeData.endValue = currentTime;
                            // With flag 4 set this sends off, which clears the flag and resets
                            // pendingState to -1.
                            if (settings.hasStatusFlag(4)) sendBreakStatus(false);
                            else sendBreakStatus(true);
                            timeData.updateCount();
                            // Once openEntry is cleared, a later recordBreakEvent finds no row to
                            // close.
                            timeData.openEntry = null;
                        }
                    }
                    updateButtons();
                    reloadRecords();
                    break;
                case 2:
                    // Clocking in or out is handled by LogInOutActivity; this screen resets
                    // pendingState and closes.
                    pendingState = -1;
                    LogInOutActivity.launchTimekeeping(this);
                    finish();
                    break;
                case 3:
                    // Same flow as the break case, using startType 1, pendingState 0, flag 256 and
                    // endType 4.
                    if (pendingState == -1) {
                        insertion = timeData.openEntry = new RangeRecord();
                        insertion.startTime = currentTime;
                        insertion.startType = 1;
                        MainApp.onBreak = true;
                        eventLabel = "On Lunch";
                        pendingState = 0;
                        timeData.endValue = currentTime;
                        if (settings.hasStatusFlag(256)) sendBreakStatus(false);
                        else sendBreakStatus(true);
                        timeData.entries.addElement(timeData.openEntry);
                        timeData.updateCount();
                    } else {
                        insertion = timeData.openEntry;
                        if (insertion != null && insertion.startType == 1) {
                            insertion.endTime = currentTime;
                            insertion.endType = 4;
                            MainApp.onBreak = false;
                            eventLabel = "Off Lunch";
                            pendingState = 0;
                            timeData.endValue = currentTime;
                            if (settings.hasStatusFlag(256)) sendBreakStatus(false);
                            else sendBreakStatus(true);
                            timeData.updateCount();
                            timeData.openEntry = null;
                        }
                    }
                    updateButtons();
                    reloadRecords();
                    break;
            }
        } finally {
            // Runs after every click, even when the switch threw or matched no case, and
            // re-enables the buttons one second later unless the activity is finishing.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) setButtonsEnabled(true);
                }
            }, 1000);
            Logger.log("onClick():Leave");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        RangeRecord open;
        super.onCreate(savedInstanceState);
        // Until first setup is completed, the main menu is opened with this class in the "class"
        // extra and this screen finishes.
        if (!MainApp.firstSetupCompleted) {
            intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("class", TimekeepingActivity.class);
            startActivity(intent);
            finish();
        }
        timeData = TimekeepingStore.getInstance();
        open = timeData.openEntry;
        // Restores pendingState from an entry left open: a break (startType 0) gives 1 and a lunch
        // (startType 1) gives 0, so back stays blocked after the screen is recreated.
        if (open != null) if (open.startType == 0) this.pendingState = 1;
        else if (open.startType == 1) pendingState = 0;
        clockButton = (Button)findViewById(com.sollaren.mcomet2.R.id.button_one);
        // Tags 2, 1 and 3 route the clock, break and lunch buttons to the matching onClick cases.
        clockButton.setTag(2);
        clockButton.setOnClickListener(this);
        breakButton = (Button)findViewById(com.sollaren.mcomet2.R.id.button_two);
        breakButton.setTag(Integer.valueOf(1));
        breakButton.setOnClickListener(this);
        lunchButton = (Button)findViewById(com.sollaren.mcomet2.R.id.button_three);
        lunchButton.setTag(3);
        lunchButton.setOnClickListener(this);
        statusText = (TextView)findViewById(com.sollaren.mcomet2.R.id.header);
        statusText.setVisibility(View.VISIBLE);
        buttonLayout = (ViewGroup)findViewById(com.sollaren.mcomet2.R.id.button_layout);
        records = new Vector<RecordItem>();
        updateButtons();
        reloadRecords();
        // The first timed status refresh comes after 5 s; updateButtons has already set the
        // initial text.
        handler.postDelayed(statusUpdater, 5000);
        // Registered as not exported, so other apps cannot deliver to it; onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(this, autoClockOutReceiver, new IntentFilter(
                "com.sollaren.mcomet.AutoLogoutMonitor.AUTO_CLOCK_OUT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(autoClockOutReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while a break or lunch is pending, matching onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBreakActive()) return true;
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the header text view of one date row on first use and caches it.
     */
    private class HeaderRowHolder {

        private View rowView = null;
        private TextView headerView = null;

        HeaderRowHolder(View row) {
            rowView = row;
        }

        TextView getHeaderView() {
            if (headerView == null) headerView = (TextView)rowView.findViewById(com.sollaren.mcomet2.R.id.header);
            return headerView;
        }

        void bind(RecordItem item) {
            getHeaderView().setText(item.title);
        }
    }

    /**
     * Runs buildRecordRows off the UI thread and installs a fresh adapter with the result.
     */
    private class LoadRecordsTask extends AsyncTask<Void, Void, Vector<RecordItem>> {

        @Override
        protected Vector<RecordItem> doInBackground(Void... params) {
            return buildRecordRows();
        }

        @Override
        protected void onPostExecute(Vector<RecordItem> result) {
            records = result;
            listView.setAdapter(new RecordAdapter());
        }
    }

    /**
     * Serves the rows in records: date headers are view type 0 and cannot be clicked, and records
     * are type 1.
     */
    private class RecordAdapter extends BaseAdapter {

        public RecordAdapter() {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if (records.get(position).isHeader) return 0;
            else return 1;
        }

        /**
         * Inflates a row only when the list offers none to reuse; a reused row is rebound through
         * the holder in its tag, which relies on the list recycling rows by view type.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {

            int rowType = getItemViewType(position);

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                switch (rowType) {
                    case 0:
                        row = inflater.inflate(com.sollaren.mcomet2.R.layout.header_row, null);
                        HeaderRowHolder headerHolder = new HeaderRowHolder(row);
                        row.setTag(headerHolder);
                        headerHolder.bind((RecordItem)getItem(position));
                        break;
                    case 1:
                        row = inflater.inflate(com.sollaren.mcomet2.R.layout.timekeeping_row, null);
                        RecordRowHolder recordHolder = new RecordRowHolder(row);
                        row.setTag(recordHolder);
                        recordHolder.bind((RecordItem)getItem(position));
                        break;
                }
            } else {
                switch (rowType) {
                    case 0:
                        ((HeaderRowHolder)row.getTag()).bind((RecordItem)getItem(position));
                        break;
                    case 1:
                        ((RecordRowHolder)row.getTag()).bind((RecordItem)getItem(position));
                        break;
                }
            }

            return row;
        }

        public int getViewTypeCount() {
            return 3;
        }

        public boolean isEnabled(int position) {
            return !records.elementAt(position).isHeader;
        }
    }

    /**
     * One list row: either a date header (isHeader set, title holding the date and daily total) or
     * a record whose four strings fill the start and end columns.
     */
    private class RecordItem {

        private String title;
        private String clockTime;
        private String duration;
        private String stopTime;
        private boolean isHeader = false;
        private int totalSeconds = 0;
        private String headerBase;

        public RecordItem() {
        }

        /**
         * totalSeconds accumulates the seconds passed in. headerBase keeps the date title from the
         * first call, so each call rebuilds the text instead of appending again. For example,
         * 30,600 then 3,600 seconds show the formatted 34,200.
         */
        public void addTotal(int seconds) {
            if (totalSeconds == 0) this.headerBase = title;
            totalSeconds += seconds;
            this.title = String.format("%s Total Clock: %s", headerBase, Utils.formatDuration(totalSeconds));
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public void setHeaderDate(String headerDate) {
            this.title = headerDate;
            this.isHeader = true;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setStopTime(String stopTime) {
            this.stopTime = stopTime;
        }

        public void setClockTime(String clockTime) {
            this.clockTime = clockTime;
        }
    }

    /**
     * Caches the four text views of a record row; bind puts title and clockTime in the start
     * column and duration and stopTime in the end column.
     */
    private class RecordRowHolder {

        private View rowView = null;
        private TextView startView = null;
        private TextView startTimeView = null;
        private TextView endView = null;
        private TextView endTimeView = null;

        RecordRowHolder(View row) {
            rowView = row;
        }

        TextView getEndView() {
            if (endView == null) endView = (TextView)rowView.findViewById(com.sollaren.mcomet2.R.id.end);
            return endView;
        }

        TextView getEndTimeView() {
            if (endTimeView == null) endTimeView = (TextView)rowView.findViewById(com.sollaren.mcomet2.R.id.end_time);
            return endTimeView;
        }

        TextView getStartView() {
            if (startView == null) startView = (TextView)rowView.findViewById(com.sollaren.mcomet2.R.id.start);
            return startView;
        }

        TextView getStartTimeView() {
            if (startTimeView == null) startTimeView = (TextView)rowView.findViewById(com.sollaren.mcomet2.R.id.start_time);
            return startTimeView;
        }

        void bind(RecordItem item) {
            getStartView().setText(item.title);
            getStartTimeView().setText(item.clockTime);
            getEndView().setText(item.duration);
            getEndTimeView().setText(item.stopTime);
        }
    }
}
