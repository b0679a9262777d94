/*
 * Sample ids are cached by raw resource id. The first playSound of a resource only starts loading
 * it, and the load listener plays it. Later calls play the cached sample directly. After destroy,
 * playSound returns at once.
 */
package com.tormenia.passwordmanager.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the short sounds of a screen on the notification stream (its volume follows the
 * soundVolume setting), only while sounds are enabled in the settings.
 */
public class SoundMgr {
	private Context mContext;
	private SoundPool mSoundPool;
	private Map<Integer, Integer> mSoundIds = new HashMap<Integer, Integer>();

	public SoundMgr(Context context) {
		mContext = context;
		// At most 2 sounds play at the same time.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		// a sound is loaded when first asked for and played as soon as it is loaded
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// A status of 0 means the load succeeded.
				if (status == 0) {
					soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
				}
			}
		});
	}

	public void playSound(int rawResId) {
		// The setting is read on every call, so turning sounds off takes effect at once.
		if (mSoundPool == null || !MyPreferencesMgr.isSoundsEnabled(mContext)) {
			return;
		}
		Integer soundId = mSoundIds.get(rawResId);
		if (soundId == null) {
			// load returns the id before loading ends; storing it at once means a second call
			// during loading does not load the resource again.
			mSoundIds.put(rawResId, mSoundPool.load(mContext, rawResId, 1));
		} else {
			mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
		}
	}

	public void playSoundRestrictOSVersion(int rawResId) {
		// From Android 4.0 (API 14) the system touch sound is on by default and clicks each
		// button itself, so the own key sound plays only on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			playSound(rawResId);
		}
	}

	public void destroy() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		// Ids of the released pool are dropped along with it.
		mSoundIds.clear();
	}
}
