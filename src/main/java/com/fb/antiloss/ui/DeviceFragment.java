/*
 * Shows up to six BLE tags twice, as rows of a swipe list and as six fixed tiles, and runs their
 * alarms. addDevice appends a device to the shared BluetoothConstant.mDevices list and claims a
 * free tile for it. Status and alarm callbacks then find the device by address, set its status and
 * warning flags, start or cancel repeating handler messages, and broadcast alert intents. The
 * repeating work is a find command resent every 15 s, a sound replay every 5 s, a vibration every
 * 1 s and a 300 ms red/yellow tile blink, and each handler message uses the device's database id
 * as its what so it can be cancelled by address. Tiles are tracked in the static isDeviceUsed and
 * isDeviceAddressUsed maps keyed "1" to "6" and in tile tags holding addresses, so onCreateView
 * must have run before any public callback touches them.
 */
package com.fb.antiloss.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fb.antiloss.MyApplication;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.service.ToolUtil;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.util.AMUtil;
import com.fb.antiloss.util.SoundPoolManager;
import com.fb.antiloss.view.RoundImageView;
import com.fb.antiloss.view.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class DeviceFragment extends Fragment {

	/**
	 * Inflated in onCreateView; every tile, overlay and button field below is looked up from it.
	 */
	private View mRootView;

	/**
	 * Created in the constructor and reading BluetoothConstant.mDevices directly, so every change
	 * to that list must be followed by a notify call before the list view draws again.
	 */
	private DeviceListAdapter mAdapter;
	/**
	 * One dialog serves both the scan and the bluetooth restart; whichever method builds it sets
	 * its message, the other reuses it unchanged, and it is set back to null on dismiss so the
	 * next show builds a fresh one.
	 */
	private ProgressDialog mProgressDialog;

	private SwipeListView mListView;
	private Button mLeftBtn;
	private Button mRightBtn;
	/**
	 * Runs the one-second delayed reconnects and the one-second status resets after a failed
	 * connect start.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The six tiles; a claimed tile's tag holds its device address, and its slot number 1 to 6
	 * comes from its view id through getLayoutDeviceIndex.
	 */
	private View layoutdevice1;
	private View layoutdevice2;
	private View layoutdevice3;
	private View layoutdevice4;
	private View layoutdevice5;
	private View layoutdevice6;
	/**
	 * Icon and name views of each tile, picked by slot number through getDeviceRoundImageView and
	 * getDeviceTextView.
	 */
	private RoundImageView headicon1;
	private TextView devicename1;
	private RoundImageView headicon2;
	private TextView devicename2;
	private RoundImageView headicon3;
	private TextView devicename3;
	private RoundImageView headicon4;
	private TextView devicename4;
	private RoundImageView headicon5;
	private TextView devicename5;
	private RoundImageView headicon6;
	private TextView devicename6;
	/**
	 * Three overlays per tile: gray is shown while the device is disconnected, red and yellow are
	 * swapped by the blink loop and both hidden when an alarm stops.
	 */
	private View rect_gray1;
	private View rect_red1;
	private View rect_yellow1;
	private View rect_gray2;
	private View rect_red2;
	private View rect_yellow2;
	private View rect_gray3;
	private View rect_red3;
	private View rect_yellow3;
	private View rect_gray4;
	private View rect_red4;
	private View rect_yellow4;
	private View rect_gray5;
	private View rect_red5;
	private View rect_yellow5;
	private View rect_gray6;
	private View rect_red6;
	private View rect_yellow6;

	/**
	 * Fetched in onCreateView; only vibratorRunnable uses it.
	 */
	private Vibrator mVibrator;

	/**
	 * Find loop: each message sends the find command with arg1 as the type byte and obj as the
	 * address, then queues a copy 15000 ms later for as long as isMapWaring holds true for that
	 * address.
	 */
	private Handler mWaringHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// The service is read at delivery time, so a message that arrives while it is null
			// skips the command but still decides whether to repeat.
			if (BluetoothConstant.mBleService != null)
				BluetoothConstant.mBleService.findPeerDevice((byte) msg.arg1,
						(String) msg.obj);
			// Setting isMapWaring to false for the address ends the loop at its next delivery,
			// after one more command has gone out; removeMessages with the device id ends it at
			// once.
			if (BluetoothConstant.isMapWaring.get((String) msg.obj)) {
				// The copy keeps the same what, the device's database id, so removeMessages(id) in
				// the stop paths finds the queued message.
				Message message = this.obtainMessage(msg.what);
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				this.sendMessageDelayed(message, 15000);
			}
		};
	};

	/**
	 * One runnable serves every device: it vibrates 250 ms each 1000 ms, and a single
	 * removeCallbacks drops every pending post of it, so stopping any device stops the vibration
	 * for all.
	 */
	private Handler mVibratorHandler = new Handler();
	private Runnable vibratorRunnable = new Runnable() {

		@Override
		public void run() {
			mVibrator.vibrate(250);
			mVibratorHandler.postDelayed(this, 1000);
		}
	};
	/**
	 * Sound loop: each message re-reads the alarm volume and ring for the address in obj from the
	 * database, plays it again and queues a copy 5000 ms later, so it never stops by itself; only
	 * removeMessages with the device id ends it.
	 */
	private Handler mSoundHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			int volum = SQLiteDataController.getBleDeviceAntilossVolume((String) msg.obj);
			int ring = SQLiteDataController.getBleDeviceAntilossRing((String) msg.obj);
			SoundPoolManager.getInstance(getActivity()).play(ring, volum, true);
			Message message = this.obtainMessage(msg.what);
			message.obj = msg.obj;
			this.sendMessageDelayed(message, 5000);
		};
	};
	/**
	 * Blink loop: every 300 ms it flips the red and yellow overlays of the tile tagged with the
	 * address in obj; it keeps queueing copies even when no tile matches, so only removeMessages
	 * with the device id ends it.
	 */
	private Handler mTranImageWarnHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			String address = (String) msg.obj;
			View deviceLayout = getLayoutDeviceByAddress(address);
			if (deviceLayout != null) {
				int index = getLayoutDeviceIndex(deviceLayout);
				View rectRed = getRectRed(index);
				View rectYellow = getRectYellow(index);
				if (rectRed != null && rectYellow != null) {
					// Example: red invisible and yellow invisible at the start gives red shown and
					// yellow hidden; the next tick hides red and shows yellow, and so on.
					if (rectRed.getVisibility() == View.INVISIBLE) {
						rectRed.setVisibility(View.VISIBLE);
						rectYellow.setVisibility(View.INVISIBLE);
					} else {
						rectRed.setVisibility(View.INVISIBLE);
						rectYellow.setVisibility(View.VISIBLE);
					}
				}
			}
			Message message = this.obtainMessage(msg.what);
			message.obj = msg.obj;
			this.sendMessageDelayed(message, 300);
		};
	};

	/**
	 * Set in onActivityResult just before a requested disconnect, so the status 0 callback for
	 * that device takes the quiet path in changeDeviceStatus; cleared there or straight after the
	 * device is removed.
	 */
	private boolean mDisconnectedSelf = false;

	/**
	 * Every new instance replaces the shared device list with an empty one, and frees the six tile
	 * slots that showed the old list's devices.
	 */
	public DeviceFragment() {
		BluetoothConstant.mDevices = new ArrayList<BleDevice>();
		for (int i = 1; i <= 6; i++) {
			BluetoothConstant.isDeviceUsed.put(i + "", false);
			BluetoothConstant.isDeviceAddressUsed.put(i + "", "");
		}
		// Built here rather than in onCreateView, so the adapter exists before the list view is
		// created and survives view re-creation.
		mAdapter = new DeviceListAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		mRootView = inflater.inflate(R.layout.fragment_device, container, false);
		// initView also registers the receiver, which onDestroyView unregisters, so the two stay
		// paired across view re-creation.
		initView();
		initmVibrator();

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// initView registers the receiver again when the view is created again.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	private void initmVibrator() {
		mVibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Invalidation makes the list rebuild every row, picking up status and warning flag
		// changes made while the fragment was paused, when addDevice and the alarm callbacks skip
		// their own notify.
		if (mAdapter != null)
			mAdapter.notifyDataSetInvalidated();

		// Tiles are re-shown from the static slot maps, which outlive this view.
		resumeLayoutDevice();
	}

	/**
	 * Binds every tile and overlay view, wires the six tile clicks, both buttons and the row tap,
	 * and registers the stop-all receiver; all tile lookups elsewhere depend on these fields being
	 * set first.
	 */
	private void initView() {
		headicon1 = (RoundImageView) mRootView.findViewById(R.id.headicon1);
		devicename1 = (TextView) mRootView.findViewById(R.id.devicename1);
		headicon2 = (RoundImageView) mRootView.findViewById(R.id.headicon2);
		devicename2 = (TextView) mRootView.findViewById(R.id.devicename2);
		headicon3 = (RoundImageView) mRootView.findViewById(R.id.headicon3);
		devicename3 = (TextView) mRootView.findViewById(R.id.devicename3);
		headicon4 = (RoundImageView) mRootView.findViewById(R.id.headicon4);
		devicename4 = (TextView) mRootView.findViewById(R.id.devicename4);
		headicon5 = (RoundImageView) mRootView.findViewById(R.id.headicon5);
		devicename5 = (TextView) mRootView.findViewById(R.id.devicename5);
		headicon6 = (RoundImageView) mRootView.findViewById(R.id.headicon6);
		devicename6 = (TextView) mRootView.findViewById(R.id.devicename6);

		rect_gray1 = mRootView.findViewById(R.id.rect_gray1);
		rect_red1 = mRootView.findViewById(R.id.rect_red1);
		rect_yellow1 = mRootView.findViewById(R.id.rect_yellow1);
		rect_gray2 = mRootView.findViewById(R.id.rect_gray2);
		rect_red2 = mRootView.findViewById(R.id.rect_red2);
		rect_yellow2 = mRootView.findViewById(R.id.rect_yellow2);
		rect_gray3 = mRootView.findViewById(R.id.rect_gray3);
		rect_red3 = mRootView.findViewById(R.id.rect_red3);
		rect_yellow3 = mRootView.findViewById(R.id.rect_yellow3);
		rect_gray4 = mRootView.findViewById(R.id.rect_gray4);
		rect_red4 = mRootView.findViewById(R.id.rect_red4);
		rect_yellow4 = mRootView.findViewById(R.id.rect_yellow4);
		rect_gray5 = mRootView.findViewById(R.id.rect_gray5);
		rect_red5 = mRootView.findViewById(R.id.rect_red5);
		rect_yellow5 = mRootView.findViewById(R.id.rect_yellow5);
		rect_gray6 = mRootView.findViewById(R.id.rect_gray6);
		rect_red6 = mRootView.findViewById(R.id.rect_red6);
		rect_yellow6 = mRootView.findViewById(R.id.rect_yellow6);

		mLeftBtn = (Button) mRootView.findViewById(R.id.left_btn);
		mRightBtn = (Button) mRootView.findViewById(R.id.right_btn);
		mListView = (SwipeListView) mRootView.findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		layoutdevice1 = mRootView.findViewById(R.id.layoutdevice1);
		// A tile only has a tag after loaddeviceinfo or resumeLayoutDevice claimed it for a
		// device, so taps on unclaimed tiles do nothing.
		layoutdevice1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					enterDeviceInfo((String) v.getTag());
				}
			}
		});
		layoutdevice2 = mRootView.findViewById(R.id.layoutdevice2);
		layoutdevice2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					enterDeviceInfo((String) v.getTag());
				}
			}
		});
		layoutdevice3 = mRootView.findViewById(R.id.layoutdevice3);
		layoutdevice3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					enterDeviceInfo((String) v.getTag());
				}
			}
		});
		layoutdevice4 = mRootView.findViewById(R.id.layoutdevice4);
		layoutdevice4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					enterDeviceInfo((String) v.getTag());
				}
			}
		});
		layoutdevice5 = mRootView.findViewById(R.id.layoutdevice5);
		layoutdevice5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					enterDeviceInfo((String) v.getTag());
				}
			}
		});
		layoutdevice6 = mRootView.findViewById(R.id.layoutdevice6);
		layoutdevice6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					enterDeviceInfo((String) v.getTag());
				}
			}
		});

		// Only asks the service to start scanning; with no service the tap does nothing.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (BluetoothConstant.mBleService != null) {
					BluetoothConstant.mBleService.scanLeDevice(true);
				}
			}
		});

		// Only shows a hint; deleting is done by swiping a row and tapping its revealed right
		// pane.
		mRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(
						DeviceFragment.this.getActivity(),
						DeviceFragment.this.getResources().getString(
								R.string.slide_delete), Toast.LENGTH_SHORT).show();
			}
		});

		// A row tap silences that device's running sound alarm and clears its background alarm,
		// the same steps as enterDeviceInfo without opening the settings screen.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (BluetoothConstant.mDevices.get(position).isWaringVoice()) {// 声音还在继续
					BluetoothConstant.mDevices.get(position).setWaringVoice(
							false);
					Log.i("CALM", "stop------setOnItemClickListener--------------");
					// Setting isMapWaring to false also ends that device's find loop after its
					// next 15 s send.
					BluetoothConstant.isMapWaring.put(
							BluetoothConstant.mDevices.get(position).getAddress(), false);
					mVibratorHandler.removeCallbacks(vibratorRunnable);
					SoundPoolManager.getInstance(
							DeviceFragment.this.getActivity()).stop();
					// The database id passed to removeMessages must be the same what used when the
					// sound and blink messages were queued, or they keep repeating.
					mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(
							BluetoothConstant.mDevices.get(position).getAddress()));
					mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(
							BluetoothConstant.mDevices.get(position).getAddress()));
					resetDeviceInfoStatus(BluetoothConstant.mDevices.get(position).getAddress());
					Intent selectDeviceIntent = new Intent(
							Constant.ACTION_ALERT_STOP);
					selectDeviceIntent.putExtra(
							BluetoothDevice.EXTRA_DEVICE,
							BluetoothConstant.mDevices.get(position).getAddress());
					DeviceFragment.this.getActivity().sendBroadcast(
							selectDeviceIntent);
				}
				// Checked on its own because do-not-disturb alarms set only the color flag, never
				// the voice flag.
				if (BluetoothConstant.mDevices.get(position).isWaringColor()) {
					BluetoothConstant.mDevices.get(position).setWaringColor(
							false);
					mAdapter.notifyDataSetInvalidated();
				}
			}
		});
		// Registered on the activity, so ACTION_ALERT_ALLSTOP from anywhere in the app reaches the
		// receiver below while this view exists.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.ACTION_ALERT_ALLSTOP);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Stores the device as BluetoothConstant.selectedbleDevice, runs the status-dependent connect
	 * or close in doBeforeDeviceEnter, silences any running alarm for it, then opens the settings
	 * screen; its result comes back through onActivityResult under request code 1.
	 */
	private void enterDeviceInfo(String address) {
		BleDevice bleDevice = ToolUtil.getDeviceByAddress(address);
		BluetoothConstant.selectedbleDevice = bleDevice;
		doBeforeDeviceEnter(bleDevice);
		if (bleDevice.isWaringVoice()) {// 声音还在继续
			bleDevice.setWaringVoice(false);
			Log.i("CALM", "stop------setOnItemClickListener--------------");
			BluetoothConstant.isMapWaring.put(
					bleDevice.getAddress(), false);
			mVibratorHandler.removeCallbacks(vibratorRunnable);
			SoundPoolManager.getInstance(
					DeviceFragment.this.getActivity()).stop();
			mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
			mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
			resetDeviceInfoStatus(address);
			Intent selectDeviceIntent = new Intent(Constant.ACTION_ALERT_STOP);
			selectDeviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, address);
			DeviceFragment.this.getActivity().sendBroadcast(selectDeviceIntent);
		}
		if (bleDevice.isWaringColor()) {
			bleDevice.setWaringColor(false);
			mAdapter.notifyDataSetInvalidated();
		}

		Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
		// Request code 1 is the only one onActivityResult acts on.
		startActivityForResult(intent, 1);
	}

	/**
	 * if start scan the device, show scan progress.
	 */
	public void deviceScanning() {
		// Only while resumed; a scan started while paused shows no dialog.
		if (isResumed()) {
			// Built once and reused while it lives; cancelling it with the back key stops the scan
			// through the service.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(
						R.string.searching));
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (BluetoothConstant.mBleService != null) {
							BluetoothConstant.mBleService.scanLeDevice(false);
						}
					}
				});
			}
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
		}
	}

	/**
	 * if stop scan the device, stop scan progress
	 */
	public void deviceStopScan() {
		// Does nothing while not resumed, so a dialog still showing then stays up until
		// stopprogress or a later call while resumed.
		if (isResumed() && mProgressDialog != null
				&& mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 显示正在重新初始化蓝牙的进度。
	 */
	public void restartBluetooth() {
		// Unlike deviceScanning there is no resumed check and no cancel listener; if a scan dialog
		// already exists it is shown with its searching message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getResources().getString(
					R.string.restatrbluetooth));
		}
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
	}

	/**
	 * 停止显示等待进度。
	 */
	public void stopprogress() {
		// Same as deviceStopScan but without the resumed check.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Appends the device only if no listed device has its address and fewer than six are listed,
	 * then starts a connect and claims a tile for it; duplicates and a seventh device are dropped
	 * without notice.
	 */
	public void addDevice(BleDevice device) {
		if (BluetoothConstant.mDevices.size() != 0) {
			// The append happens only when the scan reaches the last index without a match.
			// Example: list [A, B] and new C: i=0 no match, i=1 is last and 2 < 6, so C is added;
			// the size is now 3, i becomes 2, the new C matches itself and the loop breaks.
			for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
				if (BluetoothConstant.mDevices.get(i).getAddress().equals(device.getAddress())) {
					break;
				} else {
					if (i == BluetoothConstant.mDevices.size() - 1 && BluetoothConstant.mDevices.size() < 6) {
						BluetoothConstant.mDevices.add(device);
						// Connect is started before the tile is claimed; with all six tiles in use
						// loaddeviceinfo finds none and the device appears only in the list.
						this.autoconnect(device);
						loaddeviceinfo(device);
					}
				}
			}
		} else {
			BluetoothConstant.mDevices.add(device);
			this.autoconnect(device);
			loaddeviceinfo(device);
		}
		// When paused the list is refreshed by onResume instead.
		if (isResumed())
			mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Updates the first listed device with this address. Status 1 clears its alarms and hides its
	 * gray overlay; status 0 runs the lost path below unless the disconnect was requested; any
	 * other status is only stored.
	 */
	public void changeDeviceStatus(final String address, int status) {
		for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
			if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)) {
				BluetoothConstant.mDevices.get(i).setStatus(status);
				// Reconnection ends a running sound alarm because the device is back in range.
				if (status == 1) {// 当前为连接上状态
					BluetoothConstant.mDevices.get(i).setWaringColor(false);// 设置为无报警
					if (BluetoothConstant.mDevices.get(i).isWaringVoice()) {// 声音还在继续
						SoundPoolManager
								.getInstance(DeviceFragment.this.getActivity())
								.stop();
						mVibratorHandler.removeCallbacks(vibratorRunnable);
						BluetoothConstant.mDevices.get(i)
								.setWaringVoice(false);
						mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
						mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
						resetDeviceInfoStatus(address);
						Intent selectDeviceIntent = new Intent(
								Constant.ACTION_ALERT_STOP);
						selectDeviceIntent.putExtra(
								BluetoothDevice.EXTRA_DEVICE, address);
						DeviceFragment.this.getActivity().sendBroadcast(
								selectDeviceIntent);
					}

					// update DevicesFragment tran image
					View deviceLayout = getLayoutDeviceByAddress(address);
					if (deviceLayout != null) {
						int index = getLayoutDeviceIndex(deviceLayout);
						// Hiding gray shows the tile as connected; it reappears on the next
						// unrequested disconnect.
						View rectGary = getRectGary(index);
						if (rectGary != null)
							rectGary.setVisibility(View.INVISIBLE);
					}

					// Carries no extras; listeners re-read the device statuses themselves.
					Intent intentS = new Intent(
							"com.health.main.updatedevicestatus");
					this.getActivity().sendBroadcast(intentS);

				} else if (status == 0) {
					// Any find loop for the device ends here because its queued message is
					// dropped; isMapWaring is left as it was.
					mWaringHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
					Intent intentS = new Intent(
							"com.health.main.updatedevicestatus");
					this.getActivity().sendBroadcast(intentS);
					// A requested disconnect keeps status 0, redraws the list and returns before
					// any alarm, gray overlay, lost broadcast or notification, and before the
					// final resumed-only refresh.
					if (mDisconnectedSelf) {
						if (BluetoothConstant.mDevices.size() > 0) {
							BluetoothConstant.mDevices.get(i)
									.setStatus(0);
						}
						mAdapter.notifyDataSetInvalidated();
						mDisconnectedSelf = false;
						return;
					}
					// Two settings decide the alarm: the global do-not-disturb preference and the
					// per-device anti-loss switch from the database.
					boolean isPreventLoss = false;// 是否全局免打扰
					boolean isAntilossOn = false;// 单个设备是否开启防丢
					isPreventLoss = SettingSp.getInstance(getActivity())
							.getNotDisturb();
					isAntilossOn = SQLiteDataController
							.getBleDeviceAntilost(address);
					
					// Do-not-disturb with anti-loss on gives only the blinking row background, a
					// reconnect after 1 s and status 4; with anti-loss off the status stays 0.
					if (isPreventLoss) {// 免打扰模式
						if (isAntilossOn) {
							BluetoothConstant.mDevices.get(i).setWaringColor(
									true);
							if (BluetoothConstant.mBleService != null) {
								// The runnable reads BluetoothConstant.mBleService again when it
								// runs 1000 ms later.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										BluetoothConstant.mBleService
												.connect(address);
									}
								}, 1000);
							}
							// From status 4 both doBeforeDeviceEnter and the row's operation
							// button close the device and drop it to 0.
							BluetoothConstant.mDevices
									.get(i)
									.setStatus(4);
						}
					} else {// 正常模式，不是静音模式
						// Normal mode with anti-loss on starts every alarm: voice and color flags,
						// vibration, sound with its 5 s replay, tile blink, the ACTION_ALERT_PLAY
						// broadcast, a reconnect after 1 s and status 4; with anti-loss off no
						// alarm starts and the status stays 0.
						if (isAntilossOn) {// 打开防丢
							BluetoothConstant.mDevices.get(i).setWaringVoice(
									true);
							BluetoothConstant.mDevices.get(i).setWaringColor(
									true);
							int volum = SQLiteDataController
									.getBleDeviceAntilossVolume(address);
							int ring = SQLiteDataController
									.getBleDeviceAntilossRing(address);
							// Vibration starts 200 ms later, the sound plays at once, the first
							// replay comes after 5000 ms and the first blink tick after 300 ms.
							mVibratorHandler.postDelayed(vibratorRunnable, 200);
							SoundPoolManager.getInstance(getActivity()).play(
									ring, volum, true);
							
							// Keyed by the database id so voiceStop, waringStop and the tap
							// handlers can cancel them by address.
							Message message = mSoundHandler
									.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
							message.obj = address;
							mSoundHandler.sendMessageDelayed(message, 5000);
							
							Message tran = mTranImageWarnHandler
									.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
							tran.obj = address;
							mTranImageWarnHandler.sendMessageDelayed(tran, 300);

							Intent selectDeviceIntent = new Intent(
									Constant.ACTION_ALERT_PLAY);
							selectDeviceIntent.putExtra(
									BluetoothDevice.EXTRA_DEVICE, address);
							getActivity().sendBroadcast(selectDeviceIntent);

							if (BluetoothConstant.mBleService != null) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										BluetoothConstant.mBleService
												.connect(address);
									}
								}, 1000);
							}
							
							BluetoothConstant.mDevices
									.get(i)
									.setStatus(4);
						}
					}
					
					// Gray is shown for every unrequested disconnect, whatever the two settings
					// say.
					View deviceLayout = getLayoutDeviceByAddress(address);
					if (deviceLayout != null) {
						int index = getLayoutDeviceIndex(deviceLayout);
						View rectGary = getRectGary(index);
						if (rectGary != null)
							rectGary.setVisibility(View.VISIBLE);
					}
					
					// Sent on every unplanned disconnect of a listed device, whether or not
					// anti-loss is enabled for it; add_lost puts it on MainActivity's rescan list.
					broadcastUpdate(
							BleService.ACTION_DEV_LOST,
							BluetoothConstant.mDevices.get(i).getAddress(),
							BluetoothConstant.mDevices.get(i).getName());
					broadcastUpdate(BleService.ACTION_DEV_ADD_LOST, address, BluetoothConstant.mDevices.get(i).getName());
					// Notifies only when the app is in the background, see sendNotification.
					sendNotification(BluetoothConstant.mDevices.get(i).getName());
					mDisconnectedSelf = false;
				}
				// Only the first device with this address is updated.
				break;
			}
		}
		if (isResumed())
			mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Broadcasts the device address and name with the given action.
	 * 
	 * @param action
	 * @param deviceAddress
	 * @param deviceName
	 */
	private void broadcastUpdate(final String action, String deviceAddress,
			String deviceName) {
		final Intent intent = new Intent(action);
		intent.putExtra("device_address", deviceAddress);
		intent.putExtra("device_name", deviceName);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Extra-free variant, used for ACTION_RESTART_BLE1 when the list becomes empty.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Alarm raised for a listed, connected device: it always notifies when in the background, and
	 * uses the find volume and ring, not the anti-loss ones, ignoring the anti-loss switch. It
	 * changes neither the status nor any find loop.
	 */
	public void findWaring(String address) {
		for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
			if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)) {
				sendNotification(BluetoothConstant.mDevices.get(i).getName());// 通知提醒
				boolean isPreventLoss = SettingSp
						.getInstance(getActivity()).getNotDisturb();// 是否全局免打扰
				// Do-not-disturb leaves only the blinking row background.
				if (isPreventLoss) {// 免打扰模式
					BluetoothConstant.mDevices.get(i).setWaringColor(true);
				} else {
					Log.d("roamer", "111111111111111111");
					BluetoothConstant.mDevices.get(i).setWaringVoice(true);
					BluetoothConstant.mDevices.get(i).setWaringColor(true);
					int volum = SQLiteDataController
							.getBleDeviceFindVolume(address);
					int ring = SQLiteDataController
							.getBleDeviceFindRing(address);
					SoundPoolManager.getInstance(getActivity()).play(ring,
							volum, true);
					mVibratorHandler.postDelayed(vibratorRunnable, 200);
					// Same keying by database id as the other alarms, so the same stop paths
					// cancel it.
					Message message = mSoundHandler
							.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
					message.obj = address;
					mSoundHandler.sendMessageDelayed(message, 5000);
					
					Message tran = mTranImageWarnHandler
							.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
					tran.obj = address;
					mTranImageWarnHandler.sendMessageDelayed(tran, 300);

					Intent selectDeviceIntent = new Intent(
							Constant.ACTION_ALERT_PLAY);
					selectDeviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,
							address);
					getActivity().sendBroadcast(selectDeviceIntent);
				}
			}
		}
		if (isResumed())
			mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Alarm for a connected device that is drifting away. It notifies when in the background, and
	 * if anti-loss is on it either only colors the row (do-not-disturb) or raises the full alarm
	 * and also makes the tag itself alert through a repeating find command, setting status 3. With
	 * anti-loss off only the notification is sent.
	 */
	public void antilossWaring(final String address) {
		for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
			if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)) {
				sendNotification(BluetoothConstant.mDevices.get(i).getName());
				boolean isPreventLoss = false;// 是否全局免打扰
				boolean isAntilossOn = false;// 单个设备是否开启防丢
				isPreventLoss = SettingSp.getInstance(getActivity())
						.getNotDisturb();
				isAntilossOn = SQLiteDataController.getBleDeviceAntilost(address);
				if (isPreventLoss) {// 免打扰模式
					if (isAntilossOn) {
						BluetoothConstant.mDevices.get(i).setWaringColor(true);
					}
				} else {// 正常模式，不是静音模式
					if (isAntilossOn) {// 打开防丢
						BluetoothConstant.mDevices.get(i).setWaringVoice(true);
						BluetoothConstant.mDevices.get(i).setWaringColor(true);
						int volum = SQLiteDataController
								.getBleDeviceAntilossVolume(address);
						int ring = SQLiteDataController
								.getBleDeviceAntilossRing(address);

						mVibratorHandler.postDelayed(vibratorRunnable, 200);
						SoundPoolManager.getInstance(getActivity()).play(ring,
								volum, true);
						Message message1 = mSoundHandler
								.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
						message1.obj = address;
						mSoundHandler.sendMessageDelayed(message1, 5000);
						
						Message message = mTranImageWarnHandler
								.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
						message.obj = address;
						mTranImageWarnHandler.sendMessageDelayed(message, 300);
						

						Intent selectDeviceIntent = new Intent(
								Constant.ACTION_ALERT_PLAY);
						selectDeviceIntent.putExtra(
								BluetoothDevice.EXTRA_DEVICE, address);
						getActivity().sendBroadcast(selectDeviceIntent);

						// The light setting for the tag's own alert comes from the anti-loss light
						// option, not the find light option the operation button reads.
						boolean isLightOn = false;
						isLightOn = SQLiteDataController
								.getBleDeviceAntilossLight(address);
						// 2: with light, 1: without light
						int type = isLightOn ? 2 : 1;

						// Must be true before the first loop message is delivered, or
						// mWaringHandler sends once and stops.
						BluetoothConstant.isMapWaring.put(address, true);
						Log.i("CALM",
								"DevicesFragment ---antilossWaring------- true:");
						Message message2 = mWaringHandler
								.obtainMessage(BluetoothConstant.getDeviceIdInDb(address));
						message2.arg1 = type;
						message2.obj = address;
						mWaringHandler.sendMessageDelayed(message2, 15000);
						// The first command goes out now; the queued message repeats it after
						// 15000 ms.
						BluetoothConstant.mBleService.findPeerDevice((byte) type,
								address);
						BluetoothConstant.mDevices.get(i).setStatus(3);// 设为在报警中
					}
				} 
			}
		}
		if (isResumed())
			mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Always returns the device to status 1, cancels the find loop (its flag too, so the next
	 * single click counts as a click again) and sends ACTION_ALERT_STOP, even when no sound was
	 * playing. A running sound alarm also has its sound repeat and blink cancelled.
	 */
	public void waringStop(String address) {
		for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
			if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)) {
				if (BluetoothConstant.mDevices.get(i).isWaringVoice()) {// 声音还在继续
					SoundPoolManager.getInstance(
							DeviceFragment.this.getActivity()).stop();
					BluetoothConstant.mDevices.get(i).setWaringVoice(false);
					mVibratorHandler.removeCallbacks(vibratorRunnable);
					mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
					mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
					resetDeviceInfoStatus(address);
				}
				BluetoothConstant.mDevices.get(i).setStatus(1);// 设为在连接中
				BluetoothConstant.isMapWaring.put(address, false);
				// Dropping the queued message together with setting isMapWaring to false stops the
				// find loop with no further send.
				mWaringHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));

				Intent selectDeviceIntent = new Intent(
						Constant.ACTION_ALERT_STOP);
				selectDeviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,
						address);
				DeviceFragment.this.getActivity().sendBroadcast(
						selectDeviceIntent);
			}
		}
		if (isResumed())
			mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Like waringStop, this cancels the sound repeat and the blink. Unlike it, it sends
	 * ACTION_ALERT_STOP only when a sound alarm was running.
	 */
	public void voiceStop(String address) {
		for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
			if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)) {
				if (BluetoothConstant.mDevices.get(i).isWaringVoice()) {// 声音还在继续
					SoundPoolManager.getInstance(
							DeviceFragment.this.getActivity()).stop();
					BluetoothConstant.mDevices.get(i).setWaringVoice(false);
					mVibratorHandler.removeCallbacks(vibratorRunnable);
					mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
					mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
					resetDeviceInfoStatus(address);
					Intent selectDeviceIntent = new Intent(
							Constant.ACTION_ALERT_STOP);
					selectDeviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE,
							address);
					DeviceFragment.this.getActivity().sendBroadcast(
							selectDeviceIntent);
				}
				BluetoothConstant.mDevices.get(i).setStatus(1);// 设为在连接中
				// Removing the queued message ends the find loop even though isMapWaring is left
				// unchanged, since the loop only repeats from a delivered message.
				mWaringHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(address));
			}
		}
		if (isResumed())
			mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Request code 1 comes from DeviceSettingActivity. Result code 1 means remove the device. Any
	 * other result means its details may have changed. Data without an address extra is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (data == null)
				return;
			String address = data.getStringExtra("device_address");

			if (resultCode == 1) {
				// Set before disconnecting so that if the status 0 callback comes while the device
				// is still listed, it takes the quiet path.
				mDisconnectedSelf = true;
				if (BluetoothConstant.mBleService != null) {
					BluetoothConstant.mBleService.disconnect(address);
				}
				BleDevice device = ToolUtil.getDeviceByAddress(address);
				if (device != null) {

					// The tile is looked up while its tag still holds the address, before the list
					// entry is removed.
					View deviceLayout = getLayoutDeviceByAddress(address);

					broadcastUpdate(BleService.ACTION_LOST_REMOVE,
							device.getAddress(), device.getName());
					if (BluetoothConstant.mBleService != null) {
						// Close follows disconnect, so the service is asked both to drop the link
						// and to release the device.
						BluetoothConstant.mBleService.closeDevice(device
								.getAddress());
					}
					
					// Removal silences a running sound alarm for the device the same way the tap
					// handlers do.
					if (device.isWaringVoice()) {
						mVibratorHandler.removeCallbacks(vibratorRunnable);
						SoundPoolManager.getInstance(
								DeviceFragment.this.getActivity()).stop();
						mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(device
								.getAddress()));
						mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(device
								.getAddress()));
						resetDeviceInfoStatus(device.getAddress());
						Intent selectDeviceIntent = new Intent(
								Constant.ACTION_ALERT_STOP);
						selectDeviceIntent.putExtra(
								BluetoothDevice.EXTRA_DEVICE,
								device.getAddress());
						DeviceFragment.this.getActivity().sendBroadcast(
								selectDeviceIntent);
					}

					// Removal touches the database, the shared list and the tile slot. Swipe
					// delete in the adapter drops the list entry and the tile slot only.
					SQLiteDataController.deleteBleDevice(device.getAddress());

					BluetoothConstant.mDevices.remove(device);
					// Its own status 0 finds no entry now, so the flag must not wait for it.
					mDisconnectedSelf = false;
					// The list becoming empty sends the restart broadcast, as the swipe delete
					// does.
					if (BluetoothConstant.mDevices.size() <= 0) {
						broadcastUpdate(BleService.ACTION_RESTART_BLE1);
					}
					mAdapter.notifyDataSetChanged();

					// The slot is freed in both maps so the next added device can take this tile;
					// only the visibility changes on the view.
					if (deviceLayout != null) {
						int index = getLayoutDeviceIndex(deviceLayout);
						BluetoothConstant.isDeviceUsed.put(index + "", false);
						BluetoothConstant.isDeviceAddressUsed.put(index + "", "");
						deviceLayout.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// Any other result reloads the device from the database and carries over the
				// runtime status and warning flags from the old list entry, so a reconnect or
				// alarm in progress is kept. If no entry matches, the list is unchanged but the
				// tile is still refreshed.
				BleDevice device = SQLiteDataController.getBleDevice(address);
				for (int i = 0; i < BluetoothConstant.mDevices.size(); i++) {
					if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)) {
						device.setStatus(BluetoothConstant.mDevices.get(i).getStatus());
						device.setWaringColor(BluetoothConstant.mDevices.get(i).isWaringColor());
						device.setWaringVoice(BluetoothConstant.mDevices.get(i).isWaringVoice());
						BluetoothConstant.mDevices.set(i, device);
						mAdapter.notifyDataSetInvalidated();
						break;
					}
				}

				// Only the tile's icon and name are redrawn; its overlays stay as they were.
				loadupdatedeviceinfo(device);

			}
		}

		// Passed to the base class for every request code, after any handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A fixed id, so each new alert replaces the one already shown instead of adding another.
	 */
	private int DISTANCE_NOTIFY_ID = 110;
	private Notification mDistanceAlertNotify;

	/**
	 * Posts a notification only when the app is not in the foreground, with the device name
	 * followed by a fixed text; tapping it opens MainActivity as a launcher would, and it clears
	 * itself when tapped.
	 */
	private void sendNotification(String name) {
		if (!AMUtil.isAppOnForeground(getActivity())) {
			NotificationManager mNotificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			String notifyContent = name
					+ getResources().getString(R.string.device_out_rect);
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Request code 0 and no flags, so every notification reuses a PendingIntent for the
			// same MainActivity intent.
			PendingIntent mPendingIntent = PendingIntent.getActivity(
					getActivity(), 0, intent, 0);
			mDistanceAlertNotify = new Notification.Builder(getActivity())
					.setSmallIcon(R.drawable.icon)// 状态栏显示的通知图标
					.setTicker(getResources().getString(R.string.notify_warning))
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setAutoCancel(true)
					.setContentTitle(getResources().getString(R.string.notify_warning))
					.setContentText(notifyContent)
					.setContentIntent(mPendingIntent).build();
			mNotificationManager.notify(DISTANCE_NOTIFY_ID,
					mDistanceAlertNotify);
		}
	}

	/**
	 * 自动连接：状态为 1、2、3、4 以外时开始连接，初始化失败则设为 0。
	 */
	private void autoconnect(BleDevice bleDevice) {
		if (bleDevice.getStatus() == 2
				|| bleDevice.getStatus() == 4
				|| bleDevice.getStatus() == 3
				|| bleDevice.getStatus() == 1)
			return;
		// 自动连接时，界面显示为正在连接设备
		bleDevice.setStatus(2);
		// A false result drops the status straight to 0 here, unlike the one-second delayed reset
		// in doBeforeDeviceEnter and the operation button.
		boolean isInitSucc = BluetoothConstant.mBleService
				.connect(bleDevice.getAddress());
		if (!isInitSucc) {// 如果初始化失败,设置为连接失败
			bleDevice.setStatus(0);
		}
	}

	/**
	 * 进入设备界面，做一些连接断开操作
	 */
	private void doBeforeDeviceEnter(BleDevice bleDevice) {
		// Status 0: a connect is started and the device shown as connecting at once; if the start
		// fails it reverts to 0 after 1000 ms.
		if (bleDevice.getStatus() == 0) {
			if (BluetoothConstant.mBleService != null) {
				boolean isInitSucc = BluetoothConstant.mBleService
						.connect(bleDevice.getAddress());
				bleDevice.setStatus(2);
				// 如果初始化失败,设置为连接失败
				if (!isInitSucc) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// The runnable reads selectedbleDevice when it runs, so it resets
							// whichever device is selected at that moment.
							BluetoothConstant.selectedbleDevice
									.setStatus(0);
						}
					}, 1000);
				}
			}
		} else if (bleDevice.getStatus() == 4) {
			// Status 4 is closed and set to 0; statuses 1 and 3 fall through unchanged.
			if (BluetoothConstant.mBleService != null) {
				BluetoothConstant.mBleService
						.closeDevice(bleDevice.getAddress());
				bleDevice.setStatus(0);
			}
		} else if (bleDevice.getStatus() == 2) {
			// Status 2 gets a fresh connect attempt with the same delayed reset on a failed start.
			if (BluetoothConstant.mBleService != null) {
				boolean isInitSucc = BluetoothConstant.mBleService
						.connect(bleDevice.getAddress());
				bleDevice.setStatus(2);
				// 如果初始化失败,设置为连接失败
				if (!isInitSucc) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							BluetoothConstant.selectedbleDevice
									.setStatus(0);
						}
					}, 1000);
				}
			}
		}

	}

	/**
	 * Claims the lowest free tile for a new device: makes it visible, tags it with the address,
	 * records the slot in both maps, sets icon and name, and starts it gray with red and yellow
	 * hidden until status 1 hides the gray. With all six slots used nothing happens.
	 */
	private void loaddeviceinfo(BleDevice bleDevice) {

		View deviceLayout = getUnUnsedLayoutDevice();

		if (deviceLayout != null) {

			deviceLayout.setVisibility(View.VISIBLE);
			deviceLayout.setTag(bleDevice.getAddress());
			int index = getLayoutDeviceIndex(deviceLayout);
			BluetoothConstant.isDeviceUsed.put(index + "", true);
			BluetoothConstant.isDeviceAddressUsed.put(index + "", bleDevice.getAddress());

			RoundImageView headicon = getDeviceRoundImageView(index);

			if (headicon != null) {

				// Icon choice: an empty path gives the default star, a path starting with
				// "default" goes to ToolUtil.setDefaultImage, and any other path is loaded as a
				// local file through the image loader with the app's normal options.
				if (TextUtils.isEmpty(bleDevice.getIconPath())) {

					headicon.setImageResource(R.drawable.defaultstar);
				} else if (bleDevice.getIconPath().startsWith("default")) {

					ToolUtil.setDefaultImage(headicon, bleDevice.getIconPath());

				} else {
					Uri uri = Uri.fromFile(new File(bleDevice.getIconPath()));

					ImageLoader.getInstance().displayImage(uri.toString(),
							headicon, MyApplication.mNormalImageOptions);

				}

			}

			TextView devicename = getDeviceTextView(index);
			if (devicename != null) {
				devicename.setText(bleDevice.getName());
			}

			View rectGray = getRectGary(index);
			View rectRed = getRectRed(index);
			View rectYellow = getRectYellow(index);
			if (rectRed != null)
				rectGray.setVisibility(View.VISIBLE);

			if (rectRed != null)
				rectRed.setVisibility(View.INVISIBLE);
			if (rectYellow != null)
				rectYellow.setVisibility(View.INVISIBLE);

		}

	}

	/**
	 * Redraws only the icon and name of the tile tagged with the device's address, using the same
	 * three icon cases as loaddeviceinfo; an untagged device leaves the tiles unchanged.
	 */
	private void loadupdatedeviceinfo(BleDevice bleDevice) {

		View deviceLayout = this.getLayoutDeviceByAddress(bleDevice.getAddress());
		if (deviceLayout != null) {

			int index = getLayoutDeviceIndex(deviceLayout);
			RoundImageView headicon = getDeviceRoundImageView(index);

			if (headicon != null) {

				if (TextUtils.isEmpty(bleDevice.getIconPath())) {
					headicon.setImageResource(R.drawable.defaultstar);

				} else if (bleDevice.getIconPath().startsWith("default")) {

					ToolUtil.setDefaultImage(headicon, bleDevice.getIconPath());

				} else {
					Uri uri = Uri.fromFile(new File(bleDevice.getIconPath()));
					ImageLoader.getInstance().displayImage(uri.toString(),
							headicon, MyApplication.mNormalImageOptions);

				}

			}

			TextView devicename = getDeviceTextView(index);
			if (devicename != null) {
				devicename.setText(bleDevice.getName());
			}

		}

	}

	/**
	 * Returns the lowest-numbered free tile, checking slots "1" to "6" in order. Example: slots 1
	 * and 2 used and 3 free gives layoutdevice3; with all six used it returns null.
	 */
	private View getUnUnsedLayoutDevice() {

		View deviceLayout = null;
		if (BluetoothConstant.isDeviceUsed.get("1") == false) {
			deviceLayout = layoutdevice1;
		} else if (BluetoothConstant.isDeviceUsed.get("2") == false) {
			deviceLayout = layoutdevice2;
		} else if (BluetoothConstant.isDeviceUsed.get("3") == false) {
			deviceLayout = layoutdevice3;
		} else if (BluetoothConstant.isDeviceUsed.get("4") == false) {
			deviceLayout = layoutdevice4;
		} else if (BluetoothConstant.isDeviceUsed.get("5") == false) {
			deviceLayout = layoutdevice5;
		} else if (BluetoothConstant.isDeviceUsed.get("6") == false) {
			deviceLayout = layoutdevice6;
		}
		return deviceLayout;
	}

	/**
	 * Maps a tile's view id to its slot 1 to 6 and any other view to 0, for which each slot
	 * accessor below returns null.
	 */
	private int getLayoutDeviceIndex(View deviceLayout) {

		return deviceLayout.getId() == R.id.layoutdevice1 ? 1
				: deviceLayout.getId() == R.id.layoutdevice2 ? 2
						: deviceLayout.getId() == R.id.layoutdevice3 ? 3
								: deviceLayout.getId() == R.id.layoutdevice4 ? 4
										: deviceLayout.getId() == R.id.layoutdevice5 ? 5
												: deviceLayout.getId() == R.id.layoutdevice6 ? 6
														: 0;

	}

	/**
	 * The slot accessors share one pattern: slot 1 to 6 picks that tile's view and any other
	 * number gives null, so callers check for null before use.
	 */
	private View getRectGary(int index) {

		return index == 1 ? rect_gray1 : index == 2 ? rect_gray2
				: index == 3 ? rect_gray3
						: index == 4 ? rect_gray4
								: index == 5 ? rect_gray5
										: index == 6 ? rect_gray6 : null;

	}

	private View getRectYellow(int index) {

		return index == 1 ? rect_yellow1 : index == 2 ? rect_yellow2
				: index == 3 ? rect_yellow3
						: index == 4 ? rect_yellow4
								: index == 5 ? rect_yellow5
										: index == 6 ? rect_yellow6 : null;

	}

	private View getRectRed(int index) {

		return index == 1 ? rect_red1 : index == 2 ? rect_red2
				: index == 3 ? rect_red3 : index == 4 ? rect_red4 : index == 5 ? rect_red5
						: index == 6 ? rect_red6 : null;

	}

	private RoundImageView getDeviceRoundImageView(int index) {

		return index == 1 ? headicon1 : index == 2 ? headicon2
				: index == 3 ? headicon3
						: index == 4 ? headicon4
								: index == 5 ? headicon5
										: index == 6 ? headicon6 : null;

	}

	private TextView getDeviceTextView(int index) {

		return index == 1 ? devicename1 : index == 2 ? devicename2
				: index == 3 ? devicename3
						: index == 4 ? devicename4
								: index == 5 ? devicename5
										: index == 6 ? devicename6 : null;

	}

	/**
	 * Compares the tags of tiles 1 to 6 in order and returns the first whose tag equals the
	 * address, or null when none does or the address is null.
	 */
	private View getLayoutDeviceByAddress(String address) {
		View deviceLayout = null;
		if (layoutdevice1.getTag() != null
				&& ((String) layoutdevice1.getTag()).equals(address)) {

			deviceLayout = layoutdevice1;

		} else if (layoutdevice2.getTag() != null
				&& ((String) layoutdevice2.getTag()).equals(address)) {

			deviceLayout = layoutdevice2;

		} else if (layoutdevice3.getTag() != null
				&& ((String) layoutdevice3.getTag()).equals(address)) {

			deviceLayout = layoutdevice3;

		} else if (layoutdevice4.getTag() != null
				&& ((String) layoutdevice4.getTag()).equals(address)) {

			deviceLayout = layoutdevice4;

		} else if (layoutdevice5.getTag() != null
				&& ((String) layoutdevice5.getTag()).equals(address)) {

			deviceLayout = layoutdevice5;

		} else if (layoutdevice6.getTag() != null
				&& ((String) layoutdevice6.getTag()).equals(address)) {

			deviceLayout = layoutdevice6;

		}
		return deviceLayout;
	}

	/**
	 * Restores every slot marked used: shows the tile, copies the address from isDeviceAddressUsed
	 * into its tag and redraws icon and name. Overlay states are not restored, and tiles of unused
	 * slots are not hidden here.
	 */
	private void resumeLayoutDevice() {
		if (BluetoothConstant.isDeviceUsed.get("1") == true) {

			layoutdevice1.setVisibility(View.VISIBLE);
			layoutdevice1.setTag(BluetoothConstant.isDeviceAddressUsed.get("1"));
			// The device is looked up by the stored address so the current list entry supplies the
			// name and icon path.
			BleDevice bledevice = ToolUtil.getDeviceByAddress(BluetoothConstant.isDeviceAddressUsed.get("1"));

			loadupdatedeviceinfo(bledevice);

		}

		if (BluetoothConstant.isDeviceUsed.get("2") == true) {

			layoutdevice2.setVisibility(View.VISIBLE);
			layoutdevice2.setTag(BluetoothConstant.isDeviceAddressUsed.get("2"));
			BleDevice bledevice = ToolUtil.getDeviceByAddress(BluetoothConstant.isDeviceAddressUsed.get("2"));

			loadupdatedeviceinfo(bledevice);

		}

		if (BluetoothConstant.isDeviceUsed.get("3") == true) {

			layoutdevice3.setVisibility(View.VISIBLE);
			layoutdevice3.setTag(BluetoothConstant.isDeviceAddressUsed.get("3"));
			BleDevice bledevice = ToolUtil.getDeviceByAddress(BluetoothConstant.isDeviceAddressUsed.get("3"));

			loadupdatedeviceinfo(bledevice);

		}

		if (BluetoothConstant.isDeviceUsed.get("4") == true) {

			layoutdevice4.setVisibility(View.VISIBLE);
			layoutdevice4.setTag(BluetoothConstant.isDeviceAddressUsed.get("4"));
			BleDevice bledevice = ToolUtil.getDeviceByAddress(BluetoothConstant.isDeviceAddressUsed.get("4"));

			loadupdatedeviceinfo(bledevice);

		}

		if (BluetoothConstant.isDeviceUsed.get("5") == true) {

			layoutdevice5.setVisibility(View.VISIBLE);
			layoutdevice5.setTag(BluetoothConstant.isDeviceAddressUsed.get("5"));
			BleDevice bledevice = ToolUtil.getDeviceByAddress(BluetoothConstant.isDeviceAddressUsed.get("5"));

			loadupdatedeviceinfo(bledevice);

		}

		if (BluetoothConstant.isDeviceUsed.get("6") == true) {

			layoutdevice6.setVisibility(View.VISIBLE);
			layoutdevice6.setTag(BluetoothConstant.isDeviceAddressUsed.get("6"));
			BleDevice bledevice = ToolUtil.getDeviceByAddress(BluetoothConstant.isDeviceAddressUsed.get("6"));

			loadupdatedeviceinfo(bledevice);

		}

	}
	/*
	 * update the layoutdevice tran image by address
	 */
	private void resetDeviceInfoStatus(String address) {
		// Hides only red and yellow; gray is left alone. Callers remove the blink messages first,
		// otherwise the next 300 ms tick shows one colour again.
		View deviceLayout = this.getLayoutDeviceByAddress(address);
		if (deviceLayout != null) {
			
			int index = getLayoutDeviceIndex(deviceLayout);
			View rectRed = getRectRed(index);
			View rectYellow = getRectYellow(index);
			if (rectRed != null)

				rectRed.setVisibility(View.INVISIBLE);
			if (rectYellow != null)
				rectYellow.setVisibility(View.INVISIBLE);

			
		}
	}
	/**
	 * On ACTION_ALERT_ALLSTOP it silences the addressed device like a row tap but sends no
	 * ACTION_ALERT_STOP and leaves the find message queued; a missing or empty address is ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constant.ACTION_ALERT_ALLSTOP.equals(action)) {
				String tmpaddress = intent
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				if (tmpaddress != null && !tmpaddress.equals("")) {
					BleDevice bleDevice = ToolUtil.getDeviceByAddress(tmpaddress);
					if (bleDevice.isWaringVoice()) {
						bleDevice.setWaringVoice(false);
						Log.i("CALM", "stop------setOnItemClickListener--------------");
						// With the map set to false, a queued find message sends once more and
						// then stops repeating.
						BluetoothConstant.isMapWaring.put(
								bleDevice.getAddress(), false);
						mVibratorHandler.removeCallbacks(vibratorRunnable);
						SoundPoolManager.getInstance(
								DeviceFragment.this.getActivity()).stop();
						mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(tmpaddress));
						mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(tmpaddress));
						resetDeviceInfoStatus(tmpaddress);
					}
					if (bleDevice.isWaringColor()) {// 有背景色提醒
						bleDevice.setWaringColor(false);
						mAdapter.notifyDataSetInvalidated();
					}
				}
			}
		}
	};

	/**
	 * Rows are read straight from BluetoothConstant.mDevices by position, so count and rows always
	 * follow the shared list.
	 */
	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return BluetoothConstant.mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself; callers use the shared list for the device.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each binding gets
			// fresh listeners holding this position and device.
			final View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.device_list_item, null);
			View item_left = view.findViewById(R.id.dev_item_left);
			View item_right = view.findViewById(R.id.dev_item_right);
			ImageView icon_img = (ImageView) view.findViewById(R.id.icon_img);
			TextView device_name_tv = (TextView) view
					.findViewById(R.id.device_name_tv);
			final TextView device_status_tv = (TextView) view
					.findViewById(R.id.device_status_tv);
			final Button operation_btn = (Button) view
					.findViewById(R.id.operation_btn);
			ImageView arrow_img = (ImageView) view.findViewById(R.id.arrow_img);

			final BleDevice bleDevice = BluetoothConstant.mDevices
					.get(position);
			device_name_tv.setText(bleDevice.getName());
			device_status_tv.setText(bleDevice.getStatusDes());
			operation_btn.setText(bleDevice.getStatusNextOperation());

			// Sizes the delete pane that a swipe reveals to the width the list view reports.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					mListView.getRightViewWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
			item_right.setLayoutParams(lp2);
			// Swipe delete: broadcasts the removal, slides the row back, closes the connection,
			// silences a running sound alarm, frees the tile and removes the list entry, sending
			// the restart broadcast when the list becomes empty.
			item_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					broadcastUpdate(BleService.ACTION_LOST_REMOVE,
							bleDevice.getAddress(), bleDevice.getName());
					// The pane's parent is the whole row, which is slid back by the pane's width.
					mListView.hiddenRight((View) v.getParent(), mListView
							.getRightViewWidth());
					if (BluetoothConstant.mBleService != null) {
						BluetoothConstant.mBleService
								.closeDevice(BluetoothConstant.mDevices
										.get(position).getAddress());
					}
					if (BluetoothConstant.mDevices.get(position).isWaringVoice()) {// 声音还在继续
						mVibratorHandler.removeCallbacks(vibratorRunnable);
						SoundPoolManager.getInstance(
								DeviceFragment.this.getActivity()).stop();
						mSoundHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(BluetoothConstant.mDevices
								.get(position).getAddress()));
						mTranImageWarnHandler.removeMessages(BluetoothConstant.getDeviceIdInDb(BluetoothConstant.mDevices
								.get(position).getAddress()));
						resetDeviceInfoStatus(BluetoothConstant.mDevices
								.get(position).getAddress());
						Intent selectDeviceIntent = new Intent(
								Constant.ACTION_ALERT_STOP);
						selectDeviceIntent.putExtra(
								BluetoothDevice.EXTRA_DEVICE,
								BluetoothConstant.mDevices.get(position)
										.getAddress());
						DeviceFragment.this.getActivity().sendBroadcast(
								selectDeviceIntent);
					}
					View deviceLayout = getLayoutDeviceByAddress(bleDevice.getAddress());
					if (deviceLayout != null) {
						// Only the used flag is cleared; the address stays in isDeviceAddressUsed
						// until the slot is claimed again.
						BluetoothConstant.isDeviceUsed.put(getLayoutDeviceIndex(deviceLayout) + "", false);
						deviceLayout.setVisibility(View.INVISIBLE);
					}
					// Removes by the position captured at binding; notifyDataSetChanged then
					// rebinds every row so later rows get their new positions.
					BluetoothConstant.mDevices.remove(position);
					if (BluetoothConstant.mDevices.size() <= 0) {
						broadcastUpdate(BleService.ACTION_RESTART_BLE1);
					}
					mAdapter.notifyDataSetChanged();
				}
			});

			// A set color flag gives the row an animated drawable started here; clearing the flag
			// and invalidating the list brings back the plain background.
			if (bleDevice.isWaringColor()) {
				AnimationDrawable animationDrawable = (AnimationDrawable) DeviceFragment.this
						.getResources().getDrawable(R.drawable.waring_bg);
				item_left.setBackground(animationDrawable);
				animationDrawable.start();
			} else {
				item_left.setBackgroundResource(R.drawable.cell_back);
			}
			String iconPath = bleDevice.getIconPath();
			if (TextUtils.isEmpty(iconPath))
				icon_img.setImageResource(R.drawable.device_icon);
			else {
				if (bleDevice.getIconPath().startsWith("default")) {
					ToolUtil.setDefaultImage(icon_img, iconPath);
				} else {
					Uri uri = Uri.fromFile(new File(iconPath));
					ImageLoader.getInstance().displayImage(uri.toString(),
							icon_img);
				}
			}
			// Acts on the device's status: 0 or 2 starts a connect and shows connecting, with a
			// reset to 0 after 1000 ms on a failed start; 1 starts the find loop and sets 3; 3
			// stops it by sending type 0 and sets 1; 4 closes the device and sets 0. Texts are
			// updated on this row in place without a list refresh.
			operation_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int type;
					if (bleDevice.getStatus() == 0) {
						if (BluetoothConstant.mBleService != null) {
							boolean isInitSucc = BluetoothConstant.mBleService
									.connect(bleDevice.getAddress());
							bleDevice
									.setStatus(2);
							device_status_tv.setText(bleDevice.getStatusDes());
							// 如果初始化失败,设置为连接失败
							if (!isInitSucc) {
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										bleDevice
												.setStatus(0);
										device_status_tv
												.setText(bleDevice
														.getStatusDes());
									}
								}, 1000);
							}
						}
					} else if (BluetoothConstant.mDevices.get(position)
							.getStatus() == 1) {// 寻找对端设备
						if (BluetoothConstant.mBleService != null) {
							boolean isLightOn = false;
							isLightOn = SQLiteDataController
									.getBleDeviceFindLight(bleDevice
											.getAddress());
							// 2: with light, 1: without light
							type = isLightOn ? 2 : 1;
							// Must be true before the loop message is delivered, or mWaringHandler
							// stops after one send.
							BluetoothConstant.isMapWaring.put(
									bleDevice.getAddress(), true);
							Log.i("CALM",
									"DevicesFragment --click -DEVICE_CONNECTED------- true:");
							BluetoothConstant.mBleService.findPeerDevice((byte) type,
									bleDevice.getAddress());

							bleDevice
									.setStatus(3);
							operation_btn.setText(bleDevice
									.getStatusNextOperation());
							Message msg = mWaringHandler
									.obtainMessage(BluetoothConstant.getDeviceIdInDb(bleDevice
											.getAddress()));
							msg.arg1 = type;
							msg.obj = bleDevice.getAddress();
							mWaringHandler.sendMessageDelayed(msg, 15000);
						}

					} else if (BluetoothConstant.mDevices.get(position)
							.getStatus() == 3) {// 停止对端设备
						if (BluetoothConstant.mBleService != null) {
							BluetoothConstant.isMapWaring.put(
									bleDevice.getAddress(), false);
							Log.i("CALM",
									"DevicesFragment ---  DEVICE_WARING isWaring false-------:");
							// Type byte 0 is what the stop sends, as against 1 or 2 when starting.
							BluetoothConstant.mBleService.findPeerDevice(
									(byte) 0, bleDevice.getAddress());
							bleDevice
									.setStatus(1);
							operation_btn.setText(bleDevice
									.getStatusNextOperation());
							// Removing the queued message stops the loop at once instead of after
							// one more send.
							mWaringHandler
									.removeMessages(BluetoothConstant.getDeviceIdInDb(bleDevice.getAddress()));
						}

					} else if (BluetoothConstant.mDevices.get(position)
							.getStatus() == 4) {
						if (BluetoothConstant.mBleService != null) {
							BluetoothConstant.mBleService.closeDevice(bleDevice
									.getAddress());
							bleDevice
									.setStatus(0);
							operation_btn.setText(bleDevice
									.getStatusNextOperation());
						}
					} else if (BluetoothConstant.mDevices.get(position)
							.getStatus() == 2) {
						if (BluetoothConstant.mBleService != null) {
							boolean isInitSucc = BluetoothConstant.mBleService
									.connect(bleDevice.getAddress());
							bleDevice
									.setStatus(2);
							device_status_tv.setText(bleDevice.getStatusDes());
							// 如果初始化失败,设置为连接失败
							if (!isInitSucc) {
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										bleDevice
												.setStatus(0);
										device_status_tv
												.setText(bleDevice
														.getStatusDes());
									}
								}, 1000);
							}
						}

					}
				}
			});
			// Opens the settings screen directly, without doBeforeDeviceEnter or silencing any
			// alarm.
			arrow_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DeviceSettingActivity.class);
					BluetoothConstant.selectedbleDevice = bleDevice;
					startActivityForResult(intent, 1);
				}
			});
			// setOnClickListener above makes the view clickable, so this call must come after it
			// to leave the arrow disabled except for statuses 1 and 3.
			if (bleDevice.getStatus() == 1
					|| bleDevice.getStatus() == 3) {
				arrow_img.setClickable(true);
			} else {
				arrow_img.setClickable(false);
			}
			return view;
		}
	}

}
