/*
 * Makes every subclass ask for the password when the app comes back from the background. onStop
 * sets a flag on the application one second after the app leaves the foreground, and onResume
 * cancels any pending post and then checks that flag.
 */
package com.fb.antiloss;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.ui.PasswordConfirmActivity;
import com.fb.antiloss.util.AMUtil;

public class BaseActivity extends FragmentActivity {
	protected static Handler mControllerHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the delayed flag post, so a return within one second of leaving never sets the
		// flag.
		mControllerHandler.removeCallbacksAndMessages(null);
		if (MyApplication.getInstance().isFromBackground) {// 由后台切回
			SettingSp mSettingSp = SettingSp.getInstance(this);
			if (mSettingSp.getPasswordState() == 1) {
				Intent intent = new Intent(this, PasswordConfirmActivity.class);
				intent.putExtra("activity_from", this.getClass().getName());
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!AMUtil.isAppOnForeground(BaseActivity.this)) {// 退入后台
			mControllerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MyApplication.getInstance().isFromBackground = true;
				}
			}, 1000);
		}
	}
}
