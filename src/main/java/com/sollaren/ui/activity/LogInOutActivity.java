/*
 * Records clock-in and clock-out events for timekeeping, either directly or after the user fills
 * in a form. launchTimekeeping decides which; recordTimekeeping builds the lio XML message, posts
 * it, appends a timekeeping entry and flips status flag 1, and the activity collects the form
 * fields and calls it on submit. Whether the event is a clock-in is read from status flag 1 once
 * in onCreate and drives the button label and the required-field mask. Extra form parts open as
 * child task activities per page, and their cached records are added to the sent XML and HTML by
 * appendExtra and getExtraHtml.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;

import com.sollaren.mcomet.AutoLogoutMonitor;
import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.PageGroup;
import app.store.RangeRecord;
import app.store.SetupSettings;
import app.store.TaskRecord;
import app.store.TimekeepingStore;
import app.ui.UiHelper;

import java.util.Vector;

/**
 * Log In/Out activity.
 */
public class LogInOutActivity extends BaseFieldsActivity implements OnClickListener {
  /**
   * True when status flag 1 is clear; recordTimekeeping sets that flag on clock-in and clears it
   * on clock-out.
   */
  boolean clockIn;
  String buttonLabel;
  /**
   * This is static, so it keeps the intents of the last instance that built them; onCreate
   * replaces it on every open, with an empty list when the form has no more than one part.
   */
  protected static Vector<Intent> childTaskIntents;
  private int clickCount = 0;

  /**
   * Constructor.
   */
  public LogInOutActivity() {
    super(R.layout.task_activity);
  }

  // ask to send or discard the data if there is some data entered
  private void confirmExit() {

    // Without entered data the screen returns straight to timekeeping; otherwise a three-item list
    // asks whether to send, discard or stay on the form.
    if (hasUnsavedData()) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setTitle(R.string.send_form);
      final CharSequence[] items = {getString(R.string.send), getString(R.string.discard), getString(R.string.cancel)};
      ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.list_row, R.id.name, items);
      dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          switch (item) {
            case 0: // send
              submitTimekeeping();
              break;
            case 1: // discard
              finishToTimekeeping(false);
              break;
            default: // cancel
              break;
          }
        }
      });
      dialogBuilder.show();
    } else {
      finishToTimekeeping(false);
    }
  }

  private void submitTimekeeping() {
    // Clock-in uses the low 16 bits of requiredFlags and clock-out the bits above them shifted
    // down, e.g. 0x00030005 gives 0x5 for clock-in and 0x3 for clock-out; onCreate passes the same
    // mask to initFields.
    int mask = clockIn ? (fieldSet.requiredFlags & 0xffff) : (fieldSet.requiredFlags >> 16);
    try {
      validateRequiredFields(mask, -1);
    } catch (Exception e) {
      // A failed validation stops here without recording anything; exceptions whose message
      // contains "no error" give neither sound nor dialog.
      if (!Utils.getErrorMessage(e).contains("no error")) {
        UiHelper.playAlertSound();
        UiHelper.showException(this, e);    
      }
      return;
    }

    // The same seconds value is the event time in the XML and the key for the binary attachments,
    // which ties them together.
    int seconds = Utils.getCurrentSeconds();
    recordTimekeeping(seconds, clockIn, fieldsToString(), fieldSet.taskId, fieldsToHtml());

    sendBinaryData(seconds, false);
    AutoLogoutMonitor.setAutoLogoutEnabled(true);
    // Passing true only finishes; unlike discard, no timekeeping screen is started.
    finishToTimekeeping(true);
  }

  /**
   * Starts Log In-Out activity when the form has fields, otherwise records the event directly.
   * 
   * @param context context
   * @return true when timekeeping record was recorded without starting LIO form
   */
  public static boolean launchTimekeeping(Context context) {
    // Status flag 1 clear means the next event is a clock-in.
    boolean clockIn = SetupSettings.getInstance().hasStatusFlag(1) == false;
    FieldSet fieldSet = FieldSetStore.getInstance().findDefault();
    // launch UI form if there are some fields
    if (fieldSet == null || (fieldSet.fieldNames.size() <= 0 && (fieldSet.parts == null || fieldSet.parts.size() <= 0))) {
      recordTimekeeping(Utils.getCurrentSeconds(), clockIn, null, -1L, null);
      AutoLogoutMonitor.setAutoLogoutEnabled(true);
    } else {     
      Intent intent = new Intent(context, LogInOutActivity.class);
      intent.putExtra("fieldSetId", fieldSet.taskId);
      context.startActivity(intent);
      return false;
    }    
    
    return true;
  }
  
  /**
   * Records time management event.
   * 
   * @param seconds time in seconds
   * @param clockIn true on login, false on logout
   * @param extraFields entered field values, null if no form data present  
   * @param launchTaskId task ID that launches this form, otherwise set to -1
   * @return message id
   */
  public static long recordTimekeeping(int seconds, boolean clockIn, StringBuffer extraFields,
                                       long launchTaskId, String sourceHtml) {
    SetupSettings settings = SetupSettings.getInstance();
    // localSeconds from the local timestamp goes into the entry, while the seconds argument goes
    // into the XML, so the two times can differ.
    int localSeconds = Utils.getLocalTimestamp();
    RangeRecord actionRecord;
    String label;
    TimekeepingStore timekeepingStore = TimekeepingStore.getInstance();
    if (clockIn) {
      label = "Clock in";
      // A clock-in entry sets startTime and startType 2; a clock-out entry sets endTime and
      // endType 5.
      timekeepingStore.openEntry = actionRecord = new RangeRecord();
      actionRecord.startTime = localSeconds;
      actionRecord.startType = 2;
    } else {
      label = "Clock out";
      timekeepingStore.openEntry = actionRecord = new RangeRecord();
      actionRecord.endTime = localSeconds;
      actionRecord.endType = 5;
    }
    // The message is a lio element holding user, t, in, an optional ti and the caller's
    // already-built field XML appended as is.
    StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
    XmlBuilder.openElement(sb, "lio");
    XmlBuilder.appendUser(sb, settings.getString("user_id"));
    XmlBuilder.appendInt(sb, "t", seconds);
    XmlBuilder.appendBoolean(sb, "in", clockIn);
    if (launchTaskId != -1) {
      XmlBuilder.appendLong(sb, "ti", launchTaskId);
    }
    if (extraFields != null) {
      sb.append(extraFields);
    }
    XmlBuilder.closeElement(sb, "lio");
    try {
      // Position is refreshed, and high accuracy follows control flag 16 on clock-in and is turned
      // off on clock-out; any failure is only logged so the event is still posted.
      MainApp.getPositionManagerService().refreshPosition();
      if (clockIn) {
        MainApp.getPositionManagerService().setHighAccuracy(settings.hasCtrlFlag(16));
      } else {
        MainApp.getPositionManagerService().setHighAccuracy(false);
      }
    } catch (Exception e) {
      Logger.error("Failed MainApp.getPositionManagerService().forceGetPos() -" + e.toString());
    }

    // The message ID from the poster is the method's result.
    long messageId = MainApp.getHttpPosterService().postFull(MainApp.getServerUrl(), sb.toString(),
                    false, null, "Timekeeping: " + label, 1, sourceHtml);

    // openEntry is moved into entries and then cleared.
    timekeepingStore.entries.addElement(timekeepingStore.openEntry);
    timekeepingStore.openEntry = null;
    timekeepingStore.updateCount();

    // startValue and status flag 1 record whether a clock-in is open, so the next
    // launchTimekeeping or onCreate picks the opposite event.
    if (clockIn) {
      TimekeepingStore.getInstance().startValue = localSeconds;
      TimekeepingStore.getInstance().updateCount();
      settings.setStatusFlag(1);
    } else {
      TimekeepingStore.getInstance().startValue = 0;
      TimekeepingStore.getInstance().updateCount();
      settings.clearStatusFlag(1);
    }
    // The setup broadcast goes out after every event, clock-in or clock-out.
    BroadcastSender.sendAppActionBroadcast("com.sollaren.mcomet.SetupUpdater.NEW_SETUP");

    return messageId;
  }

  @Override
  public void onPageChanged(int pageIndex) {
    try {
      // Every child intent whose dataPageIndex equals the new page is started; any exception is
      // logged and the page change goes on.
      for (int i = 0; i < childTaskIntents.size(); i++) {
        Intent intentTemp = childTaskIntents.elementAt(i);
        if (intentTemp.getIntExtra("dataPageIndex", -1) == pageIndex) {
            startActivityForResult(intentTemp, 0); 
        }
      }
    } catch (Exception e) {
      Logger.error("Failed to display a sub form");
    }
  }

  @Override
  protected void appendExtra(StringBuffer dest, int formPageIndex) {
    XmlBuilder.openElement(dest, "rf");
    // j first holds the intent's page index and is then reused as the record counter, so the break
    // after writing records stops the outer loop; only the first matching intent with cached
    // records is written, and the rf element is emitted even when empty.
    for (int j, i = 0; i < childTaskIntents.size(); i++) {
      Intent intentTemp = childTaskIntents.elementAt(i);
      j = intentTemp.getIntExtra("dataPageIndex", -1);
      if (j == formPageIndex) {
        ChildTaskActivity.ChildTaskCache cachedData = ChildTaskActivity.cache.get(j);
        Vector<TaskRecord> records = null;
        if (cachedData != null) {
          records = cachedData.getRecords();
        }
        if (records != null && records.size() != 0) {
          for (j = 0; j < records.size(); j++) {
            XmlBuilder.openIndexedElement(dest, "cp", j);
            records.elementAt(j).toXml(dest, fieldSet.findPart(formPageIndex));
            XmlBuilder.closeIndexedElement(dest, "cp");
          }
          break;
        }
      }
    }
    XmlBuilder.closeElement(dest, "rf");
  }

  @Override
  protected String getExtraHtml(int formPageIndex) {
    StringBuilder buffer = new StringBuilder();
    // Unlike appendExtra there is no break, so every matching intent with records adds a table;
    // each record gets a header such as Record (2/3) and only its own binary data through
    // filterByTask.
    for (int j, i = 0; i < childTaskIntents.size(); i++) {
      Intent intentTemp = childTaskIntents.elementAt(i);
      j = intentTemp.getIntExtra("dataPageIndex", -1);
      if (j == formPageIndex) {
        ChildTaskActivity.ChildTaskCache cachedData = ChildTaskActivity.cache.get(j);
        Vector<TaskRecord> records = null;
        if (cachedData != null) {
          records = cachedData.getRecords();
        }
        if (records != null && records.size() != 0) {
          buffer.append("<tr><td colspan='2'><table align='center' border='1' cellspacing='0' width='80%'>");
          for (j = 0; j < records.size(); j++) {
            buffer.append("<tr bgcolor='#b0c4d1'><td align='center' colspan='2'><font size='4'><b>Record (")
                  .append(j + 1).append('/').append(records.size()).append(")</b></font></td></tr>");
            buffer.append(records.elementAt(j).toHtml(fieldSet.findPart(formPageIndex), filterByTask(cachedData.getBinaryData(), j)));
          }
          buffer.append("</table></td></tr>");
        }
      }
    }

    return buffer.toString();
  }

  /**
   * finish runs in both cases; false also starts TimekeepingActivity, which is how discard, exit
   * without data and template saving return to that screen.
   */
  public void finishToTimekeeping(boolean finish) {
    finish();
    if (!finish) {
      // starting timekeeping activity
      startActivity(new Intent(this, TimekeepingActivity.class));
    }
  }
  
  @Override
  public void onBackPressed() {
    confirmExit();
  }
  
  @Override
  public void onClick(View v) {
    // clickCount is reset on every branch, so it is back to zero whenever a click returns
    // normally.
    clickCount++;
    // button_one submits, View.NO_ID marks image views, and any other view goes through the exit
    // confirmation.
    if (v.getId() == R.id.button_one) {
      submitTimekeeping();
      clickCount = 0;
    } else if (v.getId() == View.NO_ID) {
      showImage(v);
      clickCount = 0;
    } else {
      confirmExit();
      clickCount = 0;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (MainApp.firstSetupCompleted == false) {
      Intent mainIntent = new Intent(this, MainMenuActivity.class);
      mainIntent.putExtra("class", LogInOutActivity.class);
      startActivity(mainIntent);
      finish();
      return;
    }
    
    // Read once; clockIn then fixes the label and the required-field mask for this form.
    clockIn = settings.hasStatusFlag(1) == false;
    buttonLabel = getString(clockIn ? R.string.clock_in : R.string.clock_out);
    setPageTitle(buttonLabel);
    // fieldSet may already be set by super.onCreate; otherwise the stored form -1 is used, and
    // failing that an empty FieldSet.
    if (fieldSet == null && (fieldSet = FieldSetStore.getInstance().findById(-1L)) == null) {
      fieldSet = new FieldSet();
    }

    // A form with parts starts on page 0.
    if (fieldSet.parts != null) {
      pageIndex = 0;
    }
    initFields(fieldSet.fieldNames, null, fieldSet.constraints, fieldSet.constraints2, new int[] {30},
               clockIn ? (fieldSet.requiredFlags & 0xffff) : (fieldSet.requiredFlags >> 16));

    // Reads fieldViews[0], so initFields must have created at least one field.
    SetupSettings.activeFieldTag = (FieldTag) fieldViews[0].getTag();
    // Child records cached from an earlier form are cleared before the new child intents are
    // built, so appendExtra and getExtraHtml start from an empty cache.
    ChildTaskActivity.clearCache();
    // Part 0 is this form itself; each further part gets a child task intent tagged with its page
    // index, e.g. three parts give two intents.
    if (fieldSet.parts != null && fieldSet.parts.size() > 1) {
      childTaskIntents = new Vector<Intent>(fieldSet.parts.size() - 1);
      for (int i = 1; i < fieldSet.parts.size(); i++) {
        int groupId = ((PageGroup) fieldSet.parts.elementAt(i)).pageIndex;
        Intent intent = ChildTaskActivity.createIntentAt(this, ((PageGroup) fieldSet.parts.elementAt(i)).name, fieldSet, groupId);
        childTaskIntents.addElement(intent);
      }
    } else {
      childTaskIntents = new Vector<Intent>();
    }

    buttonOne.setText(buttonLabel);
    buttonTwo.setText(R.string.cancel);
    buttonOne.setOnClickListener(this);
    buttonTwo.setOnClickListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, 5, 0, R.string.save_template);
    menu.add(Menu.NONE, 6, 0, R.string.clear_template);

    return true;
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      confirmExit();
      return true;
    }

    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    // Item 5 saves the current values as a template and then returns to the timekeeping screen;
    // item 6 clears the template.
    switch (item.getItemId()) {
      case 5:
        saveTemplate(new Runnable() {
          public void run() {
            finishToTimekeeping(false);
          }
        });
        break;
      case 6:
        clearTemplate();
        break;
    }

    return true;
  }

  @Override
  public void onPause() {
    // Foreground NFC dispatch has to be disabled before onPause returns, as the Android API
    // requires; onResume enables it again.
    if (nfcAdapter != null) {
      nfcAdapter.disableForegroundDispatch(this);
    }
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Both template items appear only when hasPrintableField is set.
    menu.findItem(5).setVisible(hasPrintableField);
    menu.findItem(6).setVisible(hasPrintableField);

    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (nfcAdapter != null) {
      nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
    }
  }
}
