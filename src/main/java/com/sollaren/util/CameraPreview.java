/*
 * Binds a camera's preview to this view's surface. The constructor registers the view as its own
 * surface callback, and the surface events then start, restart and stop the preview. The camera is
 * passed in and is never opened or released here.
 */
package com.sollaren.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the live picture of a legacy (android.hardware.Camera) camera. The preview starts when
 * the surface is created and restarts when it changes; the owner releases the camera after
 * removing this callback from the holder.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private final Camera camera;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Needed before Android 3.0; ignored later.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Logger.log("CameraPreview: cannot start the preview: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Without a surface there is nothing to draw on, so the preview is left as it is until a
		// later change brings one.
		if (holder.getSurface() == null) {
			return;
		}
		try {
			// Stopping first means setPreviewDisplay and startPreview always run against a stopped
			// camera; a failure here only means no preview was running.
			camera.stopPreview();
		} catch (Exception ignore) {
			// the preview was not running
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Logger.log("CameraPreview: cannot restart the preview: " + e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			camera.stopPreview();
		} catch (Exception ignore) {
			// the camera is already released
		}
	}
}
