/*
 * Static helpers for the device and avatar screens: one finds a BLE device by address in the
 * shared BluetoothConstant.mDevices list, the other shows one of six bundled images in an
 * ImageView by name.
 */
package com.fb.antiloss.service;

import android.widget.ImageView;

import com.fb.antiloss.R;
import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.entity.BleDevice;

public class ToolUtil {
	
	
	public static BleDevice getDeviceByAddress(String address){
		BleDevice resDevice = null;
		if(BluetoothConstant.mDevices != null && BluetoothConstant.mDevices.size()>0){
			// The loop never breaks, so if several devices share the address the last one wins;
			// null comes back for a null or empty list or no match.
			for (int i = 0 ; i< BluetoothConstant.mDevices.size();i++){
				if( BluetoothConstant.mDevices.get(i).getAddress().equals(address)){
					resDevice = BluetoothConstant.mDevices.get(i);
				}
			}
		}
		return  resDevice;
	}
	
	/**
	 * imagepath must be non-null, since equals is called on it.
	 */
	public static void setDefaultImage(ImageView headicon,String imagepath){
	    if(imagepath.equals("default1")){
	    	headicon.setImageResource(R.drawable.default1);
	    }else if(imagepath.equals("default2")){
	    	headicon.setImageResource(R.drawable.default2);
	    }else if(imagepath.equals("default3")){
	    	headicon.setImageResource(R.drawable.default3);
	    }else if(imagepath.equals("default4")){
	    	headicon.setImageResource(R.drawable.default4);
	    }else if(imagepath.equals("default5")){
	    	headicon.setImageResource(R.drawable.default5);
	    }else if(imagepath.equals("default6")){
	    	headicon.setImageResource(R.drawable.default6);
	    }else{
	    	headicon.setImageResource(R.drawable.default1);
	    }
	}
}
