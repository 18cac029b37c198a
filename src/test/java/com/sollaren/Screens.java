/*
 * Renders the activity's window, and an optional dialog centred over it, into one bitmap and saves
 * it as target/screenshots/<name>.png, overwriting any earlier file of that name.
 */
package com.sollaren;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper: draws what an activity (and a dialog on top of it) shows into a PNG under target/screenshots. */
public final class Screens {
    private Screens() {}

    public static File shot(Activity activity, Dialog dialog, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out measures 0×0, and createBitmap rejects a zero size, so such a
        // view gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog on the activity; for example, a 1080-wide root and a 900-wide
            // dialog shift it 90 px right.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            canvas.drawARGB(0, 0, 0, 0);
            top.draw(canvas);
        }
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots, relative to the working directory, when it does not yet
        // exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
