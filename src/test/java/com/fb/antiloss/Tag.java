/*
 * Drives one simulated anti-loss tag through Robolectric's Bluetooth shadows and gathers the steps
 * the device tests share. A Tag builds its find-me and alert services once, and the connection
 * interceptor attaches them to every BluetoothGatt the app opens to its address. seen(),
 * connect(), lose() and press() then play the tag's side through the app's own scan and GATT
 * callbacks. The static helpers move the main looper's clock, set the phone's fix, touch the
 * device list, pass results between screens and read sound plays.
 */
package com.fb.antiloss;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.fb.antiloss.ble.BleGattAttributes;
import com.fb.antiloss.ui.AntilostActivity;
import com.fb.antiloss.util.SoundPoolManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * An anti-loss tag played by Robolectric's Bluetooth shadows: it advertises its name, offers its
 * key (find-me, notify) and Alert Level (write) to each connection, and connects, drops and presses
 * its key when told. Also the devices tests' shared steps.
 */
public class Tag {
	public final String address;
	public final BluetoothDevice device;
	/** The app's latest connection to this tag. */
	public BluetoothGatt gatt;
	private final BluetoothAdapter adapter;
	/**
	 * Only notifiable; press() sets its value and hands it to the app's GATT callback as a
	 * notification.
	 */
	private final BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(
			BleGattAttributes.UUID_FIND_ME_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
			BleGattAttributes.UUID_ALERT_LEVEL_CHARACTERISTIC,
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);

	/** A "ulay" tag found by the app's start-up scan and connected. */
	public static Tag connected(AppHarness h) {
		// Order matters: gatt is only set once the app opens a connection, which the interceptor
		// catches, so connect() without seen() first would have no connection to bring up.
		return new Tag(h, "AA:00:00:00:00:01", "ulay").seen().connect();
	}

	public Tag(AppHarness h, String address, String name) {
		this.address = address;
		adapter = h.adapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Gives the key a client configuration descriptor, the one a client writes to turn
		// notifications on.
		key.addDescriptor(new BluetoothGattDescriptor(BleGattAttributes.UUID_CLIENT_CHARACTERISTIC_CONFIG, 0));
		final BluetoothGattService findMe = new BluetoothGattService(BleGattAttributes.UUID_FINDME_SERVICE, 0);
		findMe.addCharacteristic(key);
		final BluetoothGattService alert = new BluetoothGattService(BleGattAttributes.UUID_IMMIDIATE_ALERT_SERVICEL, 0);
		alert.addCharacteristic(level);
		// Runs on every connectGatt the app makes to this device: gatt moves to the newest
		// connection and both services become discoverable on it, so a reconnect after lose() gets
		// a fresh, fully served link.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			shadowOf(g).addDiscoverableService(findMe);
			shadowOf(g).addDiscoverableService(alert);
		});
	}

	/** The tag advertises to every LE scan running now. */
	public Tag seen() {
		// The callbacks are copied first so a callback that stops or starts a scan does not change
		// the collection being looped over.
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, new byte[0]);
		}
		AppHarness.idle();
		return this;
	}

	/** The latest connection comes up (services are then discovered). */
	public Tag connect() {
		shadowOf(gatt).notifyConnection(address);
		AppHarness.idle();
		return this;
	}

	/** The link drops without the app asking. */
	public void lose() {
		shadowOf(gatt).notifyDisconnection(address);
		AppHarness.idle();
	}

	/** One press of the tag's key. */
	public void press() {
		// No idling here: the app's click timing runs on the main looper clock, so callers advance
		// it with idleFor.
		key.setValue(new byte[] { 1 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key);
	}

	/** The last Alert Level the app wrote to the tag. */
	public int alertLevel() {
		// The byte widens to int keeping its sign, so the -1 written by clearAlert() reads back as
		// -1.
		return shadowOf(gatt).getLatestWrittenBytes()[0];
	}

	/** Forgets the writes so far: alertLevel() is -1 until the app writes again. */
	public void clearAlert() {
		level.setValue(new byte[] { -1 });
		shadowOf(gatt).writeIncomingCharacteristic(level);
	}

	/** The link's signal strength; BleService reads it while BluetoothManager reports the link. */
	public void rssi(AppHarness h, int rssi) {
		shadowOf((BluetoothManager) h.app.getSystemService(Context.BLUETOOTH_SERVICE))
				.addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
		shadowOf(gatt).setRssi(rssi);
	}

	/** The phone's last known fix, which the location stand-ins read. */
	public static void phoneAt(AppHarness h) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5);
		fix.setLongitude(114.1);
		// Stamped with the current time so it wins when readers pick the newest last known fix by
		// time.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	public static void idleFor(long ms) {
		// Moves the paused main looper's clock forward and runs every task that falls due within
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Row i of the device list as shown. */
	public static View row(AppHarness h, int i) {
		AppHarness.idle();
		// getChildAt counts laid-out child views, so i is relative to the first visible row.
		return ((ListView) h.activity.findViewById(R.id.listView)).getChildAt(i);
	}

	/** A finger slides the row left across the list, far enough to reveal its right part. */
	public static void swipeLeft(ListView list, View row) {
		long now = SystemClock.uptimeMillis();
		int y = row.getTop() + row.getHeight() / 2;
		// Down at x 300, move to x 150 after 50 ms, up at 90 ms: a 150 pixel drag to the left at
		// the row's middle.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, 150, y, 0));
	}

	/** The screen from opened last (for a result or not; its class asserted), created and resumed. */
	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
		// Takes the next recorded started intent off the queue, so each open() consumes one start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Hands the finished screen's result back to the screen that opened it for that result. */
	public static void answer(Activity from, Activity screen) {
		org.junit.Assert.assertTrue(screen.isFinishing());
		// The request comes from the separate for-result record, so it is still there after open()
		// took the plain started intent.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		AppHarness.idle();
	}

	/** Anti-loss on or off and its volume, set on the anti-loss screen and left. */
	public static void antiloss(String address, boolean on, int volume) {
		ActivityController<AntilostActivity> c = Robolectric.buildActivity(AntilostActivity.class,
				new Intent().putExtra("device_address", address)).setup();
		((Switch) c.get().findViewById(R.id.select_antilost_state)).setChecked(on);
		((SeekBar) c.get().findViewById(R.id.adjust_volume_seekBar)).setProgress(volume);
		c.pause().stop();
	}

	/** The plays of one ring (an R.raw id) through the app's SoundPool. */
	public static List<ShadowSoundPool.Playback> plays(AppHarness h, int ring) throws Exception {
		// Reads the private mSoundPool field by reflection, so renaming that field in
		// SoundPoolManager breaks this helper with NoSuchFieldException.
		Field pool = SoundPoolManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		// getResourcePlaybacks lists only plays of sounds loaded from that resource id.
		return shadowOf((SoundPool) pool.get(SoundPoolManager.getInstance(h.app))).getResourcePlaybacks(ring);
	}

	/** With @Config(shadows = Tag.Place.class) every Geocoder answers "深圳南山". */
	@Implements(Geocoder.class)
	public static class Place {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, "深圳南山");
			return Collections.singletonList(address);
		}
	}
}
