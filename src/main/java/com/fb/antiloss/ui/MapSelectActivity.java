/*
 * Shows two map options and stores a tapped choice at once in SettingSp. showChoice is the only
 * place that sets the check images: at start from the stored value, and after each tap. This way
 * the marks match what was last saved.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

/**
 * Map choice: Baidu stored as 1, Google as 0. The check image marks the stored choice.
 */
public class MapSelectActivity extends BaseActivity {
    private TopTitleBar mTopTitleBar;
    private SettingSp mSettingSp;

    private View mBaiduLayout;
    private View mGoogleLayout;

    private ImageView mBaiduImg;
    private ImageView mGoogleImg;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_select);
        // SettingSp must exist before initView, which reads the stored choice.
        mSettingSp = SettingSp.getInstance(this);
        initView();
    }

    private void initView() {
        initTopTitleBar();

        mBaiduLayout = findViewById(R.id.map_layout1);
        mGoogleLayout = findViewById(R.id.map_layout2);

        mBaiduImg = (ImageView) findViewById(R.id.baidu_map_icon);
        mGoogleImg = (ImageView) findViewById(R.id.google_map_icon);

        // Any stored value other than 1 marks Google.
        showChoice(mSettingSp.getMapSelect());

        mBaiduLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The value is committed before the mark changes, so leaving right away keeps the
                // choice.
                mSettingSp.setMapSelect(1);
                showChoice(1);
            }
        });

        mGoogleLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mSettingSp.setMapSelect(0);
                showChoice(0);
            }
        });
    }

    private void showChoice(int map) {
        mBaiduImg.setVisibility(map == 1 ? View.VISIBLE : View.GONE);
        // The two marks are set as opposites, so exactly one is visible.
        mGoogleImg.setVisibility(map == 1 ? View.GONE : View.VISIBLE);
    }

    private void initTopTitleBar() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(R.string.map_select));
        mTopTitleBar.initLeftBtn(View.VISIBLE, null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
