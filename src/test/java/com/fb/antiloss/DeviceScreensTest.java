package com.fb.antiloss;

import static com.fb.antiloss.Tag.open;
import static com.fb.antiloss.Tag.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.AntilostActivity;
import com.fb.antiloss.ui.DeviceInfoActivity;
import com.fb.antiloss.ui.DeviceSettingActivity;
import com.fb.antiloss.ui.FindActivity;
import com.fb.antiloss.ui.HeadIconSet;
import com.fb.antiloss.ui.RingListViewActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The device screens, opened from the devices tab as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int drawn(View view) {
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
				.getCreatedFromResId();
	}

	/** The tag's name-and-icon screen, opened with the extras DeviceSettingActivity gives it. */
	private static DeviceInfoActivity info(Tag t) {
		return Robolectric.buildActivity(DeviceInfoActivity.class, new Intent().putExtra("device_address", t.address)
				.putExtra("device_name", "ulay").putExtra("iconPath", "default1")).setup().get();
	}

	/** Answers the request the screen made last, as the system screen it asked would. */
	private static Intent reply(Activity screen, int result, Intent data) {
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(request, result, data);
		return request;
	}

	/** The media store's scan of a file (arg), which Android asks for a camera's output file. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void picture(Uri file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file.getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void settingsShowTheTagOpenItsScreensAndStoreTheVolume() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		row(h, 0).findViewById(R.id.arrow_img).performClick();
		ActivityController<DeviceSettingActivity> c = open(h.activity, DeviceSettingActivity.class);
		DeviceSettingActivity settings = c.get();
		assertEquals("ulay设置", text(settings, R.id.title_tv));
		assertEquals("ulay", text(settings, R.id.devicename));
		assertEquals(R.drawable.default1, drawn(settings.findViewById(R.id.headicon)));
		SeekBar volume = (SeekBar) settings.findViewById(R.id.adjust_volume_seekBar);
		assertEquals(5, volume.getProgress());
		volume.setProgress(8);
		settings.findViewById(R.id.select_ring).performClick();
		Intent ring = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingListViewActivity.class.getName(), ring.getComponent().getClassName());
		assertEquals(0, ring.getIntExtra("ring_type", -1));
		assertEquals(t.address, ring.getStringExtra("device_address"));
		c.pause();
		assertEquals(8, SQLiteDataController.getBleDeviceAntilossVolume(t.address));
		c.stop();
		settings.findViewById(R.id.layout1).performClick();
		DeviceInfoActivity info = open(settings, DeviceInfoActivity.class).get();
		info.findViewById(R.id.antilost_rl).performClick();
		ActivityController<AntilostActivity> antiloss = open(info, AntilostActivity.class);
		((SeekBar) antiloss.get().findViewById(R.id.adjust_volume_seekBar)).setProgress(3);
		antiloss.pause().stop();
		c.restart().resume().pause();
		assertEquals(3, SQLiteDataController.getBleDeviceAntilossVolume(t.address));
	}

	@Test
	public void renameRefusesAnEmptyNameAndRenamesTheTagAndItsRecords() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		SQLiteDataController.recordLocation(22.5, 114.1, "深圳", "ulay", t.address);
		SQLiteDataController.recordLost(22.5, 114.1, "深圳", "ulay", t.address);
		h.activity.findViewById(R.id.layoutdevice1).performClick();
		DeviceSettingActivity settings = open(h.activity, DeviceSettingActivity.class).get();
		settings.findViewById(R.id.layout1).performClick();
		DeviceInfoActivity info = open(settings, DeviceInfoActivity.class).get();
		EditText name = (EditText) info.findViewById(R.id.name_edit);
		assertEquals("ulay", name.getText().toString());
		name.setText("");
		info.findViewById(R.id.btn_modify).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		name.setText("钥匙");
		info.findViewById(R.id.btn_modify).performClick();
		Tag.answer(settings, info);
		assertEquals("钥匙", SQLiteDataController.getBleDeviceName(t.address));
		assertEquals("钥匙", SQLiteDataController.getAllLocationRecord().get(0).getName());
		assertEquals("钥匙", SQLiteDataController.getAllLostRecord().get(0).getName());
		assertEquals("钥匙设置", text(settings, R.id.title_tv));
		settings.findViewById(R.id.back).performClick();
		assertTrue(settings.isFinishing());
		h.main.pause().resume();
		assertEquals("钥匙", ((TextView) h.activity.findViewById(R.id.devicename1)).getText().toString());
		assertEquals("钥匙", ((TextView) row(h, 0).findViewById(R.id.device_name_tv)).getText().toString());
		info = info(t);
		((EditText) info.findViewById(R.id.name_edit)).setText("钱包");
		info.findViewById(R.id.back).performClick();
		assertTrue(info.isFinishing());
		assertEquals("钱包", SQLiteDataController.getBleDeviceName(t.address));
		assertEquals("钱包", SQLiteDataController.getAllLostRecord().get(0).getName());
	}

	@Test
	public void newIconComesFromHeadIconSetAndIsSavedToAFile() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		DeviceInfoActivity info = info(t);
		info.findViewById(R.id.imageView).performClick();
		HeadIconSet head = open(info, HeadIconSet.class).get();
		head.findViewById(R.id.camera_tv).performClick();
		Intent camera = shadowOf(head).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(photo);
		reply(head, Activity.RESULT_OK, null);
		Intent crop = shadowOf(head).peekNextStartedActivityForResult().intent;
		assertEquals(photo, crop.getData());
		assertEquals(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 1));
		picture((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		reply(head, Activity.RESULT_OK, null);
		assertEquals(8, shadowOf(head).getResultCode());
		assertNotNull(shadowOf(head).getResultIntent().getParcelableExtra("headicon"));
		Tag.answer(info, head);
		info.findViewById(R.id.btn_modify).performClick();
		String icon = SQLiteDataController.getBleDevice(t.address).getIconPath();
		assertTrue(icon, icon.endsWith("_photo.jpg") && new File(icon).isFile());
	}

	@Test
	public void headIconSetCropsAnAlbumPictureAndCancelAnswersNothing() {
		AppHarness h = AppHarness.start();
		ActivityController<HeadIconSet> c = Robolectric.buildActivity(HeadIconSet.class).setup();
		c.get().findViewById(R.id.album_tv).performClick();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		assertEquals(Intent.ACTION_PICK, reply(c.get(), Activity.RESULT_OK, new Intent().setData(picked)).getAction());
		assertEquals(picked, shadowOf(c.get()).peekNextStartedActivityForResult().intent.getData());
		reply(c.get(), Activity.RESULT_CANCELED, null);
		assertEquals("裁剪图片失败", ShadowToast.getTextOfLatestToast());
		assertFalse(c.get().isFinishing());
		c.get().findViewById(R.id.cancel_tv).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertNull(shadowOf(c.get()).getResultIntent());
	}

	@Test
	public void antilossScreenStoresWhatItShowsAndMovesTheDistanceThreshold() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		DeviceInfoActivity info = info(t);
		info.findViewById(R.id.antilost_rl).performClick();
		ActivityController<AntilostActivity> c = open(info, AntilostActivity.class);
		AntilostActivity screen = c.get();
		assertEquals(R.drawable.cell_back_yellow, drawn(screen.findViewById(R.id.dis_far)));
		Switch on = (Switch) screen.findViewById(R.id.select_antilost_state);
		assertFalse(on.isChecked());
		on.setChecked(true);
		((Switch) screen.findViewById(R.id.open_ligth_state)).setChecked(true);
		((SeekBar) screen.findViewById(R.id.adjust_volume_seekBar)).setProgress(9);
		screen.findViewById(R.id.dis_near).performClick();
		AppHarness.idle();
		assertEquals(R.drawable.cell_back_yellow, drawn(screen.findViewById(R.id.dis_near)));
		assertEquals(R.drawable.cell_back, drawn(screen.findViewById(R.id.dis_far)));
		assertEquals(-2, SettingSp.getInstance(h.app).getAlarmDis());
		assertEquals(-48, h.service.mRssiThreshold);
		c.pause().stop();
		assertTrue(SQLiteDataController.getBleDeviceAntilost(t.address));
		assertTrue(SQLiteDataController.getBleDeviceAntilossLight(t.address));
		assertEquals(9, SQLiteDataController.getBleDeviceAntilossVolume(t.address));
	}

	@Test
	public void findScreenStoresLightAndVolumeAndTheFindThenLights() {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		DeviceInfoActivity info = info(t);
		info.findViewById(R.id.find_rl).performClick();
		ActivityController<FindActivity> c = open(info, FindActivity.class);
		Switch light = (Switch) c.get().findViewById(R.id.select_light_state);
		assertFalse(light.isChecked());
		light.setChecked(true);
		SeekBar volume = (SeekBar) c.get().findViewById(R.id.adjust_volume_seekBar);
		assertEquals(5, volume.getProgress());
		volume.setProgress(3);
		c.get().findViewById(R.id.select_ring).performClick();
		Intent ring = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(1, ring.getIntExtra("ring_type", -1));
		c.get().findViewById(R.id.back).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop();
		assertTrue(SQLiteDataController.getBleDeviceFindLight(t.address));
		assertEquals(3, SQLiteDataController.getBleDeviceFindVolume(t.address));
		row(h, 0).findViewById(R.id.operation_btn).performClick();
		assertEquals(2, t.alertLevel());
	}

	@Test
	public void ringListPreviewsAndStoresTheTappedRing() throws Exception {
		AppHarness h = AppHarness.start();
		Tag t = Tag.connected(h);
		ActivityController<RingListViewActivity> c = Robolectric.buildActivity(RingListViewActivity.class,
				new Intent().putExtra("ring_type", 0).putExtra("device_address", t.address)).setup();
		ListView list = (ListView) c.get().findViewById(R.id.ring_listView);
		ListAdapter rings = list.getAdapter();
		assertEquals(11, rings.getCount());
		assertEquals("铃声 1", ((TextView) rings.getView(0, null, list).findViewById(R.id.title_textView)).getText());
		assertEquals(R.drawable.select_icon, drawn(rings.getView(0, null, list).findViewById(R.id.imageView)));
		list.performItemClick(rings.getView(3, null, list), 3, 3);
		assertEquals(3, SQLiteDataController.getBleDeviceAntilossRing(t.address));
		assertEquals(0, SQLiteDataController.getBleDeviceFindRing(t.address));
		assertEquals(0.5f, Tag.plays(h, R.raw.alarm_cat).get(0).leftVolume, 0.001);
		assertEquals(0, Tag.plays(h, R.raw.alarm_cat).get(0).loop);
		assertEquals(R.drawable.select_icon, drawn(rings.getView(3, null, list).findViewById(R.id.imageView)));
		assertNull(((ImageView) rings.getView(0, null, list).findViewById(R.id.imageView)).getDrawable());
	}
}
