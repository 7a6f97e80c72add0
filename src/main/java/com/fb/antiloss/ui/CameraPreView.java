/*
 * Runs one camera at a time behind a SurfaceView preview and takes photo bursts. The host calls
 * onResume and onPause to open and release the camera. takePicturePressed sets the burst counter
 * and fires the first shot. Each JPEG callback saves the file, restarts the preview and, while
 * shots remain, posts the next shot on mHandler after the set interval. closeCamera clears pending
 * shots and the counter, so any release ends a burst.
 */
package com.fb.antiloss.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.fb.antiloss.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Preview of the current android.hardware.Camera. Takes bursts of photos as the default shared
 * preferences say ("preference_burst_mode" photos, "preference_burst_interval" seconds apart) and
 * saves them as JPEGs in the pictures folder of external storage.
 */
public class CameraPreView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreView";
	private final Handler mHandler = new Handler();
	private Camera mCamera;
	/**
	 * Chosen once when the view is built: the first camera facing back, or 0 if none reports that
	 * facing.
	 */
	private int mCameraId = facingId(Camera.CameraInfo.CAMERA_FACING_BACK);
	private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
	private boolean mHasSurface = false;
	/**
	 * Shots still to take in the current burst. Above 0 means a burst is running, and new presses
	 * are ignored.
	 */
	private int mPhotosLeft = 0;

	public CameraPreView(Context context) {
		super(context);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void onResume() {
		openCamera();
	}

	public void onPause() {
		closeCamera();
	}

	/** Moves between the back and the front camera; does nothing with only one of them. */
	public void switchCamera() {
		if (mCamera == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int other = facingId(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		if (other < 0 || other == mCameraId) {
			return;
		}
		closeCamera();
		mCameraId = other;
		openCamera();
	}

	/** flash is "flash_auto", "flash_off" or "flash_on"; kept for the next camera too. */
	public void updateFlash(String flash) {
		// Example: "flash_on" becomes "on". A string shorter than the prefix throws
		// StringIndexOutOfBoundsException.
		mFlashMode = flash.substring("flash_".length());
		applyFlash();
	}

	public void takePicturePressed() {
		if (mCamera == null || mPhotosLeft > 0) {
			return;
		}
		// A stored "3" gives three shots, and "0" or a negative number still gives one. A value
		// that is not a number throws NumberFormatException.
		mPhotosLeft = Math.max(1, Integer.parseInt(prefs().getString("preference_burst_mode", "1")));
		takePicture();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	private static int facingId(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// If no camera matches, the back search falls back to id 0, while the front search returns
		// -1 so switchCamera can tell there is none.
		return facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : -1;
	}

	private void openCamera() {
		// With no camera, mCamera stays null; takePicturePressed, switchCamera and applyFlash all
		// check for that.
		if (Camera.getNumberOfCameras() == 0) {
			return;
		}
		try {
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot open camera " + mCameraId, e);
			mCamera = null;
			return;
		}
		setOrientation();
		applyFlash();
		startPreview();
	}

	private void closeCamera() {
		// Removing the pending callbacks cancels a burst shot waiting out its interval, so it
		// never runs against a released camera.
		mHandler.removeCallbacksAndMessages(null);
		mPhotosLeft = 0;
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			// Without a surface yet the preview starts with none; surfaceCreated hands it over.
			mCamera.setPreviewDisplay(mHasSurface ? getHolder() : null);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
		mCamera.startPreview();
	}

	private void applyFlash() {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes != null && modes.contains(mFlashMode)) {
			parameters.setFlashMode(mFlashMode);
			mCamera.setParameters(parameters);
		}
	}

	/** Turns the preview and the saved JPEG upright for the screen's rotation. */
	private void setOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = 0;
		if (getContext() instanceof Activity) {
			// Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
			degrees = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90;
		}
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The front preview is mirrored, so its angle is counted the other way. Example: a back
		// camera at 90 with the screen at 90 gives (90-90+360)%360=0. A front camera at 270 with
		// the screen at 0 gives (360-270)%360=90.
		int result = front ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
		mCamera.setDisplayOrientation(result);
		Camera.Parameters parameters = mCamera.getParameters();
		// The saved JPEG is not mirrored, so the front camera uses the plain sum; 270 with the
		// screen at 0 gives 270.
		parameters.setRotation(front ? (info.orientation + degrees) % 360 : result);
		mCamera.setParameters(parameters);
	}

	private void takePicture() {
		try {
			mCamera.takePicture(null, null, mJpegCallback);
		} catch (RuntimeException e) {
			Log.e(TAG, "takePicture", e);
			// Resetting the counter lets the next press start a new burst.
			mPhotosLeft = 0;
		}
	}

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The photo is saved before the camera check, so a shot that arrives after a switch or
			// release is still kept.
			boolean saved = savePhoto(data);
			if (camera != mCamera) {// released or switched meanwhile
				return;
			}
			// The preview stops for a picture.
			mCamera.startPreview();
			mPhotosLeft--;
			if (mPhotosLeft > 0) {
				// The interval is in seconds and may be fractional, so "0.5" waits 500 ms. The
				// default "0" lets the next shot run as soon as the handler gets to it.
				float interval = Float.parseFloat(prefs().getString("preference_burst_interval", "0"));
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						takePicture();
					}
				}, (long) (interval * 1000));
			} else if (saved) {
				Toast.makeText(getContext(), R.string.take_photos_success, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private boolean savePhoto(byte[] data) {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e(TAG, "cannot create " + folder);
			return false;
		}
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(folder, name + ".jpg");
		// Names only change once per second, so a clash gets _1, _2 and so on appended until the
		// name is free.
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + "_" + i + ".jpg");
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
			return false;
		}
		// The scan broadcast makes the new file appear in media listings.
		getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Log.e(TAG, "setPreviewDisplay", e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}
}
