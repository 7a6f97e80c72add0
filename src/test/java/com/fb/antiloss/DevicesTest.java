/*
 * Drives the devices tab end to end. Each test starts the app through AppHarness, plays Bluetooth
 * tags with Tag under the Tag.Place shadow, and advances main-looper time with idleFor. It then
 * checks the list rows, the six tiles, BluetoothConstant's device list, the database, sounds,
 * broadcasts and dialogs. After Tag.connected(h), the tests read that tag at row 0 and on tile 1,
 * then lose it, press it or change its signal strength. The state read back sits in static members
 * (BluetoothConstant.mDevices, BluetoothConstant.isMapWaring, SQLiteDataController) and in
 * SettingSp, so the assertions see what the app's own code left there.
 */
package com.fb.antiloss;

import static com.fb.antiloss.Tag.idleFor;
import static com.fb.antiloss.Tag.plays;
import static com.fb.antiloss.Tag.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.DeviceFragment;
import com.fb.antiloss.ui.DeviceSettingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The devices tab, as MainActivity hosts it, with tags played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Tag.Place.class)
public class DevicesTest {

	/**
	 * Reads the text of the TextView with the given id under root; the cast throws
	 * ClassCastException if the id names another kind of view.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE for a view found on the activity; tiles and the
	 * gray, red and yellow rectangles are all checked this way.
	 */
	private static int shown(AppHarness h, int id) {
		return h.activity.findViewById(id).getVisibility();
	}

	/**
	 * Collects the device_address extra of every broadcast sent so far whose action matches, in
	 * sending order. A repeated loss appears twice, and no match gives an empty list, which lets
	 * the loss tests count broadcasts per tag.
	 */
	private static List<String> sent(AppHarness h, String action) {
		List<String> addresses = new ArrayList<>();
		for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				addresses.add(i.getStringExtra("device_address"));
			}
		}
		return addresses;
	}

	/** Where the phone is, for the location records. */
	@Test
	public void scanStoresListsAndConnectsUlayTagsAtMostSix() {
		AppHarness h = AppHarness.start();
		idleFor(4100);
		h.activity.findViewById(R.id.left_btn).performClick();
		AppHarness.idle();
		// The search shows a progress dialog, the latest one at this point, which stays up while
		// tags are seen and closes by itself within the 4000 ms checked at the end.
		ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());
		assertEquals("正在搜索设备…", shadowOf(searching).getMessage());
		// A tag advertising another name is seen first and must not be stored.
		new Tag(h, "AA:00:00:00:00:09", "phone").seen();
		// Tags 01 to 07 alternate in case: even i gives ULAY and odd i gives ulay, and seven tags
		// pass the six-device cap by one.
		for (int i = 1; i <= 7; i++) {
			new Tag(h, "AA:00:00:00:00:0" + i, i % 2 == 0 ? "ULAY" : "ulay").seen();
		}
		// Tag 07, the seventh, is still written to the database even though the in-memory list
		// stops at six.
		assertFalse(SQLiteDataController.isBleDeviceExist("AA:00:00:00:00:09"));
		assertTrue(SQLiteDataController.isBleDeviceExist("AA:00:00:00:00:07"));
		assertEquals(6, BluetoothConstant.mDevices.size());
		int[] tiles = { R.id.layoutdevice1, R.id.layoutdevice2, R.id.layoutdevice3, R.id.layoutdevice4,
				R.id.layoutdevice5, R.id.layoutdevice6 };
		// All six tiles show and every entry reads back as lowercase ulay, so ULAY from tags 02,
		// 04 and 06 is stored in lower case; each entry holds status 2 right after being seen.
		for (int i = 0; i < 6; i++) {
			assertEquals(View.VISIBLE, shown(h, tiles[i]));
			assertEquals("ulay", BluetoothConstant.mDevices.get(i).getName());
			assertEquals(2, BluetoothConstant.mDevices.get(i).getStatus());
		}
		// The sixth tile's name label is filled in too, so the tile views follow the list past the
		// first one.
		assertEquals("ulay", text(h.activity.findViewById(R.id.layoutdevice6), R.id.devicename6));
		idleFor(4000);
		assertFalse(searching.isShowing());
	}

	@Test
	public void servicesDiscoveredShowTheTagConnected() {
		AppHarness h = AppHarness.start();
		// Right after being seen, the row shows the connecting text and tile 1 carries the gray
		// rectangle.
		Tag t = new Tag(h, "AA:00:00:00:00:01", "ulay").seen();
		assertEquals(View.VISIBLE, shown(h, R.id.rect_gray1));
		assertEquals("连接中", text(row(h, 0), R.id.device_status_tv));
		// After connect() the gray rectangle turns invisible, the status text reads connected and
		// the row button offers find.
		t.connect();
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_gray1));
		assertEquals("已连接", text(row(h, 0), R.id.device_status_tv));
		assertEquals("寻找", text(row(h, 0), R.id.operation_btn));
		// A round trip through the photograph tab rebuilds the devices tab, and tile 1 must still
		// come up without the gray rectangle.
		h.activity.findViewById(R.id.main_tab_photograph).performClick();
		AppHarness.idle();
		h.activity.findViewById(R.id.main_tab_device).performClick();
		AppHarness.idle();
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_gray1));
	}

	@Test
	public void findWritesAlertLevelEvery15sUntilStopWritesZero() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		// Pressing the row button writes alert level 1 to the tag at once and changes the label to
		// stop.
		row(h, 0).findViewById(R.id.operation_btn).performClick();
		assertEquals(1, t.alertLevel());
		assertEquals("停止", text(row(h, 0), R.id.operation_btn));
		// With the level cleared, 15 s of looper time bring a second write of 1, so find repeats
		// on that period.
		t.clearAlert();
		idleFor(15000);
		assertEquals(1, t.alertLevel());
		// Pressing again writes 0 and restores the find label; over the next 30 s the cleared
		// level stays at -1, so no further write follows the stop.
		row(h, 0).findViewById(R.id.operation_btn).performClick();
		assertEquals(0, t.alertLevel());
		assertEquals("寻找", text(row(h, 0), R.id.operation_btn));
		t.clearAlert();
		idleFor(30000);
		assertEquals(-1, t.alertLevel());
	}

	@Test
	public void lossWithAntilossOnRingsBlinksNotifiesReconnectsAndRecordsWhere() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		// Antiloss is on with level 7 and ring choice 3. Level 7 comes back as a playback volume
		// of 0.7 on alarm_cat, so the level is read in tenths, and ring 3 selects that sound.
		Tag.antiloss(t.address, true, 7);
		SQLiteDataController.updateBleDeviceAntilossRing(t.address, 3);
		Tag.phoneAt(h);
		// The process is reported at background importance before the loss, which is the case
		// where a notification is checked.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				h.app.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) h.app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(background));
		// The current gatt is kept so the test can show later that the loss leads to a new
		// connection object.
		BluetoothGatt before = t.gatt;
		t.lose();
		assertEquals(0.7f, plays(h, R.raw.alarm_cat).get(0).leftVolume, 0.001);
		assertEquals(-1, plays(h, R.raw.alarm_cat).get(0).loop);
		assertEquals("已断开", text(row(h, 0), R.id.device_status_tv));
		assertEquals(View.VISIBLE, shown(h, R.id.rect_gray1));
		// The warnings follow on a timer. By 300 ms the phone has vibrated for 250 ms and tile 1
		// shows red; by 600 ms it shows yellow.
		idleFor(300);
		assertEquals(250, shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.VISIBLE, shown(h, R.id.rect_red1));
		idleFor(300);
		assertEquals(View.VISIBLE, shown(h, R.id.rect_yellow1));
		// Each loss is broadcast once under two actions, and both carry the tag's address.
		assertEquals(Collections.singletonList(t.address), sent(h, "com.fb.ble.action.device_lost"));
		assertEquals(Collections.singletonList(t.address), sent(h, "com.calm.ble.action_dev_add_lost"));
		// The notification text is the tag's name followed by the out-of-range wording.
		assertEquals("ulay已超出安全范围", shadowOf((NotificationManager) h.app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).extras.getString("android.text"));
		// Within 1 s of the loss a new gatt is open and a lost record holds the tag's name and the
		// phone's location; 5 s later alarm_cat has played a second time.
		idleFor(1000);
		assertNotEquals(before, t.gatt);
		assertEquals("深圳南山", SQLiteDataController.getAllLostRecord().get(0).getAddress());
		assertEquals("ulay", SQLiteDataController.getAllLostRecord().get(0).getName());
		idleFor(5000);
		assertEquals(2, plays(h, R.raw.alarm_cat).size());
	}

	@Test
	public void lossWithAntilossOffOrDoNotDisturbMakesNoSound() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		// With antiloss left off, a loss only sets status 0.
		t.lose();
		assertEquals(0, BluetoothConstant.mDevices.get(0).getStatus());
		t.connect();
		// Antiloss is on but do not disturb is set. After the second loss the entry is marked for
		// warning colour with status 4, yet no alarm plays and the red rectangle stays hidden.
		Tag.antiloss(t.address, true, 7);
		SettingSp.getInstance(h.app).setNotDisturb(true);
		t.lose();
		idleFor(1000);
		assertTrue(BluetoothConstant.mDevices.get(0).isWaringColor());
		assertEquals(4, BluetoothConstant.mDevices.get(0).getStatus());
		assertTrue(plays(h, R.raw.alarm).isEmpty());
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_red1));
		// Both losses were broadcast, the silent first one included, so the broadcast does not
		// depend on the antiloss or do-not-disturb settings.
		assertEquals(2, sent(h, "com.fb.ble.action.device_lost").size());
	}

	@Test
	public void weakRssiRaisesTheAntilossAlarmAndFindsTheTag() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Tag.antiloss(t.address, true, 5);
		// An RSSI of -60 held for 3 s leaves the tag at status 1.
		t.rssi(h, -60);
		idleFor(3000);
		assertEquals(1, BluetoothConstant.mDevices.get(0).getStatus());
		// Dropping to -100 for 3 s with antiloss level 5 moves the tag to status 3, writes alert
		// level 1 to it, plays the alarm and marks its address in isMapWaring.
		t.rssi(h, -100);
		idleFor(3000);
		assertEquals(3, BluetoothConstant.mDevices.get(0).getStatus());
		assertEquals(1, t.alertLevel());
		assertFalse(plays(h, R.raw.alarm).isEmpty());
		assertTrue(BluetoothConstant.isMapWaring.get(t.address));
	}

	@Test
	public void singleClickStopsTheAlarmForGoodThenRecordsWhereThePhoneIs() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Tag.phoneAt(h);
		Tag.antiloss(t.address, true, 5);
		// The range alarm is raised first; then the signal returns to -60 and 4.5 s pass, so the
		// press lands after the tag is back in range.
		t.rssi(h, -100);
		idleFor(3000);
		assertEquals(3, BluetoothConstant.mDevices.get(0).getStatus());
		t.rssi(h, -60);
		idleFor(4500);
		// The first press returns status 1 within 600 ms. The count of alarm plays then stays
		// fixed over 10 s, both warning rectangles stay hidden and no location record is written.
		t.press();
		idleFor(600);
		assertEquals(1, BluetoothConstant.mDevices.get(0).getStatus());
		int rung = plays(h, R.raw.alarm).size();
		idleFor(10000);
		assertEquals(rung, plays(h, R.raw.alarm).size());
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_red1));
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_yellow1));
		assertTrue(SQLiteDataController.getAllLocationRecord().isEmpty());
		// A second press, with no alarm running, writes a location record with the tag's name and
		// the phone's location within 1.6 s.
		t.press();
		idleFor(1600);
		assertEquals("ulay", SQLiteDataController.getAllLocationRecord().get(0).getName());
		assertEquals("深圳南山", SQLiteDataController.getAllLocationRecord().get(0).getAddress());
	}

	@Test
	public void doubleClickRingsThePhoneOrTogglesRecording() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		// Two presses in a row count as a double click. With the default double-click choice they
		// ring the phone's alarm at volume 0.5 and mark the entry for a voice warning.
		t.press();
		t.press();
		idleFor(600);
		assertEquals(0.5f, plays(h, R.raw.alarm).get(0).leftVolume, 0.001);
		assertTrue(BluetoothConstant.mDevices.get(0).isWaringVoice());
		// Double-click choice 1 turns the same gesture into a recording toggle: the first pair
		// shows the start-recording toast and the second the end-recording toast.
		SettingSp.getInstance(h.app).setDoubleClick(1);
		t.press();
		t.press();
		idleFor(600);
		assertEquals("开始录音", ShadowToast.getTextOfLatestToast());
		t.press();
		t.press();
		idleFor(600);
		assertEquals("录音结束", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingTheRowOrTileStopsTheAlarm() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Tag.antiloss(t.address, true, 5);
		// A loss with antiloss on starts the alarm; 300 ms later a tap on row 0 clears both
		// warning flags.
		t.lose();
		idleFor(300);
		ListView list = (ListView) h.activity.findViewById(R.id.listView);
		list.performItemClick(row(h, 0), 0, 0);
		assertFalse(BluetoothConstant.mDevices.get(0).isWaringVoice());
		assertFalse(BluetoothConstant.mDevices.get(0).isWaringColor());
		// Over the next 6 s the alarm does not play again and neither rectangle shows, so the tap
		// stops both the repeat and the colours.
		idleFor(6000);
		assertEquals(1, plays(h, R.raw.alarm).size());
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_red1));
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_yellow1));
		// The second loss is stopped by a tap on tile 1 instead, and that tap also opens
		// DeviceSettingActivity for a result.
		t.connect();
		t.lose();
		h.activity.findViewById(R.id.layoutdevice1).performClick();
		idleFor(6000);
		assertEquals(2, plays(h, R.raw.alarm).size());
		assertEquals(View.INVISIBLE, shown(h, R.id.rect_red1));
		assertEquals(DeviceSettingActivity.class.getName(),
				shadowOf(h.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void removeInSettingsDeletesTheTagFreesItsTileAndLaterLossesStillAlarm() throws Exception {
		AppHarness h = AppHarness.start();
		Tag a = Tag.connected(h);
		// A second tag with antiloss on stays behind, to check that alarms still work after tile
		// 1's tag is removed.
		Tag b = new Tag(h, "AA:00:00:00:00:02", "ulay").seen().connect();
		Tag.antiloss(b.address, true, 5);
		h.activity.findViewById(R.id.layoutdevice1).performClick();
		// Tag.open builds the settings screen that the tile click started, and Tag.answer hands
		// its result back to the main activity before the checks.
		DeviceSettingActivity settings = Tag.open(h.activity, DeviceSettingActivity.class).get();
		settings.findViewById(R.id.btn_removedevice).performClick();
		Tag.answer(h.activity, settings);
		// Tag a is gone from the database and from the list, its gatt is closed and tile 1 is
		// hidden.
		assertFalse(SQLiteDataController.isBleDeviceExist(a.address));
		assertTrue(shadowOf(a.gatt).isClosed());
		assertEquals(1, BluetoothConstant.mDevices.size());
		assertEquals(View.INVISIBLE, shown(h, R.id.layoutdevice1));
		b.lose();
		assertFalse(plays(h, R.raw.alarm).isEmpty());
		// A newly seen tag takes the freed tile 1, whose view tag holds that device's address.
		new Tag(h, "AA:00:00:00:00:03", "ulay").seen();
		assertEquals("AA:00:00:00:00:03", h.activity.findViewById(R.id.layoutdevice1).getTag());
	}

	@Test
	public void swipeDeleteDropsTheRowAndItsTile() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		View row = row(h, 0);
		// A left swipe scrolls the row so its right-hand delete view shows; clicking that view
		// empties the list and closes the gatt.
		Tag.swipeLeft((ListView) h.activity.findViewById(R.id.listView), row);
		assertTrue(row.getScrollX() > 0);
		row.findViewById(R.id.dev_item_right).performClick();
		assertTrue(BluetoothConstant.mDevices.isEmpty());
		assertTrue(shadowOf(t.gatt).isClosed());
		// Pausing and resuming the main activity redraws the tab, which must show neither tile 1
		// nor a row.
		h.main.pause().resume();
		assertEquals(View.INVISIBLE, shown(h, R.id.layoutdevice1));
		assertNull(row(h, 0));
	}

	@Test
	public void lostTagsAreRescannedEvery30sAndReconnectedWhenSeen3sApart() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Tag u = new Tag(h, "AA:00:00:00:00:02", "ulay").seen().connect();
		// Both tags are lost, then seen again after 30 s. By the next 30 s, t has a new gatt and
		// status 4, while u keeps its old gatt for 3 s more, so the reconnections start 3 s apart.
		t.lose();
		u.lose();
		BluetoothGatt lost = t.gatt;
		BluetoothGatt lostToo = u.gatt;
		idleFor(30000);
		t.seen();
		u.seen();
		idleFor(30000);
		assertNotEquals(lost, t.gatt);
		assertEquals(4, BluetoothConstant.mDevices.get(0).getStatus());
		assertEquals(lostToo, u.gatt);
		idleFor(3000);
		assertNotEquals(lostToo, u.gatt);
		// Completing t's connection returns its status to 1.
		t.connect();
		assertEquals(1, BluetoothConstant.mDevices.get(0).getStatus());
	}

	@Test
	public void aDevicesTabMadeAnewWhileTilesAreInUseShowsNoStaleTile() {
		AppHarness h = AppHarness.start();
		Tag.connected(h);
		// A fresh DeviceFragment replaces the tab while tile 1 and row 0 belong to the connected
		// tag, and the new tab shows neither.
		h.activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_content, new DeviceFragment()).commit();
		AppHarness.idle();
		assertEquals(View.INVISIBLE, shown(h, R.id.layoutdevice1));
		assertNull(row(h, 0));
	}

	@Test
	public void staleGattCallbackRestartsBluetoothAndReconnects() {
		AppHarness h = AppHarness.start();
		// The tag is seen but not connected; after 4.1 s, a click on tile 1 closes the gatt in use
		// and opens another.
		Tag t = new Tag(h, "AA:00:00:00:00:01", "ulay").seen();
		idleFor(4100);
		BluetoothGatt stale = t.gatt;
		h.activity.findViewById(R.id.layoutdevice1).performClick();
		BluetoothGatt current = t.gatt;
		assertTrue(shadowOf(stale).isClosed());
		// A connection callback then arrives on the closed gatt, and Bluetooth is restarted. A
		// toast and a progress dialog show and the adapter is off; after 2 s it is on again, and
		// after 2 s more the dialog is gone and yet another gatt has replaced the one the click
		// opened.
		shadowOf(stale).notifyConnection(t.address);
		AppHarness.idle();
		assertEquals("正在重启蓝牙", ShadowToast.getTextOfLatestToast());
		assertEquals("正在重启蓝牙", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(h.adapter().isEnabled());
		idleFor(2000);
		assertTrue(h.adapter().isEnabled());
		idleFor(2000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotEquals(current, t.gatt);
	}

	@Test
	public void bluetoothOffAsksToEnableIt() {
		AppHarness h = AppHarness.start();
		// With the adapter disabled, resuming the main activity starts ACTION_REQUEST_ENABLE for a
		// result.
		h.adapter().disable();
		h.main.pause().resume();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(h.activity).getNextStartedActivityForResult().intent.getAction());
	}
}
