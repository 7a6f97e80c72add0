/*
 * Two independent bitmap helpers with no shared state. One loads a picture file at a reduced size
 * that still covers the screen. The other writes a bitmap as a JPEG file under external storage.
 */
package com.fb.antiloss.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * Decodes the picture at path, scaled down by a power of two until it fits the screen.
	 */
	public Bitmap getBitmapTodifferencePath(String path, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		int sample = 1;
		// Doubles the sample while half of the current sampled size still reaches the screen in
		// either dimension. Example: a 4000x3000 photo on a 1080x1920 screen. At sample 1,
		// 4000/2=2000>=1080, so the sample becomes 2. At sample 2, 1000<1080 and 750<1920, so the
		// loop stops and the picture decodes at 2000x1500.
		while (options.outWidth / (sample * 2) >= screen.widthPixels
				|| options.outHeight / (sample * 2) >= screen.heightPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes bitmap as a JPEG to external storage + dir + name and returns dir + name, or "" when
	 * it cannot be written.
	 */
	public static String saveBitmap(String dir, String name, Bitmap bitmap) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (bitmap == null || !(folder.isDirectory() || folder.mkdirs())) {
			return "";
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return "";
		}
		return dir + name;
	}
}
