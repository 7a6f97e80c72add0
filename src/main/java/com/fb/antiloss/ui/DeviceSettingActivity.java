/*
 * Settings screen for the device held in the shared static BluetoothConstant.selectedbleDevice;
 * every action keys on that device's address. It shows the device's name and icon. It opens the
 * ring list with ring type 0, and opens DeviceInfoActivity with request code 1 for renaming. The
 * remove button returns result 1 with the address. The volume seek bar is loaded from the database
 * on each resume and written back on each pause. When DeviceInfoActivity returns anything other
 * than result 1, the device is reloaded from the database, spliced into BluetoothConstant.mDevices
 * and the screen is redrawn.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.MyApplication;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.service.ToolUtil;
import com.fb.antiloss.view.RoundImageView;
import com.fb.antiloss.view.TopTitleBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class DeviceSettingActivity extends BaseActivity implements OnClickListener {

    private View mModifyNameView;
    private View mSelectRingView;
    private SeekBar mVolumeSeekBar;
    private TopTitleBar mTopTitleBar;

    private RoundImageView headicon;
    private TextView devicename;
    private Button btn_removedevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_layout);
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        // The back arrow finishes without setting a result.
        mTopTitleBar.initLeftBtn(View.VISIBLE, null, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });


        headicon = (RoundImageView) findViewById(R.id.headicon);
        devicename = (TextView) findViewById(R.id.devicename);
        btn_removedevice = (Button) findViewById(R.id.btn_removedevice);
        btn_removedevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                // Result code 1 with the address is returned to whichever activity started this
                // one.
                intent.putExtra("device_address", BluetoothConstant.selectedbleDevice.getAddress());
                setResult(1,intent);
                finish();
            }
        });

        mVolumeSeekBar = (SeekBar) findViewById(R.id.adjust_volume_seekBar);
        mSelectRingView = findViewById(R.id.select_ring);
        mSelectRingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceSettingActivity.this, RingListViewActivity.class);
                // Ring type 0 is used here; FindActivity opens the same list with type 1.
                intent.putExtra("ring_type", 0);
                intent.putExtra("device_address", BluetoothConstant.selectedbleDevice.getAddress());
                startActivity(intent);
            }
        });

        mModifyNameView = findViewById(R.id.layout1);
        mModifyNameView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceSettingActivity.this, DeviceInfoActivity.class);
                intent.putExtra("device_address", BluetoothConstant.selectedbleDevice.getAddress());
                intent.putExtra("device_name", BluetoothConstant.selectedbleDevice.getName());
                intent.putExtra("iconPath", BluetoothConstant.selectedbleDevice.getIconPath());
                // The reply arrives in onActivityResult under case 1.
                startActivityForResult(intent,1);
            }
        });


        loaddeviceinfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both stored switches are read back and passed through unchanged, so this combined update
        // only changes the volume.
        boolean isAntilossOn = SQLiteDataController.getBleDeviceAntilost(BluetoothConstant.selectedbleDevice.getAddress());
        boolean isAntilossLightOn = SQLiteDataController.getBleDeviceAntilossLight(BluetoothConstant.selectedbleDevice.getAddress());
        SQLiteDataController.updateBleDeviceAntilossLightAndVolume(BluetoothConstant.selectedbleDevice.getAddress(), isAntilossOn, isAntilossLightOn, mVolumeSeekBar.getProgress());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 1:
                // Without a returned intent there is no address, so nothing is applied.
                if (data==null){
                    return;
                }
                String address= data.getStringExtra("device_address");
                // Result 1 comes from DeviceInfoActivity's disconnect row, which writes nothing,
                // so the list is left as is. Other codes, such as 2 after a save, reload the
                // device.
                if(resultCode!=1) {
                    // The fresh row carries the saved name and icon. The connection status and
                    // warning flags are copied from the list entry.
                    BleDevice bleDevice=SQLiteDataController.getBleDevice(address);
                    for (int i=0;i<BluetoothConstant.mDevices.size();i++ ) {
                        if (BluetoothConstant.mDevices.get(i).getAddress().equals(address)){
                            bleDevice.setStatus(BluetoothConstant.mDevices.get(i).getStatus());
                            bleDevice.setWaringColor(BluetoothConstant.mDevices.get(i).isWaringColor());
                            bleDevice.setWaringVoice(BluetoothConstant.mDevices.get(i).isWaringVoice());
                            // The entry is replaced at the same index and the loop stops at the
                            // first match. If the address is not in mDevices, selectedbleDevice
                            // and the view stay unchanged.
                            BluetoothConstant.mDevices.set(i,bleDevice);
                            BluetoothConstant.selectedbleDevice= bleDevice;
                            loaddeviceinfo();
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored volume seeds the seek bar on every resume, so a volume set on another screen
        // is shown. It is written back in onPause.
        int volume = SQLiteDataController.getBleDeviceAntilossVolume(BluetoothConstant.selectedbleDevice.getAddress());
        // The stored volume is shown on every resume, so changes made while this screen was in the
        // background appear when it returns.
        mVolumeSeekBar.setProgress(volume);
    }

    private void loaddeviceinfo() {
        // The title is the device name followed by a fixed suffix, so it changes after a rename
        // reload.
        mTopTitleBar.initTitle(BluetoothConstant.selectedbleDevice.getName() + "设置");
        devicename.setText(BluetoothConstant.selectedbleDevice.getName());
        // This uses the same three-way icon rule as DeviceInfoActivity: empty means the default
        // star, the "default" prefix goes to ToolUtil.setDefaultImage, and anything else is a
        // file.
        if (TextUtils.isEmpty(BluetoothConstant.selectedbleDevice.getIconPath())) {
            headicon.setImageResource(R.drawable.defaultstar);
        } else {
            if (BluetoothConstant.selectedbleDevice.getIconPath().startsWith("default")){
                ToolUtil.setDefaultImage(headicon, BluetoothConstant.selectedbleDevice.getIconPath());
            }else{
                Uri uri = Uri.fromFile(new File(BluetoothConstant.selectedbleDevice.getIconPath()));
                ImageLoader.getInstance().displayImage(uri.toString(), headicon, MyApplication.mNormalImageOptions);
            }
        }
    }

}
