/*
 * Hosts the camera screen: it puts a CameraPreView into the layout's preview container and wires
 * buttons for the shutter, gallery, camera switch, a three-way flash picker and a burst-settings
 * panel. onCreateView loads the default SharedPreferences before initView, because initSetting
 * reads burst values from them and its seek-bar listeners write them back. onResume and onPause
 * are passed on to the preview. The flash picker and the settings panel both start hidden and are
 * shown or hidden by their own buttons.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fb.antiloss.R;

public class PhotoFragment extends Fragment {
	private String TAG = "PhotoFragment";
	private View mRootView;
	/**
	 * Created in initView; onResume and onPause dereference it, so they depend on onCreateView
	 * having run first.
	 */
	private CameraPreView mPreView = null;
	private Button mTakePhotoBtn;
	private Button mGalleryBtn;
	private Button mDefaultFlashBtn;
	private Button mCloseFlashBtn;
	private Button mOpenFlashBtn;
	private View mFlashView;

	private View mSettingView;
	private TextView mPhotoCount;
	private TextView mPhotoTime;
	private SeekBar mCountSeekBar;
	private SeekBar mTimeSeekBar;
	
	
	SharedPreferences mSharedPreferences=null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.photo_fragment, container, false);
		
		// Must come before initView, because initSetting reads these preferences as soon as it
		// runs.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		initView();

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set on the host activity's window, so it keeps the screen on for the whole
		// window, not just this fragment.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preview's own lifecycle calls follow the fragment's resume and pause.
		mPreView.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		mPreView.onPause();

	}

	public void clickedGallery() {
		// Only a MIME type is given, with no data URI, so the system picks any app that views
		// images; if none matches, startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("image/*");
		startActivity(intent);
	}

	public void clickedSwitchCamera() {
		Log.d("roamer", "clickedSwitchCamera");
		mPreView.switchCamera();
	}

	public void clickedTakePhoto() {
		mPreView.takePicturePressed();
	}
	public void clickedSetting(){
		// Acts only while the panel is hidden, so a second press while it shows does nothing.
		if(mSettingView.getVisibility()==View.GONE){
			Animation mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.view_in);
			mAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mSettingView.setVisibility(View.VISIBLE);
				}
			});
			mSettingView.startAnimation(mAnim);
			// Made visible at once because a GONE view draws nothing, so the slide-in would not be
			// seen.
			mSettingView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The panel stays visible while view_out plays and becomes GONE only in onAnimationEnd, so the
	 * exit animation is shown before it disappears.
	 */
	public void clickedOkTextView(){
		
		Animation mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.view_out);
		mAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSettingView.setVisibility(View.GONE);
			}
		});
		mSettingView.startAnimation(mAnim);
		
	}

	public void initView() {
		// The preview is built from the activity context and added as a child of the preview
		// container.
		mPreView = new CameraPreView(getActivity());
		ViewGroup mPreViewLayout = (ViewGroup) mRootView
				.findViewById(R.id.preview);
		mPreViewLayout.addView(mPreView);

		mTakePhotoBtn = (Button) mRootView.findViewById(R.id.take_picture);
		mTakePhotoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickedTakePhoto();

			}
		});
		mGalleryBtn = (Button) mRootView.findViewById(R.id.photo_image_select);
		mGalleryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickedGallery();

			}
		});
		mRootView.findViewById(R.id.change_webcam).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickedSwitchCamera();
			}
		});
		initFlashControl();
		initSetting();
	}
	private void initSetting(){
		mSettingView= mRootView.findViewById(R.id.setting_view);
		mSettingView.setVisibility(View.GONE);
		mPhotoCount= (TextView) mRootView.findViewById(R.id.photo_mount);
		mPhotoTime=(TextView) mRootView.findViewById(R.id.photo_time);
		mCountSeekBar= (SeekBar) mRootView.findViewById(R.id.mount_seekBar);
		// Burst count runs from 0 to 15 shots.
		mCountSeekBar.setMax(15);
		mTimeSeekBar=(SeekBar) mRootView.findViewById(R.id.time_seekBar);
		// Interval is held in tenths of a second, so 0 to 100 covers 0.0 to 10.0 seconds.
		mTimeSeekBar.setMax(100);
		
		// Falls back to "1" when the key is absent; a stored value that is not an integer makes
		// parseInt throw NumberFormatException.
		int current_burst_mode=Integer.parseInt(mSharedPreferences.getString("preference_burst_mode", "1"));
		// stored in seconds; the seek bar works in tenths of a second
		float current_burst_interval= Float.parseFloat(mSharedPreferences.getString("preference_burst_interval", "0"));
		
		// Progress is set before the listeners are attached at the end of this method, so this
		// initial value is not written back to preferences.
		mCountSeekBar.setProgress(current_burst_mode);
		// The singular label is used only for exactly 1; 0 and every other count take the plural.
		if(current_burst_mode==1){
			mPhotoCount.setText(current_burst_mode+" "+getResources().getString(R.string.stretch_odd));
		}else {
			mPhotoCount.setText(current_burst_mode+" "+getResources().getString(R.string.stretch));
		}
		
		// The cast truncates: a stored "0.5" gives progress 5, while "0.25" gives 2.
		mTimeSeekBar.setProgress((int)(current_burst_interval*10));
		// The float is printed as it is, so a stored 1 shows as "1.0" with the singular label.
		if(current_burst_interval==1){
			mPhotoTime.setText(current_burst_interval+" "+getResources().getString(R.string.second_odd));
		}else {
			mPhotoTime.setText(current_burst_interval+" "+getResources().getString(R.string.second));
		}
		
		
		mCountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				// fromUser is ignored, so changes made in code are saved as well; commit writes
				// synchronously on every step of the drag.
				if(progress==1){
					mPhotoCount.setText(progress+" "+getResources().getString(R.string.stretch_odd));
				}else{
					mPhotoCount.setText(progress+" "+getResources().getString(R.string.stretch));
				}
				
				mSharedPreferences.edit().putString("preference_burst_mode", ""+progress).commit();
				
			}
		});
		mTimeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 10 gives 1.0 and the singular label; progress 7 shows "0.7" with the
				// plural.
				if(progress/10f ==1){
					mPhotoTime.setText(progress/10f+" "+getResources().getString(R.string.second_odd));
				}else{
					mPhotoTime.setText(progress/10f+" "+getResources().getString(R.string.second));
				}
				Log.d("roamer", "progress / 10.0f:" + (progress / 10.0f));
				// Division binds tighter than concatenation, so progress 7 is saved as the string
				// "0.7", which parseFloat reads back at startup.
				mSharedPreferences.edit().putString("preference_burst_interval", ""+progress / 10.0f).commit();
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		mRootView.findViewById(R.id.setting_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                clickedSetting();				
			}
		});
		
		
		mRootView.findViewById(R.id.ok_textView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickedOkTextView();
			}
		});
		
		
	}
	private void initFlashControl() {
		
		// The three buttons sit inside mFlashView; the top one also shows the current mode through
		// its background.
		mFlashView = mRootView.findViewById(R.id.flash_view);
		mDefaultFlashBtn = (Button) mRootView.findViewById(R.id.top_view);
		mCloseFlashBtn = (Button) mRootView.findViewById(R.id.second_view);
		mOpenFlashBtn = (Button) mRootView.findViewById(R.id.bottom_view);

		mFlashView.setVisibility(View.GONE);

		mDefaultFlashBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap only opens the picker. A second tap while it is open chooses auto
				// mode and closes it.
				if (mFlashView.getVisibility() == View.GONE) {
					mFlashView.setVisibility(View.VISIBLE);
				} else {
					mDefaultFlashBtn.setBackgroundResource(R.drawable.flash_auto);
					mPreView.updateFlash("flash_auto");
					mFlashView.setVisibility(View.GONE);
				}
			}
		});
		mCloseFlashBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing a mode updates the top button's icon, passes the mode name to the
				// preview and closes the picker.
				mDefaultFlashBtn.setBackgroundResource(R.drawable.flash_off);
				mPreView.updateFlash("flash_off");
				mFlashView.setVisibility(View.GONE);

			}
		});
		mOpenFlashBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDefaultFlashBtn.setBackgroundResource(R.drawable.flash_on);
				mPreView.updateFlash("flash_on");
				mFlashView.setVisibility(View.GONE);

			}
		});

	}
}
