package com.fb.antiloss.util;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one recording at a time through MediaPlayer.
 */
public class ControlMediaPlay {
	private static ControlMediaPlay sInstance;
	private MediaPlayer mPlayer;

	public static synchronized ControlMediaPlay getInstance() {
		if (sInstance == null) {
			sInstance = new ControlMediaPlay();
		}
		return sInstance;
	}

	/**
	 * Stops what plays, then plays the file at path; listener hears when it ends.
	 */
	public void playMusic(String path, MediaPlayer.OnCompletionListener listener) {
		stopMusic();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(listener);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			stopMusic();
		}
	}

	public void stopMusic() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
