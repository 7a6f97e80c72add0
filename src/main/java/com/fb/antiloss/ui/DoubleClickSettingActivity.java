/*
 * Lets the user choose one of two double-click options, kept as 0 or 1 in SettingSp. A check image
 * marks the current choice. Tapping an option saves it and moves the check; tapping the option
 * already chosen does nothing. Choosing option 0 also broadcasts
 * BleService.ACTION_DEV_AUDIO_RECORD_CHANGE, while choosing option 1 sends no broadcast.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.ble.BleService;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

public class DoubleClickSettingActivity extends BaseActivity {
    private TopTitleBar mTopTitleBar;
    private SettingSp mSettingSp;

    private View mLayout1;
    private View mLayout2;

    private ImageView mSettingImg1;
    private ImageView mSettingImg2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_double_click_setting);
        mSettingSp = SettingSp.getInstance(this);
        initView();
    }

    private void initView() {
        initTopTitleBar();

        mLayout1 = findViewById(R.id.layout1);
        mLayout2 = findViewById(R.id.layout2);

        mSettingImg1 = (ImageView) findViewById(R.id.setting_img1);
        mSettingImg2 = (ImageView) findViewById(R.id.setting_img2);

        // Any stored value other than 0 shows the second option as chosen.
        int record = mSettingSp.getDoubleClick();
        if(record == 0){
            mSettingImg1.setVisibility(View.VISIBLE);
            mSettingImg2.setVisibility(View.GONE);
        }else{
            mSettingImg1.setVisibility(View.GONE);
            mSettingImg2.setVisibility(View.VISIBLE);
        }

        mLayout1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The guard keeps repeat taps from writing the setting again or sending the
                // broadcast twice.
                if(mSettingSp.getDoubleClick() != 0){
                    mSettingSp.setDoubleClick(0);
                    mSettingImg1.setVisibility(View.VISIBLE);
                    mSettingImg2.setVisibility(View.GONE);
                    // The broadcast is sent only after the new value is stored, so a receiver that
                    // reads SettingSp sees 0.
                    Intent intent = new Intent(BleService.ACTION_DEV_AUDIO_RECORD_CHANGE);
                    sendBroadcast(intent);
                }
            }
        });

        mLayout2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSettingSp.getDoubleClick() != 1){
                    mSettingSp.setDoubleClick(1);
                    mSettingImg1.setVisibility(View.GONE);
                    mSettingImg2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initTopTitleBar() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        // Only the title is set; no left button is configured here.
        mTopTitleBar.initTitle(getResources().getString(R.string.double_click_set));
    }

}
