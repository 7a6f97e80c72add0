// Stand-in for Baidu's location SDK (not served by any registry): the options LocationClient uses.
package com.baidu.location;

public class LocationClientOption {
	int mScanSpan;

	/**
	 * Ignores its argument; Baidu's SDK keeps it.
	 */
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	/** Milliseconds between fixes while started; under 1000 gives one fix a start. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
