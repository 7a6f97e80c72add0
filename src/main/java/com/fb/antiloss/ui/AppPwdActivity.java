/*
 * Entry screen for the app password. On each onResume it rereads the password state from
 * SettingSp, labels the first button as open or close, and enables the change button only when the
 * state is 1. Both buttons start PasswordSettingActivity and pass a "pwdState" extra.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

public class AppPwdActivity extends BaseActivity {
    private TopTitleBar mTopTitleBar;

    private TextView openPwd, changePwd;
    /**
     * Cached from SettingSp in onResume; 0 until the first resume.
     */
    private int pwdState = 0;
    private SettingSp mSettingSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_pwd_layout);
        initTopTitleBar();
        initView();
    }

    public void initView() {
        mSettingSp = SettingSp.getInstance(this);
        openPwd = (TextView) findViewById(R.id.open_pwd_tv);
        changePwd = (TextView) findViewById(R.id.change_pwd_tv);

        openPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppPwdActivity.this,
                        PasswordSettingActivity.class);
                // Passes the cached state, 0 or 1, so the next screen gets the current password
                // state.
                intent.putExtra("pwdState", pwdState);
                startActivity(intent);
            }
        });
        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppPwdActivity.this,
                        PasswordSettingActivity.class);
                intent.putExtra("pwdState", 2);// 跳转到修改密码页面
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume so the labels update after returning from
        // PasswordSettingActivity.
        pwdState = mSettingSp.getPasswordState();
        Log.i("CALM", "getPasswordState---------==:" + pwdState);
        // A state other than 0 or 1 leaves the text and clickability unchanged.
        if (pwdState == 1) {
            openPwd.setText(getResources().getString(R.string.close_psw));
            changePwd.setTextColor(Color.BLACK);
            changePwd.setClickable(true);
        } else if (pwdState == 0) {
            openPwd.setText(getResources().getString(R.string.open_psw));
            changePwd.setTextColor(Color.GRAY);
            changePwd.setClickable(false);
        }
    }

    private void initTopTitleBar() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(
                R.string.app_psw));
        // The left title-bar button just closes this screen.
        mTopTitleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
