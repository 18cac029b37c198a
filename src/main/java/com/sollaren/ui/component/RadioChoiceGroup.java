/*
 * Builds a radio group with one button per choice string and keeps track of the chosen position
 * itself. Each button's id equals its index, so the ids the group reports, the ids passed to
 * check() and the positions read with getChildAt all agree. Code selects a choice through
 * setSelectedIndex, which mutes the check callback. A user selection goes through
 * onCheckedChanged, which records the index, marks the group dirty and notifies the listener. The
 * selected value is either the button text or that text looked up in valueMap.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollaren.mcomet2.R;
import app.ui.UiHelper;

import java.util.Hashtable;
import java.util.Vector;

public class RadioChoiceGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

	private boolean dirty = false;
	private int selectedIndex = -1; 
	private int defaultIndex = -1;
	private boolean ignoreCheckEvents = false;
	private ItemActionListener listener;
	public Hashtable valueMap;
	private RadioButton lastButton; 
	
	public RadioChoiceGroup(Context context, Vector<String> choices, String defaultValue, Hashtable valueMap) {
		super(context);

		initLayout();
		
		this.valueMap = valueMap;

		int index = -1;
		
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		params.setMargins(0, UiHelper.pxToDp(2), 0, UiHelper.pxToDp(2));
	  	int textColor = context.getResources().getColor(R.color.black_100);
		
		for (int i = 0; i < choices.size(); i++) {
			lastButton = new RadioButton(context);
			String choice = choices.elementAt(i);

			lastButton.setLayoutParams(params);
			lastButton.setTextColor(textColor);
			lastButton.setText(choice);
			// The id doubles as the index, which onCheckedChanged stores directly as selectedIndex
			// and getSelectedValue passes to getChildAt.
			lastButton.setId(i);
			
			// The loop does not break, so when several choices equal defaultValue the last one
			// becomes the default. With no match the index stays -1 and no button is checked.
			if (choice.equals(defaultValue)) {				
				index = i;
			}
				
			addView(lastButton);
		}
				
		setSelectedIndex(index);
		defaultIndex = index;
	}


	private void initLayout() {
		setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT));
    	setOnCheckedChangeListener(this);
	}
	
	/**
	 * Returns the currently selected value
	 * @param rawValue if true, the button text is returned instead of the mapped value
	 * @return The currently selected value
	 */
	public String getSelectedValue(boolean rawValue) {
		if (getSelectedIndex() == -1) {
			return "";
		}
		else if (rawValue || valueMap == null) {
			return ((RadioButton)this.getChildAt(getSelectedIndex())).getText().toString(); 
		}
		else {
			// display the mapped value
			Object mappedValue = valueMap.get(((RadioButton)this.getChildAt(getSelectedIndex())).getText().toString());
			// A button text with no entry in valueMap yields an empty string rather than null.
			if (mappedValue == null) {
				return "";
			}
			else {
				return (String)mappedValue;
			}
		}
	}

	public boolean isDirty() {
		return dirty;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		if (!ignoreCheckEvents) {
			selectedIndex = checkedId;
			setDirty(true);		
			if (listener != null) {
				listener.onAction(this, checkedId);
			}
		}
	}

	public void reset() {
		// empty on purpose
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Sets the listener notified when the selection changes
	 * @param listener
	 */
	public void setFieldChangeListener(ItemActionListener listener) {
		this.listener = listener;
	}	

	public void setSelectedIndex(int selectedIndex) {
		// Muting check events stops a selection made by code from setting dirty or calling the
		// listener.
		ignoreCheckEvents = true;
		this.selectedIndex = selectedIndex;
		check(selectedIndex);
		ignoreCheckEvents = false;
	}
	
	public void setSelectedItem(String text) {
		if (text.length() == 0) {
			setSelectedIndex(defaultIndex);
		} else {
			// The first button whose text matches wins, and text that matches no button leaves the
			// selection unchanged.
			for (int i = 0; i < this.getChildCount(); i++) {
				RadioButton button = (RadioButton)this.getChildAt(i);
				if (button.getText().toString().equals(text)) {
					setSelectedIndex(i);
					return;
				}
			}
		}
	}
}
