package com.fb.antiloss.ui;

import android.content.Context;
import android.view.SurfaceView;

// SKELETON: camera helper writes it (issue 5).
public class CameraPreView extends SurfaceView {
	public CameraPreView(Context context) {
		super(context);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void switchCamera() {
	}

	public void updateFlash(String flash) {
	}

	public void takePicturePressed() {
	}
}
