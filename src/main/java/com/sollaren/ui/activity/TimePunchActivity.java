/*
 * Lets a user record time-clock events (clock in and out, break and lunch start and end) from six
 * buttons, sending the entered field values with each event. onCreate sends the user to the main
 * menu until first setup is done, then builds the fields from a stored field set, labels and tags
 * the buttons, and hides the break or lunch pairs per settings. onClick maps the pressed button's
 * tag to an event type, validates the fields and calls sendTimePunch. sendTimePunch builds an XML
 * "tsk" record, updates the employee record store and posts the record over HTTP.
 */
package com.sollaren.ui.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.store.EmployeeStore;
import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.SetupSettings;
import app.store.TimekeepingStore;
import app.ui.UiHelper;

public class TimePunchActivity extends BaseFieldsActivity implements OnClickListener
{
	/**
	 * Set by fieldsToString from the field whose index equals the "emp_num_field" setting; stays
	 * empty until that method runs.
	 */
	String employeeNumber = "";

	public TimePunchActivity()
	{
		super(R.layout.time_punch_activity);

		TimekeepingStore.getInstance();
	}

	protected Button buttonThree;
	protected Button buttonFour;
	protected Button buttonFive;
	protected Button buttonSix;

	/**
	 * Sends a time-punch.
	 * 
	 * @param type
	 *            - Type of time punch
	 * @param data
	 *            Optional field data (pass null to ignore)
	 * 
	 * @throws Exception
	 */
	public static void sendTimePunch(int step, int type, StringBuffer data, boolean saveEmployees, String empNum, boolean ignoreRecordTime, boolean sendTime, boolean doNotSendGeo, String email_data_html, final String eventText) throws Exception
	{
		SetupSettings store = SetupSettings.getInstance();
		StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
		XmlBuilder.openTag(sb, "tsk");
		XmlBuilder.appendUser(sb, store.getInt("user_id"));

		// Keeps start times strictly increasing through the shared static
		// SetupSettings.lastTimeKey. For example, two punches within second 1000 get 1000 and then
		// 1001.
		int startTime = Utils.getCurrentSeconds();
		if (startTime <= SetupSettings.lastTimeKey)
		{
			SetupSettings.lastTimeKey = SetupSettings.lastTimeKey + 1;
			startTime = SetupSettings.lastTimeKey;
		}
		else
			SetupSettings.lastTimeKey = startTime;

		// Type 5 gets no "rt" element and no employee record update.
		if (type != 5)
		{
			XmlBuilder.addInt(sb, "rt", type);
			EmployeeStore empStore = EmployeeStore.getInstance();
			// Time-zone conversion on the checked time
			empStore.setRecord(empNum, type, Utils.addTimezoneOffset(startTime));
			if (saveEmployees)
			{
				empStore.getAllRecords();
				empStore.saveIfDirty();
			}
		}

		XmlBuilder.addInt(sb, "st", startTime);

		XmlBuilder.addLong(sb, "ti", -1);

		// When true, "sp" and "du" are left out; onClick passes false, so both are written.
		if (!ignoreRecordTime)
		{
			XmlBuilder.addInt(sb, "sp", startTime);
			XmlBuilder.addInt(sb, "du", -1);
		}
		// Null when fieldsToString found no values, so no "d" element is added.
		if (data != null)
			sb.append(data);

		XmlBuilder.closeTag(sb, "tsk");

		// A failed position refresh is only logged, so the punch is still posted.
		try
		{
			MainApp.getPositionManagerService().forceGetPos();
		}
		catch (Exception e)
		{
			Logger.error("sendTaskEx: MainApp.getPositionManagerService().forceGetPos(); == null");
		}

		MainApp.getHttpPosterService().postFull(MainApp.getServerUrl(), sb.toString(), false, null, "TimePunch: " + eventText, 7, email_data_html);
	}

	@Override
	public void onClick(View v)
	{
		String eventName = null;
		// onCreate assigns only tags 1 to 6, and each one matches a case below.
		int taskType = -1;
		switch (((Integer) v.getTag()))
		{
		case 1:
			// Break On
			taskType = 9;
			eventName = "On Break";
			break;
		case 2:
			// Clock In
			taskType = 7;
			eventName = "Clocked In";
			break;
		case 3:
			// Lunch On
			taskType = 13;
			eventName = "On Lunch";
			break;
		case 4:
			// Break Off
			taskType = 10;
			eventName = "Off Break";
			break;
		case 5:
			// Clock Out
			taskType = 8;
			eventName = "Clocked Out";
			break;
		case 6:
			// Lunch Off
			taskType = 14;
			eventName = "Off Lunch";
			break;

		default:
			break;
		}

		try
		{
			// With no fields defined, an error is shown and nothing is sent.
			if (fieldViews.length == 0)
			{
				UiHelper.showError(this, R.string.no_data_field_defined);
				return;
			}

			// The same seconds value is passed to both sendTimePunch and sendBinaryData.
			int step = Utils.getCurrentSeconds();

			// Validate all fields
			validateRequiredFields(0x3FF & fieldSet.requiredFlags, -1);
			// Java evaluates arguments left to right, so fieldsToString() sets employeeNumber
			// before that field is read in the same call.
			sendTimePunch(step, taskType, fieldsToString(), true, employeeNumber, false, false, false, fieldsToHtml(), eventName);
			sendBinaryData(step, false);

			resetFields();

			fieldViews[0].requestFocus();
			Toast.makeText(this, R.string.time_punch_sent, Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex)
		{
			// Exceptions whose message contains "no error" are dropped silently; all others are
			// shown to the user.
			if (!Utils.getErrorMessage(ex).contains("no error"))
			{
				UiHelper.showException(this, ex);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Before first setup, the main menu opens with this class as the "class" extra, and this
		// activity closes.
		if (!MainApp.firstSetupCompleted)
		{
			Intent i = new Intent(this, MainMenuActivity.class);
			i.putExtra("class", TimePunchActivity.class);
			startActivity(i);
			finish();
			return;
		}

		// Title
		setTitle(R.string.time_punch);

		// Fill fields from last sent set
		if (fieldSet == null)
		{
			// Uses the field set stored under id -1, or an empty FieldSet if none is found.
			fieldSet = FieldSetStore.getInstance().findById(-1L);
			if (fieldSet == null)
				fieldSet = new FieldSet();
		}
		// 0xFF_FFFF_FFFFL keeps the low 40 bits of each constraints value.
		initFields(fieldSet.fieldNames, null, fieldSet.constraints & 0xFF_FFFF_FFFFL, fieldSet.constraints2 & 0xFF_FFFF_FFFFL, new int[] { 30 }, 0x3FF & fieldSet.requiredFlags);

		buttonThree = (Button) findViewById(R.id.button_three);
		buttonFour = (Button) findViewById(R.id.button_four);
		buttonFive = (Button) findViewById(R.id.button_five);
		buttonSix = (Button) findViewById(R.id.button_six);

		buttonOne.setText(R.string.clock_in);
		buttonTwo.setText(R.string.break_on);
		buttonThree.setText(R.string.lunch_on);
		buttonFour.setText(R.string.clock_out);
		buttonFive.setText(R.string.break_off);
		buttonSix.setText(R.string.lunch_off);

		// Tags select the onClick case: button one is Clock In (2), button two Break On (1),
		// button four Clock Out (5) and button five Break Off (4).
		buttonOne.setTag(Integer.valueOf(2));
		buttonTwo.setTag(Integer.valueOf(1));
		buttonThree.setTag(Integer.valueOf(3));
		buttonFour.setTag(Integer.valueOf(5));
		buttonFive.setTag(Integer.valueOf(4));
		buttonSix.setTag(Integer.valueOf(6));

		buttonOne.setOnClickListener(this);
		buttonTwo.setOnClickListener(this);
		buttonThree.setOnClickListener(this);
		buttonFour.setOnClickListener(this);
		buttonFive.setOnClickListener(this);
		buttonSix.setOnClickListener(this);

		// The break buttons and lunch buttons are hidden in on/off pairs, so neither half of a
		// pair stays visible alone.
		if (settings.getInt("use_emp_break") == 0)
		{
			buttonTwo.setVisibility(View.GONE);
			buttonFive.setVisibility(View.GONE);
		}
		if (settings.getInt("use_emp_lunch") == 0)
		{
			buttonThree.setVisibility(View.GONE);
			buttonSix.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause()
	{
		// NFC foreground dispatch is active only while resumed, so it is turned off before
		// super.onPause.
		if (nfcAdapter != null)
		{
			nfcAdapter.disableForegroundDispatch(this);
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (nfcAdapter != null)
		{
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
		}
	}

	/**
	 * Dumps all input field data to a single string buffer.
	 * 
	 * @return StringBuffer with field data, or null if there is no data
	 */
	@Override
	protected StringBuffer fieldsToString()
	{
		// Every value is followed by a comma, and empty values leave an empty slot. For example,
		// fields "a", "", "b" give "a,,b," and padding to ten slots then gives "a,,b,,,,,,,".
		StringBuffer sb = new StringBuffer();
		int count = fieldViews.length;
		boolean hasData = false;
		int i;

		XmlBuilder.openTag(sb, "d");

		for (i = 0; i < count; i++)
		{
			String value;
			if (fieldViews[i].isDynamic)
				value = XmlBuilder.escape(fieldViews[i].getValue(true).trim());
			else
				value = XmlBuilder.escape(fieldViews[i].getText().trim());

			// The check runs for every field, even an empty one. If no index matches the setting,
			// the earlier value is kept.
			if (i == settings.getInt("emp_num_field"))
				employeeNumber = value;

			if (value.length() > 0)
			{
				sb.append(value);
				hasData = true;
			}
			sb.append(',');
		}

		// Returns before the "d" tag is closed, but employeeNumber has already been updated.
		if (!hasData)
			return null;

		// fill remaining fields with commas without text
		while (i < 10)
		{
			sb.append(',');
			i++;
		}

		// Drops the final comma, so ten or fewer fields always give exactly ten slots.
		sb.setLength(sb.length() - 1);

		XmlBuilder.closeTag(sb, "d");

		return sb;
	}
}
