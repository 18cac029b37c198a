/*
 * Shows one stored message and lets the user read, compose, reply to or forward messages from a
 * single screen, switching one integer mode between 0 (read), 1 (compose), 2 (reply) and 3
 * (forward). onCreate takes the mode from saved state or from the launching intent extras, and
 * loads the message row through MessageStore when an id is given. The button listeners change the
 * mode, call updateLayout to show or hide views for it, and prefill the fields. Recipients are
 * picked in a managed multi-choice dialog built from SystemUserStore names and kept in the To view
 * as newline-separated text. Send inserts a new row through MessageStore and finishes with
 * RESULT_OK, while delete removes the row and enqueues a request on the app's update service.
 */
package com.sollaren.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.MessageStore;
import app.store.SystemUserStore;
import app.ui.UiHelper;

/**
 * This class implements the activity for composing sending and
 * reading messages.  The same activity is used in each use case.
 * Different elements are highlighted and hidden as needed for each
 * use case.
 */
public class MessageActivity extends BaseActivity
                             implements TextView.OnEditorActionListener {

    /**
     * Set while the recipient dialog is built and cleared on OK or Cancel; the dialog's key
     * listener only moves button focus while it is non-null.
     */
    private AlertDialog recipientDialog = null;
    /**
     * Values used: 0 read an existing message, 1 compose, 2 reply, 3 forward; updateLayout and
     * sendListener both branch on it.
     */
    private int         action;   // The mode the form is in (compose new, new reply, etc)
    /**
     * Row id of the loaded message; stays null when composing from the intent, which is why
     * onSaveInstanceState only stores it when set.
     */
    private Long        _id;
    /**
     * Set by loadMessage from the sign of the row id (negative means sent); read mode uses it to
     * choose between the sent and received layouts.
     */
    private boolean     sent;
    
  private TextView receivedView;
  private TextView receivedLabel;
  private TextView fromView;
  private TextView fromLabel;
  private TextView toView;
  private TextView toLabel;
  private EditText subjectField;
  private EditText messageField;
  /**
   * Holds a copy of the loaded body; in reply and forward mode this is the editable field and the
   * one sendListener stores.
   */
  private EditText originalMessageField;
  private Button sendButton;
  private Button replyButton;
  private Button forwardButton;
  private Button composeButton;
  private Button deleteButton;

    private MessageStore messageManager;
    
    public MessageActivity()
    {
       super(R.layout.message_activity, 0);
    }
    
    /**
     * This function will load an existing message into the activity
     * for read or send mode.
     */
    private void loadMessage()
    {
        // Reads one row for _id and fills the views; it must run before replyListener or
        // forwardListener, which build on the loaded subject, sender and body.
        Cursor messageCursor;
        int id;
        int time;

        // Query the database for the message with the specified ID.
        messageCursor = messageManager.getMessage(_id);
        // The activity manages the cursor from here on, deactivating and requerying it with its
        // own stop and restart, so it is not closed in this method.
        startManagingCursor (messageCursor);
        
        // Determine whether this message has been sent or received
        id = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_id"));
        sent = (id < 0);
        
        // Set the message fields.
        time = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("rcvd_or_sent"));
        time = Utils.addTimezoneOffset(time);
        receivedView.setText(Utils.formatDateTimeGmt(time));
        fromView.setText(messageCursor.getString(messageCursor.getColumnIndexOrThrow("from_or_to")));
        
        if (sent)
        {
            // A sent message hides From in read mode, so the same from_or_to text is copied into
            // To; fromView still keeps it, and replyListener later copies it back into To.
            toView.setText(fromView.getText());
        }

        // An empty subject is shown as one space. sendListener only rejects length 0, so it
        // accepts this, and a reply turns it into "RE:  " with two spaces.
        if (messageCursor.getString(messageCursor.getColumnIndexOrThrow("subject"))
            .equals(""))
        {
            subjectField.setText(" ");
        }
        else
        {
            subjectField.setText(messageCursor.
                getString(messageCursor.getColumnIndexOrThrow("subject")));
        }
        messageField.setText(messageCursor.getString (messageCursor.getColumnIndexOrThrow("message")));
              
        // The body goes into both fields: read and compose show messageField, while reply and
        // forward show originalMessageField.
        originalMessageField.setText(messageCursor.getString (messageCursor.getColumnIndexOrThrow("message")));
    }
 
    /**
     * This function will update the activity display attributes as 
     * appropriate for the current action.
     */
    private void updateLayout()
    {
        // Each case sets the visibility of the same group of views, so moving from one mode to
        // another (read to reply, say) leaves nothing from the old mode showing. forwardButton and
        // composeButton are never changed here and keep whatever the layout resource gives them.
        switch (action)
        {
            // Read mode: fields become read-only, and the sent flag from loadMessage picks the
            // received or the sent variant.
            case 0:
                setPageTitle(getString(R.string.read_message));

                receivedView.setVisibility(View.VISIBLE);
                receivedLabel.setVisibility(View.VISIBLE);           
                
                // A blank hint replaces the enter-message prompt, so an empty read-only field
                // shows no prompt.
                messageField.setHint(" ");         
                originalMessageField.setHint(" ");                      

                // Only received messages get linkified text, a Reply button and initial focus on
                // Reply.
                if (!sent)
                {
                    Utils.linkifyEditText(messageField);
                    receivedLabel.setText(R.string.received);
                    fromView.setVisibility(View.VISIBLE);
                    fromLabel.setVisibility(View.VISIBLE);
                    toView.setVisibility(View.GONE);
                    toLabel.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                    replyButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    messageField.setVisibility(View.VISIBLE);
                    originalMessageField.setVisibility(View.GONE);
                    replyButton.requestFocus();
                }
                else
                {
                    receivedLabel.setText(R.string.sent_1);
                    fromView.setVisibility(View.GONE);
                    fromLabel.setVisibility(View.GONE);
                    toView.setVisibility(View.VISIBLE);
                    toLabel.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                    replyButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                    messageField.setVisibility(View.VISIBLE);
                    originalMessageField.setVisibility(View.GONE);
                }
                // Applied to both read variants: a To view that cannot be clicked cannot open the
                // recipient dialog, and subject and body cannot take focus, so they cannot be
                // edited.
                toView.setClickable(false);
                subjectField.setFocusable(false);
                messageField.setFocusable(false);
                UiHelper.setKeyboardVisible(this, false);
                break;

            case 1:
                messageField.setHint(getResources().
                    getString(R.string.enter_message));                
                originalMessageField.setHint(getResources().
                    getString(R.string.enter_message));                    
                setTitle(R.string.compose_message);
                receivedView.setVisibility(View.GONE);
                receivedLabel.setVisibility(View.GONE);
                fromView.setVisibility(View.GONE);
                fromLabel.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                toLabel.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                messageField.setVisibility(View.VISIBLE);
                originalMessageField.setVisibility(View.GONE);
                // setFocusableInTouchMode(true) also makes a view focusable, which undoes the
                // setFocusable(false) applied in read mode.
                subjectField.setFocusableInTouchMode(true);
                messageField.setFocusableInTouchMode(true);
                messageField.setFocusable(true);
                toView.setClickable(true);
                toView.setFocusableInTouchMode(true);
                break;

            case 2:  // Reply to message
                messageField.setHint(getResources().
                    getString(R.string.enter_message));                
                originalMessageField.setHint(getResources().
                    getString(R.string.enter_message));  
                // Reply edits originalMessageField and hides messageField, which matches
                // sendListener storing originalMessageField for actions 2 and 3.
                messageField.setVisibility(View.GONE);
                originalMessageField.setVisibility(View.VISIBLE);
                setTitle(R.string.reply_message);
                receivedView.setVisibility(View.GONE);
                receivedLabel.setVisibility(View.GONE);
                fromView.setVisibility(View.GONE);
                fromLabel.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                toLabel.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                subjectField.setFocusableInTouchMode(true);
                messageField.setFocusableInTouchMode(true);
                toView.setClickable(true);
                toView.setFocusableInTouchMode(true);
                break;

            // Forward uses the same layout as reply; only the title differs.
            case 3:  // Forward message
                messageField.setHint(getResources().getString(R.string.enter_message));                
                originalMessageField.setHint(getResources().getString(R.string.enter_message));                    
                setTitle(R.string.forward_message);
                receivedView.setVisibility(View.GONE);
                receivedLabel.setVisibility(View.GONE);
                fromView.setVisibility(View.GONE);
                fromLabel.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                toLabel.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                messageField.setVisibility(View.GONE);
                originalMessageField.setVisibility(View.VISIBLE);

                subjectField.setFocusableInTouchMode(true);
                messageField.setFocusableInTouchMode(true);
                toView.setClickable(true);
                toView.setFocusableInTouchMode(true);
                break;
        }
        // Runs for every action, including a value outside 0 to 3 where no case matches.
        subjectField.setVisibility(View.VISIBLE);
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
      
        super.onCreate(savedInstanceState);
        
        // Until first setup has completed, the screen is not built: the main menu is started with
        // MessageListActivity as its "class" extra, and this activity finishes before any view
        // lookup.
        if ((MainApp.firstSetupCompleted == false))
        {
            Intent myIntent = new Intent(this, MainMenuActivity.class);
            myIntent.putExtra("class", MessageListActivity.class);
            startActivity (myIntent);
            finish();
            return;
        }

        // Get the message manager
        messageManager = MessageStore.getInstance();
        
        // Retrieve the message field views
        receivedView = (TextView)findViewById(R.id.received);
        receivedLabel = (TextView)findViewById(R.id.received_label);                     
        fromView = (TextView)findViewById(R.id.from);
        fromLabel = (TextView)findViewById(R.id.from_label);                        
        toView = (TextView)findViewById(R.id.to);
        // Set this activity as the callback for a click on the to field
        toView.setOnClickListener(toClickListener);      
        toLabel = (TextView)findViewById(R.id.to_label);                           
        subjectField = (EditText)findViewById(R.id.subject);
        messageField = (EditText)findViewById(R.id.message);
        originalMessageField = 
                (EditText)findViewById(R.id.original_message);
        
        // Scrolling movement is added only on devices that Utils does not report as rugged.
        if (!Utils.isRuggedDevice())
        {
          messageField.setMovementMethod(new ScrollingMovementMethod());
          originalMessageField.setMovementMethod(new ScrollingMovementMethod());
        }

        // Bind the send button to the dispatch listener
        sendButton = (Button)findViewById(R.id.send);
        sendButton.setOnClickListener (sendListener);      

        // Bind the reply button to the click listener 
        replyButton = (Button)findViewById(R.id.reply);
        replyButton.setOnClickListener (replyListener);       

        // Bind the forward button to the click listener 
        forwardButton = (Button)findViewById(R.id.forward);
        forwardButton.setOnClickListener (forwardListener);       
        
        // Bind the compose button to the click listener 
        composeButton = (Button)findViewById(R.id.compose);
        composeButton.setOnClickListener (composeListener);        
        
        // Bind the delete button to the click listener 
        deleteButton = (Button)findViewById(R.id.delete);
        deleteButton.setOnClickListener (deleteListener);
         
        // Determine if this is a pre-existing message or new
        action = 0;

        Logger.info("mComet Message", "onCreate");
        // On recreation only read mode reloads from the store; in the other modes the fields are
        // not refilled from MessageStore here.
        if (savedInstanceState != null)
        {
            Logger.info("mComet Message", "Loading settings");
            action = savedInstanceState.getInt("action");
            // getLong returns 0 when the key was never saved, which is the case when _id was null
            // at save time.
            _id = savedInstanceState.getLong("_id");
           
            if (action == 0)
            {
                this.loadMessage();
            }
        }
        else
        {
            // With no extras, action stays 0, _id stays null and nothing is loaded, yet the read
            // layout is still applied below.
            Bundle extras = getIntent().getExtras(); 

            if (extras != null)
            {
                // Get the requested action
                action = extras.getInt("action");
                // Compose returns early and skips the posted updateLayout below; composeListener
                // already lays out mode 1, clears the fields and opens the recipient dialog, and
                // no _id is read.
                if (action == 1)
                {
                    composeListener.onClick(null);     
                    return;
                }

                // Get the specified id
                _id = extras.getLong("_id");

                // Pre-fill the message fields
                loadMessage();
            
                // Called after loadMessage because both listeners rewrite the loaded subject and
                // body; in these modes updateLayout runs twice, once inside the listener and again
                // from the posted runnable.
                if (action == 2)
                {
                    replyListener.onClick(null);  
                }
                else if (action == 3)
                {
                    forwardListener.onClick(null);  
                } 
            }
        }
        
        // Update the layout to match the selected action.  This needs to be
        // done from a post event to ensure that all of the fields have
        // their original settings applied.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Uses the current value of action, so it also reflects any change a listener made
                // during onCreate.
                updateLayout();
            }
        } );
    }   
    
    /**
     * This click listener handles displaying the selection dialog
     * for the "To" field.  It is set to the "To" field TextView.
     */
    View.OnClickListener toClickListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
           // 0 is the only dialog id shown in this activity, and onCreateDialog does not check the
           // id.
           showDialog (0);
       }
    };
    
    /**
     * showDialog calls this only the first time an id is shown; the activity then keeps the dialog
     * and shows it again, so the name list and preselection are worked out once, and the captured
     * checked array carries the selection between showings.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        String[]    items;
        boolean[]   checked;
        String      toNames[];
        
        items = SystemUserStore.getInstance().getNames();
        checked = new boolean[items.length];
        // For example, To text "Ann\nBob" splits into ["Ann", "Bob"], and each entry must equal a
        // name exactly to be ticked.
        toNames = toView.getText().toString().split("\n");
        
        // Marks each known name that appears in the To text; the inner loop stops at the first
        // match.
        for (int i = 0; i < items.length; i++)
        {
            for (int j = 0; j < toNames.length; j++)
            {
                if (items[i].equals(toNames[j]))
                {
                    checked[i] = true;
                    break;
                }
            }
        }
        
        recipientDialog = new AlertDialog.Builder(this).setTitle(R.string.select_to)
               .setMultiChoiceItems(items, checked,
                   new DialogInterface.OnMultiChoiceClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int which,
                               boolean isChecked)
                       {
                           // Each toggle updates the shared array, so the OK handler reads the
                           // choices as they stand when it is pressed.
                           checked[which] = isChecked;
                       }                      
                   }
               )
               .setPositiveButton(R.string.ok,
                   new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           // Joins the ticked names in list order, one per line: with items {A, B,
                           // C} and B, C ticked, this builds "B\nC\n" and trims it to "B\nC"; with
                           // none ticked, To becomes empty.
                           String result = "";
                   
                           for (int i = 0; i < items.length; i++)
                           {
                               if (checked[i] == true)
                               {
                                   result += items[i];
                                   result += "\n";
                               }
                           }
                   
                           if (result.length() > 0)
                           {
                               result = result.substring (0, result.length() - 1);
                           }
                   
                           toView.setText(result);
                   
                           // After compose the next field to fill is the subject; in other modes
                           // focus goes to messageField.
                           if (action == 1)
                           {
                               subjectField.requestFocus();
                              UiHelper.setKeyboardVisible (MessageActivity.this, true);
                           }
                           else
                           {
                               messageField.requestFocus();
                              UiHelper.setKeyboardVisible (MessageActivity.this, true);
                           }
                           // Clearing the reference turns off the D-pad handling in the key
                           // listener for later showings of the reused dialog.
                           recipientDialog = null;
                       }
                   }     
               )
               .setNegativeButton (R.string.cancel,
                   new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           recipientDialog = null;
                       }     
                   }    
               )
               .setOnKeyListener(new DialogInterface.OnKeyListener()
               {
                   @Override
                   public boolean onKey(DialogInterface dialog, int keyCode,
                           KeyEvent event)
                   {
                       Button okButton;
                       Button cancelButton;
                       
                       // D-pad left and right move focus to OK and Cancel; the key is consumed
                       // even when the button is missing, and since the event action is not
                       // checked, both key down and key up are consumed.
                       if (recipientDialog != null)
                       {
                           switch (keyCode)
                           {
                               case KeyEvent.KEYCODE_DPAD_LEFT:
                                   if ((okButton = 
                                           recipientDialog.getButton(
                                               DialogInterface.BUTTON_POSITIVE))
                                               != null)
                                   {
                                       okButton.requestFocus();
                                   }
                                   return true;
                                   
                               case KeyEvent.KEYCODE_DPAD_RIGHT:

                                   if ((cancelButton = 
                                           recipientDialog.getButton(
                                               DialogInterface.BUTTON_NEGATIVE))
                                               != null)
                                   {
                                       cancelButton.requestFocus();
                                   }
                                   return true;
                           }
                       }
                       
                       // Any other key, or any key once recipientDialog is null, goes to the
                       // dialog's default handling.
                       return false;
                   }
               })
               .create();
        
        return (recipientDialog);
       
    }
    
    View.OnClickListener sendListener = new View.OnClickListener()
      {
        @Override
        public void onClick (View v)
        {
            // To and subject must be non-empty; on either error the activity stays open and
            // nothing is stored.
            if (toView.getText().length() == 0)
            {
                UiHelper.showError(MessageActivity.this, R.string.misisng_to_error);
                return;
            }

            if (subjectField.getText().length() == 0)
            {
                UiHelper.showError(MessageActivity.this, R.string.missing_subject_error);
                return;
            }

            UiHelper.setKeyboardVisible(MessageActivity.this, false);
                        
            // Only actions 1, 2 and 3 store a message. For any other action the button just closes
            // the activity.
            if (action == 1)  // Compose message
            {
                // The new row's id comes from messageManager.getMinId() and its time from the
                // current seconds; compose stores the body from messageField.
                messageManager.insert(messageManager.getMinId(),
                                toView.getText().toString(),
                                subjectField.getText().toString(),
                                messageField.getText().toString(),
                                Utils.getCurrentSeconds(),
                                0L, 0L);
                setResult (Activity.RESULT_OK);
            }
            
            if (action == 2 || action == 3)  // Reply to or forward message
            {
                // In reply and forward mode the text is taken from originalMessageField, which holds
                // the typed reply above the quoted original. messageField is hidden in this mode.
                messageManager.insert(messageManager.getMinId(),
                                toView.getText().toString(),
                                subjectField.getText().toString(),
                                originalMessageField.getText().toString(),
                                 Utils.getCurrentSeconds(),
                                 0L, 0L);
                setResult (Activity.RESULT_OK);
            }
            // Finishes in every mode; in read mode the result is left unset.
            finish();
        }
    };
    
    /**
       This is the listener for the new reply button.
     */
    View.OnClickListener replyListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            String message;

            // The mode and layout must change before requestFocus below, because
            // originalMessageField is hidden until case 2 of updateLayout makes it visible, and a
            // hidden view cannot take focus.
            action = 2; 
            updateLayout();
            // fromView holds the loaded from_or_to value, so the reply is addressed to it.
            toView.setText(fromView.getText());
            message = subjectField.getText().toString();

            // The prefix check ignores case: "Re: lunch" becomes "RE: LUNCH" for the test and is
            // left as it was, while "lunch" becomes "RE: lunch".
            if (!(message.toUpperCase().startsWith("RE: ")))
            {
                message = "RE: " + message;
            }
      
            subjectField.setText(message);
            // A body of "Hello" becomes "\n-----\nHello"; with the caret put at 0 below, typing
            // starts on the blank line above the separator.
            message = "\n-----\n" + 
                originalMessageField.getText().toString();
            originalMessageField.setText(message);
            originalMessageField.requestFocus();
            originalMessageField.setSelection(0);
            UiHelper.setKeyboardVisible(MessageActivity.this, true);
        }
    };
    
    View.OnClickListener forwardListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {           
            action = 3; 
            updateLayout();
            // The prefix is added every time and has no space: "Lunch" becomes "FW:Lunch", and
            // forwarding that again gives "FW:FW:Lunch". The body is left unchanged and the To
            // text is not cleared.
            String message = "FW:";
            message += subjectField.getText().toString();
            subjectField.setText(message);
            messageField.requestFocus();
            messageField.setSelection(messageField.getText().
                    toString().length());
            // The recipient dialog opens right away so the user can pick who to forward to.
            showDialog (0);
        }
    };
    
    View.OnClickListener composeListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            action = 1;
            updateLayout();            
            // originalMessageField is not cleared here, but compose hides it and sendListener
            // stores messageField for action 1.
            toView.setText("");
            subjectField.setText("");
            messageField.setText("");
            showDialog (0);
        }
    };
    
    View.OnClickListener deleteListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            // Deletes the row with the id loaded in onCreate, then enqueues a request on the app's
            // update service before returning RESULT_OK.
            messageManager.deleteMessage (_id);
            MainApp.getUpdateService().enqueue(2L,
                                                             false,
                                                             null);
            setResult (Activity.RESULT_OK);
            finish();
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Logger.info("mComet Message", "onSaveInstanceState"); 
        outState.putInt("action", action);
        // putLong takes a primitive long, so unboxing a null _id would throw NullPointerException;
        // without the key, onCreate later reads 0.
        if (_id != null)
        {
            outState.putLong("_id", _id);
        }
    }


    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Returning false leaves every editor action to its default handling.
        return (false);
    }
    

}
