/*
 * Exercises BleService directly, without the UI: a service is created and initialized before each
 * test, scans and GATT events are fed by hand through the shadow adapter's scan callbacks and the
 * callback each connection was given, and results are read as broadcast actions and database rows.
 * Key presses are timed on the paused main looper, so tests advance its clock to see delayed
 * clicks.
 */
package com.fb.antiloss.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
	private static final String TAG = "AA:BB:CC:DD:EE:01";
	private final Application app = RuntimeEnvironment.getApplication();
	private BleService service;

	@Before
	public void setUp() {
		service = Robolectric.setupService(BleService.class);
		// initialize() has to succeed before scan and connect are used.
		assertTrue(service.initialize());
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Connects the tag and returns the GATT callback BleService gave it, after the link is up. */
	private BluetoothGattCallback connected(BluetoothGatt[] gatt) {
		assertTrue(service.connect(TAG));
		List<BluetoothGatt> gatts = shadowOf(device(TAG, "ulay")).getBluetoothGatts();
		// The shadow keeps every BluetoothGatt made for the device, so the last one belongs to
		// this connect; each later call to connected() gets its own.
		gatt[0] = gatts.get(gatts.size() - 1);
		BluetoothGattCallback callback = shadowOf(gatt[0]).getGattCallback();
		// Nothing in the shadows reports the link, so the connected state is delivered by hand.
		callback.onConnectionStateChange(gatt[0], BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return callback;
	}

	private List<String> broadcasts() {
		// Runs work posted for now but does not advance the clock; actions keep piling up until
		// clearBroadcastIntents.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void scanStoresAndReportsOnlyTagsNamedUlay() {
		service.scanLeDevice(true);
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()
				.iterator().next();
		// Three advertisers: "ULay" is kept and stored lowercased, "watch" is ignored, and a null
		// name must not break the scan.
		scan.onLeScan(device(TAG, "ULay"), -60, new byte[0]);
		scan.onLeScan(device("AA:BB:CC:DD:EE:02", "watch"), -60, new byte[0]);
		scan.onLeScan(device("AA:BB:CC:DD:EE:03", null), -60, new byte[0]);

		assertTrue(SQLiteDataController.isBleDeviceExist(TAG));
		assertEquals("ulay", SQLiteDataController.getBleDeviceName(TAG));
		assertFalse(SQLiteDataController.isBleDeviceExist("AA:BB:CC:DD:EE:02"));
		// Counted before any idling, so ACTION_DEV_FOUND has to be sent straight from the scan
		// callback.
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (BleService.ACTION_DEV_FOUND.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		assertEquals(1, found.size());
		assertEquals(TAG, found.get(0).getStringExtra("device_address"));

		// Four seconds of clock let the scan's timed stop run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(broadcasts().contains(BleService.ACTION_DEV_STOP_SCAN));
	}

	private void press(BluetoothGattCallback callback, BluetoothGatt gatt) {
		// A fresh characteristic each press carrying the find-me UUID, so the service has to tell
		// it apart by UUID, not by object.
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(
				BleGattAttributes.UUID_FIND_ME_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		key.setValue(new byte[] { 0x01 });
		callback.onCharacteristicChanged(gatt, key);
	}

	@Test
	public void onePressIsASingleClickAfterHalfASecondAndTwoFollowTheDoubleClickSetting() {
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		BluetoothGattCallback callback = connected(gatt);
		press(callback, gatt[0]);
		// A lone press gives nothing at once; the single click only comes once 500 ms have passed.
		assertFalse(broadcasts().contains(BleService.ACTION_DEV_SINGLE_CLICK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(broadcasts().contains(BleService.ACTION_DEV_SINGLE_CLICK));

		shadowOf(app).clearBroadcastIntents();
		// Two presses with no time between them make a double press: after a second
		// ACTION_DEV_FIND was sent and no single click.
		press(callback, gatt[0]);
		press(callback, gatt[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> ring = broadcasts();
		assertTrue(ring.contains(BleService.ACTION_DEV_FIND));
		assertFalse(ring.contains(BleService.ACTION_DEV_SINGLE_CLICK));

		SettingSp.getInstance(app).setDoubleClick(1);
		shadowOf(app).clearBroadcastIntents();
		// With setDoubleClick(1) the double press sends ACTION_DEV_AUDIO_RECORD without any clock
		// advance, and no find.
		press(callback, gatt[0]);
		press(callback, gatt[0]);
		List<String> record = broadcasts();
		assertTrue(record.contains(BleService.ACTION_DEV_AUDIO_RECORD));
		assertFalse(record.contains(BleService.ACTION_DEV_FIND));
	}

	private boolean alarmAfterTwentyReadings(int rssi) {
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		BluetoothGattCallback callback = connected(gatt);
		shadowOf(app).clearBroadcastIntents();
		// i runs from 0 to 20, so 21 successful readings are delivered.
		for (int i = 0; i <= 20; i++) {
			callback.onReadRemoteRssi(gatt[0], rssi, BluetoothGatt.GATT_SUCCESS);
		}
		return broadcasts().contains(BleService.ACTION_DEV_ANTILOSS);
	}

	@Test
	public void twentyWeakReadingsRaiseTheAntilossAlarmAndStrongOnesDoNot() {
		// With default settings -80 raises the alarm and -60 does not.
		assertTrue(alarmAfterTwentyReadings(-80));
		assertFalse(alarmAfterTwentyReadings(-60));
	}

	@Test
	public void theAlarmDistanceBroadcastMovesTheThreshold() {
		assertFalse(alarmAfterTwentyReadings(-55));
		SettingSp.getInstance(app).setAlarmDis(-2);
		// The broadcast and the idle let the service's receiver act on the new setting before the
		// next readings arrive.
		app.sendBroadcast(new Intent(BleService.ACTION_ALARM_DIS_CHANGE));
		shadowOf(Looper.getMainLooper()).idle();
		// After setAlarmDis(-2) and the broadcast, -55, which raised nothing before, raises the
		// alarm.
		assertTrue(alarmAfterTwentyReadings(-55));
	}
}
