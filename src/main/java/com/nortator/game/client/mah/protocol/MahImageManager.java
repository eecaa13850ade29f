/*
 * Loads and caches the mahjong tile images: an upright and a lying bitmap for each tong and feng
 * tile value, plus the tile backs, handed out as BitmapDrawables. A single shared instance comes
 * from getInstance and must be filled by init. init computes densities, builds the
 * value-to-resource maps, decodes every tile bitmap and then the backs, in that order. When the
 * screen size calls for rescaling, decoding and drawable creation briefly rewrite the display
 * density. Bitmaps and drawables sit in weakly referenced maps and are rebuilt on demand;
 * clearBitmap recycles them and destroyInstance releases everything.
 */
package com.nortator.game.client.mah.protocol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.mah.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 麻将图片资源管理类
 * 
 */

public class MahImageManager {
	/**
	 * Tag passed to RuntimeData.log by every log call here.
	 */
	private static final String TAG = "MahImageManager";
	/**
	 * Created lazily by getInstance and dropped by destroyInstance; the next getInstance after
	 * that builds a fresh, unreleased object that needs init again.
	 */
	private static MahImageManager instance = null;

	/**
	 * Reference point for upscaling: an 800 px long side maps to high density (240 dpi), and
	 * longer screens get a proportionally higher target density.
	 */
	private static final int BASE_DENSITY = DisplayMetrics.DENSITY_HIGH;
	private static final int BASE_WIDTH = 800;

	/**
	 * Initial capacity for every per-tile map, matching the 9 tong plus 7 feng values registered
	 * in initMapping.
	 */
	private static final int MAH_COUNT = 16;
	/**
	 * Reference point for downscaling: a 320 px long side maps to low density (120 dpi), which is
	 * also the lower clamp for resDensity.
	 */
	private static final int MIN_DENSITY = DisplayMetrics.DENSITY_LOW;
	private static final int MIN_WIDTH = 320;

	private HashMap<Short, String> nameMap = new HashMap<Short, String>(
			MAH_COUNT);
	/**
	 * Tile value to lying-image resource id; its key set decides which values getLieMahDrawable
	 * and getLieMahDrawableForFilter accept.
	 */
	private HashMap<Short, Integer> liedKV = new HashMap<Short, Integer>(
			MAH_COUNT);
	/**
	 * Tile value to upright-image resource id; its key set decides which values
	 * getStandMahDrawable accepts.
	 */
	private HashMap<Short, Integer> standKV = new HashMap<Short, Integer>(
			MAH_COUNT);
	private Resources res;

	/**
	 * deviceDensity is the screen's real dpi, targetDensity the dpi drawables are created at (0
	 * means no rescaling), and resDensity the dpi bitmaps are decoded at, clamped to 120–240.
	 */
	private int deviceDensity;
	private int targetDensity;
	private int resDensity;
	/**
	 * Tile backs built once by loadTmpl and held strongly, outside the weak maps, so clearBitmap
	 * and release leave them set.
	 */
	private BitmapDrawable lieTemplateSmall;
	private BitmapDrawable standTemplate;
	private BitmapDrawable standTemplateWhite;
	private BitmapDrawable lieTemplateBig;

	/**
	 * Held weakly, so the collector may reclaim these bitmaps at any time; getMahDrawable decodes
	 * again when a reference is empty.
	 */
	private HashMap<Short, WeakReference<Bitmap>> liedBitmap = new HashMap<Short, WeakReference<Bitmap>>(
			MAH_COUNT);
	private HashMap<Short, WeakReference<Bitmap>> standBitmap = new HashMap<Short, WeakReference<Bitmap>>(
			MAH_COUNT);

	private HashMap<Short, WeakReference<BitmapDrawable>> liedDrawable = new HashMap<Short, WeakReference<BitmapDrawable>>(
			MAH_COUNT);
	private HashMap<Short, WeakReference<BitmapDrawable>> standDrawable = new HashMap<Short, WeakReference<BitmapDrawable>>(
			MAH_COUNT);
	/**
	 * Tinted lying drawables are cached apart from liedDrawable, so their color filter never
	 * reaches drawables returned by getLieMahDrawable.
	 */
	private HashMap<Short, WeakReference<BitmapDrawable>> cacheFilterMap = new HashMap<Short, WeakReference<BitmapDrawable>>(
			MAH_COUNT);

	/**
	 * Set once by release; the getters check it because release nulls the maps they read.
	 */
	private boolean released;

	/**
	 * 私有构造函数，不建议外部使用
	 */
	private MahImageManager() {

	}

	/**
	 * 释放资源
	 */
	private void release() {
		// The flag turns a second release into a no-op instead of touching maps that are already
		// null.
		if (!released) {

			this.res = null;

			nameMap.clear();
			nameMap = null;

			liedKV.clear();
			liedKV = null;

			standKV.clear();
			standKV = null;

			// Must run before the maps are nulled below, since recycleBitmap and recycleDrawable
			// skip null maps and would then recycle nothing.
			clearBitmap();

			liedDrawable = null;
			standDrawable = null;
			cacheFilterMap = null;

			liedBitmap = null;
			standBitmap = null;

			released = true;
		}
	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static MahImageManager getInstance() {
		if (instance == null) {
			instance = new MahImageManager();
		}

		return instance;
	}

	/**
	 * 销毁实例对象，建议每局游戏结束之后销毁
	 */
	public static void destroyInstance() {
		if (instance != null) {
			instance.release();
		}

		instance = null;
	}

	/**
	 * 加载图片资源，在使用之前务必首先调用此方法
	 * 
	 * @param context
	 */
	public void init(Context context) {
		res = context.getResources();

		// Order matters: initDensity sets the densities loadBitmap and loadTmpl use, and
		// initMapping fills liedKV and standKV, which loadBitmap iterates.
		initDensity();
		initMapping();
		loadBitmap();
		loadTmpl();
	}

	/**
	 * 计算各种资源的适配度
	 */
	private void initDensity() {
		DisplayMetrics metrics = res.getDisplayMetrics();
		this.deviceDensity = metrics.densityDpi;

		// Zero means no rescaling; it stays zero when the long side is from 320 to 800 px
		// inclusive.
		this.targetDensity = 0;

		// Taking the longer side makes the result independent of orientation.
		int realWidth = Math.max(metrics.widthPixels, metrics.heightPixels);

		if (realWidth > BASE_WIDTH) {
			// Example: a 1280 px long side gives 1280 * 240 / 800 = 384, which the next line
			// rounds down to 380.
			this.targetDensity = realWidth * BASE_DENSITY / BASE_WIDTH;
			this.targetDensity = (this.targetDensity / 10) * 10;
		} else if (realWidth < MIN_WIDTH) {
			// Example: a 240 px long side gives 240 * 120 / 320 = 90, already a multiple of ten.
			this.targetDensity = realWidth * MIN_DENSITY / MIN_WIDTH;
			this.targetDensity = (this.targetDensity / 10) * 10;
		}

		// Clamps the device dpi into 120–240, e.g. 320 dpi decodes at 240; rescaling happens only
		// when this clamp changed the value and targetDensity is nonzero.
		resDensity = Math.min(deviceDensity, BASE_DENSITY);
		resDensity = Math.max(resDensity, MIN_DENSITY);
	}

	/**
	 * 建立牌值、牌名、图片等之间的映射关系
	 */
	private void initMapping() {
		// The rows of mah, nameId, liedId and standId pair up by index, and each mah row must be
		// no longer than its resource rows and string array, or the inner loop reads past their
		// ends.
		short mah[][] = {
				{ MJDef.MAH_TONG_1, MJDef.MAH_TONG_2, MJDef.MAH_TONG_3,
						MJDef.MAH_TONG_4, MJDef.MAH_TONG_5, MJDef.MAH_TONG_6,
						MJDef.MAH_TONG_7, MJDef.MAH_TONG_8, MJDef.MAH_TONG_9 },
				{ MJDef.MAH_DONG_FENG, MJDef.MAH_NAN_FENG, MJDef.MAH_XI_FENG,
						MJDef.MAH_BEI_FENG, MJDef.MAH_HONG_ZHONG,
						MJDef.MAH_FA_CAI, MJDef.MAH_BAI_BAN } };

		int nameId[] = { R.array.mj_tong, R.array.mj_feng };

		int liedId[][] = {
				{ R.drawable.lie_tong_1, R.drawable.lie_tong_2,
						R.drawable.lie_tong_3, R.drawable.lie_tong_4,
						R.drawable.lie_tong_5, R.drawable.lie_tong_6,
						R.drawable.lie_tong_7, R.drawable.lie_tong_8,
						R.drawable.lie_tong_9 },
				{ R.drawable.lie_feng_dong, R.drawable.lie_feng_nan,
						R.drawable.lie_feng_xi, R.drawable.lie_feng_bei,
						R.drawable.lie_feng_zhong, R.drawable.lie_feng_fa,
						R.drawable.lie_feng_bai } };

		int standId[][] = {
				{ R.drawable.stand_tong_1, R.drawable.stand_tong_2,
						R.drawable.stand_tong_3, R.drawable.stand_tong_4,
						R.drawable.stand_tong_5, R.drawable.stand_tong_6,
						R.drawable.stand_tong_7, R.drawable.stand_tong_8,
						R.drawable.stand_tong_9 },
				{ R.drawable.stand_feng_dong, R.drawable.stand_feng_nan,
						R.drawable.stand_feng_xi, R.drawable.stand_feng_bei,
						R.drawable.stand_feng_zhong, R.drawable.stand_feng_fa,
						R.drawable.stand_feng_bai } };

		for (int i = 0; i < mah.length; i++) {
			short key[] = mah[i];
			int valueLied[] = liedId[i];
			int valueStand[] = standId[i];
			String[] valueName = res.getStringArray(nameId[i]);

			for (int j = 0; j < key.length; j++) {
				// A value listed twice would keep only its last entry in each map.
				nameMap.put(key[j], valueName[j]);
				liedKV.put(key[j], valueLied[j]);
				standKV.put(key[j], valueStand[j]);
			}
		}
	}

	/**
	 * 根据牌值、解析的位图以及资源id生成BitmapDrawable
	 * 
	 * @param mah
	 * @param map
	 * @param kv
	 * @return
	 */
	private BitmapDrawable getMahDrawable(short mah,
			HashMap<Short, WeakReference<Bitmap>> map,
			HashMap<Short, Integer> kv) {
		// Reuses the cached bitmap for this value if still reachable; a recycled one is dropped
		// and its reference cleared so it is decoded again below.
		Bitmap bitmap = null;
		WeakReference<Bitmap> wr = map.get(mah);
		if (wr != null && wr.get() != null) {
			bitmap = wr.get();

			if (bitmap.isRecycled()) {
				wr.clear();
				bitmap = null;
			}
		}

		BitmapDrawable bitmapDrawable;
		// Same condition as in loadBitmap and loadTmpl: rescale only when the dpi was clamped and
		// the screen size produced a target density.
		if (deviceDensity != resDensity && targetDensity > 0) {
			DisplayMetrics metrics = res.getDisplayMetrics();

			if (bitmap == null) {
				RuntimeData.log(TAG, "decode bitmap:%d", mah);
				// Decoding runs with the metrics at resDensity; kv.get must hold this value, which
				// the public callers check first.
				metrics.densityDpi = resDensity;
				bitmap = BitmapFactory.decodeResource(res, kv.get(mah));
				map.put(mah, new WeakReference<Bitmap>(bitmap));
			}

			// BitmapDrawable takes its target density from res at construction, so building it at
			// targetDensity sizes it for that density; the real value is restored right after for
			// every other user of the metrics.
			metrics.densityDpi = targetDensity;
			bitmapDrawable = new BitmapDrawable(res, bitmap);
			metrics.densityDpi = deviceDensity;
		} else {
			if (bitmap == null) {
				RuntimeData.log(TAG, "decode bitmap:%d", mah);
				bitmap = BitmapFactory.decodeResource(res, kv.get(mah));
				map.put(mah, new WeakReference<Bitmap>(bitmap));
			}
			bitmapDrawable = new BitmapDrawable(res, bitmap);
		}

		return bitmapDrawable;
	}

	/**
	 * 加载麻将位图资源
	 */
	public void loadBitmap() {
		// Decodes at resDensity when rescaling; being weak, these bitmaps may be gone before a
		// drawable is first requested.
		if (deviceDensity != resDensity && targetDensity > 0) {
			DisplayMetrics metrics = res.getDisplayMetrics();
			metrics.densityDpi = resDensity;
		}

		Set<Map.Entry<Short, Integer>> entrys = liedKV.entrySet();
		Iterator<Map.Entry<Short, Integer>> it = entrys.iterator();

		Map.Entry<Short, Integer> entry;
		while (it.hasNext()) {
			entry = it.next();

			Short key = entry.getKey();
			Integer value = entry.getValue();

			Bitmap bitmap = BitmapFactory.decodeResource(res, value);
			WeakReference<Bitmap> wr = new WeakReference<Bitmap>(bitmap);
			liedBitmap.put(key, wr);
		}

		it = standKV.entrySet().iterator();
		while (it.hasNext()) {
			entry = it.next();

			Short key = entry.getKey();
			Integer value = entry.getValue();

			Bitmap bitmap = BitmapFactory.decodeResource(res, value);
			WeakReference<Bitmap> wr = new WeakReference<Bitmap>(bitmap);
			standBitmap.put(key, wr);
		}

		// Restored on both branches, so the metrics read deviceDensity again after this call.
		res.getDisplayMetrics().densityDpi = deviceDensity;
	}

	/**
	 * 加载麻将背景图资源
	 */
	private void loadTmpl() {
		Bitmap liedTemplateSmallBitmap;
		Bitmap liedTemplateBigBitmap;
		Bitmap standTemplateBitmap;
		Bitmap standWhiteBitmap;

		// The backs are wrapped right away, so here the density is moved on to targetDensity
		// before the drawables below are built.
		if (deviceDensity != resDensity && targetDensity > 0) {
			DisplayMetrics metrics = res.getDisplayMetrics();
			metrics.densityDpi = resDensity;

			liedTemplateSmallBitmap = BitmapFactory.decodeResource(res,
					R.drawable.lie_template);
			liedTemplateBigBitmap = BitmapFactory.decodeResource(res,
					R.drawable.lie_template_big);
			standTemplateBitmap = BitmapFactory.decodeResource(res,
					R.drawable.stand_template);
			standWhiteBitmap = BitmapFactory.decodeResource(res,
					R.drawable.stand_template_white);

			metrics.densityDpi = targetDensity;
		} else {
			liedTemplateSmallBitmap = BitmapFactory.decodeResource(res,
					R.drawable.lie_template);
			liedTemplateBigBitmap = BitmapFactory.decodeResource(res,
					R.drawable.lie_template_big);
			standTemplateBitmap = BitmapFactory.decodeResource(res,
					R.drawable.stand_template);
			standWhiteBitmap = BitmapFactory.decodeResource(res,
					R.drawable.stand_template_white);
		}

		lieTemplateSmall = new BitmapDrawable(res, liedTemplateSmallBitmap);
		lieTemplateBig = new BitmapDrawable(res, liedTemplateBigBitmap);
		standTemplate = new BitmapDrawable(res, standTemplateBitmap);
		standTemplateWhite = new BitmapDrawable(res, standWhiteBitmap);

		res.getDisplayMetrics().densityDpi = deviceDensity;
	}

	/**
	 * 回收BitmapDrawable
	 * 
	 * @param map
	 */
	private void recycleDrawable(
			HashMap<Short, WeakReference<BitmapDrawable>> map) {
		// Null maps, as after release, and empty maps are skipped.
		if (map != null && !map.isEmpty()) {
			Collection<WeakReference<BitmapDrawable>> values = map.values();
			Iterator<WeakReference<BitmapDrawable>> it = values.iterator();

			WeakReference<BitmapDrawable> wr;
			BitmapDrawable bitmapDrawable;
			while (it.hasNext()) {
				wr = it.next();

				bitmapDrawable = wr.get();
				if (bitmapDrawable != null) {
					RuntimeData.log(TAG, "recycleDrawable");
					// Removes the drawable's callback so it stops invalidating its host; the
					// bitmaps are recycled separately.
					bitmapDrawable.setCallback(null);
				}
			}

			map.clear();
		}
	}

	/**
	 * 回收Bitmap资源
	 * 
	 * @param map
	 */
	private void recycleBitmap(HashMap<Short, WeakReference<Bitmap>> map) {
		if (map != null && !map.isEmpty()) {
			Collection<WeakReference<Bitmap>> valuesBitmap = map.values();

			Iterator<WeakReference<Bitmap>> it = valuesBitmap.iterator();

			WeakReference<Bitmap> wr;
			Bitmap bitmap;
			while (it.hasNext()) {
				wr = it.next();

				bitmap = wr.get();
				// Clearing the reference first keeps this entry from handing the bitmap out again.
				wr.clear();

				if (bitmap != null && !bitmap.isRecycled()) {
					RuntimeData.log(TAG, "recycleBitmap");
					// Drawables returned earlier wrap these same bitmap objects.
					bitmap.recycle();
				}
			}

			map.clear();
		}
	}

	/**
	 * 回收相关资源，包含Bitmap和BitmapDrawable
	 */
	public void clearBitmap() {
		RuntimeData.log(TAG, "clearBitmap");

		// Drawable callbacks are removed before the bitmaps they wrap are recycled; afterwards the
		// getters rebuild everything from resources on demand.
		recycleDrawable(liedDrawable);
		recycleDrawable(standDrawable);
		recycleDrawable(cacheFilterMap);

		recycleBitmap(liedBitmap);
		recycleBitmap(standBitmap);

		System.gc();
	}

	/**
	 * 获取站立牌的BitmapDrawable，牌值为0时返回牌背
	 * 
	 * @return
	 */
	public BitmapDrawable getStandMahDrawable(short mah) {
		BitmapDrawable bitmapDrawable = null;

		// Value 0 returns the upright back without checking released, so it still works after
		// release.
		if (mah == 0) {
			bitmapDrawable = getStandTemplate();
		} else if (!released && standKV != null) {

			if (!standKV.containsKey(mah)) {
				RuntimeData.log(TAG, "getStandMahDrawable is invalid key:%d",
						mah);
			} else {
				WeakReference<BitmapDrawable> wr = standDrawable.get(mah);

				// An empty reference means the drawable was collected or clearBitmap emptied the
				// cache, so a new one is built and cached.
				if (wr == null || wr.get() == null) {
					bitmapDrawable = getMahDrawable(mah, standBitmap, standKV);
					standDrawable.put(mah,
							new WeakReference<BitmapDrawable>(bitmapDrawable));
				} else {
					bitmapDrawable = wr.get();
				}
			}

		} else {
			RuntimeData.log(TAG, "getStandMahDrawable is released");
		}

		return bitmapDrawable;
	}

	/**
	 * 获取躺着的麻将牌的BitmapDrawable，牌值为0时返回牌背
	 * 
	 * @return
	 */
	public BitmapDrawable getLieMahDrawable(short mah) {
		BitmapDrawable bitmapDrawable = null;

		if (mah == 0) {
			// Value 0 gives the small lying back, also after release.
			bitmapDrawable = getLieTemplateSmall();
		} else if (!released && liedKV != null) {
			if (!liedKV.containsKey(mah)) {
				RuntimeData.log(TAG, "getLieMahDrawable is invalid key:%d", mah);
			} else {
				WeakReference<BitmapDrawable> wr = liedDrawable.get(mah);

				if (wr == null || wr.get() == null) {
					bitmapDrawable = getMahDrawable(mah, liedBitmap, liedKV);
					liedDrawable.put(mah,
							new WeakReference<BitmapDrawable>(bitmapDrawable));
				} else {
					bitmapDrawable = wr.get();
				}
			}
		} else {
			RuntimeData.log(TAG, "getLieMahDrawable is released");
		}

		return bitmapDrawable;
	}

	/**
	 * 获取带红色高亮滤镜的躺着的麻将牌BitmapDrawable对象
	 * 
	 * @param mah
	 * @return
	 */
	public BitmapDrawable getLieMahDrawableForFilter(short mah) {
		BitmapDrawable bitmapDrawable = null;

		if (!released && cacheFilterMap != null) {
			// No special case for 0 here: any value missing from liedKV yields null.
			if (!liedKV.containsKey(mah)) {
				RuntimeData.log(TAG,
						"getLieMahDrawableForFilter is invalid key:%d", mah);
			} else {
				WeakReference<BitmapDrawable> wr = cacheFilterMap.get(mah);

				if (wr == null || wr.get() == null) {
					bitmapDrawable = getMahDrawable(mah, liedBitmap, liedKV);
					// SRC_ATOP with alpha 104 of 255 lays roughly 41% red only over the tile's
					// non-transparent pixels.
					bitmapDrawable.setColorFilter(Color.argb(104, 200, 40, 40),
							PorterDuff.Mode.SRC_ATOP);
					cacheFilterMap
							.put(mah,
									new WeakReference<BitmapDrawable>(
											bitmapDrawable));
				} else {
					bitmapDrawable = wr.get();
				}

			}
		}

		return bitmapDrawable;
	}

	/**
	 * 获取躺着的牌背BitmapDrawable
	 * 
	 * @return
	 */
	public BitmapDrawable getLieTemplateSmall() {
		return lieTemplateSmall;
	}

	public BitmapDrawable getLieTemplateBig() {
		return lieTemplateBig;
	}

	/**
	 * 获取站立牌的牌背BitmapDrawable
	 * 
	 * @return
	 */
	public BitmapDrawable getStandTemplate() {
		return standTemplate;
	}

	/**
	 * 获取站立牌的白板BitmapDrawable
	 * 
	 * @return
	 */
	public BitmapDrawable getStandTemplateWhite() {
		return standTemplateWhite;
	}

	/**
	 * 获取牌名，未找到时返回null
	 * 
	 * @param mah
	 * @return
	 */
	public String getMahName(short mah) {
		// Null both after release and for unknown values, and either case is logged.
		String name = released ? null : nameMap.get(mah);

		if (name == null) {
			RuntimeData.log(TAG, "getMahName is null:%d", mah);
		}

		return name;
	}

	/**
	 * Maps die faces 1–6 to drawable ids, e.g. 4 gives dice_4; static, so it needs no init, and
	 * any other value gives 0 plus a log entry.
	 */
	public static int getDiceResId(short dice) {
		int resId = 0;

		switch (dice) {
		case (1):
			resId = R.drawable.dice_1;
			break;

		case (2):
			resId = R.drawable.dice_2;
			break;

		case (3):
			resId = R.drawable.dice_3;
			break;

		case (4):
			resId = R.drawable.dice_4;
			break;

		case (5):
			resId = R.drawable.dice_5;
			break;

		case (6):
			resId = R.drawable.dice_6;
			break;
		default: {
			RuntimeData.log(TAG, "invalid dice data:%d", dice);
		}
			break;
		}

		return resId;
	}

}
