/*
 * Binds saved location entries to rows that show name, time, latitude, longitude and address. Each
 * row also gets an icon from the matching device record and a right-hand area whose width is fixed
 * at construction. Clicks on that area reach the constructor's listener together with the row
 * position.
 */
package com.fb.antiloss.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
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
import com.fb.antiloss.entity.Location;
import com.fb.antiloss.service.ToolUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class SwipeLocationAdapter extends BaseAdapter {
	private String TAG;
	private Context mContext = null;
	private int mRightWidth = 0;
	/**
	 * Kept as the caller's list, so count, binding and click positions all index into that same
	 * list.
	 */
	private List<Location> locationList = null;
	private IOnItemRightClickListener mListener = null;
	/**
	 * Shared by all rows and overwritten on each bind.
	 */
	private String iconPath;
	public interface IOnItemRightClickListener {
		void onRightClick(View v, int position);
	}

	public SwipeLocationAdapter() {
		super();
		this.TAG = "SwipeLocationAdapter";
	}

	public SwipeLocationAdapter(
		Context ctx, List<Location> locationList,int rightWidth,IOnItemRightClickListener l
	) {
		this.TAG = "SwipeLocationAdapter";
		this.mContext = ctx;
		this.mRightWidth = rightWidth;
		this.mListener = l;
		this.locationList = locationList;
	}

	@Override
	public int getCount() {
		return locationList.size();
	}

	@Override
	public Object getItem(int position) {
		return locationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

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
		// Looks up the device by this location's device address on each bind. The icon falls back
		// to device_icon when there is no device or its icon path is empty.
		BleDevice deviceInfo = SQLiteDataController.getBleDevice(locationList.get(thisPosition).getDeviceAddress());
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

		Log.i(TAG,TAG+"---->: "+locationList.get(thisPosition).getName());

		item.entity_name.setText(locationList.get(thisPosition).getName());
		item.entity_time.setText(locationList.get(thisPosition).getTime());
		item.entity_latitude.setText(locationList.get(thisPosition).getLatitude());
		item.entity_lontitude.setText(locationList.get(thisPosition).getLontitude());
		item.entity_address.setText(locationList.get(thisPosition).getAddress());


		// Left part matches the row width and the right part gets exactly mRightWidth pixels. Both
		// are set on every bind because recycled views keep their old params.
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

		// A new listener per bind captures this row's position, replacing the one a recycled view
		// carried.
		item.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the click does nothing.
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
