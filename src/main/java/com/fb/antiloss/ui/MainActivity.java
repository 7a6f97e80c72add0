/*
 * Runs the tabbed main screen and connects it to the BLE service, turning the service's broadcasts
 * into device-list updates, photo triggers, location fixes and reconnect attempts. onCreate
 * registers BleReceiver, binds and starts BleService, configures the Baidu location client and
 * starts two 30-second polling loops. The receiver fills three address lists that those loops
 * consume. Lost addresses arrive through ACTION_DEV_ADD_LOST and rescanned ones through
 * ACTION_TIMING_DEV_FOUND, and connRunnable intersects the two to queue reconnects three seconds
 * apart. A fix from Baidu or Google Play services is stored as a normal location record or as a
 * lost record, depending on isLost, which the receiver sets before starting each fix.
 */
package com.fb.antiloss.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.sp.SettingSp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The five radio buttons act as one group. Checking one unchecks the others and swaps in its
 * fragment, and the chosen index is persisted so a recreated activity reopens the same tab.
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	/**
	 * Request code for the enable-Bluetooth prompt. onActivityResult matches it to close the
	 * activity when the user declines.
	 */
	private final static int REQUEST_ENABLE_BT = 1;
	private DeviceFragment mDeviceFragment;
	private MapGoogleFragment mMapGoogleFragment;
	private LocationFragment mLocationFragment;
	private PhotoFragment mPhotoFragment;
	private MyFragment mMyFragment;
	private SettingFragment mSettingFragment;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Fragment currently attached in fragment_content. changeFragment detaches it before showing
     * another one, and onSaveInstanceState stores it so it can be restored after recreation.
     */
    private Fragment mLastFragment;
    private BleReceiver mReceiver;
    /**
     * Name and address written with the next location or lost record. They are set by the
     * single-click, disconnect and lost broadcasts before a fix starts.
     */
    private String mCurrentLocationDeviceName;
    private String mCurrentLocationDeviceAddress;
    /**
     * Addresses reported through ACTION_DEV_ADD_LOST, each kept once. An entry is removed when the
     * device's GATT services are discovered again or when ACTION_LOST_REMOVE names it.
     */
    private List<String> lostDeviceAddress =  new ArrayList<String>();
    /**
     * Lost addresses that a timing scan has seen again, waiting for reconnection. Entries survive
     * across connRunnable passes, so they are retried every 30 seconds until the same broadcasts
     * that clear lostDeviceAddress remove them.
     */
    private List<String> newScanDeviceAddress =  new ArrayList<String>();
    /**
     * Raw addresses from ACTION_TIMING_DEV_FOUND collected since the last connRunnable pass. The
     * list may hold duplicates and devices that are not lost, and it is cleared after every pass.
     */
    private List<String> newDevice =  new ArrayList<String>();
    private Handler timingHandler = new Handler();//定时扫描丢失的设备
    /**
     * Asks the service for a timing scan only while at least one device is lost. The runnable
     * reposts itself unconditionally, so the loop keeps ticking until onDestroy removes it.
     */
    private Runnable timingRunnable = new Runnable() {
        @Override
        public void run() {
        	if(lostDeviceAddress.size()>0){
        		BluetoothConstant.mBleService.scanTimingDevice(true);
        	}
        	timingHandler.postDelayed(this, 30000);
        }
    };
    private Handler connHandler = new Handler();//定时重连重新扫描到的丢失设备
    private Runnable connRunnable = new Runnable() {
        @Override
        public void run() {
        	// Keeps only freshly scanned addresses that are also lost and not yet queued. The
        	// break stops at the first lost match. Example: newDevice [A, C, A] with lost [A, B]
        	// leaves newScanDeviceAddress as [A].
        	for(int k=0;k<newDevice.size();k++){
            	String devAddress = newDevice.get(k);
        		for(int i=0;i<lostDeviceAddress.size();i++){
            		if(devAddress.equals(lostDeviceAddress.get(i))){
            			boolean isExist = false;
            			for(int j=0;j<newScanDeviceAddress.size();j++){
            				if(devAddress.equals(newScanDeviceAddress.get(j))){
            					isExist=true;
            					break;
            				}
            			}
            			if(!isExist){
            				newScanDeviceAddress.add(devAddress);
            			}
            			break;
            		}
            	}
			}
        	// Cleared so the next pass only considers addresses scanned during the following 30
        	// seconds.
        	newDevice.clear();
        	if(newScanDeviceAddress.size()>0){
            	// Connect attempts are staggered by i*3000 ms, so three queued addresses fire at
            	// 0, 3 and 6 seconds. Each address is captured as final because the list can
            	// change before the delayed runnable runs.
            	for(int i=0;i<newScanDeviceAddress.size();i++){
            		final String address = newScanDeviceAddress.get(i);
            		connHandler.postDelayed(new Runnable() {//每次连接间隔3秒
            			@Override
            			public void run() {
            				// The device row is set to status 4 only when connect() returns true.
            				if(BluetoothConstant.mBleService.connect(address)){
            					mDeviceFragment.changeDeviceStatus(address, 4);
            				}
            			}
            		}, i*3000);
            	}
        	}
        	connHandler.postDelayed(this, 30000);
        }
    };
    /**
     * Publishes the bound service through the shared static BluetoothConstant.mBleService, which
     * the receiver and both runnables read. If the binder yields no service or initialize() fails,
     * the activity finishes. Otherwise a normal scan starts at once.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothConstant.mBleService = ((BleService.BleServiceBinder) service).getService();
            if (BluetoothConstant.mBleService == null) {
                finish();
            } else if (!BluetoothConstant.mBleService.initialize()) {
                finish();
            }else{
            	BluetoothConstant.mBleService.scanLeDevice(true);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// Cleared so code that reads the shared field sees the service as gone.
        	BluetoothConstant.mBleService = null;
        }
    };
    private RadioButton mDeviceRb;
    private RadioButton mPhotoGraphRb;
    private RadioButton mLocationRb;
    private RadioButton mSettingRb;
    private RadioButton mIntroduceRb;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;
    private SettingSp mSettingSp;
	private com.baidu.location.LocationClient mLocClient;
	public MyLocationListener myListener = new MyLocationListener();
	private Handler handler = new Handler();
	/**
	 * True while the pending fix belongs to a lost device. It routes the result to recordLost
	 * instead of recordLocation, and it suppresses the success and failure toasts.
	 */
	private boolean isLost = false;
	/**
	 * Index of the selected tab, 0 for device through 4 for introduce, also persisted under
	 * "states". The single-click handler reads it to choose between taking a photo and recording a
	 * location.
	 */
	private static int sState;
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Resets the six shared slot maps to unused with empty addresses each time the activity is
		// created, before the service is bound.
		BluetoothConstant.isDeviceUsed.put("1",false);
		BluetoothConstant.isDeviceUsed.put("2",false);
		BluetoothConstant.isDeviceUsed.put("3",false);
		BluetoothConstant.isDeviceUsed.put("4",false);
		BluetoothConstant.isDeviceUsed.put("5",false);
		BluetoothConstant.isDeviceUsed.put("6",false);
		BluetoothConstant.isDeviceAddressUsed.put("1", "");
		BluetoothConstant.isDeviceAddressUsed.put("2", "");
		BluetoothConstant.isDeviceAddressUsed.put("3", "");
		BluetoothConstant.isDeviceAddressUsed.put("4", "");
		BluetoothConstant.isDeviceAddressUsed.put("5", "");
		BluetoothConstant.isDeviceAddressUsed.put("6", "");
		// 判断当前设备是否支持BLE
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
		// Settings singleton. getMapSelect() later decides whether Baidu or Google location is
		// used.
		mSettingSp=SettingSp.getInstance(this);
		
		// 获取到蓝牙适配器
        final BluetoothManager mBLEManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBLEManager.getAdapter();

        // 判断当前设备是否支持蓝牙
        if(mBluetoothAdapter == null){
        	 Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        	 finish();
        }else{ //支持蓝牙
        	//注册广播
        	mReceiver = new BleReceiver();
            // Every action that BleReceiver handles must be added here, because an action missing
            // from the filter is never delivered to it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BleService.ACTION_DEV_FOUND);
            filter.addAction(BleService.ACTION_DEV_SCANNING);  
            filter.addAction(BleService.ACTION_DEV_STOP_SCAN); 
            filter.addAction(BleService.ACTION_DEV_CONNECTED);  
            filter.addAction(BleService.ACTION_DEV_DISCONNECTED);
            filter.addAction(BleService.ACTION_DEV_FIND);  
            filter.addAction(BleService.ACTION_DEV_WARING_STOP);
            filter.addAction(BleService.ACTION_DEV_SINGLE_CLICK);
            filter.addAction(BleService.ACTION_DEV_GATT_SERVICE_DISCOVERED);
            filter.addAction(BleService.ACTION_DEV_LOST);
            filter.addAction(BleService.ACTION_DEV_ANTILOSS);
            filter.addAction(BleService.ACTION_RESTART_BLE);
            filter.addAction(BleService.ACTION_RESTART_BLE1);
            //超时链接广播
            filter.addAction(BleService.ACTION_TIMING_DEV_FOUND);
            filter.addAction(BleService.ACTION_LOST_REMOVE);
            filter.addAction(BleService.ACTION_DEV_ADD_LOST);
            registerReceiver(mReceiver , filter);
            //开启BLE服务
            Intent serverInt = new Intent();
            serverInt.setClass(this, BleService.class);
            serverInt.setAction(BleService.NORMAL_START);
            bindService(serverInt,mServiceConnection, BIND_AUTO_CREATE);
            startService(serverInt);
            //百度地图定位
    		mLocClient = new com.baidu.location.LocationClient(this);
    		mLocClient.registerLocationListener(myListener);
    		LocationClientOption option = new LocationClientOption();
    		option.setOpenGps(true); // 打开gps
    		option.setCoorType("bd09ll"); // 设置坐标类型
    		option.setAddrType("all");
    		option.setScanSpan(1000);
    		mLocClient.setLocOption(option);
            
            // The layout must be set before initView looks up the tab buttons.
            setContentView(R.layout.activity_main);
            initView(savedInstanceState);
            
            //超时处理问题 
            timingHandler.postDelayed(timingRunnable, 30000);
            connHandler.postDelayed(connRunnable, 30000);
        }
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		System.exit(0);
		unregisterReceiver(mReceiver);
		if(mGoogleLocationClient!=null&&mGoogleLocationClient.isConnected()){
			mGoogleLocationClient.disconnect();
		}
		// Removing the callbacks ends the self-reposting loops. Without this they would keep
		// posting to the main looper.
		timingHandler.removeCallbacks(timingRunnable); 
		connHandler.removeCallbacks(connRunnable); 
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		 // Prompts the user to enable Bluetooth every time the activity resumes with the adapter
		 // off. The answer comes back to onActivityResult.
		 if (!mBluetoothAdapter.isEnabled()) {
			if (!mBluetoothAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
	    }
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
	    if (requestCode == REQUEST_ENABLE_BT
	            && resultCode == Activity.RESULT_CANCELED) {
	        finish();
	        return;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the attached fragment by reference in the fragment manager, so initView can
        // restore mLastFragment after recreation.
        getSupportFragmentManager().putFragment(outState, "mLastFragment", mLastFragment);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Persists the tab index under "states" synchronously with commit(). initView reads it back
     * only when restoring from a saved instance state.
     */
    public void saveCurrentState(int state){
    	editor.putInt("states", state);
    	editor.commit();
    }
    private void initView(Bundle savedInstanceState){
    	// The "state" preferences hold only the tab index. The editor must exist before any button
    	// is checked, because checking one calls saveCurrentState.
    	mSharedPreferences=this.getSharedPreferences("state", Context.MODE_APPEND);   
    	editor =mSharedPreferences.edit();
        mDeviceRb = (RadioButton) findViewById(R.id.main_tab_device);         
        mPhotoGraphRb = (RadioButton) findViewById(R.id.main_tab_photograph);       
        mLocationRb = (RadioButton) findViewById(R.id.main_tab_location);        
        mSettingRb = (RadioButton) findViewById(R.id.main_tab_setting); 
        mIntroduceRb = (RadioButton) findViewById(R.id.main_tab_introduce); 
        
        mDeviceRb.setOnCheckedChangeListener(this);
        mPhotoGraphRb.setOnCheckedChangeListener(this);
        mLocationRb.setOnCheckedChangeListener(this);
        mSettingRb.setOnCheckedChangeListener(this);
        mIntroduceRb.setOnCheckedChangeListener(this);
        
        // A fresh start always opens the device tab. Checking the button fires onCheckedChanged,
        // which shows the fragment and saves the index.
        if(savedInstanceState==null){
        	mDeviceRb.setChecked(true);
        }else{
        	// On recreation the previous fragment is restored first so changeFragment can detach
        	// it, then the saved index picks the tab. An index outside 0 to 4 checks nothing.
        	mLastFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mLastFragment");
            int currentState=mSharedPreferences.getInt("states", 0);
            if(currentState==0){
            	mDeviceRb.setChecked(true);
            }else if(currentState==1){
            	mPhotoGraphRb.setChecked(true);
            }else if(currentState==2){
            	mLocationRb.setChecked(true);
            }else if(currentState==3){
            	mSettingRb.setChecked(true);
            }else if(currentState==4){
            	mIntroduceRb.setChecked(true);
            }
        }
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button turning on does any work. Unchecking the other buttons below re-enters
		// this method with isChecked false, which returns without effect.
		if (isChecked) {
			int id = buttonView.getId();
			switch (id) {
			case R.id.main_tab_device:
				if (mDeviceFragment == null) {
					mDeviceFragment = new DeviceFragment();
				}
				changeFragment(this, mDeviceFragment, null, null);
				mPhotoGraphRb.setChecked(false);
				mLocationRb.setChecked(false);
				mSettingRb.setChecked(false);
				mIntroduceRb.setChecked(false);
				sState=0;
				saveCurrentState(sState);
			break;
			case R.id.main_tab_photograph:
				if (mPhotoFragment == null) {
					mPhotoFragment = new PhotoFragment();
				}
				changeFragment(this, mPhotoFragment, null, null);
				sState=1;
				mDeviceRb.setChecked(false);
				mLocationRb.setChecked(false);
				mSettingRb.setChecked(false);
				mIntroduceRb.setChecked(false);
				saveCurrentState(sState);

			break;
			
			case R.id.main_tab_location:
				sState=2;
				saveCurrentState(sState);
				// A map selection of 1 uses the Baidu-based LocationFragment. Any other value uses
				// the Google map, which is shown only when Play services report SUCCESS. Otherwise
				// a toast appears and the previous fragment stays attached, although the tab index
				// is already saved as 2.
				if(mSettingSp.getMapSelect()==1){
					if (mLocationFragment == null) {
						mLocationFragment = new LocationFragment();
					}
					changeFragment(this, mLocationFragment, null, null);
				}else{
					int num = GooglePlayServicesUtil
			 			    .isGooglePlayServicesAvailable(this.getApplicationContext());
				
					System.out.println("num------: "+ num);

			 		if (num == ConnectionResult.SUCCESS) {
			 			if (mMapGoogleFragment == null) {
			 				mMapGoogleFragment = new MapGoogleFragment();
			 			}
			 			changeFragment(this, mMapGoogleFragment, null, null);

			 		} else {
			 			Toast.makeText(this,this.getResources().getString(R.string.not_support_google), 1000).show();
			 		}
				}
				
				mDeviceRb.setChecked(false);
				mPhotoGraphRb.setChecked(false);
				mSettingRb.setChecked(false);
				mIntroduceRb.setChecked(false);
			break;
			
			case R.id.main_tab_setting:
				sState=3;
				saveCurrentState(sState);
				if (mMyFragment == null) {
					mMyFragment = new MyFragment();
				}
				changeFragment(this, mMyFragment, null, null);
				mDeviceRb.setChecked(false);
				mPhotoGraphRb.setChecked(false);
				mLocationRb.setChecked(false);
				mIntroduceRb.setChecked(false);
			break;
			
			case R.id.main_tab_introduce:
				sState=4;
				saveCurrentState(sState);
				if (mSettingFragment == null) {
					mSettingFragment = new SettingFragment();
				}
				changeFragment(this, mSettingFragment, null, null);
				mDeviceRb.setChecked(false);
				mPhotoGraphRb.setChecked(false);
				mLocationRb.setChecked(false);
				mSettingRb.setChecked(false);
			break;

			default:
			break;
			}
		}

	}
	/**
	 * Shows addFragment by detaching the previous fragment instead of removing it, so instances
	 * can be reattached later with their state. Nothing happens when addFragment is already
	 * current. A fragment not yet added is added, and a detached one is attached.
	 * commitAllowingStateLoss lets the switch go ahead even after the state has been saved. All
	 * callers here pass null for tag and removeFragment.
	 */
	private void changeFragment(FragmentActivity activity,
			Fragment addFragment, String tag, Fragment removeFragment) {
		FragmentTransaction fragmentTransaction = activity
				.getSupportFragmentManager().beginTransaction();
		if (mLastFragment != addFragment) {
			if (mLastFragment != null && mLastFragment != addFragment) {
				fragmentTransaction.detach(mLastFragment);
			}
			if (removeFragment != null) {
				fragmentTransaction.remove(removeFragment);
			}
			if (addFragment != null) {
				if (!addFragment.isAdded()) {
					fragmentTransaction.add(R.id.fragment_content, addFragment, tag);
				}
				if (addFragment.isDetached()) {
					fragmentTransaction.attach(addFragment);
				}
				mLastFragment = addFragment;
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;  
        switch (keyCode) {  
         // Back sends the user to the home screen instead of finishing. The activity, its receiver
         // and its service binding therefore stay alive. Other keys get the default handling.
         case KeyEvent.KEYCODE_BACK: 
        	 Intent backhome = new Intent(Intent.ACTION_MAIN);  
        	 backhome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        	 backhome.addCategory(Intent.CATEGORY_HOME);  
        	 startActivity(backhome);  
        	 result= true;  
        	 break;  
         default:  
        	 result = super.onKeyDown(keyCode, event);  
        	 break;  
        	}  
        return result;
	}
	
	/*
	 * Google 地图处理
	 */
	  LocationClient mGoogleLocationClient;
	 /**
	  * Once connected, reads the last known location and reverse-geocodes it in GetAddressTask. A
	  * null location shows locate_fail even for a lost-device request.
	  */
	 GooglePlayServicesClient.ConnectionCallbacks mGoogleConnectionCallbacks =
		     new GooglePlayServicesClient.ConnectionCallbacks() {
		 /*
		  * Called by Location Services when the request to connect the
		  * client finishes successfully. At this point, you can
		  * request the current location or start periodic updates
		  */
		@Override
		public void onConnected(Bundle arg0) {
			if (mGoogleLocationClient != null) {
			            Location location = mGoogleLocationClient.getLastLocation();
			            if (location == null) {
							Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.locate_fail), Toast.LENGTH_SHORT).show();

			            } else {
	                   // Display the current location in the UI
	                  new GetAddressTask(MainActivity.this).execute(mGoogleLocationClient.getLastLocation());
			            }
			 }
			
		}
		@Override
		public void onDisconnected() {
		}};
	
		 /**
		  * A connection failure shows a toast only for user-requested fixes. A lost-device fix
		  * fails without a message.
		  */
		 GooglePlayServicesClient.OnConnectionFailedListener mGoogleConnectionFailedListener =
			     new GooglePlayServicesClient.OnConnectionFailedListener() {
			 @Override
			 public void onConnectionFailed(ConnectionResult arg0) {
				 if(!isLost){
					Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.google_locate_fail), Toast.LENGTH_SHORT).show();
				 }
			}};
			
	/**
	 * Creates the Play services client on first use and connects it, leaving the lookup to
	 * onConnected. Later calls reuse the client: they read the last location directly when it is
	 * connected, or reconnect when it is not. When Play services are unavailable, only a non-lost
	 * request shows a toast.
	 */
	private void googleLocation(){
		int num = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (num == ConnectionResult.SUCCESS) {
       if (mGoogleLocationClient == null) {
                mGoogleLocationClient = new LocationClient(this,
		                mGoogleConnectionCallbacks, mGoogleConnectionFailedListener);
               mGoogleLocationClient.connect();
                  } else {
                      if (mGoogleLocationClient.isConnected()) {
                          Location location = mGoogleLocationClient.getLastLocation();
                          if (location == null) {
									Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.locate_fail), Toast.LENGTH_SHORT).show();
                          } else {
                              // Display the current location in the UI
                              new GetAddressTask(MainActivity.this).execute(location);
                       }
                    } else {
                         mGoogleLocationClient.connect();
                     }
                 }
             }else{
             	 if(!isLost){
             		Toast.makeText(this,this.getResources().getString(R.string.google_service_invalid), Toast.LENGTH_SHORT).show();
             	 }
             	 }
		}
	/**
     * AsyncTask enabling asynchronous getFromLocation lookup
     */
     private class GetAddressTask extends
             AsyncTask<Location, Void, String> {
       Context mContext;
     	/**
     	 * Location being geocoded, kept so onPostExecute can store its coordinates together with
     	 * the address.
     	 */
     	Location mLoLocation;

         public GetAddressTask(Context context) {
             super();
             mContext = context;
         }

         /**
          * Get a Geocoder instance, get the latitude and longitude
          * look up the address, and return it
          * 
          * @params params One or more Location objects
          * @return A string containing the address of the current
          * location, or null if no address can be found or the
          * lookup fails
          */
         @Override
         protected String doInBackground(Location... params) {
             Geocoder geocoder =
                     new Geocoder(mContext, Locale.getDefault());
              // Only the first location passed to execute is used.
              mLoLocation = params[0];
             // Create a list to contain the result address
             List<Address> addresses = null;
             try {
                 /*
                  * Return 1 address.
                  */
                 addresses = geocoder.getFromLocation(mLoLocation.getLatitude(),
                   mLoLocation.getLongitude(), 1);
             } catch (IOException e1) {
             // A geocoder I/O failure returns null, which onPostExecute treats as a failed fix.
             e1.printStackTrace();
             return null;
             } catch (IllegalArgumentException e2) {
             String errorString = "Illegal arguments " +
                     Double.toString(mLoLocation.getLatitude()) +
                     " , " +
                     Double.toString(mLoLocation.getLongitude()) +
                     " passed to address service";
             e2.printStackTrace();
             Log.w("CALM", errorString);
             return null;
             }
             // If the reverse geocode returned an address
             if (addresses != null && addresses.size() > 0) {
                 // Get the first address
                 Address address = addresses.get(0);
                 /*
                  * Join all address lines of the first address.
                  */
                 String addressText = "";
                       // Joins every address line of the first match with no separator and skips
                       // null lines. Example: the lines "A St" and "B City" yield "A StB City". An
                       // address with no lines yields an empty string, which counts as failure.
                       for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                           String s = address.getAddressLine(i);
                           if(s!=null)
                           addressText += s;
                       }
                 // Return the text
                return addressText;
             } else {
                 return null;
             }
         }

         /**
          * A method that's called once doInBackground() completes.
          * Records the located address. This method runs on the UI thread. 
          */
         @Override
         protected void onPostExecute(String address) {
        	Log.d("CALM", "Google 定位:"+address);
        	// A null or empty address is a failure. For a lost device both failure and success
        	// stay silent, and success writes a lost record and then reads all location records.
        	if(TextUtils.isEmpty(address)){
        		if(!isLost){
        			Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.locate_fail), Toast.LENGTH_SHORT).show();
        		}
        		
        	}else{
        		if(!isLost){
        			Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.locate_succeed), Toast.LENGTH_SHORT).show();
        			SQLiteDataController.recordLocation(mLoLocation.getLatitude(), mLoLocation.getLongitude(), address,mCurrentLocationDeviceName, mCurrentLocationDeviceAddress);
        		}else{
        			SQLiteDataController.recordLost(mLoLocation.getLatitude(), mLoLocation.getLongitude(), address,mCurrentLocationDeviceName, mCurrentLocationDeviceAddress);
        			SQLiteDataController.getAllLocationRecord();
        		}
        	}
         }
     }
     
     /**
      * 广播数据
      */
     private void broadcastUpdate(String action,String address){
		final Intent intent = new Intent(action);
		intent.putExtra("device_address", address);
		sendBroadcast(intent);
	}
     
     /**
      * Returns true when at least one activity can handle the intent.
      */
     private boolean isIntentAvailable(Intent intent) {
         final PackageManager packageManager = getPackageManager();
         List<ResolveInfo> list =
                 packageManager.queryIntentActivities(intent, 0);
         return list.size() != 0;
     }
	
     /**
      * Handles BleService broadcasts on the main thread. Most branches read "device_address" from
      * the extras and either forward it to the device fragment or update the lost and rescanned
      * lists.
      */
     public class BleReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Makes sure the fragment reference exists before any branch calls into it.
			if(mDeviceFragment==null){
				mDeviceFragment=new DeviceFragment();
			}
			final String action = intent.getAction();
			if(action.equals(BleService.ACTION_DEV_FOUND)){
				Bundle bundle=intent.getExtras();
				String devName = bundle.getString("device_name", null);
				String devAddress = bundle.getString("device_address", null);
				// Only devices already stored in the database are shown. The scanned name replaces
				// the stored one in memory. The device, location and lost tables are updated with
				// the name and a default icon only when the icon path is empty.
				BleDevice bd= SQLiteDataController.getBleDevice(devAddress);
				if(bd!=null){
					bd.setName(devName);
					if(TextUtils.isEmpty(bd.getIconPath())){
						bd.setIconPath(getIconPathName(bd.getId()));
						SQLiteDataController.updateBleDevice(bd.getAddress(), bd.getName(), bd.getIconPath());
						SQLiteDataController.upDaterecordLocationName(bd.getAddress(), bd.getName());
						SQLiteDataController.upDaterecordLostName(bd.getAddress(), bd.getName());
					}
					mDeviceFragment.addDevice(bd);
				}
			}else if(action.equals(BleService.ACTION_TIMING_DEV_FOUND)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				// Appended without checks. connRunnable filters these addresses against the lost
				// list and then clears them.
				newDevice.add(devAddress);
			}else if(action.equals(BleService.ACTION_LOST_REMOVE)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				// Rebuilds both lists without devAddress, removing every occurrence, so the device
				// is no longer retried.
				List<String> temp = new ArrayList<String>();
				for(int i=0;i<lostDeviceAddress.size();i++){
					temp.add(lostDeviceAddress.get(i));
				}
				lostDeviceAddress.clear();
				for(int i=0;i<temp.size();i++){
					if(!devAddress.equals(temp.get(i))){
						lostDeviceAddress.add(temp.get(i));
					}
				}
				temp.clear();
				for(int i=0;i<newScanDeviceAddress.size();i++){
					temp.add(newScanDeviceAddress.get(i));
				}
				newScanDeviceAddress.clear();
				for(int i=0;i<temp.size();i++){
					if(!devAddress.equals(temp.get(i))){
						newScanDeviceAddress.add(temp.get(i));
					}
				}
			}else if(action.equals(BleService.ACTION_RESTART_BLE)){/*---------蓝牙异常---------*/
				// Resets Bluetooth with user feedback. It closes the service and turns the adapter
				// off, turns it back on 2 s later, and after another 2 s stops the progress
				// display and reconnects all devices, about 4 s in total.
				Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.restatrbluetooth), Toast.LENGTH_SHORT).show();
				mDeviceFragment.restartBluetooth();
				BluetoothConstant.mBleService.close();
				mBluetoothAdapter.disable();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mBluetoothAdapter.enable();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mDeviceFragment.stopprogress();
								BluetoothConstant.mBleService.connAll();
							}
						}, 2000);
					}
				}, 2000);
			}else if(action.equals(BleService.ACTION_RESTART_BLE1)){
				    // Same reset without UI feedback or reconnecting, re-enabling the adapter
				    // after 3 seconds.
				    BluetoothConstant.mBleService.close();
					mBluetoothAdapter.disable();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBluetoothAdapter.enable();
						}
					}, 3000);
			}else if(action.equals(BleService.ACTION_DEV_SCANNING)){
				Log.i("CALM","start Ble scan");
				mDeviceFragment.deviceScanning();
			}else if(action.equals(BleService.ACTION_DEV_STOP_SCAN)){
				Log.i("CALM","stop Ble scan");
				mDeviceFragment.deviceStopScan();
			}else if(action.equals(BleService.ACTION_DEV_CONNECTED)){                                       
			}else if(action.equals(BleService.ACTION_DEV_ADD_LOST)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				// Adds the address only when it is absent, so each lost device appears once.
				boolean isExist = false;
				for(int i=0;i<lostDeviceAddress.size();i++){
					if(devAddress.equals(lostDeviceAddress.get(i))){
						isExist = true;
					}
				}
				if(!isExist){
					lostDeviceAddress.add(devAddress);
				}
			}else if(action.equals(BleService.ACTION_DEV_DISCONNECTED)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				// The disconnected address becomes the location target. A following
				// ACTION_DEV_LOST fix relies on it, because that branch reads only the device
				// name.
				mCurrentLocationDeviceAddress=devAddress;
				mDeviceFragment.changeDeviceStatus(devAddress, 0);
			}else if(action.equals(BleService.ACTION_DEV_GATT_SERVICE_DISCOVERED)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				// Service discovery marks the device with status 1 and drops it from both
				// reconnection lists, which ends retries for it.
				mDeviceFragment.changeDeviceStatus(devAddress, 1);
				List<String> temp = new ArrayList<String>();
				for(int i=0;i<lostDeviceAddress.size();i++){
					temp.add(lostDeviceAddress.get(i));
				}
				lostDeviceAddress.clear();
				for(int i=0;i<temp.size();i++){
					if(!devAddress.equals(temp.get(i))){
						lostDeviceAddress.add(temp.get(i));
					}
				}
				List<String> temp1 = new ArrayList<String>();
				for(int i=0;i<newScanDeviceAddress.size();i++){
					temp1.add(newScanDeviceAddress.get(i));
				}
				newScanDeviceAddress.clear();
				for(int i=0;i<temp1.size();i++){
					if(!devAddress.equals(temp1.get(i))){
						newScanDeviceAddress.add(temp1.get(i));
					}
				}
			}else if(action.equals(BleService.ACTION_DEV_FIND)){
				Log.i("CALM","Mainactivity ---ACTION_DEV_FIND  -<-- -----------");
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				// Stops any playing sound for the device before starting the find warning.
				mDeviceFragment.voiceStop(devAddress);
				mDeviceFragment.findWaring(devAddress);
			}else if(action.equals(BleService.ACTION_DEV_WARING_STOP)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				mDeviceFragment.waringStop(devAddress);
			}else if(action.equals(BleService.ACTION_DEV_SINGLE_CLICK)){
				Bundle bundle=intent.getExtras();
				String devAddress = bundle.getString("device_address", null);
				
				Log.i("CALM","Mainactivity ---ACTION_DEV_SINGLE_CLICK  -<-----------");
				// If the device is currently warning, a click means stop: ACTION_DEV_WARING_STOP
				// is rebroadcast. A missing map entry counts as not warning.
				Boolean isWaring = BluetoothConstant.isMapWaring.get(devAddress);
				Log.i("CALM","Mainactivity ---isWaring -------:"+isWaring);
				if(isWaring!=null && isWaring){
					broadcastUpdate(BleService.ACTION_DEV_WARING_STOP, devAddress);
				}else{
					mDeviceFragment.voiceStop(devAddress);
					// Otherwise, a click takes a photo when the photo tab is current and its
					// fragment is resumed. Exceptions from that path are logged so the receiver
					// keeps working. On any other tab the click records the phone's location for
					// this device.
					if (sState == 1 && mPhotoGraphRb.isChecked() ) {
						if (mPhotoFragment.isResumed()) {
							try {
								Log.i("CALM","clickedTakePhoto------------");
								mPhotoFragment.clickedTakePhoto();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					} else {
						Log.d("CALM","定位:----------------------");
						mCurrentLocationDeviceName = SQLiteDataController
								.getBleDeviceName(devAddress);
						mCurrentLocationDeviceAddress = devAddress;
						// With isLost false the fix is stored as a normal location record and
						// shows a success toast.
						isLost = false;
						if(mSettingSp.getMapSelect()==1){
							Log.d("CALM","百度定位--");
							mLocClient.start();
						}else{
							Log.d("CALM","google定位--");
							googleLocation();
						}
						
					}
				}
				
			}else if(action.equals(BleService.ACTION_DEV_LOST)){
				Bundle bundle=intent.getExtras();
				// Only the name is read here. The address stays whatever the last disconnect or
				// click set.
				mCurrentLocationDeviceName = bundle.getString("device_name", null);
				isLost=true;
				if(mSettingSp.getMapSelect()==1){
					mLocClient.start();
				}else{
					googleLocation();
				}
			}else if(action.equals(BleService.ACTION_DEV_ANTILOSS)){
				// Passes the address straight to the fragment's anti-loss warning.
				mDeviceFragment.antilossWaring(intent.getStringExtra("device_address"));
			}
		}
		 
	 }

     /**
   	 * 实现实位回调监听
   	 */
   	private class MyLocationListener implements BDLocationListener {
   		@Override
   		public void onReceiveLocation(BDLocation location) {//定位请求回调函数
   			if (location != null) {
   				double latitude = location.getLatitude();
   				double lontitude = location.getLongitude();
   				String address="";
   				
   				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
   					// 当前为网络定位结果
   					address = location.getAddrStr(); // 获取地址信息
   				}
   				if (address!=null&&!address.equals("")) {
   					mLocClient.stop();
   					// No record is written without a device name. Lost fixes are stored without a
   					// toast.
   					if (!TextUtils.isEmpty(mCurrentLocationDeviceName)) {
	   					if(!isLost){
	   						SQLiteDataController.recordLocation(latitude, lontitude, address,mCurrentLocationDeviceName, mCurrentLocationDeviceAddress);
	   						Toast.makeText(MainActivity.this,MainActivity.this.getResources().getString(R.string.locate_succeed), Toast.LENGTH_SHORT).show();
	   					}else{
	   						SQLiteDataController.recordLost(latitude, lontitude, address,mCurrentLocationDeviceName, mCurrentLocationDeviceAddress);
	   					}
   					}
   				}
   			}
   		}
   		@Override
   		public void onReceivePoi(BDLocation poiLocation) {   	
   		}
   	}
     
   	/**
   	 * Maps a device id onto six default icons by id modulo 6. Remainders 1 to 5 give default1 to
   	 * default5 and 0 gives default6, so id 7 gives default1 and id 12 gives default6. A negative
   	 * id gives a negative remainder and falls through to default1.
   	 */
   	private String getIconPathName(int intIndex){
		String result;
		int intResult = intIndex % 6;
		if(intResult==0){
			result = "default6";
		}else if(intResult==1){
			result = "default1";
		}else if(intResult==2){
			result = "default2";
		}else if(intResult==3){
			result = "default3";
		}else if(intResult==4){
			result = "default4";
		}else if(intResult==5){
			result = "default5";
		}else{
			result = "default1";
		}
		return result;
	}
     
}
