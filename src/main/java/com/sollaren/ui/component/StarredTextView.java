/*
 * Label text view with black text, an optional left margin and linkified text. applyStarStyle
 * stretches it to full width with small side margins and puts a star icon at its right end. The
 * width helpers measure the text as this view's paint would draw it.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.mcomet2.R;
import com.sollaren.util.Utils;

import app.ui.UiHelper;

public class StarredTextView extends TextView {
    public StarredTextView(Context context, String text) {
        this(context, text, 0);
    }

    public static int labelWidthOf(Context context, String text) {
        // Builds a throwaway view holding the text only to measure it; the view is never attached.
        return new StarredTextView(context, text).getLabelWidth();
    }

    public void applyStarStyle() {
        Drawable starIcon = this.getResources().getDrawable(R.drawable.icon_star);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both side margins come from UiHelper.pxToDp(5).
        lps.rightMargin = UiHelper.pxToDp(5);
        lps.leftMargin = UiHelper.pxToDp(5);
        setLayoutParams(lps);
        setCompoundDrawablesWithIntrinsicBounds(null, null, starIcon, null);
    }

    public int getLabelWidth() {
        TextPaint paint = this.getPaint();
        // Pixel width of the text with the view's current paint, truncated to an int; padding and
        // drawables are not included.
        return (int) paint.measureText(getText().toString());
    }

    public StarredTextView(Context context, String text, int leftMargin) {
        super(context);
        setTextColor(getContext().getResources().getColor(R.color.black_100));
        setText(text);
        // Layout params are set only for a positive margin; otherwise the view takes whatever
        // params its parent gives it.
        if (leftMargin > 0) {
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps.leftMargin = leftMargin;
            setLayoutParams(lps);
        }
        Utils.linkifyTextView(this);
    }
}
