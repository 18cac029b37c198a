package com.sollaren.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import com.sollaren.mcomet2.R;
import com.sollaren.util.CameraPreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Full-screen capture with the legacy Camera API. The kept JPEG is written to the Uri passed as
 * "MEDIA_EXTRA_OUTPUT" and RESULT_OK is returned.
 */
public class CameraActivity extends Activity {
    FrameLayout previewContainer;

    /**
     * Check if this device has a camera
     */
    private boolean hasCameraFeature(Context ctx) {
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Get Camera instance
     */
    public static Camera openCamera() {
        // Returns null when the camera is busy or absent; callers must check.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    /**
     * Where the captured picture is written.
     */
    private Uri outputUri = null;

    /**
     * The camera instance
     */
    private Camera camera;

    /**
     * The camera preview
     */
    private CameraPreview cameraPreview;

    /**
     * Check on release camera
     */
    private void releaseCamera() {
        // Callbacks are detached before release so no preview frames or surface events reach a
        // released camera. Nulling lets onResume open a fresh one.
        if (camera != null) {
            // release the camera for other applications
            camera.setPreviewCallback(null);
            cameraPreview.getHolder().removeCallback(cameraPreview);
            camera.release();
            camera = null;
        }
    }

    /**
     * Capture button
     */
    ImageButton captureButton;

    /**
     * Set while a picture is being taken.
     */
    private boolean capturing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        // The intent must carry extras; getExtras() returns null without them and the next line
        // would throw.
        Intent intent = getIntent();

        // Output file for the picture.
        outputUri = (Uri) intent.getExtras().get("MEDIA_EXTRA_OUTPUT");
        intent.getExtras().getInt("MEDIA_EXTRA_VIDEO_QUALITY");

        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        captureButton = (ImageButton) findViewById(R.id.button_capture);

        // Telling whether camera is available.
        Log.wtf("MyCameraApp", "onCreate: " + (hasCameraFeature(this) ? "Yes, there is a camera " : "Noop, no camera ") );
        Log.wtf("MyCameraApp", "onCreate:  Number of cameras :  " + android.hardware.Camera.getNumberOfCameras());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause so other apps can use it; onResume reopens it.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Create instance of Camera
        camera = openCamera();

        // Creating preview
        Log.wtf("MyCameraApp", "onResume: camera instance : " + camera);
        // Without a camera the capture button and zoom controls get no listeners; those an earlier
        // resume set do nothing while the camera field is null.
        if(camera == null) return;

        cameraPreview = new CameraPreview(this, camera);
        previewContainer.removeAllViews();
        previewContainer.addView(cameraPreview);
        captureButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // capturing blocks a second takePicture until the keep/retry dialog is
                    // answered or dismissed.
                    if (capturing || camera == null) {
                        // Not allowed to capture.
                    } else {
                        capturing = true;
                        // Passed as the JPEG callback, the third argument, so data is the encoded
                        // picture.
                        camera.takePicture(null, null, pictureCallback);
                    }

                }
            }
        );


        // ZoomControl
        ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
        zoomControls.setZoomSpeed(1);

        // Camera parameters
        final Camera.Parameters parameters = camera.getParameters();
        // Get Camera supported features
        List<String> featuresList = parameters.getSupportedFocusModes();
        // Set images auto focus if feature supported
        if(featuresList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }

        if(parameters.isZoomSupported()){
            final int maxZoom = parameters.getMaxZoom();
            Log.i("max ZOOM ", "is " + maxZoom);

            zoomControls.setIsZoomInEnabled(true);
            zoomControls.setIsZoomOutEnabled(true);

            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // zoomLevel stays within 0..maxZoom, one step per tap; with maxZoom 30, going
                    // from 0 to full zoom takes 30 taps.
                    if (camera != null && zoomLevel < maxZoom){
                        zoomLevel = zoomLevel + 1;

                        parameters.setZoom(zoomLevel);
                        camera.setParameters(parameters);
                    }

                }

            });

            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (camera != null && zoomLevel > 0) {
                        zoomLevel = zoomLevel - 1;

                        parameters.setZoom(zoomLevel);
                        camera.setParameters(parameters);
                    }

                }

            });
        }
        else{
            zoomControls.setVisibility(View.GONE);
        }


    }

    int zoomLevel = 0;


    /**
     * Container for raw picture data.
     * Picture callback function.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // Stopping the preview keeps the captured frame on screen while the user decides;
            // Retry restarts it.
            camera.stopPreview();

            AlertDialog alertDialog = new AlertDialog.Builder(CameraActivity.this).create();
            alertDialog.setMessage("Do you want \n" +
                    "to keep the picture?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Keep", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Result and finish happen only after the write succeeds; after an I/O error,
                    // logged, the dialog closes and the live preview comes back, as after Retry.
                    File pictureFile = new File(outputUri.getPath());

                    try {
                        FileOutputStream fos = new FileOutputStream(pictureFile);
                        fos.write(data);
                        fos.close();

                        capturing = false;

                        // Positive response
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        // Finish.
                        finish();

                    } catch (FileNotFoundException e) {
                        Log.d("MyCameraApp", "File not found: " + e.getMessage());
                    } catch (IOException e) {
                        Log.d("MyCameraApp", "Error accessing file: " + e.getMessage());
                    }

                    if (capturing) {
                        if (CameraActivity.this.camera != null) CameraActivity.this.camera.startPreview();
                        capturing = false;
                    }

                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Continue with camera live preview, on the camera held now: a pause released
                    // the one that took the picture.
                    if (CameraActivity.this.camera != null) CameraActivity.this.camera.startPreview();
                    capturing = false;
                    dialog.dismiss();
                }
            });

            // Dismissed with the back key or a touch outside, the dialog counts as Retry.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (CameraActivity.this.camera != null) CameraActivity.this.camera.startPreview();
                    capturing = false;
                }
            });

            alertDialog.show();
            // Sized after show(); the dialog is 600x800 px, right-aligned, 100 px down, without
            // dimming, so the frame behind stays visible.
            alertDialog.getWindow().setLayout(600, 800);

            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.RIGHT;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.y = 100;
            window.setAttributes(wlp);

        }
    };
}
