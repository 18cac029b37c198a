/*
 * Shows the image named by the "fileUri" extra in an ImageSketchView and lets the user draw on it,
 * with buttons for color, line size, clearing and saving. A line size choice goes both to
 * ImageSketchView's static size and to the "editimage_size" setting, while the color picker starts
 * from "editimage_color". Saving a changed drawing writes it back to the same URI and finishes
 * with RESULT_OK. Saving an unchanged one, or leaving with back, finishes with RESULT_CANCELED,
 * and back asks for confirmation first if the drawing is dirty.
 */
package com.sollaren.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.ColorPickerDialog;
import com.sollaren.ui.component.ImageSketchView;

import app.store.SetupSettings;
import app.ui.UiHelper;

/**
 * Shows a provided image and lets the user draw on top of it.
 * Color and line size can be changed with the buttons.
 */
public class EditImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Ids button_one to button_four map to color, line size, clear and save. All four share this
     * activity as their click listener.
     */
    private Button colorButton;
    private Button lineSizeButton;
    private Button clearButton;
    private Button saveButton;

    private ImageSketchView drawView;
    private Uri imageUri;
    /**
     * Taken from the "draw" extra, false when absent, and handed to the sketch view when it is
     * created.
     */
    private boolean drawMode = false;

    public EditImageActivity() {
        super(R.layout.edit_image_activity, R.string.image_editing);
    }

    /**
     * Only a result code goes back, with no data intent; the edited image is at the URI given in
     * the extras.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Offers six fixed sizes, 2, 4, 6, 8, 12 and 16, each bound to one image in the line_picker
     * layout. A tap sets the size, stores it and closes the dialog, while cancelling the dialog
     * keeps the current size.
     */
    private void showLineSizePicker() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.line_picker);
        dialog.setTitle("Select line size");
        dialog.setCancelable(true);

        View.OnClickListener onClickListener;

        ImageView one = (ImageView) dialog.findViewById(R.id.line_1);

        one.setImageResource(R.drawable.line_size_2px_selector);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSize is called on the class, not on drawView.
                ImageSketchView.setSize(2);
                // Saving the choice in the setup settings keeps it beyond this screen.
                SetupSettings.getInstance().updateInt("editimage_size", 2);
                dialog.dismiss();
            }
        };

        one.setOnClickListener(onClickListener);

        ImageView two = (ImageView) dialog.findViewById(R.id.line_2);
        two.setImageResource(R.drawable.line_size_4px_selector);

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSketchView.setSize(4);
                SetupSettings.getInstance().updateInt("editimage_size", 4);
                dialog.dismiss();
            }
        };

        two.setOnClickListener(onClickListener);

        ImageView three = (ImageView) dialog.findViewById(R.id.line_3);
        three.setImageResource(R.drawable.line_size_6px_selector);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSketchView.setSize(6);
                SetupSettings.getInstance().updateInt("editimage_size", 6);
                dialog.dismiss();
            }
        };

        three.setOnClickListener(onClickListener);

        ImageView four = (ImageView) dialog.findViewById(R.id.line_4);
        four.setImageResource(R.drawable.line_size_8px_selector);

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSketchView.setSize(8);
                SetupSettings.getInstance().updateInt("editimage_size", 8);
                dialog.dismiss();
            }
        };

        four.setOnClickListener(onClickListener);

        ImageView five = (ImageView) dialog.findViewById(R.id.line_5);
        five.setImageResource(R.drawable.line_size_12px_selector);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSketchView.setSize(12);
                SetupSettings.getInstance().updateInt("editimage_size", 12);
                dialog.dismiss();
            }
        };

        five.setOnClickListener(onClickListener);

        ImageView six = (ImageView) dialog.findViewById(R.id.line_6);
        six.setImageResource(R.drawable.line_size_16px_selector);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSketchView.setSize(16);
                SetupSettings.getInstance().updateInt("editimage_size", 16);
                dialog.dismiss();
            }
        };

        six.setOnClickListener(onClickListener);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Only the four buttons register this listener.
        int id = v.getId();
        if (id == R.id.button_one) {
            new ColorPickerDialog(this, SetupSettings.getInstance().getInt("editimage_color")).show();
        } else if (id == R.id.button_two) {
            showLineSizePicker();
        } else if (id == R.id.button_three) {
            // Reset or delete all content within the current canvas.
            drawView.resetCanvas();
        } else if (id == R.id.button_four) {
            // Writes only when something was drawn; an untouched image finishes as cancelled
            // without writing. A failed save is shown to the user and the screen stays open.
            try {
                if (drawView.isDirty()) {
                    drawView.saveImage(imageUri);
                    finishWithResult(RESULT_OK);
                } else {
                    finishWithResult(RESULT_CANCELED);
                }
            } catch (Exception e) {
                UiHelper.showException(this, e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a completed first setup, the main menu is started with the archived forms class
        // in the "class" extra and this screen is finished.
        if (!MainApp.firstSetupCompleted) {
            final Intent intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("class", ArchivedFormsActivity.class);
            startActivity(intent);
            this.finish();
        }

        // Force portrait mode.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SetupSettings.getInstance().getInt("editimage_size");
        // The image to show, and the file the drawing is saved over.
        imageUri = (Uri) getIntent().getParcelableExtra("fileUri");
        drawMode = getIntent().getBooleanExtra("draw", false);

        colorButton = (Button) findViewById(R.id.button_one);
        colorButton.setOnClickListener(this);

        lineSizeButton = (Button) findViewById(R.id.button_two);
        lineSizeButton.setOnClickListener(this);

        clearButton = (Button) findViewById(R.id.button_three);
        clearButton.setOnClickListener(this);

        saveButton = (Button) findViewById(R.id.button_four);
        saveButton.setOnClickListener(this);

        // Create the actual draw view.
        drawView = new ImageSketchView(this, imageUri, drawMode);

        LinearLayout layout = (LinearLayout) findViewById(R.id.edit_image_container);
        layout.addView(drawView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means only the first down event of a press reacts, so holding back
        // does not stack confirmation dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawView.isDirty()) {
                UiHelper.showConfirm(this, R.string.really_exit, new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(RESULT_CANCELED);
                    }
                });
            } else {
                finishWithResult(RESULT_CANCELED);
            }
            // Back is consumed in both branches, so the default handling does not also finish the
            // screen while the confirmation is showing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
