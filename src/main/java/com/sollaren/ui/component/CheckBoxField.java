package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sollaren.mcomet2.R;

/**
 * Checkbox that marks itself dirty and notifies changeListener when its state changes.
 * setCheckedEx changes the state silently.
 */
public class CheckBoxField extends CheckBox
       implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * The listener notified when the checked state changes
	 */
	private ItemActionListener changeListener = null;
	
	/**
	 * Para saber si ha habido cambios sobre el estado del checkbox.
	 */
	private boolean dirty = false;
	
	/**
	 * To disable the action at field change (initializations).
	 */
	private boolean suppressListener = false;

	/**
	 * Default constructor
	 * @param context
	 */
	public CheckBoxField(Context context, String label) {
		super(context);
		this.setText(label);
		this.setTextColor(context.getResources().getColor(R.color.black_100));
		// Listens to itself, so every state change, by the user or by code, passes through
		// onCheckedChanged.
		this.setOnCheckedChangeListener(this);		
	}
	
	/**
	 * Flag para saber si el valor es diferente al que teníamos inicialmente en el cliente.
	 */
	public boolean isDirty() {
		return this.dirty;
	}
	
	/**
	 * Conveniencia para saber el valor del checkbox
	 * @return
	 */
	public boolean getChecked() {
		return this.isChecked();
	}
	
	public String getLabel() {
		return this.getText().toString();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!this.suppressListener)
		{
			// dirty is only set true here and is cleared only through setDirty.
			this.setDirty(true);
			if (this.changeListener != null)
			{
				this.changeListener.onAction(this, 0);
			}
		}
	}
	
	/**
	 * Setter for the "dirty" property.
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Sets the listener notified on changes
	 * @param listener
	 */
	public void setFieldChangeListener(ItemActionListener listener) {
		this.changeListener = listener;
	}
	
	public void onFieldReset()
	{
		
	}
	
	/**
	 * To enable highlight
	 */
	public void setBold(boolean bold)
	{
		if (bold)
		{
			this.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			this.setTypeface(null, Typeface.NORMAL);
		}
		
		this.setText(this.getText());
	}
	
	/**
	 * Cambia el estado sin avisar al listener.
	 * @param val
	 */
	public void setCheckedEx(boolean val)
	{
		// The flag covers only this one setChecked call and is reset afterwards, so later taps
		// notify again.
		this.suppressListener = true;
		this.setChecked(val);
		this.suppressListener = false;
	}

	
}
