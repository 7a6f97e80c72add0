/*
 * Exercises the settings tab, reached through main_tab_introduce, and the screens its rows open:
 * do not disturb, the app password screens, the background lock, the map and double-click choices,
 * the recordings list and the software pages. setUp starts a fresh harness before each test and
 * reads SettingSp from it, so every test checks stored values through sp next to what the screens
 * show. Each screen is opened by clicking a row, taking the started intent and building that
 * activity with Robolectric, so a test drives each screen it needs by hand, in the order a user
 * would.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.AppPwdActivity;
import com.fb.antiloss.ui.DoubleClickSettingActivity;
import com.fb.antiloss.ui.MapSelectActivity;
import com.fb.antiloss.ui.PasswordConfirmActivity;
import com.fb.antiloss.ui.PasswordSettingActivity;
import com.fb.antiloss.ui.RecordViewActivity;
import com.fb.antiloss.ui.SoftwareActivity;
import com.fb.antiloss.ui.TipsFunctionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The settings tab (SettingFragment on MainActivity's fifth tab) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHarness h;
	private SettingSp sp;

	@Before
	public void setUp() {
		h = AppHarness.start();
		sp = SettingSp.getInstance(h.app);
	}

	/**
	 * Switches to the settings tab and returns the view of whichever fragment now fills
	 * fragment_content; callers look up rows inside that view.
	 */
	private View settingsTab() {
		((RadioButton) h.activity.findViewById(R.id.main_tab_introduce)).performClick();
		AppHarness.idle();
		return h.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
	}

	/** Clicks a view and builds the screen that click started, as the host would. */
	private <T extends Activity> ActivityController<T> open(View v, Activity from, Class<T> type) {
		// Clicks, requires the next started activity to be of the given class, and builds it with
		// setup so the screen is created, started and resumed.
		v.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	private <T extends Activity> ActivityController<T> openFromTab(int row, Class<T> type) {
		return open(settingsTab().findViewById(row), h.activity, type);
	}

	/**
	 * Fills the four boxes in order with one character each; the password needs at least four
	 * characters or substring throws. The prompt changes checked after each call show the screen
	 * acts once all four boxes are filled.
	 */
	private static void type(Activity a, String password) {
		int[] boxes = { R.id.pw_edit1, R.id.pw_edit2, R.id.pw_edit3, R.id.pw_edit4 };
		for (int i = 0; i < 4; i++) {
			((EditText) a.findViewById(boxes[i])).setText(password.substring(i, i + 1));
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean errorShown(Activity a) {
		// True only when the alert line is visible and holds the pwd_input_fail string, so a
		// hidden or different message counts as no error.
		return a.findViewById(R.id.alert_tv).getVisibility() == View.VISIBLE
				&& text(a, R.id.alert_tv).equals(a.getString(R.string.pwd_input_fail));
	}

	@Test
	public void doNotDisturbAsksAndStoresOffInTheDialogUnchecksItAndTheVersionShows() {
		// The version label reads 1.0. Clicking the switch stores do not disturb as on at once and
		// opens a dialog, whose negative button unchecks the switch and stores off again.
		View tab = settingsTab();
		assertEquals("1.0", ((TextView) tab.findViewById(R.id.version_tv)).getText().toString());
		Switch sw = (Switch) tab.findViewById(R.id.switch_btn);
		sw.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(sp.getNotDisturb());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
		assertFalse(sw.isChecked());
		assertFalse(sp.getNotDisturb());
	}

	@Test
	public void passwordSetTwiceTurnsTheLockOnAndAMismatchShowsTheError() {
		ActivityController<AppPwdActivity> pwd = openFromTab(R.id.layout2, AppPwdActivity.class);
		// From the password screen, open_pwd_tv starts PasswordSettingActivity, which opens with
		// the set_pwd prompt.
		Activity set = open(pwd.get().findViewById(R.id.open_pwd_tv), pwd.get(), PasswordSettingActivity.class).get();
		assertEquals(set.getString(R.string.set_pwd), text(set, R.id.tip_tv));
		// 1234 moves to the input_one_time prompt, and 9999 shows the error while state stays 0.
		// Typing 1234 again still matches the first entry, which survived the mismatch, so the
		// screen finishes with password 1234 and state 1.
		type(set, "1234");
		assertEquals(set.getString(R.string.input_one_time), text(set, R.id.tip_tv));
		type(set, "9999");
		assertTrue(errorShown(set));
		assertEquals(0, sp.getPasswordState());
		type(set, "1234");
		assertTrue(set.isFinishing());
		assertEquals("1234", sp.getPassword());
		assertEquals(1, sp.getPasswordState());
		// After a pause and resume, the password screen labels open_pwd_tv with close_psw,
		// matching the new state.
		pwd.pause().resume();
		assertEquals(set.getString(R.string.close_psw), text(pwd.get(), R.id.open_pwd_tv));
	}

	private Activity passwordScreen(int pwdState) {
		// Builds the password screen directly with pwdState in its extras; these tests pass 1 to
		// cancel the lock and 2 to change the password.
		return Robolectric.buildActivity(PasswordSettingActivity.class,
				new Intent(h.app, PasswordSettingActivity.class).putExtra("pwdState", pwdState)).setup().get();
	}

	@Test
	public void cancelNeedsTheRightPasswordAndChangeTakesOldNewAndNewAgain() {
		sp.setPassword("1234");
		sp.setPasswordState(1);
		Activity cancel = passwordScreen(1);
		// Cancel: 4321 shows the error and keeps state 1, and the stored 1234 finishes the screen
		// with state 0.
		type(cancel, "4321");
		assertTrue(errorShown(cancel));
		assertEquals(1, sp.getPasswordState());
		type(cancel, "1234");
		assertTrue(cancel.isFinishing());
		assertEquals(0, sp.getPasswordState());

		sp.setPasswordState(1);
		Activity change = passwordScreen(2);
		// Change: old password 0000 fails and 1234 moves to input_new_pwd. 5678 then moves to
		// input_Retype_new_pwd, 5679 fails, and 5678 again finishes the screen with password 5678
		// and state 1.
		assertEquals(change.getString(R.string.input_old_pwd), text(change, R.id.tip_tv));
		type(change, "0000");
		assertTrue(errorShown(change));
		type(change, "1234");
		assertEquals(change.getString(R.string.input_new_pwd), text(change, R.id.tip_tv));
		type(change, "5678");
		assertEquals(change.getString(R.string.input_Retype_new_pwd), text(change, R.id.tip_tv));
		type(change, "5679");
		assertTrue(errorShown(change));
		type(change, "5678");
		assertTrue(change.isFinishing());
		assertEquals("5678", sp.getPassword());
		assertEquals(1, sp.getPasswordState());
	}

	/** Leaves the screen with the app's process in the background, as the host reports it, for ms. */
	private void background(ActivityController<?> screen, long ms) {
		// Reports the package at cached importance while the screen is paused and stopped, and
		// runs the main looper for ms. It then reports foreground importance before restarting and
		// resuming, so the screen returns as on a real return to the app.
		RunningAppProcessInfo info = new RunningAppProcessInfo();
		info.processName = h.app.getPackageName();
		info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(screen.get().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		screen.restart().resume();
	}

	@Test
	public void withTheLockOnAScreenBackFromTheBackgroundAsksAndTheRightPasswordReturnsToIt() {
		sp.setPassword("1234");
		sp.setPasswordState(1);
		ActivityController<MapSelectActivity> map = openFromTab(R.id.layout3, MapSelectActivity.class);
		// After 1000 ms away with the lock on, the map screen starts PasswordConfirmActivity,
		// which shows the welcome_back title.
		background(map, 1000);
		Intent ask = shadowOf(map.get()).getNextStartedActivity();
		assertEquals(PasswordConfirmActivity.class.getName(), ask.getComponent().getClassName());
		Activity confirm = Robolectric.buildActivity(PasswordConfirmActivity.class, ask).setup().get();
		assertEquals(confirm.getString(R.string.welcome_back), text(confirm, R.id.title_tv));
		// 1111 shows the error; 1234 starts MapSelectActivity again, finishes the confirm screen
		// and leaves isFromBackground false on the application.
		type(confirm, "1111");
		assertTrue(errorShown(confirm));
		type(confirm, "1234");
		Intent back = shadowOf(confirm).getNextStartedActivity();
		assertEquals(MapSelectActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(confirm.isFinishing());
		assertFalse(MyApplication.getInstance().isFromBackground);
	}

	@Test
	public void aReturnWithinOneSecondDoesNotAsk() {
		sp.setPassword("1234");
		sp.setPasswordState(1);
		ActivityController<MapSelectActivity> map = openFromTab(R.id.layout3, MapSelectActivity.class);
		// A 500 ms absence starts no screen, and 2 s later isFromBackground is still false.
		background(map, 500);
		assertNull(shadowOf(map.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(MyApplication.getInstance().isFromBackground);
	}

	@Test
	public void mapAndDoubleClickChoicesAreStoredShownAndTheChangeStopsARecording() {
		Activity map = openFromTab(R.id.layout3, MapSelectActivity.class).get();
		// The first map icon is visible by default. map_layout2 stores 0 and hides it, and a new
		// map screen built without extras shows the other icon, so the choice comes from
		// SettingSp.
		assertEquals(View.VISIBLE, map.findViewById(R.id.baidu_map_icon).getVisibility());
		map.findViewById(R.id.map_layout2).performClick();
		assertEquals(0, sp.getMapSelect());
		assertEquals(View.GONE, map.findViewById(R.id.baidu_map_icon).getVisibility());
		Activity again = Robolectric.buildActivity(MapSelectActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.google_map_icon).getVisibility());

		// On the double-click screen setting_img1 is marked by default; layout2 stores 1 and shows
		// setting_img2.
		Activity dbl = openFromTab(R.id.layout4, DoubleClickSettingActivity.class).get();
		assertEquals(View.VISIBLE, dbl.findViewById(R.id.setting_img1).getVisibility());
		dbl.findViewById(R.id.layout2).performClick();
		assertEquals(1, sp.getDoubleClick());
		assertEquals(View.VISIBLE, dbl.findViewById(R.id.setting_img2).getVisibility());
		// With choice 1, an audio-record broadcast starts a recording and shows the
		// start_recording toast. Switching back through layout1 stores 0, hides setting_img2 and
		// ends that recording with the end_recording toast.
		h.app.sendBroadcast(new Intent(BleService.ACTION_DEV_AUDIO_RECORD));
		AppHarness.idle();
		assertEquals(h.app.getString(R.string.start_recording), ShadowToast.getTextOfLatestToast());
		dbl.findViewById(R.id.layout1).performClick();
		AppHarness.idle();
		assertEquals(0, sp.getDoubleClick());
		assertEquals(View.GONE, dbl.findViewById(R.id.setting_img2).getVisibility());
		assertEquals(h.app.getString(R.string.end_recording), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Creates an empty file with the given modification time in the recordings directory and
	 * registers it with ShadowMediaPlayer as 5000 ms long, so a player can be prepared on it; a
	 * failed creation fails the test.
	 */
	private static File recording(String name, long time) {
		File dir = new File(Constant.DIR_AUTIO_RECODER);
		dir.mkdirs();
		File f = new File(dir, name);
		try {
			f.createNewFile();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		f.setLastModified(time);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		return f;
	}

	private static View row(ListView list, int position) {
		// Measures the list and lays it out at 480 by 800 so its rows exist as children; position
		// counts from the first row shown.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	@Test
	public void recordingsAreListedNewestFirstPlayedPausedStoppedWithTheScreenAndDeleted() {
		// Modification times of 1000000000000 and 1100000000000 ms make b.amr the newer file, so
		// it is expected in row 0 with that time formatted as its date title.
		File older = recording("a.amr", 1000000000000L);
		File newer = recording("b.amr", 1100000000000L);
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is added in order, so players.get(0) is the first
		// one the screen makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<RecordViewActivity> screen = openFromTab(R.id.layout5, RecordViewActivity.class);
		ListView list = (ListView) screen.get().findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		String newest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newer.lastModified()));
		assertEquals(newest, ((TextView) row(list, 0).findViewById(R.id.date_title)).getText().toString());

		// The first click starts a player and sets the button background to record_pause; the
		// second click ends that player rather than pausing it, and a click on row 1 starts a
		// second player.
		row(list, 0).findViewById(R.id.state_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(R.drawable.record_pause,
				shadowOf(row(list, 0).findViewById(R.id.state_btn).getBackground()).getCreatedFromResId());
		row(list, 0).findViewById(R.id.state_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		row(list, 1).findViewById(R.id.state_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		// Stopping the screen ends the player still playing.
		screen.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

		// Row 0's right-hand view deletes the newest file from disk and from the list, leaving
		// a.amr.
		row(list, 0).findViewById(R.id.item_right).performClick();
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void softwareInfoSwitchAsksAndItsPagesOpenWithTheirTitles() {
		// Here main_tab_setting opens the me tab, whose layout5 row starts SoftwareActivity.
		h.activity.findViewById(R.id.main_tab_setting).performClick();
		AppHarness.idle();
		Activity soft = open(h.activity.findViewById(R.id.layout5), h.activity, SoftwareActivity.class).get();
		assertEquals("软件信息", text(soft, R.id.title_tv));
		((Switch) soft.findViewById(R.id.switch_btn)).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(sp.getNotDisturb());
		assertTrue(((Switch) soft.findViewById(R.id.switch_btn)).isChecked());

		// rows, titles and shown pair up by index: each row opens TipsFunctionActivity with its
		// own title and makes its own view visible, and the second page's view is a WebView that
		// has loaded the story page.
		int[] rows = { R.id.layout3, R.id.layout4, R.id.layout5 };
		String[] titles = { "官方微信", "品牌故事", "关于" };
		int[] shown = { R.id.image_about, R.id.iv_heaith_app_tips_webview, R.id.text_about };
		for (int i = 0; i < 3; i++) {
			Activity page = open(soft.findViewById(rows[i]), soft, TipsFunctionActivity.class).get();
			assertEquals(titles[i], text(page, R.id.title_tv));
			assertEquals(View.VISIBLE, page.findViewById(shown[i]).getVisibility());
			if (i == 1) {
				assertEquals("http://shop.example/story", shadowOf((WebView) page.findViewById(shown[i])).getLastLoadedUrl());
			}
		}
	}
}
