/*
 * A button that draws a bitmap next to its label, or in place of it, and reports clicks to one
 * ItemActionListener as action 0 and long clicks as action 5. The label width is measured once in
 * the constructor and drives both drawing and measuring. With a label, the image sits to the left
 * of the centred text. Without one, the button sizes itself around the image.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.ui.UiHelper;

import com.sollaren.mcomet2.R;

public class ImageTextButton extends Button implements View.OnClickListener, View.OnLongClickListener {
    private ItemActionListener listener = null;
    private Bitmap image = null;
    /**
     * Pixel width of the label at construction; a later setText does not update it.
     */
    private int textWidth;
    private int horizontalPadding = 0, verticalPadding = 0;

    public ImageTextButton(Context context, String text, int imageId) {
        this(context, text, imageId, true);
    }

    public void onClick(View view) {
        if (listener != null)
            listener.onAction(this, 0);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {
            int ph = getHeight();
            int pw = getWidth();

            int cy = (ph - image.getHeight()) / 2;
            int cx;

            if (textWidth > 0)
                cx = (pw - textWidth) / 2 - image.getWidth() - UiHelper.pxToDp(10);
            else
                cx = (pw - image.getWidth()) / 2;

            canvas.drawBitmap(image, cx, cy, null);
        }
    }

    public boolean onLongClick(View view) {
        if (listener != null)
            listener.onAction(this, 5);

        // Returning true consumes the long press, so no click action follows it.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ((textWidth == 0) && (image != null)) {
            horizontalPadding = UiHelper.pxToDp(24);
            verticalPadding = UiHelper.pxToDp(24);
            // Only buttons with an image and no label take this path, and the size ignores the
            // parent's measure specs.
            setMeasuredDimension(image.getWidth() + horizontalPadding * 2, image.getHeight() + verticalPadding * 2);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setFieldChangeListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public ImageTextButton(Context context, String text, int imageId, boolean expand) {
        super(context);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(expand ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (text.length() == 0)
            lp.rightMargin = UiHelper.pxToDp(5);

        setLayoutParams(lp);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bkgnd_button_selector));

        // A positive imageId must name a bitmap drawable, since it is cast to BitmapDrawable.
        if (imageId > 0)
            image = ((BitmapDrawable) context.getResources().getDrawable(imageId)).getBitmap();

        setText(text);
        setClickable(true);
        setLongClickable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);

        textWidth = (int) getPaint().measureText(getText().toString());
    }

}
