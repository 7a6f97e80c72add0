/*
 * Builds the settings tab: a do-not-disturb switch, a password status line, four rows that open
 * other screens, and the app version. The inflated root is kept in mRootView so that initView and
 * initTopTitleBar can look up its children. All settings are read from and written to the
 * SettingSp instance. onResume refreshes the password status and version each time the fragment
 * comes back, so changes made in AppPwdActivity are shown on return.
 */
package com.fb.antiloss.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.util.PMUtil;
import com.fb.antiloss.view.TopTitleBar;

public class SettingFragment extends Fragment {
	private View mRootView;
	private SettingSp mSettingSp;
	private TopTitleBar mTopTitleBar;
	private Switch mSwitch;
	private View mPasswordView;
	private TextView mPasswordStatusTv;
	private View mMapSwitchView;
	private View mDoubleClickSetting;
	private View mVoiceHistory;
	private View mVesionView;
	private TextView mVesionTv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mRootView = inflater.inflate(R.layout.fragment_setting, container, false);
		mSettingSp = SettingSp.getInstance(getActivity());
		initView();
		return mRootView;
	}

	private void initView() {
		initTopTitleBar();
		mSwitch = (Switch) mRootView.findViewById(R.id.switch_btn);
		mPasswordView = mRootView.findViewById(R.id.layout2);
		mPasswordStatusTv = (TextView) mRootView.findViewById(R.id.pw_status_tv);
		mMapSwitchView = mRootView.findViewById(R.id.layout3);
		mDoubleClickSetting = mRootView.findViewById(R.id.layout4);
		mVoiceHistory = mRootView.findViewById(R.id.layout5);
		mVesionView = mRootView.findViewById(R.id.layout6);
		mVesionTv = (TextView) mRootView.findViewById(R.id.version_tv);
		// The stored state is applied before the listener is attached below, so restoring a saved
		// true value does not pop up the tip dialog.
		mSwitch.setChecked(mSettingSp.getNotDisturb());
		//初始化应用密码设置状态值
		String password = mSettingSp.getPassword();
		// Here the status comes from whether a password string is stored. onResume runs after
		// onCreateView and overwrites it using getPasswordState.
		if(TextUtils.isEmpty(password)){
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_close));
		}else{
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_open));
		}
		//获取版本信息
		mVesionTv.setText(PMUtil.getVersionName(getActivity()));
		
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on shows the dialog and saves true straight away. If the user
				// then picks the negative button, setChecked(false) fires this listener again with
				// false, and false is saved.
				if(isChecked){
					showTipDialog();
				}
				mSettingSp.setNotDisturb(isChecked);
			}
		});
		
		mPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),AppPwdActivity.class));
			}
		});
		mMapSwitchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),MapSelectActivity.class));
			}
		});
		mDoubleClickSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),DoubleClickSettingActivity.class));
			}
		});
		mVoiceHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),RecordViewActivity.class));
			}
		});
		mVesionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	private void showTipDialog() {
		// Explains do-not-disturb right after it is switched on. The positive button only closes
		// the dialog and leaves the switch on, while the negative button turns the switch back
		// off.
		AlertDialog create = new AlertDialog.Builder(getActivity()).setTitle(R.string.not_disturb_dialog_title)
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
		// The dialog is not cancelable, so back or an outside tap cannot dismiss it and the user
		// must pick one of the two buttons.
		create.setCancelable(false);
		create.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		int passwordState = mSettingSp.getPasswordState();
		//初始化应用密码设置状态值
		if(passwordState == 0){
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_close));
			mPasswordStatusTv.setTextColor(getResources().getColor(R.color.title_grey));
		}else{
			mPasswordStatusTv.setText(getResources().getString(R.string.finish_open));
			mPasswordStatusTv.setTextColor(getResources().getColor(R.color.green));
			mVesionTv.setTextColor(getResources().getColor(R.color.title_grey));
		}
		//获取版本信息
		mVesionTv.setText(PMUtil.getVersionName(getActivity()));
	}
	
	private void initTopTitleBar(){
		mTopTitleBar = (TopTitleBar) mRootView.findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle(R.string.system_setting);
		// Hides the left button; no handler is passed because it cannot be tapped.
		mTopTitleBar.initLeftBtn(View.GONE, null, null);
	}

}
