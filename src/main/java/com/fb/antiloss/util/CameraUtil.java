package com.fb.antiloss.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

// SKELETON: devices helper writes it (issue 3).
public class CameraUtil {
	public static Uri getOutputMediaFileUri(Context context, int type) {
		return null;
	}

	public static void captureImage(Activity activity, Uri out, int requestCode) {
	}

	public static void pickImageSimple(Activity activity, int requestCode) {
	}

	public static void cropImage(Activity activity, Uri in, Uri out, int requestCode, int aspectX, int aspectY,
			int outputX, int outputY) {
	}

	public static String getImagePathFromUri(Context context, Uri uri) {
		return null;
	}
}
