/*
 * Lists recordings by date, and each row has a play/stop button and a right-hand action area of
 * fixed width. A row's state field drives both its button image and what a click does. Starting
 * playback marks only that row as playing and remembers its index, while stopping or playback
 * completion sets rows back to 0 and refreshes the list. setListData must be called before the
 * list asks for its count.
 */
package com.fb.antiloss.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.R;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.entity.RecordInfo;
import com.fb.antiloss.util.ControlMediaPlay;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class RecordListViewAdapter extends BaseAdapter{

	private Context mContext;
	private List<RecordInfo> mMusicList;
	/**
	 * Position of the row now playing, or -1 when nothing plays. The right-area click uses it to
	 * stop playback before passing the click on.
	 */
	private int mPlayIndex = -1;
	private IOnItemRightClickListener mListener = null;
	/**
	 * Width in pixels given to each row's right area.
	 */
	private int mRightWidth = 0;

	public interface IOnItemRightClickListener {
		void onRightClick(View v, int position);
	}

	public RecordListViewAdapter(Context context, int rightWidth) {
		mContext = context;
		mRightWidth = rightWidth;

	}

	public void setOnItemRightClickListener(IOnItemRightClickListener listener) {
		mListener = listener;
	}
	
	public void setListData(List<RecordInfo> listData){
		mMusicList = listData;
	}

	@Override
	public int getCount() {
		return mMusicList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getPlayIndex() {
		return mPlayIndex;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item, null);
			mViewHolder.mTextView = (TextView) convertView
					.findViewById(R.id.date_title);
			mViewHolder.mButton = (Button) convertView.findViewById(R.id.state_btn);
			mViewHolder.itemLeft = convertView.findViewById(R.id.left_view);
			mViewHolder.itemRight = convertView.findViewById(R.id.item_right);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// getDate() holds epoch milliseconds, formatted in the device's time zone; for example, 0
		// in UTC shows as 1970-01-01 00:00:00.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long mTime = mMusicList.get(position).getDate();
		Date mData = new Date(mTime);
		String timeString = format.format(mData);
		mViewHolder.mTextView.setText(timeString);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mViewHolder.itemLeft.setLayoutParams(lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		mViewHolder.itemRight.setLayoutParams(lp2);
		
		// Captured once per bind, so a click acts on the state the row had when it was last drawn.
		final int state = mMusicList.get(position).getState();
		if(state == 0){
			mViewHolder.mButton.setBackgroundResource(R.drawable.record_play);
		}else{
			mViewHolder.mButton.setBackgroundResource(R.drawable.record_pause);
		}
		mViewHolder.mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(state == 0){
					mPlayIndex = position;
					ControlMediaPlay.getInstance().playMusic(Constant.DIR_AUTIO_RECODER+File.separator+mMusicList.get(position).getPath(), new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion resets only the finished row. The bounds check covers a
							// list that shrank during playback.
							mPlayIndex = -1;
							if(position >= 0 && position < mMusicList.size()){
								mMusicList.get(position).setState(0);
								notifyDataSetInvalidated();
							}
							
						}
					});
					
					// Marks the clicked row 1 and every other row 0, so only one row shows the
					// pause image.
					for(int i=0; i<mMusicList.size(); i++){
						if(position == i){
							mMusicList.get(position).setState(1);
						}else{
							mMusicList.get(i).setState(0);
						}
					}
					mMusicList.get(position).setState(1);
				}else{
					mPlayIndex = -1;
					ControlMediaPlay.getInstance().stopMusic();
					for(int i=0; i<mMusicList.size(); i++){
							mMusicList.get(i).setState(0);
					}
				}
				notifyDataSetChanged();
			}
		});
		mViewHolder.itemRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops playback first when the clicked row is the one playing.
				if(mPlayIndex != -1 && position == mPlayIndex){
					ControlMediaPlay.getInstance().stopMusic();
				}
				mListener.onRightClick(v, position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		private TextView mTextView;
		private Button mButton;
		private View itemLeft, itemRight;
	}
}
