/*
 * Checks SQLiteDataController's static record and device calls against the app's database under
 * Robolectric: location and lost records come back newest first and are deleted by id, renaming
 * goes by device address, per-device settings round-trip, and lookups for a missing device give
 * defaults without leaking cursors.
 */
package com.fb.antiloss.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import com.fb.antiloss.entity.Location;
import com.fb.antiloss.entity.Lost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDataControllerTest {
	private static final String TAG = "AA:BB:CC:DD:EE:01";

	@Test
	public void recordsComeBackNewestFirstAndRenameAndDeleteByIdOrAddress() {
		SQLiteDataController.recordLocation(22.5, 114.1, "深圳", "ulay", TAG);
		SQLiteDataController.recordLocation(23.1, 113.2, "广州", "ulay", TAG);
		SQLiteDataController.recordLost(31.2, 121.4, "上海", "ulay", TAG);
		// Renames by address after both location rows exist, so both must change.
		SQLiteDataController.upDaterecordLocationName(TAG, "钥匙");

		List<Location> locations = SQLiteDataController.getAllLocationRecord();
		// 广州 was recorded second and comes first: newest first.
		assertEquals("广州", locations.get(0).getAddress());
		// Latitude comes back as text, so 22.5 is compared as the string "22.5".
		assertEquals("22.5", locations.get(1).getLatitude());
		assertEquals("钥匙", locations.get(1).getName());
		List<Lost> losts = SQLiteDataController.getAllLostRecord();
		// The lost record keeps "ulay": the rename touches location rows only.
		assertEquals("ulay", losts.get(0).getName());
		// Time text shaped like yyyy-MM-dd HH:mm:ss.
		assertTrue(losts.get(0).getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		SQLiteDataController.deleteLocationRecord(locations.get(0).getId());
		SQLiteDataController.deleteLostRecord(losts.get(0).getId());
		assertEquals(1, SQLiteDataController.getAllLocationRecord().size());
		assertTrue(SQLiteDataController.getAllLostRecord().isEmpty());
	}

	@Test
	public void deviceSettingsAreStoredPerAddressAndMissingRowsGiveDefaults() {
		SQLiteDataController.addBleDevice(TAG, "ulay");
		SQLiteDataController.updateBleDevice(TAG, "钱包", "default2");
		// Arguments map to anti-loss on (true), light off (false) and volume 8, matching the reads
		// below.
		SQLiteDataController.updateBleDeviceAntilossLightAndVolume(TAG, true, false, 8);
		SQLiteDataController.updateBleDeviceFindLightAndVolume(TAG, true, 3);
		SQLiteDataController.updateBleDeviceAntilossRing(TAG, 4);
		SQLiteDataController.updateBleDeviceFindRing(TAG, 9);

		assertTrue(SQLiteDataController.isBleDeviceExist(TAG));
		assertEquals("default2", SQLiteDataController.getBleDevice(TAG).getIconPath());
		assertEquals("钱包", SQLiteDataController.getBleDeviceName(TAG));
		assertTrue(SQLiteDataController.getBleDeviceAntilost(TAG));
		assertFalse(SQLiteDataController.getBleDeviceAntilossLight(TAG));
		assertTrue(SQLiteDataController.getBleDeviceFindLight(TAG));
		assertEquals(8, SQLiteDataController.getBleDeviceAntilossVolume(TAG));
		assertEquals(3, SQLiteDataController.getBleDeviceFindVolume(TAG));
		assertEquals(4, SQLiteDataController.getBleDeviceAntilossRing(TAG));
		assertEquals(9, SQLiteDataController.getBleDeviceFindRing(TAG));

		SQLiteDataController.deleteBleDevice(TAG);
		// Cursors these misses leave open are reported when the collector finalizes them.
		List<String> leaks = new ArrayList<>();
		// Installed only after the delete, so only the lookups of the missing device are watched;
		// Runnable::run makes the listener run on the reporting thread.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> {
					if (v.getMessage().startsWith("Finalizing a Cursor")) {
						leaks.add(v.getMessage());
					}
				}).build());
		assertFalse(SQLiteDataController.isBleDeviceExist(TAG));
		assertNull(SQLiteDataController.getBleDevice(TAG));
		// Defaults for a missing row: null device, id 0, empty name, volume and ring 5, anti-loss
		// off.
		assertEquals(0, SQLiteDataController.getBleDeviceId(TAG));
		assertEquals("", SQLiteDataController.getBleDeviceName(TAG));
		assertEquals(5, SQLiteDataController.getBleDeviceAntilossVolume(TAG));
		assertEquals(5, SQLiteDataController.getBleDeviceFindRing(TAG));
		assertFalse(SQLiteDataController.getBleDeviceAntilost(TAG));
		// Collection then finalization make any unclosed cursor get finalized and reported before
		// the policy is reset.
		System.gc();
		System.runFinalization();
		// Reset before asserting so a failure does not leave the leak policy on for later tests.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals(Collections.emptyList(), leaks);
	}
}
