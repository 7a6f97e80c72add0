/*
 * Carries one stored location record between the database layer and the location lists. Every
 * field except id is a string, so latitude, longitude and time keep whatever text the table holds,
 * and nothing is parsed here. Lost reuses all of these fields.
 */
package com.fb.antiloss.entity;

/**
 * A row of location_tb. Coordinates and time are kept as the text the table stores.
 */
public class Location {
	/**
	 * Row id, which LocationFragment passes to the delete call for the row.
	 */
	private int id;
	private String latitude;
	private String lontitude;
	private String address;
	private String time;
	private String name;
	private String deviceAddress;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLontitude() {
		return lontitude;
	}

	public void setLontitude(String lontitude) {
		this.lontitude = lontitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
}
