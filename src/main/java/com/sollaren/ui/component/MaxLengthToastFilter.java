/*
 * Caps text length like LengthFilter and shows a toast near the top of the screen when an edit is
 * cut or starts at the limit. The toast appears once per run of such edits, and an accepted edit
 * before the limit rearms it.
 */
package com.sollaren.ui.component;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import app.ui.UiHelper;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

public class MaxLengthToastFilter extends InputFilter.LengthFilter {
    private boolean toastShown = false;
    private int maxLength;

    public MaxLengthToastFilter(int max) {
        super(max);
        maxLength = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // null means the edit fits unchanged.
        CharSequence sequence = super.filter(source, start, end, dest, dstart, dend);

        if (dstart >= maxLength || sequence != null) {
            if (!toastShown) {
                toastShown = true;

                Toast toast = Toast.makeText(MainApp.getAppContext(), R.string.field_full, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, UiHelper.pxToDp(100));
                toast.show();
            }
        } else
            toastShown = false;

        return sequence;
    }
}
