package com.fb.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.ui.MainActivity;

import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the Android host's part for tests: one SD card for the whole run, the Bluetooth LE feature
 * on, the adapter enabled, a back and a front camera, BleService handed to MainActivity's
 * bindService, and MainActivity built and resumed. Never destroy MainActivity: its onDestroy calls
 * System.exit(0).
 */
public class AppHarness {
	public final Application app = RuntimeEnvironment.getApplication();
	public BleService service;
	public MainActivity activity;
	public ActivityController<MainActivity> main;

	public static AppHarness start() {
		AppHarness harness = new AppHarness();
		// Each test starts a new app process, in which no tag is still being found.
		BluetoothConstant.isMapWaring.clear();
		// A phone's SD card stays put; the app reads its root once (Constant.SD_CARD_PATH).
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constant.SD_CARD_PATH));
		harness.app.getPackageManager();
		shadowOf(harness.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		harness.adapter().enable();
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		ServiceController<BleService> controller = Robolectric.buildService(BleService.class).create();
		harness.service = controller.get();
		shadowOf(harness.app).setComponentNameAndServiceForBindService(
				new ComponentName(harness.app, BleService.class), harness.service.onBind(new Intent()));
		harness.main = Robolectric.buildActivity(MainActivity.class).setup();
		harness.activity = harness.main.get();
		idle();
		return harness;
	}

	public BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
