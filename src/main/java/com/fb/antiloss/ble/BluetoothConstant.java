/*
 * Holds app-wide static Bluetooth state: the running BleService, maps keyed by string, the
 * selected device and a device list, plus a lookup of a device's database id by address.
 */
package com.fb.antiloss.ble;

import android.annotation.SuppressLint;

import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.BleDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothConstant {

	public static BleService mBleService = null;

	@SuppressLint("UseSparseArrays")
	public static Map<String, Boolean> isMapWaring = new HashMap<String, Boolean>();
	
	@SuppressLint("UseSparseArrays")
	public static Map<String, Boolean> isDeviceUsed = new HashMap<String, Boolean>();
	
	@SuppressLint("UseSparseArrays")
	public static Map<String, String> isDeviceAddressUsed = new HashMap<String, String>();
	
	/**
	 * Asks SQLiteDataController on every call; nothing is cached here.
	 */
	public static int getDeviceIdInDb(String address){
		return SQLiteDataController.getBleDeviceId(address);
	}
	
	public static BleDevice selectedbleDevice = null;
	
	public static  List<BleDevice> mDevices = null;
}
