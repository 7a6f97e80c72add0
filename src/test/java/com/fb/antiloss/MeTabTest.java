/*
 * Checks the me tab, which MainActivity shows under main_tab_setting, against SettingSp. Values
 * stored beforehand appear on the tab, and changes made through the name screen, the sex sheet,
 * the address picker and the head-photo result are stored and shown again after the tab is
 * rebuilt. The helpers share the harness in the field h, so startOnMeTab must run before click,
 * text, open or sheetItem. Screens that a row starts are built with Robolectric from the started
 * intent, and their results are handed back with receiveResult.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.AddressMainActivity;
import com.fb.antiloss.ui.HeadIconSet;
import com.fb.antiloss.ui.UsernameActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The me tab (MyFragment) with its name, sex, address and head photo screens. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
	private AppHarness h;
	private SettingSp sp;

	private AppHarness startOnMeTab() {
		h = AppHarness.start();
		click(R.id.main_tab_setting);
		return h;
	}

	private void click(int id) {
		h.activity.findViewById(id).performClick();
		AppHarness.idle();
	}

	private String text(int id) {
		return ((TextView) h.activity.findViewById(id)).getText().toString();
	}

	/** Clicks a row, checks the screen it starts and returns the intent. */
	private Intent open(int row, Class<?> screen) {
		click(row);
		// getNextStartedActivity takes the oldest start not yet read, so an unread earlier start
		// would be returned here and fail the class check.
		Intent intent = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void sheetItem(int which) {
		// Clicks child number which of the latest dialog's content layout, so sheet items are
		// addressed by position from 0, and requires that the click closed the sheet.
		Dialog sheet = ShadowDialog.getLatestDialog();
		((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildAt(which).performClick();
		AppHarness.idle();
		assertFalse(sheet.isShowing());
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static void pick(Activity a, int id, int position) {
		// Clicks a list position with no row view; position and id are passed as the same number.
		list(a, id).performItemClick(null, position, position);
	}

	@Test
	public void meTabShowsAndKeepsNameSexAddressAndHeadPhoto() {
		// The values are stored before the app starts, so the tab reads them when it is first
		// built; sex 1 shows the second label.
		sp = SettingSp.getInstance(RuntimeEnvironment.getApplication());
		sp.setUsername("小明");
		sp.setSex(1);
		sp.setAddress("北京市 北京市 东城区");
		startOnMeTab();
		assertEquals("小明", text(R.id.pw_status_tv));
		assertEquals("女", text(R.id.pw_sex_tv));
		assertEquals("北京市 北京市 东城区", text(R.id.pw_address_tv));

		Intent name = open(R.id.layout2, UsernameActivity.class);
		Activity username = Robolectric.buildActivity(UsernameActivity.class, name).setup().get();
		((EditText) username.findViewById(R.id.pw_status_tv)).setText("阿强");
		// The name typed in the name screen is kept when its back button is pressed, and the tab
		// shows it after a switch away and back.
		username.findViewById(R.id.back).performClick();
		assertTrue(username.isFinishing());
		click(R.id.main_tab_device);
		click(R.id.main_tab_setting);
		assertEquals("阿强", text(R.id.pw_status_tv));

		// Item 0 of the sex sheet stores 0 and shows the first label.
		click(R.id.layout3);
		sheetItem(0);
		assertEquals(0, sp.getSex());
		assertEquals("男", text(R.id.pw_sex_tv));

		Intent pickAddress = open(R.id.layout4, AddressMainActivity.class);
		Activity address = Robolectric.buildActivity(AddressMainActivity.class, pickAddress).setup().get();
		// Province 18, city 0 and district 2 are picked in that order. The third pick finishes the
		// picker with RESULT_OK, and once the tab receives the result it stores the joined names
		// and the indices 18, 0 and 2.
		pick(address, R.id.id_province, 18);
		pick(address, R.id.id_city, 0);
		pick(address, R.id.id_district, 2);
		assertTrue(address.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
		shadowOf(h.activity).receiveResult(pickAddress, Activity.RESULT_OK, shadowOf(address).getResultIntent());
		AppHarness.idle();
		assertEquals("广东省 广州市 天河区", sp.getAddress());
		assertEquals(18, sp.getProvinceIndex());
		assertEquals(0, sp.getCityIndex());
		assertEquals(2, sp.getAreaIndex());
		assertEquals("广东省 广州市 天河区", text(R.id.pw_address_tv));

		// The head-photo result comes back with result code 8 and a bitmap under headicon. The
		// same bitmap is shown, a file is written at userimage/tmp_photo.jpg on external storage,
		// and after the tab is rebuilt the icon is no longer the usrphoto drawable.
		Intent head = open(R.id.layout1, HeadIconSet.class);
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(h.activity).receiveResult(head, 8, new Intent().putExtra("headicon", photo));
		AppHarness.idle();
		ImageView icon = (ImageView) h.activity.findViewById(R.id.headicon);
		assertSame(photo, ((BitmapDrawable) icon.getDrawable()).getBitmap());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "userimage/tmp_photo.jpg").isFile());
		click(R.id.main_tab_device);
		click(R.id.main_tab_setting);
		icon = (ImageView) h.activity.findViewById(R.id.headicon);
		assertNotEquals(R.drawable.usrphoto, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sheetCancelKeepsTheSexAndAddressListsFollowThePicks() {
		startOnMeTab();
		sp = SettingSp.getInstance(h.app);
		click(R.id.layout3);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("选择性别", ((TextView) sheet.findViewById(R.id.txt_title)).getText().toString());
		// Cancel closes the sex sheet and keeps sex at 0, the value read when nothing was stored.
		sheet.findViewById(R.id.txt_cancel).performClick();
		assertFalse(sheet.isShowing());
		assertEquals(0, sp.getSex());
		click(R.id.layout3);
		sheetItem(1);
		assertEquals(1, sp.getSex());
		assertEquals("女", text(R.id.pw_sex_tv));

		Intent pickAddress = open(R.id.layout4, AddressMainActivity.class);
		Activity address = Robolectric.buildActivity(AddressMainActivity.class, pickAddress).setup().get();
		// The picker lists 34 provinces. Province 0 with city 0 has the district checked at
		// position 3, and the last province, 33, has its first city checked by name and an empty
		// district list.
		assertEquals(34, list(address, R.id.id_province).getAdapter().getCount());
		pick(address, R.id.id_province, 0);
		pick(address, R.id.id_city, 0);
		assertEquals("海淀区", list(address, R.id.id_district).getAdapter().getItem(3));
		pick(address, R.id.id_province, 33);
		assertEquals("澳门", list(address, R.id.id_city).getAdapter().getItem(0));
		assertEquals(0, list(address, R.id.id_district).getAdapter().getCount());
		// Backing out answers no data, and nothing is stored.
		address.findViewById(R.id.back).performClick();
		assertNull(shadowOf(address).getResultIntent());
		shadowOf(h.activity).receiveResult(pickAddress, Activity.RESULT_CANCELED, null);
		assertEquals("", sp.getAddress());
	}
}
