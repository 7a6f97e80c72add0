/*
 * Starts the app, clicks each of the five bottom tabs in turn, draws the whole window into a
 * bitmap after each click and writes it as a PNG, printing each file's path. The names array pairs
 * with the tabs array by index, so main_tab_setting becomes 4-me and main_tab_introduce becomes
 * 5-settings; both arrays must keep the same order and length.
 */
package com.fb.antiloss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start command: starts the app under Robolectric as the host would, shows each tab in
 * turn and writes a screenshot of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		AppHarness h = AppHarness.start();
		int[] tabs = { R.id.main_tab_device, R.id.main_tab_photograph, R.id.main_tab_location, R.id.main_tab_setting,
				R.id.main_tab_introduce };
		String[] names = { "1-devices", "2-camera", "3-locations", "4-me", "5-settings" };
		File dir = new File("target/screens");
		// mkdirs creates target/screens when it is missing. Its result is ignored, so an existing
		// directory is reused and earlier PNGs of the same name are overwritten.
		dir.mkdirs();
		for (int i = 0; i < tabs.length; i++) {
			h.activity.findViewById(tabs[i]).performClick();
			AppHarness.idle();
			View root = h.activity.getWindow().getDecorView().getRootView();
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File file = new File(dir, names[i] + ".png");
			OutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("screen: " + file.getAbsolutePath());
		}
	}
}
