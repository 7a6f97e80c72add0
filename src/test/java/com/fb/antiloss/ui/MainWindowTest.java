/*
 * Drives the whole app through AppHarness and a simulated Tag to check that a single click records
 * where the phone is, that a fix without an address is dropped with a toast, and that the
 * locations tab lists, switches and swipe-deletes records.
 */
package com.fb.antiloss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.AppHarness;
import com.fb.antiloss.R;
import com.fb.antiloss.Tag;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.Location;
import com.fb.antiloss.sp.SettingSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	@Test
	@Config(shadows = Tag.Place.class)
	public void aSingleClickLocatesThroughBaiduAndThroughGoogleWhenChosen() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Tag.phoneAt(h);
		t.press();
		// 1600 ms covers the 500 ms single-click wait and lets the posted location work run.
		Tag.idleFor(1600);
		List<Location> records = SQLiteDataController.getAllLocationRecord();
		assertEquals(1, records.size());
		// The address comes from Tag.Place, which answers every Geocoder lookup.
		assertEquals("深圳南山", records.get(0).getAddress());
		assertEquals("22.5", records.get(0).getLatitude());
		assertEquals(t.address, records.get(0).getDeviceAddress());

		SettingSp.getInstance(h.app).setMapSelect(0);
		// Runs AsyncTask background work inline on the calling thread, so it finishes inside
		// idleFor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		t.press();
		Tag.idleFor(1600);
		assertEquals(2, SQLiteDataController.getAllLocationRecord().size());
	}

	@Test
	public void aGoogleFixWithNoAddressIsNotRecordedAndShowsTheFailure() {
		// Without Tag.Place, Robolectric's Geocoder gives no address, which is the failing case
		// here.
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Tag.phoneAt(h);
		SettingSp.getInstance(h.app).setMapSelect(0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		t.press();
		Tag.idleFor(1600);
		assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
		assertTrue(SQLiteDataController.getAllLocationRecord().isEmpty());
	}

	@Test
	@Config(shadows = Tag.Place.class)
	public void theLocationsTabListsBothKindsNewestFirstAndDeletesASwipedRow() {
		AppHarness h = AppHarness.start();
		SQLiteDataController.recordLocation(22.5, 114.1, "深圳", "钥匙", "AA:00:00:00:00:01");
		SQLiteDataController.recordLocation(23.1, 113.2, "广州", "钥匙", "AA:00:00:00:00:01");
		SQLiteDataController.recordLost(31.2, 121.4, "上海", "钱包", "AA:00:00:00:00:01");
		h.activity.findViewById(R.id.main_tab_location).performClick();
		AppHarness.idle();
		ListView list = (ListView) h.activity.findViewById(R.id.list);
		AppHarness.idle();
		// Only the two location rows show; the lost record waits for the lost history button.
		assertEquals(2, list.getChildCount());
		assertEquals("广州", ((TextView) list.getChildAt(0).findViewById(R.id.item_address_value)).getText());

		View row = list.getChildAt(0);
		Tag.swipeLeft(list, row);
		// A nonzero scroll shows the drag moved the row and uncovered its right part.
		assertNotEquals(0, row.getScrollX());
		// The top row is the newest, 广州, so 深圳 is what remains.
		row.findViewById(R.id.item_right).performClick();
		assertEquals(1, SQLiteDataController.getAllLocationRecord().size());
		assertEquals("深圳", SQLiteDataController.getAllLocationRecord().get(0).getAddress());

		h.activity.findViewById(R.id.lost_history_btn).performClick();
		AppHarness.idle();
		// The same ListView now shows lost records.
		assertEquals("上海", ((TextView) list.getChildAt(0).findViewById(R.id.item_address_value)).getText());
	}
}
