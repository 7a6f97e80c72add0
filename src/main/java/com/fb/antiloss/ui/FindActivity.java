/*
 * Edits the find-mode light switch and volume for the device whose address comes in as an intent
 * extra. Both values are read from the database once in initView and written back together on
 * every pause. The ring row opens RingListViewActivity with ring type 1 for this address.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.Switch;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.view.TopTitleBar;

public class FindActivity extends BaseActivity {
	private View mSelectRingView;
	private SeekBar mVolumeSeekBar;
	private Switch mLightStatus;
	private TopTitleBar mTopTitleBar;
	private String mDeviceAddress;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.search_layout);

        mDeviceAddress=getIntent().getStringExtra("device_address");
		initView();
	}

	private void initView() {
		initTopTitleBar();
		mLightStatus = (Switch) findViewById(R.id.select_light_state);
		mVolumeSeekBar = (SeekBar) findViewById(R.id.adjust_volume_seekBar);
		mSelectRingView = findViewById(R.id.select_ring);
		// Despite the variable name, this reads the find-mode light setting, not the antiloss one.
		boolean isAntilossLightOn = SQLiteDataController.getBleDeviceFindLight(mDeviceAddress);
		int volume=SQLiteDataController.getBleDeviceFindVolume(mDeviceAddress);

		mLightStatus.setChecked(isAntilossLightOn);
		mVolumeSeekBar.setProgress(volume);

		mSelectRingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FindActivity.this,
						RingListViewActivity.class);
				intent.putExtra("ring_type", 1);
				intent.putExtra("device_address",mDeviceAddress);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause also stores the current values before the ring list opens.
		SQLiteDataController.updateBleDeviceFindLightAndVolume(mDeviceAddress,
				mLightStatus.isChecked(),
				mVolumeSeekBar.getProgress());
	}


	private void initTopTitleBar() {
		mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle(getResources().getString(R.string.find_me));
	}
}
