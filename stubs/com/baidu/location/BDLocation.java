// Stand-in for Baidu's location SDK (not served by any registry): one located fix.
package com.baidu.location;

public class BDLocation {
	/** Baidu's type for a fix with a network (reverse-geocoded) address. */
	public static final int TypeNetWorkLocation = 161;

	private final double mLatitude;
	private final double mLongitude;
	private final int mLocType;
	private final String mAddrStr;

	public BDLocation(double latitude, double longitude, int locType, String addrStr) {
		mLatitude = latitude;
		mLongitude = longitude;
		mLocType = locType;
		mAddrStr = addrStr;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLocType() {
		return mLocType;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
