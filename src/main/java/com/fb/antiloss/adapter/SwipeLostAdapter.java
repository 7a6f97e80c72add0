/*
 * Binds lost-item records to rows the same way as the location list. Each row shows text fields
 * from a Lost entry, an icon found through the device address, and a fixed-width right area whose
 * clicks go to the listener with the row position.
 */
package com.fb.antiloss.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.R;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;
import com.fb.antiloss.entity.Lost;
import com.fb.antiloss.service.ToolUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class SwipeLostAdapter extends BaseAdapter {
	private Context mContext = null;
	private int mRightWidth = 0;
	/**
	 * Kept as the caller's list; getCount, binding and clicks all index into it.
	 */
	private List<Lost> lostList = null;
	private IOnItemRightClickListener mListener = null;
	/**
	 * A field rather than a local, so each bind must set it, and the else branch below does that
	 * when no device is found.
	 */
	private String iconPath;
	public interface IOnItemRightClickListener {
		void onRightClick(View v, int position);
	}

	public SwipeLostAdapter(Context ctx, List<Lost> list, int rightWidth,IOnItemRightClickListener l) {
		mContext = ctx;
		mRightWidth = rightWidth;
		mListener = l;
		lostList = list;
	}


	@Override
	public int getCount() {
		return lostList.size();
	}

	@Override
	public Object getItem(int position) {
		return lostList.get( position );
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private String TAG = "SwipeLostAdapter";
	@Override
	public View getView(final int thisPosition, View convertView, ViewGroup parent) {
		ViewHolder item;
		if(convertView==null) {
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item, parent, false);
			item=new ViewHolder();
			item.item_left=convertView.findViewById(R.id.item_left);
			item.item_right=convertView.findViewById(R.id.item_right);
			item.entity_name= (TextView) convertView.findViewById(R.id.item_entity_name);
			item.entity_time= (TextView) convertView.findViewById(R.id.item_entity_time);
			item.entity_latitude= (TextView) convertView.findViewById(R.id.item_latitude_value);
			item.entity_lontitude= (TextView) convertView.findViewById(R.id.item_lontitude_value);
			item.entity_address= (TextView) convertView.findViewById(R.id.item_address_value);
			item.item_entity_icon = (ImageView) convertView.findViewById(R.id.item_entity_icon);

			convertView.setTag(item);
		} else {
			item= (ViewHolder) convertView.getTag();
		}
		// This database lookup runs on every bind, including while the list scrolls.
		BleDevice deviceInfo = SQLiteDataController.getBleDevice(lostList.get(thisPosition).getDeviceAddress());
		if(deviceInfo != null){
			iconPath = deviceInfo.getIconPath();
		}else{
			// 没有对应设备时不沿用上一行的图标
			iconPath = null;
		}
		if (TextUtils.isEmpty(iconPath)) {
			item.item_entity_icon.setImageResource(R.drawable.device_icon);
		} else if (iconPath.startsWith("default")) {
			ToolUtil.setDefaultImage(item.item_entity_icon, iconPath);
		}else{
			Uri imageUri = Uri.fromFile(new File(iconPath));
			ImageLoader.getInstance().displayImage(imageUri.toString(), item.item_entity_icon);
		}
		// Each field is shown exactly as the entity returns it, with no formatting of coordinates.
		item.entity_name.setText(lostList.get(thisPosition).getName());
		item.entity_time.setText(lostList.get(thisPosition).getTime());
		item.entity_latitude.setText(lostList.get(thisPosition).getLatitude());
		item.entity_lontitude.setText(lostList.get(thisPosition).getLontitude());
		item.entity_address.setText(lostList.get(thisPosition).getAddress());


		// Params are rebuilt on each bind so a recycled row always gets the current mRightWidth.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			);
		item.item_left.setLayoutParams(lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				mRightWidth,
				LinearLayout.LayoutParams.MATCH_PARENT
			);
		item.item_right.setLayoutParams(lp2);

		item.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the tap is ignored.
				if(mListener!=null) {
					mListener.onRightClick(v,thisPosition);
				}
			}
		});

		return convertView;
	}

	private  class ViewHolder {
		TextView entity_name;
		TextView entity_latitude;
		TextView entity_lontitude;
		TextView entity_address;
		TextView entity_time;
		View item_left, item_right;
		ImageView item_entity_icon;
	}

}
