package com.sollaren.ui.component;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Multi-line field that marks itself dirty and notifies changeListener on edits. setTextEx fills
 * it from code without either effect.
 */
public class FieldEditText extends EditText {
	
	/**
	 * The listener notified when the text changes
	 */
	protected ItemActionListener changeListener = null;
	
	/**
	 * Para saber si ha habido cambios sobre la propiedad "text".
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
	public FieldEditText(Context context) {
		super(context);
		
		// Allow multiple lines
		this.setSingleLine(false);
	}

	public boolean isEmpty() {
		String text = null;

		if (this.getText() != null) {
			text = this.getText().toString();
		}
		
		return text == null || text.trim().length() == 0;
	}
	
	/**
	 * Flag para saber si el valor es diferente al que teníamos inicialmente en el cliente.
	 */
	public boolean isDirty() {
		return this.dirty;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// Replace the IME action with DONE when it shares bits with DONE
		int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
		// IME_ACTION_DONE has more than one bit, so any action sharing one of them is replaced.
		// The XOR removes exactly the action bits, because they were taken from imeOptions.
		if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
			outAttrs.imeOptions ^= imeActions;
			outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}
		// Clear the no-enter-action flag
		if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
			// Multi-line fields get this flag by default. Clearing it lets the enter key send the
			// action instead of a newline.
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		return connection;
	}
	
	/**
	 * Called on every text change.
	 */
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int after)
	{
		super.onTextChanged(text, start, before, after);
		
		/* If the replaced and the new lengths are the same, nothing is reported.
		 * suppressListener skips the notification while the text is set from code.
		 */
        if (before != after && !this.suppressListener)
		{
        	// dirty is only ever set true here. Clearing it is left to callers of setDirty.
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
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
	
	/**
	 * Sets the listener notified on text changes
	 * @param listener
	 */
	public void setFieldChangeListener(ItemActionListener listener) {
		this.changeListener = listener;
	}
	
	public void setText(String text)
	{
		super.setText(text);
		// text must be non-null. The cursor goes to its end.
		int position = text.length();
		this.setSelection(position, position);
	}
	
	/**
	 * Sets the text without notifying the listener.
	 * @param text
	 */
	public void setTextEx(String text)
	{
		this.suppressListener = true; 
		this.setText(text);
		int position = text.length();
		this.setSelection(position, position);
		// Reset after the call so later user edits notify again.
		this.suppressListener = false;
	}
}
