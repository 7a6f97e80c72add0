/*
 * Runs as a bound, sticky Android service that finds, connects to and watches Bluetooth LE tags,
 * and turns their events into app broadcasts. Scans filter advertisements by name, store new tags
 * in the database and broadcast each sighting. connect opens one GATT handle per address in
 * mMapBleGatt, and GattCallback then discovers services, subscribes to the find-me characteristic
 * and reads the alert level. A main-thread handler polls RSSI for every connected address every
 * 100 ms and feeds per-address Rssi buffers, whose trimmed average raises the anti-loss alarm.
 * Button notifications are split into single and double clicks, and a private receiver toggles
 * microphone recording and reloads the alarm distance.
 */
package com.fb.antiloss.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fb.antiloss.R;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class BleService extends Service {

	// Actions should be used in application
	public static final String ACTION_DEV_CONNECTED = "com.fb.ble.action.device_connected";

	public static final String ACTION_DEV_DISCONNECTED = "com.fb.ble.action.device_disconnected";

	public static final String ACTION_DEV_GATT_SERVICE_DISCOVERED = "com.fb.ble.action.device_gatt_services_discovered";

	public static final String ACTION_DEV_SINGLE_CLICK = "com.fb.ble.action.device_single_click";

	public static final String ACTION_DEV_AUDIO_RECORD = "com.fb.ble.action.audio_record";

	public static final String ACTION_DEV_AUDIO_RECORD_CHANGE = "com.fb.ble.action.audio_record_change";

	public static final String ACTION_DEV_ANTILOSS = "com.fb.ble.action.antiloss_waring";

	public static final String ACTION_DEV_LOST = "com.fb.ble.action.device_lost";

	public static final String ACTION_DEV_FIND = "com.fb.ble.action.find_waring";

	public static final String ACTION_DEV_WARING_STOP = "com.fb.ble.action.waring_stop";

	public static final String ACTION_DEV_FOUND = "com.fb.ble.action.device_found";

	public static final String ACTION_TIMING_DEV_FOUND = "com.fb.ble.action.device_timing_found";

	public static final String ACTION_DEV_ADD_LOST = "com.calm.ble.action_dev_add_lost";

	public static final String ACTION_DEV_SCANNING = "com.fb.ble.action.device_scanning";

	public static final String ACTION_DEV_STOP_SCAN = "com.fb.ble.action.device_stop_scan";

	public static final String ACTION_RESTART_BLE = "com.calm.ble.action_restart_ble";

	public static final String ACTION_RESTART_BLE1 = "com.calm.ble.action_restart_ble1";

	public static final String ACTION_ALARM_DIS_CHANGE = "con.calm.ble.action_alarm_dis_change";
	
	public static final String ACTION_LOST_REMOVE = "com.fb.ble.action.action_lost_remove";
	
	public static final String NORMAL_START = "com.fb.ble.action.normal_start";

	public float r;
	private MediaRecorder mMediaRecorder;

	private File mRecordFile;

	/**
	 * A non-null mRecordFile marks a recording in progress. ACTION_DEV_AUDIO_RECORD toggles
	 * between starting and stopping, while ACTION_DEV_AUDIO_RECORD_CHANGE can only stop.
	 */
	private BroadcastReceiver mAudioRecordBrostReceiver = new BroadcastReceiver() {

		@SuppressLint("SdCardPath")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_DEV_AUDIO_RECORD)) {

				if (mRecordFile == null) {
					File dir = new File(Constant.DIR_AUTIO_RECODER);

					// If the directory neither exists nor can be created, the toggle does nothing
					// and the next toggle tries again.
					if (dir.exists() || dir.mkdirs()) {
						// A random UUID with its dashes removed gives a 32-character hex name, so
						// each recording gets its own file.
						mRecordFile = new File(dir,
								UUID.randomUUID().toString().replace("-", "")
										+ ".amr");
						mRecordFile.setLastModified(System.currentTimeMillis());
					} else {
						return;
					}

					mMediaRecorder = new MediaRecorder();

					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

					mMediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

					mMediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

					mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
					try {
						// MediaRecorder needs source, output format, encoder and output file set,
						// in that order, before prepare, and prepare before start.
						mMediaRecorder.prepare();
						mMediaRecorder.start();
						Toast.makeText(
								BleService.this,
								getResources().getString(
										R.string.start_recording),
								Toast.LENGTH_LONG).show();
					} catch (IllegalStateException e) {
						// Clearing both fields returns to the idle state, so the next toggle
						// attempts a fresh start rather than a stop.
						mMediaRecorder.release();
						mMediaRecorder = null;
						mRecordFile = null;
						e.printStackTrace();
					} catch (IOException e) {
						mMediaRecorder.release();
						mMediaRecorder = null;
						mRecordFile = null;
						e.printStackTrace();
					}
				} else {
					if (mMediaRecorder == null) {
						return;
					}

					mMediaRecorder.stop();
					mMediaRecorder.release();
					mMediaRecorder = null;
					mRecordFile = null;
					Toast.makeText(
							BleService.this,
							getResources().getString(R.string.end_recording),
							Toast.LENGTH_LONG).show();
				}
			} else if (action.equals(ACTION_DEV_AUDIO_RECORD_CHANGE)) {
				if (mRecordFile == null || mMediaRecorder == null) {
					return;
				}

				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
				mRecordFile = null;
				Toast.makeText(BleService.this,
						getResources().getString(R.string.end_recording),
						Toast.LENGTH_LONG).show();

			} else if(action.equals(ACTION_ALARM_DIS_CHANGE)){
				mRssiThresholdMeter = SettingSp.getInstance(BleService.this).getAlarmDis();
				// Maps the stored distance linearly to a dBm floor, and the cast truncates toward
				// zero: a distance of 5 gives -20 - 48.82 - 8 = -76.82, so the threshold becomes
				// -76.
				mRssiThreshold = (int) ( - 4.0f * mRssiThresholdMeter - 48.82 - 8);
			}
		}
	};

	/**
	 * Created with the service on the main thread, so the delayed single-click runnable runs on
	 * the main looper rather than on a GATT callback thread.
	 */
	private Handler mCommandHanler = new Handler();

	private final BleServiceBinder mBinder = new BleServiceBinder();

	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothManager mBluetoothManager;

	private Handler mHandler = new Handler();

	/**
	 * Length in ms of a scan started by scanLeDevice; scanTimingDevice uses a fixed 2000 ms
	 * instead.
	 */
	private static final long SCAN_PERIOD = 4000;

	/**
	 * Latest GATT handle per address. connect replaces an entry, close keeps every entry, and only
	 * closeDevice removes one; onConnectionStateChange compares against this map to spot stale
	 * handles.
	 */
	private Map<String, BluetoothGatt> mMapBleGatt;

	/**
	 * Uses the same name filter as mLeScanCallback but reports ACTION_TIMING_DEV_FOUND, so
	 * listeners can tell timed sightings from user-started scans.
	 */
	private BluetoothAdapter.LeScanCallback mTimingLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			final String address = device.getAddress();
			final String name = device.getName();
			Log.i("bleService", "filter_name");
			mScan_filter(address, name);
		};

		private void mScan(String address, String name) {
			boolean isExit = SQLiteDataController.isBleDeviceExist(address);

			if (!isExit) {
				SQLiteDataController.addBleDevice(address, name);
			}

			Intent mIntent = new Intent(ACTION_TIMING_DEV_FOUND);
			mIntent.putExtra("device_name",
					SQLiteDataController.getBleDeviceName(address));
			mIntent.putExtra("device_address", address);
			sendBroadcast(mIntent);
		}

		private void mScan_filter(String address, String name) {
			// Devices with no advertised name, or a name matching neither filter, are ignored. A
			// new address is stored under DISPLAY_NAME, and the broadcast carries the name read
			// back from the database, so a stored name wins over the advertised one.
			if (name != null && (name.equalsIgnoreCase(Constant.FILTER_NAME) || name.equalsIgnoreCase(Constant.FILTER_NAME2))) {
				boolean isExit = SQLiteDataController.isBleDeviceExist(address);

				if (!isExit) {
					SQLiteDataController.addBleDevice(address, Constant.DISPLAY_NAME);
				}

				Intent mIntent = new Intent(ACTION_TIMING_DEV_FOUND);
				mIntent.putExtra("device_name",
						SQLiteDataController.getBleDeviceName(address));
				mIntent.putExtra("device_address", address);
				// Sent for every advertisement received, so one device is usually reported many
				// times during a single scan.
				sendBroadcast(mIntent);

			} else {
				return;
			}
		}
	};

	/**
	 * Callback for user-started scans; each matching advertisement yields ACTION_DEV_FOUND with
	 * the stored name and the address.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			final String address = device.getAddress();
			final String name = device.getName();
			Log.i("bleService", "filter_name");
			mLeScan_filter(address, name);
		}

		private void mLeScan(String address, String name) {
			boolean isExit = SQLiteDataController.isBleDeviceExist(address);

			if (!isExit) {
				SQLiteDataController.addBleDevice(address, name);
			}

			Intent mIntent = new Intent(ACTION_DEV_FOUND);
			mIntent.putExtra("device_name",
					SQLiteDataController.getBleDeviceName(address));
			mIntent.putExtra("device_address", address);
			sendBroadcast(mIntent);
		}

		private void mLeScan_filter(String address, String name) {
			if (name != null && (name.equalsIgnoreCase(Constant.FILTER_NAME) || name.equalsIgnoreCase(Constant.FILTER_NAME2))) {
				boolean isExit = SQLiteDataController.isBleDeviceExist(address);
				if (!isExit) {
					SQLiteDataController.addBleDevice(address, Constant.DISPLAY_NAME);
				}

				Intent mIntent = new Intent(ACTION_DEV_FOUND);
				mIntent.putExtra("device_name",
						SQLiteDataController.getBleDeviceName(address));
				mIntent.putExtra("device_address", address);
				sendBroadcast(mIntent);
			} else {
				return;
			}
		}
	};

	/**
	 * Sample buffers keyed by device address; entries are added on connect or first RSSI reading
	 * and dropped when the device is no longer connected. Concurrent, since GATT callbacks add
	 * entries on binder threads while the main-thread poll iterates the keys.
	 */
	private Map<String, Rssi> mRssiMaps = new ConcurrentHashMap<String, Rssi>();
	/**
	 * Alarm distance from the settings, loaded in onCreate and again on ACTION_ALARM_DIS_CHANGE.
	 */
	public int mRssiThresholdMeter;
	/**
	 * Field initializers run in order, so this runs while the distance is still 0: -56.82 is cast
	 * to -56. The value is recomputed whenever an Rssi buffer is built and on
	 * ACTION_ALARM_DIS_CHANGE.
	 */
	public int mRssiThreshold = (int) (-4 * mRssiThresholdMeter - 48.82 - 8);


	/**
	 * Main-thread handler that drives the RSSI poll; message 1 is one poll round, and the handler
	 * also runs the per-device read runnables that updateRssi posts.
	 */
	private Handler mRssiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Addresses found disconnected are collected during the walk and removed only
				// after every address has been checked.
				mDisconnectGattAddress.clear();
				Set<String> set = mRssiMaps.keySet();
				for (Iterator<String> iterator = set.iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					updateRssi(key);
				}

				for (Iterator<String> iterator = mDisconnectGattAddress
						.iterator(); iterator.hasNext();) {
					String disconnectGatt = iterator.next();
					mRssiMaps.remove(disconnectGatt);
				}

				// Re-arms itself, so once started in onCreate the poll runs every 100 ms until
				// onDestroy.
				mRssiHandler.sendEmptyMessageDelayed(1, 100);
			}
		};
	};

	/**
	 * Addresses found disconnected in the current poll round; the list is cleared at the start of
	 * each round.
	 */
	private List<String> mDisconnectGattAddress = new ArrayList<String>();

	/**
	 * True while a first press waits out its 500 ms window for a possible second press.
	 */
	private boolean isPreviousCommandHandling = false;

	/**
	 * A new instance is created for each connect call; each callback identifies its device by the
	 * handle's address.
	 */
	private class GattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt,
				int status, int newState) {
			// A callback from a handle that is no longer the map's entry for its address only asks
			// the app to restart Bluetooth and changes no state. Examples are a handle replaced by
			// connect, or one removed by closeDevice, where get returns null.
			if (mMapBleGatt.get(gatt.getDevice().getAddress()) != gatt) {
				broadcastUpdate(ACTION_RESTART_BLE);
			} else {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					broadcastUpdate(ACTION_DEV_CONNECTED, gatt.getDevice()
							.getAddress());

					// Characteristic lookups only work after discovery, and onServicesDiscovered
					// continues the setup.
					gatt.discoverServices();

					// Resetting an existing buffer drops samples taken before the reconnect, so
					// old readings cannot trigger the alarm.
					Rssi r = mRssiMaps.get(gatt.getDevice().getAddress());
					if (r != null) {
						r.reset();
					} else {
						mRssiMaps.put(gatt.getDevice().getAddress(),
								new Rssi());
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					broadcastUpdate(ACTION_DEV_DISCONNECTED, gatt.getDevice()
							.getAddress());
					// Turns off local delivery of find-me notifications; the lookup returns null
					// and nothing happens if services were never discovered.
					enablePeerDeviceNotifyMe(gatt, false);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DEV_GATT_SERVICE_DISCOVERED, gatt
						.getDevice().getAddress());

				enablePeerDeviceNotifyMe(gatt, true);

				UUID serviceUUID;
				UUID characteristicUUID;
				BluetoothGattCharacteristic characteristic;

				serviceUUID = BleGattAttributes.UUID_IMMIDIATE_ALERT_SERVICEL;
				characteristicUUID = BleGattAttributes.UUID_ALERT_LEVEL_CHARACTERISTIC;
				characteristic = getCharacteristic(
						gatt.getDevice().getAddress(), serviceUUID,
						characteristicUUID);
				// The read result arrives in onCharacteristicRead, which takes no action.
				gatt.readCharacteristic(characteristic);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			byte[] remoteKeyValue = characteristic.getValue();

			// Only a first byte of 0x01 counts as a button press.
			if (remoteKeyValue[0] == 0x01) {
				// A second press inside the window cancels the pending single click and reports a
				// double click instead. Presses at 0 ms and 300 ms give one double click, while
				// presses at 0 ms and 600 ms give two single clicks.
				if (isPreviousCommandHandling) {
					// Passing null clears every pending item on mCommandHanler, which holds only
					// the single-click runnable.
					mCommandHanler.removeCallbacksAndMessages(null);
					isPreviousCommandHandling = false;

					int isAudioRecord = SettingSp.getInstance(BleService.this)
							.getDoubleClick();
					// A double-click setting of 0 means a find alert; any other value toggles
					// audio recording.
					if (isAudioRecord == 0) {
						broadcastUpdate(ACTION_DEV_FIND, gatt.getDevice()
								.getAddress());
					} else {
						// Sent without an address, because the recording receiver in this service
						// acts on the action alone.
						broadcastUpdate(ACTION_DEV_AUDIO_RECORD);
					}
				} else {
					isPreviousCommandHandling = true;
					mCommandHanler.postDelayed(new Runnable() {
						@Override
						public void run() {
							isPreviousCommandHandling = false;
							broadcastUpdate(ACTION_DEV_SINGLE_CLICK, gatt
									.getDevice().getAddress(), gatt.getDevice()
									.getName());
						}
					}, 500);
				}
			}
		}

		/**
		 * Rssi每100ms读取一次，采样平均值小于阈值时报警，
		 * 通过sendBroadcast发送ACTION_DEV_ANTILOSS广播。
		 * */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// A full buffer is evaluated instead of storing the new reading, so the check runs on
			// every twenty-first reading, roughly every 2.1 s at one read per 100 ms. The check
			// also empties the buffer for the next batch.
			Rssi r = mRssiMaps.get(gatt.getDevice().getAddress());
			if (r != null) {

				if (r.needVerification()) {
					boolean isAntiloss = r.verification();
					if (isAntiloss) {
						broadcastUpdate(ACTION_DEV_ANTILOSS, gatt.getDevice()
								.getAddress());
					}
				} else {
					r.add(rssi);
				}

			} else {
				// A reading from an address with no buffer only creates the buffer; the value
				// itself is not kept.
				mRssiMaps.put(gatt.getDevice().getAddress(), new Rssi());
			}
		}
	}

	/**
	 * Fixed batch of twenty RSSI samples for one device: filled by add, checked by verification
	 * once full, and then emptied.
	 */
	private class Rssi {
		private static final int MAX_GRAND_TOTAL = 20;// 包含的元素个数
		private int current_index = 0;
		private int[] rssi = new int[MAX_GRAND_TOTAL];

		public Rssi() {
			// Refreshes the shared threshold, so creating any device's buffer applies the current
			// alarm distance to every device.
			mRssiThreshold = (int) (-4 * mRssiThresholdMeter - 48.82 - 8);
		}

		public boolean needVerification() {
			if (current_index >= MAX_GRAND_TOTAL) {
				return true;
			}

			return false;
		}

		public boolean verification() {
			// Ascending sort puts the weakest readings first, so the loop skips the three lowest
			// and the strongest one, summing the sixteen samples it divides by.
			// The sort reorders the buffer, which is harmless only because reset follows.
			Arrays.sort(rssi);

			int grandTotal = 0;

			for (int i = 3; i < MAX_GRAND_TOTAL - 1; i++) {
				grandTotal += rssi[i];
			}

			reset();

			// Integer division truncates toward zero. Sixteen samples summing to -1230 average
			// -76.875, taken as -76, which does not alarm against a threshold of -76; a sum of
			// -1300 gives -81, which does.
			int average = grandTotal / (MAX_GRAND_TOTAL - 4);
			if (average < mRssiThreshold) {
				return true;
			}
			return false;
		}

		public void add(int r) {
			// Samples beyond the twentieth are dropped; callers check needVerification first.
			if (current_index < MAX_GRAND_TOTAL) {
				rssi[current_index] = r;
				current_index++;
			} else {
				return;
			}
		}

		public void reset() {
			current_index = 0;
			for (int i = 0; i < rssi.length; i++) {
				rssi[i] = 0;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mRssiThresholdMeter = SettingSp.getInstance(this).getAlarmDis();
		// Starts the self-repeating RSSI poll. The threshold is not recomputed here, only when an
		// Rssi buffer is created or the distance changes.
		mRssiHandler.sendEmptyMessage(1);

		mMapBleGatt = new HashMap<String, BluetoothGatt>();

		IntentFilter mIntentFilter = new IntentFilter(ACTION_DEV_AUDIO_RECORD);
		mIntentFilter.addAction(ACTION_DEV_AUDIO_RECORD_CHANGE);
		mIntentFilter.addAction(ACTION_ALARM_DIS_CHANGE);
		// From API 33 a runtime receiver must declare its export mode. Not exported means only
		// this app's broadcasts reach it, which includes the ACTION_DEV_AUDIO_RECORD sent by this
		// service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mAudioRecordBrostReceiver, mIntentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mAudioRecordBrostReceiver, mIntentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mAudioRecordBrostReceiver);
		// Stops the RSSI poll and any pending reads before the handles are closed.
		mRssiHandler.removeCallbacksAndMessages(null);
		close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@SuppressLint("NewApi")
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * Closes every handle but keeps the addresses, so connAll can reconnect them after Bluetooth
	 * restarts.
	 */
	public void close() {
		Set<String> set = mMapBleGatt.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			BluetoothGatt gatt = mMapBleGatt.get(key);
			if (gatt != null) {
				gatt.close();
			}
		}
	}

	/**
	 * Unlike close, forgets the address, so connAll will not reconnect it, and any late callback
	 * from the closed handle fails the identity check.
	 */
	public void closeDevice(String address) {
		BluetoothGatt gatt = mMapBleGatt.get(address);
		if (gatt != null) {
			gatt.close();
		}
		mMapBleGatt.remove(address);
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, String deviceAddress) {
		final Intent intent = new Intent(action);

		intent.putExtra("device_address", deviceAddress);

		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, String deviceAddress,
			String name) {
		final Intent intent = new Intent(action);

		intent.putExtra("device_address", deviceAddress);
		intent.putExtra("device_name", name);

		sendBroadcast(intent);
	}

	/**
	 * A 2000 ms scan that sends no scanning or stop broadcasts; the stop is scheduled before the
	 * scan starts, so the scan ends even if nothing matches.
	 */
	public void scanTimingDevice(final boolean enable) {
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mTimingLeScanCallback);
				}
			}, 2000);
			mBluetoothAdapter.startLeScan(mTimingLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mTimingLeScanCallback);
		}
	}

	/**
	 * Scans for SCAN_PERIOD ms and announces the start and end with ACTION_DEV_SCANNING and
	 * ACTION_DEV_STOP_SCAN.
	 */
	public void scanLeDevice(final boolean enable) {
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					broadcastUpdate(ACTION_DEV_STOP_SCAN);
				}
			}, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			broadcastUpdate(ACTION_DEV_SCANNING);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			broadcastUpdate(ACTION_DEV_STOP_SCAN);
		}
	}

	/**
	 * Reconnects every remembered address, including those whose handles close has already closed.
	 * connect only replaces values under existing keys, which is not a structural change, so
	 * iterating the key set while it runs is allowed.
	 */
	public void connAll() {
		Set<String> set = mMapBleGatt.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			connect(key);
		}
	}

	public boolean connect(String address) {

		if (mBluetoothAdapter == null || address == null) {
			return false;
		} else {
			// The earlier handle is closed before a new one opens, so each address keeps at most
			// one open handle.
			BluetoothGatt gatt = mMapBleGatt.get(address);
			if (gatt != null) {
				gatt.close();
			}

			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				return false;
			}

			// autoConnect false makes one direct attempt; each connection gets its own
			// GattCallback.
			gatt = device.connectGatt(this, false, new GattCallback());
			mMapBleGatt.put(address, gatt);

			return true;
		}
	}


	/**
	 * Keeps the handle in the map, so connect or connAll can use the address again; the disconnect
	 * result arrives later through onConnectionStateChange.
	 */
	public void disconnect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return;
		} else {
			BluetoothGatt gatt = mMapBleGatt.get(address);
			if (gatt != null) {
				gatt.disconnect();
			}
		}
	}

	/**
	 * Does nothing when services are not discovered or the find-me characteristic is absent.
	 */
	public void enablePeerDeviceNotifyMe(BluetoothGatt gatt,
			boolean enablePeerDeviceNotify) {

		UUID serviceUUID = BleGattAttributes.UUID_FINDME_SERVICE;
		UUID characteristicUUID = BleGattAttributes.UUID_FIND_ME_CHARACTERISTIC;

		BluetoothGattCharacteristic characteristic = getCharacteristic(gatt,
				serviceUUID, characteristicUUID);

		if (characteristic == null) {
			return;
		}

		int charaProp = characteristic.getProperties();
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			setCharacteristicNotification(gatt, characteristic,
					enablePeerDeviceNotify);
		}
	}

	/**
	 * Only levels 0, 1 and 2 are written, as a single byte, to the alert level characteristic; any
	 * other value returns without writing.
	 */
	public void findPeerDevice(byte findSituaion, String address) {
		if (findSituaion != 0
				&& findSituaion != 1
				&& findSituaion != 2) {
			return;
		}

		UUID serviceUUID = BleGattAttributes.UUID_IMMIDIATE_ALERT_SERVICEL;
		UUID characteristicUUID = BleGattAttributes.UUID_ALERT_LEVEL_CHARACTERISTIC;

		BluetoothGattCharacteristic characteristic = getCharacteristic(address,
				serviceUUID, characteristicUUID);

		if (characteristic == null) {
			return;
		}

		int charaProp = characteristic.getProperties();
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
			byte[] command = new byte[] { findSituaion };
			characteristic.setValue(command);

			// This lookup finds a handle, since getCharacteristic reached the characteristic
			// through the same map entry.
			mMapBleGatt.get(address).writeCharacteristic(characteristic);
		}
	}

	private void setCharacteristicNotification(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		gatt.setCharacteristicNotification(characteristic, enabled);

		// Only the find-me characteristic gets its client configuration descriptor written, and
		// the enable value is written for both true and false.
		if (BleGattAttributes.UUID_FIND_ME_CHARACTERISTIC.equals(characteristic
				.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID
							.fromString(BleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(String address,
			UUID serviceUUID, UUID characteristicUUID) {

		BluetoothGatt gatt = mMapBleGatt.get(address);

		return getCharacteristic(gatt, serviceUUID, characteristicUUID);
	}

	/**
	 * Returns null at the first missing level: no handle, a service that is not discovered or
	 * absent, or an absent characteristic.
	 */
	private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt,
			UUID serviceUUID, UUID characteristicUUID) {

		if (gatt == null) {
			return null;
		}

		BluetoothGattService service = gatt.getService(serviceUUID);

		if (service == null) {
			return null;
		}

		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(characteristicUUID);

		if (characteristic == null) {
			return null;
		}

		return characteristic;
	}

	/**
	 * Lets bound clients get this instance directly and call its public methods in the same
	 * process.
	 */
	public class BleServiceBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	/**
	 * Asks BluetoothManager for the link state rather than relying on callbacks, so initialize
	 * must already have set mBluetoothManager. A connected device gets a read posted 100 ms later
	 * on mRssiHandler, and its result arrives in onReadRemoteRssi; a disconnected one is queued
	 * for removal from mRssiMaps.
	 */
	private void updateRssi(final String deviceAddress) {
		final BluetoothGatt gatt = mMapBleGatt.get(deviceAddress);

		if (gatt != null) {
			BluetoothDevice device = gatt.getDevice();
			if (mBluetoothManager.getConnectionState(device,
					BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED) {
				mRssiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						gatt.readRemoteRssi();
					}
				}, 100);
			} else {
				mDisconnectGattAddress.add(deviceAddress);
			}
		}
	}

}
