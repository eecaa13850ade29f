/*
 * Plays the mahjong voice effects through the inherited sound pool: spoken tile names and the chi,
 * peng, gang and hu calls in a male and a female voice, a round-end sound, and looping background
 * music. The constructor calls the inherited init; the loading hooks overridden here fill four
 * maps from tile value or action code to pool sound ids. The play methods look an id up and pass
 * it to the inherited play only while canPlay is true and paused is false, and unknown tiles or
 * actions play nothing.
 */
package com.nortator.game.client.mah.protocol;

import android.content.Context;
import android.media.MediaPlayer;

import com.nortator.game.client.SoundManager;
import com.nortator.game.client.mah.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 麻将游戏音频播放管理类
 * 
 */

public class MahSoundManager extends SoundManager {
	/**
	 * Action codes used as keys by playAction; 1–4 match the array in loadActionSound, while
	 * ACTION_NONE has no sound, so passing it plays nothing.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CHI = 1;
	public static final int ACTION_PENG = 2;
	public static final int ACTION_GANG = 3;
	public static final int ACTION_HU = 4;

	/**
	 * Sound pool ids keyed by tile value, one map per voice; release nulls both.
	 */
	private Map<Short, Integer> mahManMap = new HashMap<Short, Integer>();
	private Map<Short, Integer> mahWomanMap = new HashMap<Short, Integer>();
	/**
	 * Sound pool ids keyed by action code, one map per voice.
	 */
	private Map<Integer, Integer> actionManMap = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> actionWomanMap = new HashMap<Integer, Integer>();
	private int gameEnd;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文对象
	 */
	public MahSoundManager(Context context) {
		super();
		init(context);
	}

	/**
	 * 加载男声麻将牌音频文件
	 * 
	 * @param context
	 */
	private void loadMahManSound(Context context) {
		short[] tong = { MJDef.MAH_TONG_1, MJDef.MAH_TONG_2, MJDef.MAH_TONG_3,
				MJDef.MAH_TONG_4, MJDef.MAH_TONG_5, MJDef.MAH_TONG_6,
				MJDef.MAH_TONG_7, MJDef.MAH_TONG_8, MJDef.MAH_TONG_9 };
		short[] feng = { MJDef.MAH_DONG_FENG, MJDef.MAH_NAN_FENG,
				MJDef.MAH_XI_FENG, MJDef.MAH_BEI_FENG, MJDef.MAH_HONG_ZHONG,
				MJDef.MAH_FA_CAI, MJDef.MAH_BAI_BAN };

		short mah[][] = { tong, feng };

		// Each raw row pairs by index with the tile row above; the loop length comes from the raw
		// row, so a shorter tile row would be read past its end.
		int raw[][] = {
				{ R.raw.m11, R.raw.m12, R.raw.m13, R.raw.m14, R.raw.m15,
						R.raw.m16, R.raw.m17, R.raw.m18, R.raw.m19 },
				{ R.raw.m41, R.raw.m42, R.raw.m43, R.raw.m44, R.raw.m45,
						R.raw.m46, R.raw.m47 } };

		for (int i = 0; i < raw.length; i++) {
			short[] rowMah = mah[i];
			int[] rowRaw = raw[i];

			for (int j = 0; j < rowRaw.length; j++) {
				// Every sound loads with priority 1; the returned id is what play later receives.
				int sound = soundPool.load(context, rowRaw[j], 1);
				mahManMap.put(rowMah[j], sound);
			}
		}
	}

	/**
	 * 加载女声麻将牌音频文件
	 * 
	 * @param context
	 */
	private void loadMahWomanSound(Context context) {
		short[] tong = { MJDef.MAH_TONG_1, MJDef.MAH_TONG_2, MJDef.MAH_TONG_3,
				MJDef.MAH_TONG_4, MJDef.MAH_TONG_5, MJDef.MAH_TONG_6,
				MJDef.MAH_TONG_7, MJDef.MAH_TONG_8, MJDef.MAH_TONG_9 };
		short[] feng = { MJDef.MAH_DONG_FENG, MJDef.MAH_NAN_FENG,
				MJDef.MAH_XI_FENG, MJDef.MAH_BEI_FENG, MJDef.MAH_HONG_ZHONG,
				MJDef.MAH_FA_CAI, MJDef.MAH_BAI_BAN };

		short[][] mah = { tong, feng };
		int raw[][] = {
				{ R.raw.w11, R.raw.w12, R.raw.w13, R.raw.w14, R.raw.w15,
						R.raw.w16, R.raw.w17, R.raw.w18, R.raw.w19 },
				{ R.raw.w41, R.raw.w42, R.raw.w43, R.raw.w44, R.raw.w45,
						R.raw.w46, R.raw.w47 } };

		for (int i = 0; i < raw.length; i++) {
			short[] rowMah = mah[i];
			int[] rowRaw = raw[i];

			for (int j = 0; j < rowRaw.length; j++) {
				int sound = soundPool.load(context, rowRaw[j], 1);
				mahWomanMap.put(rowMah[j], sound);
			}
		}
	}

	/**
	 * 加载一局结束及吃碰杠胡音频文件
	 * 
	 * @param context
	 */
	private void loadActionSound(Context context) {
		gameEnd = soundPool.load(context, R.raw.game_end, 1);

		// Literal codes equal to ACTION_CHI through ACTION_HU, in the same order as the man and
		// woman arrays.
		int[] actionArray = { 1, 2, 3, 4 };

		int manSound[] = { R.raw.mchi, R.raw.mpeng, R.raw.mgang, R.raw.mhu };
		int womanSound[] = { R.raw.wchi, R.raw.wpeng, R.raw.wgang, R.raw.whu };

		int action, man, woman;
		for (int i = 0; i < actionArray.length; i++) {
			action = actionArray[i];
			man = soundPool.load(context, manSound[i], 1);
			woman = soundPool.load(context, womanSound[i], 1);
			actionManMap.put(action, man);
			actionWomanMap.put(action, woman);
		}
	}

	/**
	 * 加载语音资源
	 */
	@Override
	protected void loadSoundResource(Context context) {
		// Any exception stops the remaining loads and is discarded, so the maps may be only partly
		// filled; the play methods then skip the missing keys.
		try {
			loadMahManSound(context);
			loadMahWomanSound(context);
			loadActionSound(context);
		} catch (Exception e) {

		}
	}

	@Override
	protected void initMediaPlayer(Context context) {
		// MediaPlayer.create returns null when the player cannot be created, hence the check
		// before configuring it.
		backgroundMusicPlayer = MediaPlayer.create(context, R.raw.background_sound);

		if (backgroundMusicPlayer != null) {
			backgroundMusicPlayer.setLooping(true);
			backgroundMusicPlayer.setVolume(soundVol, soundVol);
		}
	}

	/**
	 * 释放资源,如果不再使用该类，请先调用该方法
	 */
	@Override
	protected void release() {
		super.release();

		// Only the tile maps are nulled; playMah checks for null, so it plays nothing after
		// release.
		mahManMap.clear();
		mahWomanMap.clear();

		mahManMap = null;
		mahWomanMap = null;
	}

	/**
	 * 播放麻将牌音效声音
	 * 
	 * @param mah
	 *            麻将牌
	 * @param man
	 *            男女生
	 */
	public void playMah(short mah, boolean man) {
		if (canPlay && !paused) {
			Map<Short, Integer> mahMap = null;

			if (man) {
				mahMap = mahManMap;
			} else {
				mahMap = mahWomanMap;
			}

			// Values the load methods did not register are ignored.
			if (mahMap != null && mahMap.containsKey(mah)) {
				play(mahMap.get(mah));
			}
		}
	}

	/**
	 * 播放吃碰杠胡声音
	 * 
	 * @param action
	 *            动作类型
	 * @param man
	 *            男女生
	 */
	public void playAction(int action, boolean man) {
		if (canPlay && !paused) {
			Map<Integer, Integer> actionMap = null;

			if (man) {
				actionMap = actionManMap;
			} else {
				actionMap = actionWomanMap;
			}

			if (actionMap != null && actionMap.containsKey(action)) {
				play(actionMap.get(action));
			}
		}
	}

	/**
	 * 播放一局结束声音
	 */
	public void playGameEnd() {
		if (canPlay && !paused) {
			play(gameEnd);
		}
	}
}
