/*
 * Lets the user edit a display name kept in SettingSp. The field is filled from the stored name,
 * and the text is saved only when the title bar's left button is tapped, just before the activity
 * finishes.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

/**
 *@ClassName: UsernameActivity.java
 *@Description: 	设置用户名界面
 *
 */
public class UsernameActivity extends BaseActivity implements View.OnClickListener {
	
	private TopTitleBar mTopTitleBar;
	private EditText txtUsername;
	private SettingSp mSettingSp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_username);
		mSettingSp = SettingSp.getInstance(this);
		
		mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle("设置姓名");
		mTopTitleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// txtUsername is assigned further down in onCreate. That works because this
				// listener runs only on a tap, after onCreate has returned.
				mSettingSp.setUsername(txtUsername.getText().toString());
				finish();
			}
		});
		
		txtUsername = (EditText) findViewById(R.id.pw_status_tv);	
		//初始化用户名称
		String mUsername = mSettingSp.getUsername();
		// An empty or null stored name leaves the field blank.
		if(TextUtils.isEmpty(mUsername)){
			txtUsername.setText("");
		}else{
			txtUsername.setText(mUsername);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		default:
			break;
		}
	}
}
