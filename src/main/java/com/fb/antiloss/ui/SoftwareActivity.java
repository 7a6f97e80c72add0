/*
 * Shows the software information screen. It holds a do-not-disturb switch stored under the same
 * SettingSp key that the settings tab uses, and three rows that each open TipsFunctionActivity on
 * a different page. The page is chosen by the int extra tipsindex, here 2, 3 or 4, which
 * TipsFunctionActivity turns into an image page, a web page and a text page. The title bar's back
 * button simply finishes the activity.
 */
package com.fb.antiloss.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

/**
 *@ClassName: SoftwareActivity.java
 *@Description: 	软件信息
 *
 */
public class SoftwareActivity extends BaseActivity implements View.OnClickListener {

	private TopTitleBar mTopTitleBar;
	private SettingSp mSettingSp;
	private Switch mSwitch;
	private View mWeixinView;
	private View mPinpaiView;
	private View mAboutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_software);
		mSettingSp = SettingSp.getInstance(this);

		mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle("软件信息");
		mTopTitleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mSwitch = (Switch) findViewById(R.id.switch_btn);
		// The switch is checked before the listener is set, so restoring an enabled state does not
		// open the tip dialog.
		mSwitch.setChecked(mSettingSp.getNotDisturb());
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Enabling shows the dialog and saves true. The dialog's negative button calls
				// setChecked(false), which re-enters here and saves false.
				if(isChecked){
					showTipDialog();
				}
				mSettingSp.setNotDisturb(isChecked);
			}
		});
		
		mWeixinView = findViewById(R.id.layout3);
		mWeixinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SoftwareActivity.this,
						TipsFunctionActivity.class);
				// TipsFunctionActivity reads tipsindex from the extras bundle. Index 2 makes it
				// show only its image view, with no web page.
				Bundle mBundle = new Bundle();
				// 传入要显示的页面索引
				mBundle.putInt("tipsindex", 2);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
		mPinpaiView = findViewById(R.id.layout4);
		mPinpaiView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SoftwareActivity.this,
						TipsFunctionActivity.class);
				// Index 3 loads a web page into TipsFunctionActivity's WebView.
				Bundle mBundle = new Bundle();
				// 传入要显示的页面索引
				mBundle.putInt("tipsindex", 3);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
		mAboutView = findViewById(R.id.layout5);
		mAboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SoftwareActivity.this,
						TipsFunctionActivity.class);
				// Index 4 shows only the text view in TipsFunctionActivity.
				Bundle mBundle = new Bundle();
				// 传入要显示的页面索引
				mBundle.putInt("tipsindex", 4);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		default:
			break;
		}
	}
	private void showTipDialog() {
		AlertDialog create = new AlertDialog.Builder(this).setTitle(R.string.not_disturb_dialog_title)
		.setMessage(R.string.not_disturb_dialog_message)
		.setPositiveButton(R.string.switch_on_DND, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setNegativeButton(R.string.switch_off_DND, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSwitch.setChecked(false);
			}
		})
		.create();
		// Because the dialog cannot be cancelled, one of the two buttons always decides whether
		// the switch stays on.
		create.setCancelable(false);
		create.show();
	}
}
