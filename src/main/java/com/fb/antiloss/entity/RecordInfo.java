/*
 * Describes one recording for a list: which file it is, when it last changed, and whether its row
 * is playing. Only the state is meant to change while the list is shown.
 */
package com.fb.antiloss.entity;

/**
 * One recording: its file name, its last-modified time in epoch milliseconds and its row state
 * (0 stopped, 1 playing).
 */
public class RecordInfo {
	private String path;
	private long date;
	private int state;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
