/*
 * Abstract sound base that keeps one shared instance, a SoundPool for short effects and a
 * MediaPlayer for background music. A subclass is registered with initInstance; init then loads
 * the sound, background and volume settings from the SharedPreferences file named by
 * RuntimeData.DB_NAME before calling the subclass hooks that create the player and load effects.
 * Background music plays only while canPlay and canPlayBackground are on and the manager is not
 * paused. destroyInstance releases both players and clears the instance.
 */
package com.nortator.game.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public abstract class SoundManager {
	protected SoundPool soundPool;
	
	protected boolean canPlay;
	protected boolean canPlayBackground;
	protected float soundVol;
	
	protected MediaPlayer backgroundMusicPlayer;
	
	protected boolean paused;
	
	private static SoundManager instance;
	
	public static SoundManager getInstance() {
		return instance;
	}
	
	public static void destroyInstance() {
		if (instance != null) {
			instance.release();
		}
		instance = null;
	}
	
	public static void initInstance(SoundManager soundManager) {
		instance = soundManager;
	}
	
	protected SoundManager () {
		// Up to 4 effects can play at once, all on the music stream.
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		canPlay = true;
	}
	
	protected void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
		canPlay = prefs.getBoolean("sound_open", true);
		canPlayBackground = prefs.getBoolean("bg_sound_open", true);
		// The stored volume is a whole number from 0 to 100: the default 50 gives 0.5.
		soundVol = prefs.getInt("sound_vol", 50) / 100.f;
		
		initMediaPlayer(context);
		loadSoundResource(context);
	}
	
	protected void release() {
		/** 主界面背景声音**/
		if (backgroundMusicPlayer != null) {
			backgroundMusicPlayer.release();
			backgroundMusicPlayer = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	protected void play(int soundId) {
		// Sound id 0 is treated as no sound. canPlay is not checked here, and any playback
		// exception is ignored.
		if (soundId == 0) {
			return;
		}
		if (soundPool != null) {
			try {
				soundPool.play(soundId, soundVol, soundVol, 1, 0, 1f);
			} catch (Exception e) {}
		}
	}
	
	public float getSoundVol()
	{
		return soundVol;
	}
	
	/**
	 * Not persisted; the value is used as-is for both channels.
	 */
	public void setSoundVol(float _soundVol) {
		soundVol = _soundVol;
		if (backgroundMusicPlayer != null) {
			backgroundMusicPlayer.setVolume(_soundVol, _soundVol);
		}
	}
	
	public boolean isMute() {
		return !canPlay;
	}
	
	public void playBackgroundSound() {
		/** 主界面处于非暂停状态 且 没有关闭背景音**/
		if (canPlay && canPlayBackground && !paused) {
			if (backgroundMusicPlayer != null && !backgroundMusicPlayer.isPlaying()) {
				backgroundMusicPlayer.start();
			}
		}
	}
	
	public void closeBackgroundSound() {
		if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
			backgroundMusicPlayer.pause();
		}
	}
	
	public void setCanPlayBackgroundSound(boolean _canPlay) {
		canPlayBackground = _canPlay;
	}
	
	public void setSoundSwitch(boolean _canPlay) {
		canPlay = _canPlay;
		// While paused only the flag changes; onResume applies it later.
		if (paused) {
			return;
		}
		if (canPlay) {
			playBackgroundSound();
		} else {
			closeBackgroundSound();
		}
	}
	
	public void onPause() {
		/** 设置为暂停状态**/
		if (!paused) {
			paused = true;
			closeBackgroundSound();
		}
	}
	
	public void onResume() {
		if (paused) {
			paused = false;
			playBackgroundSound();
		}
	}
	
	protected abstract void initMediaPlayer(Context context);
	protected abstract void loadSoundResource(Context context);
	
}
