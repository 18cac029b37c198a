package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.CancelableProgressDialog;
import com.sollaren.update.UpdateCallback;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.BaseStore;
import app.store.MessageStore;
import app.ui.UiHelper;

import java.util.Vector;

public class MessageListActivity extends BaseListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

  // Source of the messages (inbox or sent items) shown here.
  private MessageStore messageStore;

  // The folder being shown: 0 is the inbox, 1 the sent items. Start with the
  // inbox.
  private int folder = 0;

  // Compose, refresh and folder toggle buttons
  private Button composeButton, folderButton, refreshButton;

  // Store selected list items here for multiple select function
  private Vector<Long> selectedIds;

  // Font handlers
  private Typeface normalFont, boldFont;

  // Set when another instance is already displayed; such a copy finishes at
  // once and skips the cleanup in onDestroy().
  private boolean isDuplicate = false;

  public MessageListActivity() {
    super(R.layout.message_list_activity, R.string.inbox);
  }

  /**
   * Each call makes a new adapter over a fresh cursor. startManagingCursor() ties that cursor to
   * this activity's lifecycle.
   */
  private void refreshList() {
    setTitle(folder == 0 ? R.string.inbox : R.string.sent_items);

    Cursor cursor = messageStore.queryMessages(folder);
    startManagingCursor(cursor);

    MessageAdapter adapter = new MessageAdapter(cursor);
    listView.setAdapter(adapter);

    // Rows may have changed, so old selections are dropped. Any refresh, including one from a
    // new-message broadcast, unchecks every row.
    selectedIds.removeAllElements();

    // On rugged devices make sure the list has focus.
    if (Utils.isRuggedDevice()) listView.requestFocus();
  }

  private void toggleFolder() {
    // The button names the other folder, the one a press switches to.
    if (folder == 0) {
      folder = 1;
      folderButton.setText(R.string.inbox_button);
    } else {
      folder = 0;
      folderButton.setText(R.string.sent_items);
    }

    refreshList();
  }

  /**
   * true selects every message in the current folder by reading each row's _id, and false selects
   * none. The adapter is notified so bind() re-reads the check states.
   */
  private void reloadSelection(boolean selected) {
    // start with clear list
    selectedIds.removeAllElements();

    // if not selected, just need to clear the list
    if (selected) {
      Cursor cursor = messageStore.queryMessages(folder);
      cursor = BaseStore.moveToFirstOrClose(cursor);
      if (cursor != null) {
        try {
          while (!cursor.isAfterLast()) {
            selectedIds.add(BaseStore.getLongValue(cursor, "_id", 0L));
            cursor.moveToNext();
          }
        } finally {
          cursor.close();
        }
      }
    }

    // update adapter to reflect new selected list
    MessageAdapter adapter = (MessageAdapter) listView.getAdapter();
    adapter.notifyDataSetChanged();
  }

  /**
   * Maps a menu id to a MessageActivity action: 2 gives 1 (compose), 3 gives 2 (reply), 4 gives 3,
   * and anything else, such as 7 from a tap, gives 0 (read). The mapped action is also the request
   * code. Long.MIN_VALUE as the id means no message was chosen.
   */
  private void openMessage(int action, long id) {

    // Map the menu id to the action passed on to MessageActivity
    switch (action) {
      case 2: // compose
        action = 1;
        break;
      case 3: // reply
        action = 2;
        break;
      case 4:
        action = 3;
		break;
      default:
        action = 0;
    }

    // Every action but compose needs a selected message
    if (action != 1 && id == Long.MIN_VALUE) {
      UiHelper.showError(this, R.string.select_message_error);
    } else {
      Intent messageScreen = new Intent(this, MessageActivity.class);

      messageScreen.putExtra("action", action);

      // If a message is to be read, let's mark it as such.
      if (action != 1) {
        if (messageStore.markRead(id)) {
          // The message changed, so request a sync
          MainApp.getUpdateService().enqueue(2L, false, null);
        }

        messageScreen.putExtra("_id", id);
      }

      startActivityForResult(messageScreen, action);
    }

  }

  public void refreshMessages() {
    final CancelableProgressDialog progressDialog = CancelableProgressDialog.createAndShow(this, getString(R.string.refreshing), getString(R.string.please_wait), true,
            true, new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                MainApp.getUpdateService().cancelUpdates(2L);
              }
            });
    // A cancelled dialog drops the result, so no error is shown after the user gave up. The dialog
    // is touched only inside the handler post.
    MainApp.getUpdateService().enqueue(2L, false, new UpdateCallback() {
      public void onResult(final int status, final String message) {
        handler.post(new Runnable() {
          public void run() {
            if (!progressDialog.isCancelled()) {
              progressDialog.dismiss();
              if (status != 0) {
                UiHelper.showErrorMessage(MessageListActivity.this, message);
              }
            }
          }
        });
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // On RESULT_OK reload the list and request a sync.
    if (resultCode == RESULT_OK) {
      // The list is rebuilt, which also clears the selection. Otherwise only the selection is
      // cleared, dropping the id a tap added before opening.
      refreshList();
      MainApp.getUpdateService().enqueue(2L, false, null);
    } else {
      selectedIds.removeAllElements();
      if (Utils.isRuggedDevice()) {
        // On rugged devices give the list focus again after a short delay.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            listView.requestFocus();
          }
        }, 100);
      }
    }
  }

  public void onClick(View view) {
    if (view instanceof CheckBox) {
      // The tag is the row's _id, set in RowHolder.bind().
      long id = (Long) view.getTag();

      if (((CheckBox) view).isChecked()) {
        // If this item is not already in the list, let's add it now
        if (selectedIds.indexOf(Long.valueOf(id)) == -1) {
          selectedIds.add(Long.valueOf(id));
        }
      } else {
        // Remove the item from our quick-access list
        selectedIds.remove(Long.valueOf(id));
      }
    } else // Buttons
    {
      switch (view.getId()) {
        case R.id.button_one:
          openMessage(2, 0L);
          break;
        case R.id.button_two:
          refreshMessages();
          break;
        case R.id.button_three:
          toggleFolder();
          break;
      }
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Verify that the first-time setup has completed, otherwise launch that
    // view.
    if (!MainApp.firstSetupCompleted) {
      // Not ready
      Intent mainScreen = new Intent(this, MainMenuActivity.class);
      mainScreen.putExtra("class", MessageListActivity.class);
      startActivity(mainScreen);

      // Terminate this activity now for good.
      finish();
    }

    // Only one instance is shown at a time.
    if (MainApp.messageListShowing || MainApp.isSyncing) {
      Logger.info(getClass().getName(), "Already displayed");
      isDuplicate = true;
      finish();
      return;
    }

    messageStore = MessageStore.getInstance();
    selectedIds = new Vector<Long>();

    composeButton = (Button) findViewById(R.id.button_one);
    composeButton.setText(R.string.compose);
    composeButton.setOnClickListener(this);
    refreshButton = (Button) findViewById(R.id.button_two);
    refreshButton.setText(R.string.refresh);
    refreshButton.setOnClickListener(this);
    folderButton = (Button) findViewById(R.id.button_three);
    folderButton.setText(R.string.sent_items);
    folderButton.setOnClickListener(this);

    // Unread rows are shown bold, read rows normal.
    normalFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    boldFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    listView.setOnItemSelectedListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setOnItemClickListener(this);

    listView.setEmptyView(findViewById(R.id.messageListEmpty));
    refreshList();

    ContextCompat.registerReceiver(this, newMessageReceiver, new IntentFilter("com.sollaren.mcomet.MessagesUpdatger.NEW_MESSAGES"), ContextCompat.RECEIVER_NOT_EXPORTED);

    // Cleared again in onDestroy()
    MainApp.messageListShowing = true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // These ids must match the cases in onOptionsItemSelected() and openMessage().
    menu.add(Menu.NONE, 2, Menu.NONE, R.string.compose);
    menu.add(Menu.NONE, 5, Menu.NONE, R.string.refresh);
    menu.add(Menu.NONE, 3, Menu.NONE, R.string.reply);
    menu.add(Menu.NONE, 6, Menu.NONE, R.string.delete);

    return true;
  }

  public void onDestroy() {
    // Reset the flag set in onCreate(); a duplicate never registered the
    // receiver.
    if (!isDuplicate) {
      // Only the instance that set the flag clears it. A duplicate must not, or the showing
      // instance would lose its mark.
      MainApp.messageListShowing = false;
      unregisterReceiver(newMessageReceiver);
    }

    // Clear any pending message notifications for this group
    if (!MainApp.isSyncing) {
      UiHelper.cancelNotification(2L);
    }

    super.onDestroy();
  }

  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    // When an item is tapped, we'll add it to the quick access selectedIds
    // array as tapping an item brings them to open the msg to read.
    if (selectedIds.indexOf(Long.valueOf(id)) == -1) {
      // The id stays selected while MessageActivity is open; onActivityResult() clears it either
      // way.
      selectedIds.add(id);
    }
    // 7 is no menu id, so openMessage() falls to action 0 and reads the message.
    openMessage(7, id);
  }

  public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
    new AlertDialog.Builder(this).setItems(R.array.select_list, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          reloadSelection(true); // Select all
        } else {
          reloadSelection(false); // Select none
        }
      }
    }).setNegativeButton(R.string.cancel, null).show();

    // The long press has been handled
    return true;
  }

  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // Selecting an item via the keyboard also adds it to the selection
    if (selectedIds.indexOf(Long.valueOf(id)) == -1) {
      selectedIds.add(id);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    switch (item.getItemId()) {
      case 5: // refresh
        refreshMessages();
        break;

      case 6: // delete
        if (selectedIds.size() == 0) {
          UiHelper.showError(this, R.string.select_one_or_more_message_error);
        } else {
          // Loop through marked messages and delete them from the
          // database
          for (long id : selectedIds) {
            messageStore.deleteMessage(id);
          }

          refreshList();
          MainApp.getUpdateService().enqueue(2L, false, null);
        }
        break;

      case 1: // switch folder
        toggleFolder();
        break;

      case 2: // compose
        openMessage(2, 0L);
        break;

      default:
        // If we want to either open or reply, we better only have 1
        // item selected
        if (selectedIds.size() == 1) {
          // Reaches here for reply (3). The single selected id becomes the message to open.
          openMessage(item.getItemId(), selectedIds.get(0));
        } else if (selectedIds.size() == 0) {
          UiHelper.showError(this, R.string.select_message_error);
        } else if (selectedIds.size() > 1) { // Selected too many messages to
          // read
          UiHelper.showError(this, R.string.select_single_message_error);
        }
    }

    return true;
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    // Compose and reply are only shown in the inbox
    if (folder == 0) {
      // Hidden in the sent items, since ids 2 and 3 are compose and reply.
      menu.findItem(2).setVisible(true);
      menu.findItem(3).setVisible(true);
    } else {
      menu.findItem(2).setVisible(false);
      menu.findItem(3).setVisible(false);
    }

    return true;
  }

  public void onNothingSelected(AdapterView<?> view) {
  }

  class MessageAdapter extends CursorAdapter {
    MessageAdapter(Cursor cursor) {
      super(MessageListActivity.this, cursor);
    }

    public void bindView(View view, Context context, Cursor cursor) {
      RowHolder rowHolder = (RowHolder) view.getTag();
      rowHolder.bind(cursor);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.message_list_row, null);
      RowHolder rowHolder = new RowHolder(view);
      view.setTag(rowHolder);

      rowHolder.bind(cursor);

      return view;
    }
  }

  class RowHolder {
    private CheckBox checkBox = null;
    private TextView fromView = null;
    private TextView receivedView = null;
    private TextView subjectView = null;
    private View rowView = null;

    RowHolder(View rowView) {
      this.rowView = rowView;
    }

    private void applyStyle(TextView textView, int read, String text) {
      textView.setText(text);
      // read == 0 marks an unread message, drawn bold.
      textView.setTypeface(read == 0 ? boldFont : normalFont);
    }

    /**
     * Views are looked up once per row and cached. The click listener is attached to the checkbox
     * only once.
     */
    CheckBox getCheckBox() {
      if (checkBox == null) {
        checkBox = (CheckBox) rowView.findViewById(R.id.check);
        checkBox.setOnClickListener(MessageListActivity.this);
      }
      return checkBox;
    }

    TextView getFromView() {
      if (fromView == null) {
        fromView = (TextView) rowView.findViewById(R.id.from);
      }
      return fromView;
    }

    TextView getReceivedView() {
      if (receivedView == null) {
        receivedView = (TextView) rowView.findViewById(R.id.received);
      }
      return receivedView;
    }

    TextView getSubjectView() {
      if (subjectView == null)
        subjectView = (TextView) rowView.findViewById(R.id.subject);
      return subjectView;
    }

    void bind(Cursor cursor) {
      // checkBox
      long id = BaseStore.getLongValue(cursor, "_id", 0L);
      getCheckBox().setTag(id);
      // Re-checks the box from selectedIds, since recycled rows would otherwise keep another row's
      // state.
      getCheckBox().setChecked(selectedIds.indexOf(id) == -1 ? false : true); // Restore current checkbox selections

      // fromView
      int read = cursor.getInt(cursor.getColumnIndex("read"));
      applyStyle(getFromView(), read, cursor.getString(cursor.getColumnIndex("from_or_to")));

      // receivedView
      int rcvdOrSent = cursor.getInt(cursor.getColumnIndex("rcvd_or_sent"));
      // The age is taken from raw epoch seconds; the timezone offset is added only for formatting.
      // A message 90000 seconds old (25 hours) shows "Yesterday" by elapsed time, not by calendar
      // day.
      int dateDifferenceSeconds = Utils.getCurrentSeconds() - rcvdOrSent;
      int localTime = Utils.addTimezoneOffset(rcvdOrSent);

      String receivedText;
      // < 24 hours
      if (dateDifferenceSeconds < 86400) {
        receivedText = Utils.formatEpochWithPattern(localTime, "hh:mm:ss a");
      }
      // < 48 hours
      else if (dateDifferenceSeconds < 172800) {
        receivedText = "Yesterday";
      }
      // < 7 days
      else if (dateDifferenceSeconds < 604800) {
        receivedText = Utils.formatEpochWithPattern(localTime, "EEEE");
      }
      // Just a long time ago
      else {
        receivedText = Utils.formatEpochWithPattern(localTime, "MMMM d");
      }
      applyStyle(getReceivedView(), read, receivedText);

      // subjectView
      String subjectText;
      // Need to show Read Receipt message when message is a read receipt
      if (cursor.getLong(cursor.getColumnIndex("read_receipt_id")) > 0) {
        subjectText = getString(R.string.read_receipt);
      }
      // Normal message control where subject is used
      else {
        subjectText = cursor.getString(cursor.getColumnIndex("subject"));
      }
      applyStyle(getSubjectView(), read, subjectText);
    }
  }

  private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // The refresh runs 500 ms after the broadcast, on the activity's handler.
      handler.postDelayed(new Runnable() {
        public void run() {
          refreshList();
          Toast.makeText(MessageListActivity.this, R.string.new_messages_received, Toast.LENGTH_LONG).show();
        }
      }, 500);
    }
  };

}
