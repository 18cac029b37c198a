package com.sollaren.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.store.SetupSettings;

/**
 * Dialog to choose the colour used in the editable image
 */
public class ColorPickerDialog extends Dialog
{
	/**
	 * Default constructor
	 * 
	 * @param context
	 * @param initialColor
	 */
	public ColorPickerDialog(Context context, int initialColor)
	{
		super(context);
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		OnColorChangedListener listener = new OnColorChangedListener()
		{

			public void onColorSelected(int color)
			{
				// The colour is stored both in ImageSketchView and in the "editimage_color" setting
				// before the dialog closes.
				ImageSketchView.setColor(color);
				SetupSettings.getInstance().updateInt("editimage_color", color);
				dismiss();				
			}
		};
				
		ColorWheelView wheel = new ColorWheelView(getContext(), listener, initialColor);
		setContentView(wheel);
		setTitle("Select Color");
	}
	
	public interface OnColorChangedListener
	{
		void onColorSelected(int color);
	}

	private int initialColor;
	
	private static class ColorWheelView extends View
	{
		private Paint ringPaint;
		private Paint centerPaint;
		private final int[] colors;
		private OnColorChangedListener colorListener;
		private boolean centerTouchActive;
		private boolean centerHighlighted;

		ColorWheelView(Context context, OnColorChangedListener colorListener,
				int color)
		{
			super(context);
			this.colorListener = colorListener;
			
			// Get an array of colors to enumerate all the hues to use to generate the wheel
			colors =
					new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
							0xFF000000, 0xFF444444,
							0xFFFFFFFF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00,
							0xFFFF0000 };
			// Create the shader using a sweep of all the colors
			SweepGradient shader = new SweepGradient(0, 0, colors, null);
			
			// Create a stroke (paint) to color the circle
			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The first and last entries of colors are equal, so the sweep closes without a seam.
			// The gradient centre (0, 0) matches the origin after the translate in onDraw.
			ringPaint.setShader(shader);
			ringPaint.setStyle(Paint.Style.STROKE);
			
			// Width of the "stroke", influences the area covered by the wheel
			ringPaint.setStrokeWidth(42);
			
			// Center paint is used to hold the selected colour
			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(color);
			centerPaint.setStrokeWidth(5);
		}

		private int interpolate(int start, int end, float unit)
		{
			return start + Math.round(unit * (end - start));
		}

		/**
		 * Example with these 10 colours (9 sections): unit 0.5 gives s = 4.5, i = 4, u = 0.5,
		 * which is halfway between colors[4] and colors[5].
		 */
		private int colorAt(int[] colors, float unit)
		{
			if (unit <= 0.0f)
			{
				return colors[0];
			}
			else if (unit >= 1.0f)
			{
				// This branch keeps i + 1 in range, because at unit 1 i would be the last index.
				return colors[colors.length - 1];
			}
			// Calculate number of sections and the range of unity for each one
			float s = unit * (colors.length - 1);
			// Get the lower section
			int i = (int) s;
			// Interpolate according to position
			float u = s - i; 
			// Get the two adjacent colours
			int c0 = colors[i];
			int c1 = colors[i + 1];
			// Interpolate each range
			int a = interpolate(Color.alpha(c0), Color.alpha(c1), u);
			int r = interpolate(Color.red(c0), Color.red(c1), u);
			int g = interpolate(Color.green(c0), Color.green(c1), u);
			int b = interpolate(Color.blue(c0), Color.blue(c1), u);
			// Return colour
			return Color.argb(a, r, g, b);
		}

		protected void onDraw(Canvas canvas)
		{
			// Geometry of the fixed 336 px square: centre at 168 and ring radius 168 - 21 = 147.
			// The 42 px stroke then spans 126 to 168 and touches the edge.
			final float rad = 168 - ringPaint.getStrokeWidth() * 0.5f;
			canvas.translate(168, 168);
			canvas.drawOval(new RectF(-rad, -rad, rad, rad), ringPaint);
			canvas.drawCircle(0, 0, 42, centerPaint);
			if (centerTouchActive)
			{
				// setAlpha changes the paint colour, so the colour is saved and restored and the
				// style is set back to FILL for the next frame.
				int color = centerPaint.getColor();
				centerPaint.setStyle(Paint.Style.STROKE);
				if (centerHighlighted)
				{
					centerPaint.setAlpha(0xff);
				}
				else
				{
					centerPaint.setAlpha(0x80);
				}
				canvas.drawCircle(0, 0,
						42 + centerPaint.getStrokeWidth(),
						centerPaint);

				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(color);
			}
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Fixed pixel size that ignores the specs; all the touch and draw geometry assumes
			// this 336 square.
			setMeasuredDimension(336, 336);
		}
		
		public boolean onTouchEvent(MotionEvent event)
		{
			// Get the touch location and subtract (168, 168) to move the reference point 
			// to the center of the wheel (i.e. the component size / 2)
			float x = event.getX() - 168;
			float y = event.getY() - 168;
			
			// Pythagorean theorem to check if the click was in the circle
			boolean inCenter = Math.sqrt(x * x + y * y) <= 42.0;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// A down outside the centre falls through to ACTION_MOVE, so the first touch
					// already picks a colour.
					centerTouchActive = inCenter;
					if (inCenter)
					{
						centerHighlighted = true;
						invalidate();
						break;
					}
				case MotionEvent.ACTION_MOVE:
					if (centerTouchActive)
					{
						if (centerHighlighted != inCenter)
						{
							centerHighlighted = inCenter;
							invalidate();
						}
					}
					else
					{
						// atan2 gives -π..π, so hue is -0.5..0.5, and negatives get +1 to map to
						// 0..1. Screen y grows downward, so straight below the centre gives 0.25.
						// Any point outside the centre picks a hue, even beyond the ring.
						final float hue = (float) Math
								.atan2(y, x) / (float) (2.0f * Math.PI);
						float unity = hue < 0.0f ? hue + 1.0f : hue;
						// Get the pixel color at point
						int color = colorAt(colors, unity);
						// Set the color
						centerPaint.setColor(color);
						// Update center image
						invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					// Selection needs the touch to start and end inside the centre. Leaving the
					// centre and coming back still selects.
					if (centerTouchActive)
					{
						if (inCenter)
						{
							colorListener
									.onColorSelected(centerPaint
											.getColor());
						}
						centerTouchActive = false;
						invalidate();
					}
					break;
			}
			return true;
		}
	}
}
