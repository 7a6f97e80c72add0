package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.antiloss.ble.BleService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The camera tab, with AppHarness's back (id 0) and front (id 1) cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private AppHarness h;

	@Before
	public void cameras() {
		h = AppHarness.start();
		click(R.id.main_tab_photograph);
	}

	private View view(int id) {
		return h.activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		AppHarness.idle();
	}

	private Camera camera() throws Exception {
		View preview = ((ViewGroup) view(R.id.preview)).getChildAt(0);
		Field field = preview.getClass().getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(preview);
	}

	private static int photos() {
		String[] names = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
		return names == null ? 0 : names.length;
	}

	private static void pass(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	private void setBurst(int count, int tenths) {
		click(R.id.setting_btn);
		assertEquals(View.VISIBLE, view(R.id.setting_view).getVisibility());
		((SeekBar) view(R.id.mount_seekBar)).setProgress(count);
		((SeekBar) view(R.id.time_seekBar)).setProgress(tenths);
		click(R.id.ok_textView);
	}

	@Test
	public void shutterAndTagTakeTheBurstAndTheBarsKeepTheirValues() throws Exception {
		assertTrue(shadowOf(camera()).isPreviewing());
		setBurst(3, 5);
		assertEquals("3 张", ((TextView) view(R.id.photo_mount)).getText().toString());
		assertEquals("0.5 秒", ((TextView) view(R.id.photo_time)).getText().toString());

		int before = photos();
		click(R.id.take_picture);
		assertEquals(before + 1, photos());
		pass(1);
		assertEquals(before + 3, photos());
		assertEquals(h.app.getString(R.string.take_photos_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(h.app).getBroadcastIntents()
				.get(shadowOf(h.app).getBroadcastIntents().size() - 1).getAction());

		// A new view of the tab shows the kept values.
		click(R.id.main_tab_device);
		click(R.id.main_tab_photograph);
		assertEquals(3, ((SeekBar) view(R.id.mount_seekBar)).getProgress());
		assertEquals(5, ((SeekBar) view(R.id.time_seekBar)).getProgress());
		assertEquals("0.5 秒", ((TextView) view(R.id.photo_time)).getText().toString());

		Intent click = new Intent(BleService.ACTION_DEV_SINGLE_CLICK).putExtra("device_address", "AA:BB:CC:DD:EE:FF");
		h.app.sendBroadcast(click);
		AppHarness.idle();
		pass(1);
		assertEquals(before + 6, photos());
	}

	@Test
	public void aZeroCountTakesOnePhotoAndTheIntervalSpacesTheBurst() throws Exception {
		setBurst(0, 0);
		int before = photos();
		click(R.id.take_picture);
		pass(1);
		assertEquals(before + 1, photos());

		setBurst(2, 10);
		click(R.id.take_picture);
		pass(0.9);
		assertEquals(before + 2, photos());
		pass(0.1);
		assertEquals(before + 3, photos());
	}

	@Test
	public void flashMenuSetsTheModeAndSwitchingPicksTheOtherCamera() throws Exception {
		click(R.id.top_view);
		assertEquals(View.VISIBLE, view(R.id.flash_view).getVisibility());
		click(R.id.second_view);
		assertEquals(View.GONE, view(R.id.flash_view).getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		click(R.id.top_view);
		click(R.id.bottom_view);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
		click(R.id.top_view);
		click(R.id.top_view);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera().getParameters().getFlashMode());

		Camera back = camera();
		click(R.id.change_webcam);
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		click(R.id.change_webcam);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// Leaving the tab releases the camera.
		Camera current = camera();
		click(R.id.main_tab_device);
		assertTrue(shadowOf(current).isReleased());
		click(R.id.main_tab_photograph);
		assertNotSame(current, camera());
		assertFalse(shadowOf(camera()).isReleased());

		click(R.id.photo_image_select);
		Intent gallery = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals("image/*", gallery.getType());
	}
}
