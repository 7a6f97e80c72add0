/*
 * Holds one tag's data and status for the device list, and turns the status into display text.
 * Both lookup tables are indexed by status, so getStatusDes and getStatusNextOperation read
 * entries for the same state. For example, status 1 shows the connected text and offers the
 * call-police action, and status 3 offers cancel-police.
 */
package com.fb.antiloss.entity;

import com.fb.antiloss.MyApplication;
import com.fb.antiloss.R;

/**
 * A tag as the device list shows it. Status: 0 disconnected, 1 connected, 2 connecting, 3
 * alarming, 4 disconnected and reconnecting.
 */
public class BleDevice {
	private int id;
	private String address;
	private String name;
	private String iconPath;
	private int status;
	private boolean waringColor;
	private boolean waringVoice;

	/**
	 * Valid indexes are 0 to 4. setStatus does not check its value, so any other status throws
	 * ArrayIndexOutOfBoundsException when the text is looked up.
	 */
	private static final int[] STATUS_DES = { R.string.disconnect, R.string.connected, R.string.connecting,
			R.string.device_police, R.string.disconnects };
	/**
	 * Parallel to STATUS_DES: entry i is the action label for status i, so both arrays must keep
	 * the same order and length.
	 */
	private static final int[] STATUS_NEXT_OPERATION = { R.string.connect, R.string.call_police, R.string.connect,
			R.string.cancel_police, R.string.cancel_again_connect };

	public String getStatusDes() {
		// The string is resolved through the application instance, so no Context has to be passed
		// in.
		return MyApplication.getInstance().getString(STATUS_DES[status]);
	}

	public String getStatusNextOperation() {
		return MyApplication.getInstance().getString(STATUS_NEXT_OPERATION[status]);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isWaringColor() {
		return waringColor;
	}

	public void setWaringColor(boolean waringColor) {
		this.waringColor = waringColor;
	}

	public boolean isWaringVoice() {
		return waringVoice;
	}

	public void setWaringVoice(boolean waringVoice) {
		this.waringVoice = waringVoice;
	}
}
