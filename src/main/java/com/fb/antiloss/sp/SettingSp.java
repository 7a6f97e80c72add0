/*
 * Reads and writes the app's settings, each under a fixed key in one private preferences file.
 * Each getter supplies the default used before anything is stored: alarm distance falls back to
 * Constant.int_dis_far, map choice to 1, numbers to 0 and strings to empty. Every setter commits
 * at once, so the value is on disk when the setter returns.
 */
package com.fb.antiloss.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.fb.antiloss.constantValues.Constant;

/**
 * The app's settings in the "setting" shared preferences. Password state: 0 off, 1 on. Map
 * choice: 1 Baidu, 0 Google. Double click: 0 rings the phone, 1 toggles recording.
 */
public class SettingSp {
	private final SharedPreferences mSp;

	private SettingSp(Context context) {
		// Using the application context means the wrapper does not hold on to the activity that
		// created it.
		mSp = context.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new wrapper on every call. All wrappers read the same named preferences, so no
	 * instance state needs to be kept.
	 */
	public static SettingSp getInstance(Context context) {
		return new SettingSp(context);
	}

	private void put(String key, String value) {
		// commit writes synchronously on the calling thread, and its boolean success result is
		// ignored.
		mSp.edit().putString(key, value).commit();
	}

	private void put(String key, int value) {
		mSp.edit().putInt(key, value).commit();
	}

	public String getPassword() {
		return mSp.getString("password", "");
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public int getPasswordState() {
		return mSp.getInt("password_state", 0);
	}

	public void setPasswordState(int state) {
		put("password_state", state);
	}

	public int getAlarmDis() {
		return mSp.getInt("alarm_dis", Constant.int_dis_far);
	}

	public void setAlarmDis(int alarmDis) {
		put("alarm_dis", alarmDis);
	}

	public boolean getNotDisturb() {
		return mSp.getBoolean("not_disturb", false);
	}

	public void setNotDisturb(boolean notDisturb) {
		mSp.edit().putBoolean("not_disturb", notDisturb).commit();
	}

	public int getDoubleClick() {
		return mSp.getInt("double_click", 0);
	}

	public void setDoubleClick(int doubleClick) {
		put("double_click", doubleClick);
	}

	public int getMapSelect() {
		return mSp.getInt("map_select", 1);
	}

	public void setMapSelect(int mapSelect) {
		put("map_select", mapSelect);
	}

	public String getUsername() {
		return mSp.getString("username", "");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getAddress() {
		return mSp.getString("address", "");
	}

	public void setAddress(String address) {
		put("address", address);
	}

	public int getSex() {
		return mSp.getInt("sex", 0);
	}

	public void setSex(int sex) {
		put("sex", sex);
	}

	/**
	 * The three indexes are positions in AddressMainActivity's province, city and area lists. 0 is
	 * also the default, so an unset value looks the same as the first entry.
	 */
	public int getProvinceIndex() {
		return mSp.getInt("province_index", 0);
	}

	public void setProvinceIndex(int index) {
		put("province_index", index);
	}

	public int getCityIndex() {
		return mSp.getInt("city_index", 0);
	}

	public void setCityIndex(int index) {
		put("city_index", index);
	}

	public int getAreaIndex() {
		return mSp.getInt("area_index", 0);
	}

	public void setAreaIndex(int index) {
		put("area_index", index);
	}
}
