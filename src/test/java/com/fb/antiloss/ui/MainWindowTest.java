package com.fb.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.AppHarness;
import com.fb.antiloss.PlacedGeocoder;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleGattAttributes;
import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.Location;
import com.fb.antiloss.sp.SettingSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacedGeocoder.class)
public class MainWindowTest {
	private static final String TAG = "AA:BB:CC:DD:EE:01";
	private AppHarness h;

	@Before
	public void setUp() {
		h = AppHarness.start();
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(114.06);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private BluetoothDevice tag() {
		BluetoothDevice device = h.adapter().getRemoteDevice(TAG);
		shadowOf(device).setName("ulay");
		return device;
	}

	/** The tag answers the start's scan, gets connected and its services are found. */
	private BluetoothGattCallback connectedTag(BluetoothGatt[] gatt) {
		BluetoothAdapter.LeScanCallback scan = shadowOf(h.adapter()).getLeScanCallbacks().iterator().next();
		scan.onLeScan(tag(), -60, new byte[0]);
		AppHarness.idle();
		List<BluetoothGatt> gatts = shadowOf(tag()).getBluetoothGatts();
		gatt[0] = gatts.get(gatts.size() - 1);
		AppHarness.addTagServices(gatt[0]);
		BluetoothGattCallback callback = shadowOf(gatt[0]).getGattCallback();
		callback.onConnectionStateChange(gatt[0], BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		AppHarness.idle();
		assertEquals(1, BluetoothConstant.mDevices.get(0).getStatus());
		return callback;
	}

	private void singleClick(BluetoothGattCallback callback, BluetoothGatt gatt) {
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(
				BleGattAttributes.UUID_FIND_ME_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		key.setValue(new byte[] { 0x01 });
		callback.onCharacteristicChanged(gatt, key);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aSingleClickRecordsThePhonesLocationThroughBaiduOrGoogle() {
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		BluetoothGattCallback callback = connectedTag(gatt);
		singleClick(callback, gatt[0]);
		List<Location> records = SQLiteDataController.getAllLocationRecord();
		assertEquals(1, records.size());
		assertEquals(PlacedGeocoder.PLACE, records.get(0).getAddress());
		assertEquals("22.54", records.get(0).getLatitude());
		assertEquals(TAG, records.get(0).getDeviceAddress());

		SettingSp.getInstance(h.app).setMapSelect(0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		singleClick(callback, gatt[0]);
		assertEquals(2, SQLiteDataController.getAllLocationRecord().size());
	}

	@Test
	public void anUnplannedDisconnectRecordsWhereTheTagWasLostAndTheRescanReconnectsIt() {
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		BluetoothGattCallback callback = connectedTag(gatt);
		callback.onConnectionStateChange(gatt[0], BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("ulay", SQLiteDataController.getAllLostRecord().get(0).getName());
		assertEquals(PlacedGeocoder.PLACE, SQLiteDataController.getAllLostRecord().get(0).getAddress());

		// 30 s on, the lost tag is scanned for; seen again, the next round reconnects it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
		int links = shadowOf(tag()).getBluetoothGatts().size();
		BluetoothAdapter.LeScanCallback timing = null;
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(h.adapter()).getLeScanCallbacks()) {
			timing = scan;
		}
		timing.onLeScan(tag(), -70, new byte[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(links + 1, shadowOf(tag()).getBluetoothGatts().size());
		assertEquals(4, BluetoothConstant.mDevices.get(0).getStatus());
	}

	@Test
	public void aStaleLinkCallbackRestartsBluetoothAndReconnectsTheTag() {
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		BluetoothGattCallback stale = connectedTag(gatt);
		h.service.connect(TAG);
		int links = shadowOf(tag()).getBluetoothGatts().size();
		stale.onConnectionStateChange(gatt[0], BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		AppHarness.idle();
		assertFalse(h.adapter().isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(h.adapter().isEnabled());
		assertEquals(links + 1, shadowOf(tag()).getBluetoothGatts().size());
	}

	@Test
	public void resumingWithBluetoothOffAsksToEnableIt() {
		h.adapter().disable();
		h.main.pause().resume();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(h.activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void theLocationsTabListsBothKindsNewestFirstAndDeletesASwipedRow() {
		SQLiteDataController.recordLocation(22.5, 114.1, "深圳", "钥匙", TAG);
		SQLiteDataController.recordLocation(23.1, 113.2, "广州", "钥匙", TAG);
		SQLiteDataController.recordLost(31.2, 121.4, "上海", "钱包", TAG);
		h.activity.findViewById(R.id.main_tab_location).performClick();
		AppHarness.idle();
		ListView list = (ListView) h.activity.findViewById(R.id.list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals("广州", ((TextView) list.getChildAt(0).findViewById(R.id.item_address_value)).getText());

		View row = list.getChildAt(0);
		swipeLeft(list, row);
		assertNotEquals(0, row.getScrollX());
		row.findViewById(R.id.item_right).performClick();
		assertEquals("深圳", SQLiteDataController.getAllLocationRecord().get(0).getAddress());
		assertEquals(1, SQLiteDataController.getAllLocationRecord().size());

		h.activity.findViewById(R.id.lost_history_btn).performClick();
		shadowOf(list).populateItems();
		assertEquals("上海", ((TextView) list.getChildAt(0).findViewById(R.id.item_address_value)).getText());
	}

	private static void swipeLeft(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 60, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x - 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x - 300, y, 0));
	}
}
