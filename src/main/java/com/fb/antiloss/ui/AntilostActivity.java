/*
 * Settings screen for one device's anti-loss alarm, chosen by the "device_address" extra. The
 * alarm switch, light switch and volume bar are loaded from SQLiteDataController when the views
 * are built and written back together in onPause. The alarm distance is kept apart in SettingSp,
 * whose calls here take no address, and is saved at once on each tap, followed by an
 * ACTION_ALARM_DIS_CHANGE broadcast.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

public class AntilostActivity extends BaseActivity {

	private TopTitleBar mTopTitleBar ;
	private Switch mAntilostStatus;
	private Switch mLightStatus;
	/**
	 * Set once in onCreate; every database read and write on this screen is keyed by it.
	 */
	private String mDeviceAddress;
	private SeekBar mVolumeSeekBar;
	private View mSelectRingView;
	
	//报警距离选项
    private TextView dis_near,dis_centre,dis_far;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antilost_layout);
		// Read before initView, which needs the address for its database lookups.
		mDeviceAddress = getIntent().getStringExtra("device_address");
		initView();
	}

	private void initView(){
		initTopTitleBar();
		mAntilostStatus = (Switch)findViewById(R.id.select_antilost_state);
		mLightStatus = (Switch)findViewById(R.id.open_ligth_state);
		mVolumeSeekBar = (SeekBar)findViewById(R.id.adjust_volume_seekBar);
		mSelectRingView = findViewById(R.id.select_ring);
		// These three values only seed the controls; they are not written back until onPause.
		boolean antilostOn = SQLiteDataController.getBleDeviceAntilost(mDeviceAddress);
		boolean isAntilossLightOn = SQLiteDataController.getBleDeviceAntilossLight(mDeviceAddress);
		int volume = SQLiteDataController.getBleDeviceAntilossVolume(mDeviceAddress);
		mAntilostStatus.setChecked(antilostOn);
		mLightStatus.setChecked(isAntilossLightOn);
		mVolumeSeekBar.setProgress(volume);
		
		mSelectRingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AntilostActivity.this,RingListViewActivity.class);
				// The address goes along so the ring list works on the same device.
				intent.putExtra("ring_type", 0);
				intent.putExtra("device_address", mDeviceAddress);
				AntilostActivity.this.startActivity(intent);
			}
		});
		
        dis_near = (TextView)findViewById(R.id.dis_near);
        dis_centre = (TextView)findViewById(R.id.dis_centre);
        dis_far = (TextView)findViewById(R.id.dis_far);
        int dis = SettingSp.getInstance(this).getAlarmDis();
        // Any stored value other than near or centre shows as far.
        if(dis == Constant.int_dis_near){//近
        	// Codes for setDisBack: 1 near, 2 centre, 3 far.
        	setDisBack(1);
        }else if(dis == Constant.int_dis_centre){//中
        	setDisBack(2);
        }else{//远
        	setDisBack(3);
        }
        dis_near.setOnClickListener(clickListener);
        dis_centre.setOnClickListener(clickListener);
        dis_far.setOnClickListener(clickListener);
	}
	
	/**
	 * Each branch highlights the tapped cell, stores the distance, then broadcasts, so the value
	 * is saved before the broadcast is sent. Taps on other views do nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 switch (v.getId()) {
				case R.id.dis_near:
					setDisBack(1);
                    SettingSp.getInstance(AntilostActivity.this).setAlarmDis(Constant.int_dis_near);
                    sendDisChangeBroad();
                	break;
                case R.id.dis_centre:
                	setDisBack(2);
                	SettingSp.getInstance(AntilostActivity.this).setAlarmDis(Constant.int_dis_centre);
                	sendDisChangeBroad();
                	break;
                case R.id.dis_far:
                	setDisBack(3);
                	SettingSp.getInstance(AntilostActivity.this).setAlarmDis(Constant.int_dis_far);
                	sendDisChangeBroad();
        			break;
			}
		}
	};
	
    /**
     * Exactly one of the three cells gets the yellow background and the others the plain one; e.g.
     * 2 marks only dis_centre. Values outside 1 to 3 leave all backgrounds as they were.
     */
    private void setDisBack(int i) {
        switch (i) {
            case 1:
                dis_near.setBackgroundResource(R.drawable.cell_back_yellow);
                dis_centre.setBackgroundResource(R.drawable.cell_back);
                dis_far.setBackgroundResource(R.drawable.cell_back);
                break;
            case 2:
                dis_near.setBackgroundResource(R.drawable.cell_back);
                dis_centre.setBackgroundResource(R.drawable.cell_back_yellow);
                dis_far.setBackgroundResource(R.drawable.cell_back);
                break;
            case 3:
                dis_near.setBackgroundResource(R.drawable.cell_back);
                dis_centre.setBackgroundResource(R.drawable.cell_back);
                dis_far.setBackgroundResource(R.drawable.cell_back_yellow);
                break;
        }
    }

	/**
	 * The intent carries no extras, so the new distance reaches others only through SettingSp.
	 */
	private void sendDisChangeBroad() {
        Intent intent = new Intent(BleService.ACTION_ALARM_DIS_CHANGE);
        sendBroadcast(intent);
    }
	
	private void initTopTitleBar(){
		mTopTitleBar = (TopTitleBar)findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle(getResources().getString(R.string.antilost));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the alarm switch, light switch and volume in one call, so changes to these
		// controls are stored only when the screen pauses, unlike the distance, which is stored on
		// each tap.
		SQLiteDataController.updateBleDeviceAntilossLightAndVolume(mDeviceAddress, mAntilostStatus.isChecked(), mLightStatus.isChecked(), mVolumeSeekBar.getProgress());
	}

}
