/*
 * An edit field set to fill its parent's width, with its own background, that can switch to masked
 * password entry. A CharacterFilter is installed as its key listener, which restricts input and
 * sets the keyboard type.
 */
package app.ui.input;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.FieldEditText;

public class FilteredEditText extends FieldEditText {

	public FilteredEditText(Context context) {
		super(context);

		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setBackgroundResource(R.drawable.bkgnd_edit_text_selector);
	}

	public void setPasswordMode() {
		// Masks input and keeps the IME from opening its full-screen extracted editor, which would
		// show the text.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	public void setFilter(CharacterFilter filter) {
		// Installed as key listener, so the filter's getInputType decides the keyboard.
		setKeyListener(filter);
	}

	public void setFilter(FilterListener filter) {
	}

	/**
	 * @return true when the field holds no text
	 */
	public boolean isValid() {
		return isEmpty();
	}
}
