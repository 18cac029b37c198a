/*
 * Draws a plain horizontal divider. The view takes no clicks or focus, is measured to a fixed
 * height of UiHelper.pxToDp(10), and paints a 2-pixel dark line and then a white hairline across
 * its full canvas width.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sollaren.mcomet2.R;
import app.ui.UiHelper;

public class DividerView extends View {
	private Paint linePaint;
	private Paint backgroundPaint;
	
	public DividerView(Context context) {
		super(context);
		initPaints();
	}
	
	private final void initPaints() {
		// The divider takes no touch or focus, so input passes to the views around it.
		setClickable(false);
		setFocusable(false);
		
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(2f);
		linePaint.setColor(this.getContext().getResources().getColor(R.color.black_35));
		
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeWidth(0f);
		backgroundPaint.setColor(this.getContext().getResources().getColor(R.color.white));		
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    float yMiddle = UiHelper.pxToDp(10);
	    float xStart = 0;
	    float xEnd = canvas.getWidth();

	    canvas.drawLine(xStart, yMiddle, xEnd, UiHelper.pxToDp(10), linePaint);
	    canvas.drawLine(xStart, UiHelper.pxToDp(10), xEnd, UiHelper.pxToDp(10), backgroundPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The height is the same UiHelper.pxToDp(10) value that onDraw uses as the y of both
	    // lines.
	    setMeasuredDimension(widthMeasureSpec, UiHelper.pxToDp(10));
	}
}
