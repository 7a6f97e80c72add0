/*
 * Lets the user pick one of eleven ring tones for a single BLE device, either for its anti-loss
 * alarm or for its find-phone alarm, as chosen by the ring_type extra. onCreate reads the device's
 * stored ring index and volume from SQLiteDataController, builds the row labels and attaches the
 * adapter. Each tap saves the tapped position as the new ring index, previews it through
 * SoundPoolManager and redraws the list. The adapter marks the row whose position equals
 * mRingIndex, and onStop stops any preview still playing.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.util.SoundPoolManager;
import com.fb.antiloss.view.TopTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: RingListViewActivity
 * @Description:  铃声列表界面
 *
 */
public class RingListViewActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	//定义顶部tile bar类
	private TopTitleBar mTopTileBar;
	
	//设备地址
	private String mDeviceAddress;
	//铃声索引值
	private int mRingIndex;
	//铃声音量大小
	private int mRingVolumeLevel;
	
    //定义列表类
    private ListView mRingListView;
    //定义listview适配器
    private RingListViewAdapter mAdapter = null;
    /**
     * The position of a label doubles as the ring index that is saved to the database and passed
     * to SoundPoolManager.play.
     */
    private List<String> listData = new ArrayList<String>();
    //铃声播放类别  防损播放又或者找手机播放
    private int mRingType = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_layout);
		
        //获取设备地址
 		mDeviceAddress = getIntent().getStringExtra("device_address");
 		// A value of 0, which is also the default when the extra is absent, selects the anti-loss
 		// ring and volume. Any other value selects the find-phone ones, both here and when saving
 		// in onItemClick.
 		mRingType = getIntent().getIntExtra("ring_type", 0);
 		if(mRingType == 0){
 			//获取设备铃声
 			mRingIndex = SQLiteDataController.getBleDeviceAntilossRing(mDeviceAddress);
 			//获取设备铃声音量索引
 			mRingVolumeLevel = SQLiteDataController.getBleDeviceAntilossVolume(mDeviceAddress);
 		}else{
 			//获取设备铃声
 			mRingIndex = SQLiteDataController.getBleDeviceFindRing(mDeviceAddress);
 			//获取设备铃声音量索引
 			mRingVolumeLevel = SQLiteDataController.getBleDeviceFindVolume(mDeviceAddress);
 		}
        
        //初始化tile bar
		mTopTileBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        mTopTileBar.initTitle(getResources().getString(R.string.ling));
        //获取列表项
        for(int i=0;i<11;i++){
            // Labels are numbered from 1 while indices start at 0. For example, i = 3 gives the
            // label ending in " 4", and tapping that row stores ring index 3.
            listData.add(getResources().getString(R.string.ling_item)+" "+(i+1));
        }   
        
        mAdapter = new RingListViewAdapter();
		mRingListView = (ListView)findViewById(R.id.ring_listView);
        mRingListView.setAdapter(mAdapter);
        
        mRingListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Halts the preview started in onItemClick so it does not keep sounding after the screen
		// is no longer visible.
		SoundPoolManager.getInstance(this).stop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mRingIndex = 	position;
		if(mRingType == 0){
			//设置设备对应铃声 防损铃声
			SQLiteDataController.updateBleDeviceAntilossRing(mDeviceAddress, mRingIndex);
		}else{
			//设置设备对应铃声 找手机铃声
			SQLiteDataController.updateBleDeviceFindRing(mDeviceAddress, mRingIndex);
		}
		// The preview uses the volume loaded in onCreate, since this screen never changes it.
		SoundPoolManager.getInstance(this).play(mRingIndex, mRingVolumeLevel, false);
		// Rebinds all visible rows so the check mark moves from the old index to the tapped one.
		mAdapter.notifyDataSetChanged();
	}
	
	 /**
	  * Binds listData to rows and reads the activity's mRingIndex on every bind to decide which
	  * row shows the select icon.
	  */
	 class RingListViewAdapter extends BaseAdapter {


	        @Override
	        public int getCount() {
	            return listData.size();
	        }

	        @Override
	        public Object getItem(int position) {
	            // Returns the position itself as a boxed Integer rather than the label.
	            return position;
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	        	ViewHolder viewHolder;
	            // Recycled rows reuse the ViewHolder stored in their tag, which skips layout
	            // inflation and view lookups.
	            if (convertView == null) {
	                viewHolder = new ViewHolder();
	                convertView = LayoutInflater.from(RingListViewActivity.this).inflate(R.layout.ring_list_item, null);//初始化布局文件
	                viewHolder.mTextView = (TextView) convertView.findViewById(R.id.title_textView);
	                viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.imageView);
	                convertView.setTag(viewHolder);
	            }else{
	            	viewHolder = (ViewHolder) convertView.getTag();
	            }
	            viewHolder.mTextView.setText(listData.get(position));
	            if(mRingIndex  == position){
	            	viewHolder.mImageView.setImageResource(R.drawable.select_icon);
	            }else{
	            	// Resource 0 clears the icon. Without it, a recycled row that once held the
	            	// check mark would keep showing it.
	            	viewHolder.mImageView.setImageResource(0);
	            }

	            return convertView;
	        }

	        class ViewHolder {
	        	private TextView mTextView;
	            private ImageView mImageView;
	        }
	    }

}
