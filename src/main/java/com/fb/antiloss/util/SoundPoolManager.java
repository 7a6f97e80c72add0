package com.fb.antiloss.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.fb.antiloss.R;

/**
 * Plays the eleven rings (R.raw, in R.java's order) through one SoundPool. Only one ring sounds at
 * a time: play stops the one it started before.
 */
public class SoundPoolManager {
	private static final int[] RINGS = { R.raw.alarm, R.raw.alarm_bird, R.raw.alarm_car, R.raw.alarm_cat,
			R.raw.alarm_chatcall, R.raw.alarm_dog, R.raw.alarm_fire, R.raw.alarm_music, R.raw.alarm_radar,
			R.raw.alarm_trumpet, R.raw.alarm_whistle };

	private static SoundPoolManager sInstance;
	private final Context mContext;
	private final SoundPool mSoundPool;
	private final int[] mSoundIds = new int[RINGS.length];
	private int mStreamId;

	private SoundPoolManager(Context context) {
		mContext = context.getApplicationContext();
		mSoundPool = new SoundPool(RINGS.length, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < RINGS.length; i++) {
			mSoundIds[i] = mSoundPool.load(mContext, RINGS[i], 1);
		}
	}

	public static synchronized SoundPoolManager getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new SoundPoolManager(context);
		}
		return sInstance;
	}

	/**
	 * ring is an index from 0 to 10 and volume a level from 0 to 10; loop repeats the ring until
	 * stop.
	 */
	public void play(int ring, int volume, boolean loop) {
		stop();
		float level = volume / 10f;
		mStreamId = mSoundPool.play(mSoundIds[ring], level, level, 1, loop ? -1 : 0, 1f);
	}

	public void stop() {
		if (mStreamId != 0) {
			mSoundPool.stop(mStreamId);
			mStreamId = 0;
		}
	}
}
