package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import app.ui.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A touch drawing surface. Strokes go into an off-screen bitmap that onDraw copies to the screen.
 */
public class SignatureView extends View {
	int lastX;
	int lastY;

	// Device drawing canvas bitmap
	Bitmap bitmap = null;
	
	// Image store canvas reference
	Canvas drawCanvas;
	
	// The paint to use for strokes in the signature
	final Paint strokePaint;
	
	// A boolean indicating whether or not there have been any strokes drawn yet
	boolean hasStrokes = false;
	
	// Dimensions of the drawing surface
	private int viewHeight = 0, viewWidth = 0;

	public SignatureView(Context context) {
		super(context);
		
		// create a paint object to use for the strokes, add antialiasing/dithering
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		strokePaint.setColor(Color.BLACK);
	
		// Stroke width depends on the screen density
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
        int strokeWidth;
            strokeWidth = 8;
        switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			strokeWidth = 6;
			break;
			
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
		case DisplayMetrics.DENSITY_XXXHIGH:
			strokeWidth = 12;
			break;
			
		default:
			break;
		}
        strokePaint.setStrokeWidth(UiHelper.pxToDp(strokeWidth));
		
		// -1 marks that there is no previous point to join.
		lastX = -1;		
	}
	
	public void createBitmap() {
		// Every size change replaces the bitmap with a blank white one and clears hasStrokes.
		// RGB_565 has no alpha, so the surface is always opaque.
		if (viewWidth > 0 && viewHeight > 0) {
			hasStrokes = false;	
			Bitmap newBitMap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitMap);
			if (bitmap != null) {
				newCanvas.drawBitmap(newBitMap, 0, 0,null);
				invalidate();
			}
			bitmap = newBitMap;
			drawCanvas = newCanvas;
			newCanvas.drawColor(Color.WHITE);
		}
	}
	
	public void appendImage(Bitmap topImage) {
		// Create a new bitmap holding the top image above the signature, surrounded by padding.
		final int padding = 6;
		// top and bottom padding, plus top and bottom images
		final int height = (2 * padding) + topImage.getHeight() + bitmap.getHeight();
		// left and right padding plus the signature width
		final int width = (2 * padding) + bitmap.getWidth();
		final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		
		Bitmap appendedBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
		Canvas canvas = new Canvas(appendedBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, padding, (2 * padding) + topImage.getHeight(), null);
		canvas.drawBitmap(topImage, padding, padding, null);
		// The combined image replaces bitmap, so the view shows it from then on.
		bitmap = appendedBitmap;
	}
	

	public boolean hasSignature() {
		return hasStrokes;
	}
	
	public void saveSignature(Uri imageUri, Bitmap topImage) throws IOException {
		if (topImage != null) {
			appendImage(topImage);
		}
		
		// scale the bitmap for print (288 x 107)
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 288, 107, true);
		
		File imageFile = new File(imageUri.getPath());
		// The print copy sits beside the image with a "printSig-" prefix. It is scaled to exactly
		// 288x107, whatever the aspect ratio.
		File printImageFile = new File(imageFile.getParentFile(), "printSig-" + imageFile.getName());
		
		FileOutputStream fOut = new FileOutputStream(imageFile);
		FileOutputStream fOutPrint = new FileOutputStream(printImageFile);

		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutPrint);
			fOut.flush();
			fOutPrint.flush();
		} finally {
			fOut.close();
			fOutPrint.close();
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {	
		viewHeight = h;
		viewWidth = w;
		createBitmap();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		int touchX = (int) event.getX(); // touch x coord 
	    int touchY = (int) event.getY(); // touch y coord

		// The action is compared unmasked, so secondary-pointer events match no case and only
		// cause a redraw.
		switch (action) {
		
		// start a new line from the previous point	
		case MotionEvent.ACTION_DOWN:
			hasStrokes = true;
			// Joins to the previous point only when no ACTION_UP has reset lastX and x has
			// changed.
			if (lastX != -1 && (int) event.getX() != lastX) {
				drawCanvas.drawLine(lastX, lastY, touchX, touchY, strokePaint);
			}
			lastX = (int) event.getX();
			lastY = (int) event.getY();			
			break;
		// continue the line to the current point
		case MotionEvent.ACTION_MOVE:
			if (lastX != -1) {
				drawCanvas.drawLine(lastX, lastY, touchX, touchY, strokePaint);
			}
			lastX = (int) event.getX();
			lastY = (int) event.getY();
			break;
			
		case MotionEvent.ACTION_UP: 
			lastX = -1;
		}
		
		invalidate();
		// Returning true keeps the gesture's move and up events coming to this view.
		return true;
	}
}
