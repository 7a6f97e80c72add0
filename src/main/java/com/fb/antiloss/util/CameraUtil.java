package com.fb.antiloss.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture files and the system's camera, gallery and crop screens. Results come back to the
 * activity's onActivityResult under the request code given.
 */
public class CameraUtil {
	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * A new picture file (type MEDIA_TYPE_IMAGE, the only type callers ask for) in the shared
	 * pictures folder, where the camera and crop screens may write, as a file URI; null when the
	 * folder cannot be made.
	 */
	public static Uri getOutputMediaFileUri(Context context, int type) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "antiloss");
		if (!(dir.isDirectory() || dir.mkdirs())) {
			return null;
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
		return Uri.fromFile(new File(dir, "IMG_" + stamp + ".jpg"));
	}

	/**
	 * The camera writes the photo into out.
	 */
	public static void captureImage(Activity activity, Uri out, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The gallery answers with the picked picture's URI as the result's data.
	 */
	public static void pickImageSimple(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Crops the picture at in to the aspect aspectX:aspectY, scaled to outputX by outputY, and
	 * writes it as a JPEG into out; no bitmap comes back in the result.
	 */
	public static void cropImage(Activity activity, Uri in, Uri out, int requestCode, int aspectX, int aspectY,
			int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(in, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The file path behind a gallery URI: a file URI's own path, else the media store's data
	 * column; null when the store does not know it.
	 */
	public static String getImagePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
