package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.store.SetupSettings;
import app.ui.UiHelper;

import com.sollaren.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A drawing surface over the image at imageUri, or over a white canvas when blank is set; strokes
 * go into the off-screen bitmap, and onDraw copies that bitmap to the screen.
 */
public class ImageSketchView extends View {
    int lastX, lastY, imageWidth, imageHeight, viewWidth, viewHeight;
    Bitmap bitmap = null;
    Canvas drawCanvas;
    /**
     * Static, so all instances share one brush: setColor and setSize change it for every view, and
     * each new view replaces it.
     */
    static Paint paint;
    boolean dirty = false, rotated = false, blank = false;
    Uri imageUri;
    Double scale;

    public ImageSketchView(Context context, Uri imageUri, boolean blankcanvas) {
        super(context);
        this.imageUri = imageUri;
        this.blank = blankcanvas;
        paint = new Paint();
        paint.setColor(SetupSettings.getInstance().getInt("editimage_color"));
        paint.setStrokeWidth(UiHelper.pxToDp(SetupSettings.getInstance().getInt("editimage_size")));

        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        // -1 means no stroke is in progress, so the next touch starts a new line instead of
        // joining an old point.
        lastX = -1;

        DisplayMetrics metrics = new DisplayMetrics();
        Display dis = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        dis.getMetrics(metrics);

        viewHeight = metrics.heightPixels;
        viewWidth = metrics.widthPixels - 10;
        // swap so that the height is the larger dimension
        if (viewHeight < viewWidth) {
            // Swaps the values without a third variable, e.g. height 1080 and width 1910 give temp
            // 2990, then height 1910 and width 1080.
            int temp = viewHeight + viewWidth;
            viewHeight = temp;
            viewWidth = temp - viewWidth;
            viewHeight = temp - viewWidth;
        }
    }

    public static void setColor(int color) {
        paint.setColor(color);
    }

    public static void setSize(int size) {
        paint.setStrokeWidth(UiHelper.pxToDp(size));
    }

    /**
     * Rebuilds the drawing bitmap from the source and drops all strokes. It is called from
     * onSizeChanged, so any size change also discards the drawing.
     */
    public void resetCanvas() {
        dirty = false;
        Bitmap tmpImage = null;

        if (blank)
            tmpImage = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
        else
            tmpImage = loadImage();

        Canvas tmpCanvas = new Canvas();

        tmpCanvas.setBitmap(tmpImage);
        if (bitmap != null && tmpImage != null) {
            tmpCanvas.drawBitmap(tmpImage, 0, 0, null);
            invalidate();
        }
        bitmap = tmpImage;
        drawCanvas = tmpCanvas;

        if (blank) // If blank is true then we want to make the canvas white
            drawCanvas.drawColor(Color.WHITE);

    }

    /**
     * Files larger than MAX_IMAGE_SIZE bytes are decoded at 1/2 scale, smaller files at full size;
     * after each OutOfMemoryError the file is decoded again at 1/4 and then 1/8 scale.
     * Returns null on IOException or when the third attempt fails.
     */
    public Bitmap loadScaledBitmap(File imageFile) {
        int MAX_IMAGE_SIZE = 230 * 1000; // largest raw file size in bytes decoded without sampling

        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream is = null;

        boolean imageTooBig = false;

        try {
            is = new FileInputStream(imageFile);
            // For a FileInputStream that has not been read yet, this is taken as the file size.
            int imageRawSize = is.available();
            Logger.log("Image raw size:" + imageRawSize);
            if (imageRawSize > MAX_IMAGE_SIZE)
                imageTooBig = true;

            // inSampleSize 2 halves each side, which leaves a quarter of the pixels. The first
            // attempt passes the options only when imageTooBig is set.
            options.inSampleSize = 2;

            if (imageTooBig)
                Logger.log("Image too big, scaling by 2");

            try {
                return BitmapFactory.decodeStream(is, null, imageTooBig ? options : null);
            } catch (OutOfMemoryError oom1) {
                try {
                    options.inSampleSize = 4;
                    if (imageTooBig)
                        Logger.log("Image too big, scaling by 4");

                    is.close();
                    is = new FileInputStream(imageFile);
                    return BitmapFactory.decodeStream(is, null, options);
                } catch (OutOfMemoryError oom2) {
                    try {
                        options.inSampleSize = 8;
                        if (imageTooBig)
                            Logger.log("Image too big, scaling by 8");

                        is.close();
                        is = new FileInputStream(imageFile);
                        return BitmapFactory.decodeStream(is, null, options);
                    } catch (OutOfMemoryError oom3) {
                        // return null
                        return null;
                    }
                }
            }
        }

        catch (IOException ioe) { // just return null
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Turns a landscape image upright, then scales it to viewWidth. The result is mutable so
     * drawCanvas can draw on it. Spaces become %20 so java.net.URI accepts the string.
     */
    public Bitmap loadImage() {
        Bitmap image = null;

        try {
            image = loadScaledBitmap(new File(new URI(imageUri.toString().replace(

                    " ", "%20"))));

            // get raw height and width
            imageHeight = image.getHeight();
            imageWidth = image.getWidth();

            // if the image is wider than tall, reload it rotated by 90 degrees
            if (imageHeight < imageWidth) {
                image.recycle();
                // Tells saveImage to turn the bitmap back by -90 degrees.
                rotated = true;
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                image = Bitmap.createBitmap(loadScaledBitmap(new File(new URI(
                        imageUri.toString().replace(" ", "%20")))), 0, 0, imageWidth, imageHeight, matrix, true);

                imageHeight = image.getHeight();
                imageWidth = image.getWidth();
            }

        } catch (Exception ex) {
            // An image that cannot be read (or reloaded turned) leaves the view without a bitmap.
            return null;
        }

        // One factor for both sides keeps the aspect ratio. For example, viewWidth 710 and an
        // image of 1420x2000 give 0.5 and a result of 710x1000.
        scale = (double) viewWidth / (double) imageWidth;

        Bitmap scaled = Bitmap.createScaledBitmap(image,
                (int) (imageWidth * scale), (int) (imageHeight * scale), true);
        // A Canvas can only draw into a mutable bitmap, so an immutable result is copied first.
        if (!scaled.isMutable()) {
            Bitmap mutableBitmap = scaled.copy(scaled.getConfig(), true);
            scaled.recycle();
            return mutableBitmap;
        } else {
            image.recycle();
            return scaled;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes a JPEG at quality 100 to the file path of newUri. A rotated image is written turned
     * back to its source orientation; the drawing itself stays as shown. Write errors are ignored.
     */
    public void saveImage(Uri newUri) {
        Bitmap image = bitmap;
        // Set up matrix to rotate back to original
        if (rotated) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        try {
            FileOutputStream out = new FileOutputStream(newUri.getPath());
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        resetCanvas();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dirty = true;
                // On a new touch, a line is drawn only if a previous point is still recorded and x
                // has changed.
                if (lastX != -1 && (int) event.getX() != lastX)
                    drawCanvas.drawLine(lastX, lastY, x, y, paint);
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastX != -1) {
                    drawCanvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Ends the stroke so the next touch does not connect to this point.
                lastX = -1;
                break;
        }
        // Called on every event so onDraw shows the strokes just added.
        invalidate();
        return true;
    }

}
