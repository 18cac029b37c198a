/*
 * A compound input that shows a date field, a time field or both inside a RelativeLayout, and lets
 * the user change them only through picker dialogs. The mode decides which fields exist: 2 gives a
 * date field, 3 a time field, and 4 both. Taps, touches and clicks open an AlertDialog with a
 * DatePicker or TimePicker. Confirming writes currentValue, refreshes both texts and marks the
 * value as set and dirty. setDate and getDate convert between the caller's value and currentValue
 * by subtracting and re-adding the local zone offset for that day, and both use Long.MIN_VALUE to
 * mean no value. The casts to Activity require the view to be built with an Activity context.
 */
package com.sollaren.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import app.ui.UiHelper;
import app.ui.input.CharacterFilter;
import app.ui.input.FilteredEditText;

import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeField extends RelativeLayout implements ItemActionListener {
    /**
     * The edited instant, shown through dateFormat and timeFormat. It starts as the construction
     * time and is still read by the picker and HTML getters when hasValue is false.
     */
    private long currentValue = System.currentTimeMillis();
    private DateFormat dateFormat = null;
    private DateFormat timeFormat = null;
    /**
     * Set only when a picker dialog is confirmed, so values loaded through setDate do not count as
     * user edits. Callers clear it with setDirty.
     */
    private boolean dirty = false;
    /**
     * False until setDate or a confirmed picker stores a value. When false, getDate returns
     * Long.MIN_VALUE and the pickers open at the current time.
     */
    private boolean hasValue = false;
    private ItemActionListener listener = null;
    private int mode;
    /**
     * Guards against several dialogs opening at once. The touch listeners fire on every touch
     * event and also let the click through, so one tap can call a show method more than once.
     */
    private boolean pickerOpen = false;
    private FilteredEditText timeField;
    private FilteredEditText dateField;
    /**
     * The constructor's date, restored by reset when it is positive.
     */
    private long defaultDate;
    
    /**
     * Pass mode 2, 3 or 4 to get visible fields; other modes add no text field. A date of zero or
     * less leaves the placeholder hints showing and hasValue false.
     */
    public DateTimeField(Context context, long date, int mode) {
        super(context);
        this.mode = mode;
        this.defaultDate = date;
        this.dateFormat = DateFormat.getDateInstance();
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A tap on the surrounding layout opens the date picker first when there is one, and
        // otherwise the time picker.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (DateTimeField.this.dateField != null) {
                    DateTimeField.this.dateField.requestFocus();
                    DateTimeField.this.showDatePicker();
                } else if (DateTimeField.this.timeField != null) {
                    DateTimeField.this.timeField.requestFocus();
                    DateTimeField.this.showTimePicker();
                }
            }
        });

        // A long press clears the value even when a default date exists, because resetDate
        // receives true.
        setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                view.requestFocus();
                DateTimeField.this.resetDate(true);
                return true;
            }
        });

        if (mode == 3 || mode == 4) {
        	timeField = new FilteredEditText(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            timeField.setLayoutParams(params);
            // Both fields use the same CharacterFilter and a transparent background, so the
            // layout's own background shows the focus state.
            timeField.setFilter(new CharacterFilter((byte) 0));
            timeField.setBackgroundResource(R.color.transparent);
            timeField.setTextSize(18F);
            timeField.setHint("[Time]");
            timeField.setSingleLine();
            // Id 1 is the anchor that the date field's LEFT_OF rule points at in mode 4, placing
            // the date to the left of the time.
            timeField.setId(1);
            timeField.setFieldChangeListener(this);
            timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        DateTimeField.this.setFocused(true);
                    } else if ((DateTimeField.this.dateField == null) || (!DateTimeField.this.dateField.isFocused())) {
                        DateTimeField.this.setFocused(false);
                    }
                }
            });
            timeField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        	    	DateTimeField.this.showTimePicker();
                }
            });
            // Returns false so the event still reaches the click listener. The pickerOpen check
            // absorbs the repeated calls.
            timeField.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
        	    	DateTimeField.this.showTimePicker();
        	    	return false;
                }
            });
        	addView(timeField);
        }

        if (mode == 2 || mode == 4) {
        	dateField = new FilteredEditText(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // In mode 4 the date is laid out to the left of view id 1, which is the time field.
            if (mode == 2) params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // DATE - align to right
            else params.addRule(RelativeLayout.LEFT_OF, 1); // DATE - align with time field
            dateField.setLayoutParams(params);
            dateField.setFilter(new CharacterFilter((byte) 0));
            dateField.setBackgroundResource(R.color.transparent);
            dateField.setTextSize(18F);
            dateField.setHint("[Date]");
            dateField.setSingleLine();
            dateField.setFieldChangeListener(this);
            dateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        DateTimeField.this.setFocused(true);
                    } else if ((DateTimeField.this.timeField == null) || (!DateTimeField.this.timeField.isFocused())) {
                        DateTimeField.this.setFocused(false);
                    }
                }
            });
            dateField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	DateTimeField.this.showDatePicker();
                }
            });
            dateField.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                	DateTimeField.this.showDatePicker();
                	return false;
                }
            });
            addView(dateField);
        }

        // Applies the unfocused background and black text before any value is set.
        setFocused(false);
        if (date > 0) {
            setDate(date);
        }
    }

    /**
     * Opens on currentValue when a value exists, otherwise on now. The chosen day is applied only
     * when the Set button is pressed.
     */
    private void showDatePicker(){
    	if (pickerOpen) return;
    	pickerOpen = true;
        final Calendar calendar = Calendar.getInstance();
        if (!hasValue) {
        	currentValue = System.currentTimeMillis();
        }
        calendar.setTimeInMillis(currentValue);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.date_picker, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // The change listener is empty because the picker's year, month and day are read back only
        // in the positive handler.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
			}
		});

		new AlertDialog.Builder(getContext())
        .setView(view)
        .setTitle(R.string.set_date)
        .setPositiveButton(getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Rebuilds from currentValue so the time of day stays as stored, and only the
                    // date parts are replaced.
                    calendar.setTimeInMillis(currentValue);
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    // With date only, the time is forced to midnight. For example, picking 5 March
                    // stores 5 March 00:00 with seconds zeroed.
                    if (mode == 2) {
                    	calendar.set(Calendar.HOUR_OF_DAY, 0);
                    	calendar.set(Calendar.MINUTE, 0);
                    }
                    calendar.set(Calendar.SECOND, 0);
                    currentValue = calendar.getTimeInMillis();
                    updateDateField();
                    updateTimeField();
                    dirty = true;
                    hasValue = true;
                } catch (Exception e) {
                    // A failure anywhere in the update shows an error dialog and leaves hasValue
                    // and dirty unchanged. pickerOpen is still cleared afterwards.
                    UiHelper.showError((Activity) DateTimeField.this.getContext(), R.string.invalid_date);
                    Logger.debug("showDatePicker(): " + e.getMessage());
                }
                pickerOpen = false;
            }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickerOpen = false;
		        // Cancel also hides the soft keyboard, which focusing a text field may have
		        // raised.
		        UiHelper.setKeyboardVisible((Activity) DateTimeField.this.getContext(), false);
            }
        })
        // The back key or a tap outside closes the dialog without a button.
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickerOpen = false;
            }
        })
        .show();
    }
    
    /**
     * Focusing either inner field hides the soft keyboard, since input comes from the pickers.
     * Focus switches the background to the selected drawable with white text, and unfocus returns
     * to the normal drawable with black text.
     */
    private void setFocused(boolean focused) {
        if (focused) {
	        UiHelper.setKeyboardVisible((Activity) getContext(), false);
        }
        setBackgroundResource(focused ? R.drawable.bkgnd_edit_text_selected : R.drawable.bkgnd_edit_text_normal);
        int txtColor = focused ? getContext().getResources().getColor(R.color.white) : getContext().getResources().getColor(R.color.black_100);
        if (dateField != null) {
        	dateField.setTextColor(txtColor);
        }
        if (timeField != null) {
        	timeField.setTextColor(txtColor);
        }
    }
    
    /**
     * Mirrors showDatePicker. Only the hour and minute change, and the date part of currentValue
     * is kept.
     */
    private void showTimePicker() {
    	if (pickerOpen) return;
    	pickerOpen = true;
        final Calendar calendar = Calendar.getInstance();
        if (!hasValue) {
        	currentValue = System.currentTimeMillis();
        }
        calendar.setTimeInMillis(currentValue);
        
		View view = LayoutInflater.from(getContext()).inflate(R.layout.time_picker, null);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		});
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // The picker is shown in 12-hour form. getCurrentHour still returns 0–23, which matches
        // HOUR_OF_DAY.
        timePicker.setIs24HourView(Boolean.FALSE);
        
        new AlertDialog.Builder(getContext())
        .setView(view)
        .setTitle(R.string.set_time)
        .setPositiveButton(getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    calendar.setTimeInMillis(currentValue);
                    // Both getters return Integer, which is unboxed here when the calendar is set.
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    calendar.set(Calendar.SECOND, 0);
                    currentValue = calendar.getTimeInMillis();
                    updateDateField();
                    updateTimeField();
                    dirty = true;
                    hasValue = true;
                } catch (Exception e) {
                    UiHelper.showError((Activity) DateTimeField.this.getContext(), R.string.invalied_time);
                    Logger.debug("showTimePicker(): " + e.getMessage());
                }
                pickerOpen = false;
            }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickerOpen = false;
		        UiHelper.setKeyboardVisible((Activity) DateTimeField.this.getContext(), false);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickerOpen = false;
            }
        }).show();
    }
    
    /**
     * Each update is a no-op when its field does not exist for this mode. This lets callers always
     * refresh both fields.
     */
    private void updateDateField() {
        if (dateField != null) {
            final Calendar dateTime = Calendar.getInstance();
            dateTime.setTimeInMillis(currentValue);
            Logger.debug("Hartley:CustomDateTimeField.updateDateField() - dateTime.getTime()="+String.valueOf(dateTime.getTime().getTime()));
        	dateField.setText(dateFormat.format(dateTime.getTime()));
        }
    }
    
    private void updateTimeField() {
        if (timeField != null) {
            final Calendar dateTime = Calendar.getInstance();
            dateTime.setTimeInMillis(currentValue);
            Logger.debug("Hartley:CustomDateTimeField.updateTimeField() - dateTime.getTime()="+String.valueOf(dateTime.getTime().getTime()));
            timeField.setText(timeFormat.format(dateTime.getTime()));
        }
    }
    
    /**
     * Both inner fields report to this object, which forwards their events to the listener from
     * setFieldChangeListener. Nothing is forwarded while no listener is set.
     */
    @Override
    public void onAction(View view, int which) {
        if (listener != null) {
        	listener.onAction(view, which);
        }
    }
    
    /**
     * Adds the zone offset back, undoing setDate. In UTC+1, setDate(1000000000000) stores
     * 999996400000, and getDate returns 1000000000000 again when both days have the same offset.
     */
    public long getDate() {
    	long value = Long.MIN_VALUE;
        if (hasValue) {
        	Logger.debug("Hartley:CustomDateTimeField.getDate() - currentValue="+String.valueOf(currentValue));
        	Calendar dateTime = Calendar.getInstance();
        	dateTime.setTimeInMillis(currentValue);
        	long dt = dateTime.getTimeInMillis() + getLocalOffset(dateTime);
        	Logger.debug("Hartley:CustomDateTimeField.getDate() - dateTime.getTimeInMillis()="+String.valueOf(dateTime.getTimeInMillis()));
        	Logger.debug("Hartley:CustomDateTimeField.getDate() - getLocalOffset(dateTime)="+String.valueOf(getLocalOffset(dateTime)));
        	Logger.debug("Hartley:CustomDateTimeField.getDate() - dt="+String.valueOf(dt));
        	// In time-only mode the result is milliseconds since midnight, rounded down to whole
        	// minutes. For example, dt = 3·86400000 + 3723456 becomes 3723456, then 3720000, which
        	// is 01:02.
        	if (mode == 3) {
        		// time only: keep the time of day, truncated to whole minutes
        		dt %= 86400000L;
        		dt -= dt % 60000;
        		Logger.debug("Hartley:CustomDateTimeField.getDate() - dt(time)="+String.valueOf(dt));
        	}
        	value = dt;
        }
    	Logger.debug("Hartley:CustomDateTimeField.getDate() - value="+String.valueOf(value));
        return value;
    }

    // Offset of the calendar's time zone from UTC on the calendar's date
    private long getLocalOffset(final Calendar cal) {
    	final TimeZone localTimeZone = cal.getTimeZone();
    	Logger.debug("Hartley:CustomDateTimeField.getLocalOffset() - localTimeZone="+localTimeZone.getDisplayName());
    	Logger.debug("Hartley:CustomDateTimeField.getLocalOffset() - useDaylightTime()="+String.valueOf(localTimeZone.useDaylightTime()));
    	Logger.debug("Hartley:CustomDateTimeField.getLocalOffset() - getDSTSavings()="+String.valueOf(localTimeZone.getDSTSavings()));
    	Logger.debug("Hartley:CustomDateTimeField.getLocalOffset() - getRawOffset()="+String.valueOf(localTimeZone.getRawOffset()));
    	// Asks for the offset at millisecond 0 of the calendar's day, so a whole day uses its
    	// midnight offset, including any daylight saving in force then.
    	long offset = localTimeZone.getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), 0);
    	Logger.debug("Hartley:CustomDateTimeField.getLocalOffset() - offset="+String.valueOf(offset));
    	return offset;
    }
    
	/**
	 * Formats currentValue even when hasValue is false. Returns null only when this mode has no
	 * date field.
	 */
	public String getDateFieldHTML() {
        if (dateField != null) {
            final Calendar dateTime = Calendar.getInstance();
            dateTime.setTimeInMillis(currentValue);
        	return dateFormat.format(dateTime.getTime());
        }
		return null;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Same as getDateFieldHTML, but uses the short time format and the time field.
	 */
	public String getTimeFieldHTML() {
        if (timeField != null) {
            final Calendar dateTime = Calendar.getInstance();
            dateTime.setTimeInMillis(currentValue);
        	return timeFormat.format(dateTime.getTime());
        }
		return null;
	}

	public void reset() {
    	resetDate(false);
    }

	/**
	 * Without a usable default, or when ignoreDefault is true, the field text is replaced by the
	 * bracketed placeholders and hasValue is cleared. currentValue is left as it was, but the next
	 * picker opens at the current time.
	 */
	public void resetDate(boolean ignoreDefault) {
    	if ((defaultDate > 0) && (!ignoreDefault)) {
    		setDate(defaultDate);
    	} else {
	        if (mode == 3 || mode == 4) {
	        	timeField.setTextEx("[Time]");
	        }
	        if (mode == 2 || mode == 4) {
	        	dateField.setTextEx("[Date]");
	        }
	        hasValue = false;
    	}
    }

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Long.MIN_VALUE clears the field, matching what getDate returns for no value. Any other value
	 * is shifted by the day's zone offset, displayed and marked as set without touching dirty.
	 */
	public void setDate(long value) {
		Logger.debug("Hartley:CustomDateTimeField.setDate() - value="+String.valueOf(value));
        if (value == Long.MIN_VALUE) {
            resetDate(true);
        } else {
            final Calendar dateTime = Calendar.getInstance();
            dateTime.setTimeInMillis(value);
            currentValue = dateTime.getTimeInMillis() - getLocalOffset(dateTime);
        	Logger.debug("Hartley:CustomDateTimeField.setDate() - dateTime.getTimeInMillis()="+String.valueOf(dateTime.getTimeInMillis()));
        	Logger.debug("Hartley:CustomDateTimeField.setDate() - getLocalOffset(dateTime)="+String.valueOf(getLocalOffset(dateTime)));
        	Logger.debug("Hartley:CustomDateTimeField.setDate() - currentValue="+String.valueOf(currentValue));
            updateDateField();
            updateTimeField();
            hasValue = true;
        }
    }

    public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * A second call replaces the earlier listener, and null stops forwarding.
	 */
	public void setFieldChangeListener(ItemActionListener value) {
		listener = value;
	}

}
