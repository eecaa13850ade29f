/*
 * Provides the VIP level table through static lookups. On first use it reads the "content" array
 * of OnlineResource entry 4, builds a VipLevelBean from each non-empty object, sorts the beans by
 * start and caches the list. getVipLevelInfo returns the level whose inclusive start–end range
 * contains a point count, and getNextLevelInfo returns the level that follows it. release drops
 * the cache and the instance, so the next lookup loads the table again.
 */
package com.nortator.game.client;

import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.client.resource.OnlineResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * vip机制描述
 * 
 */
public class VipLevel {

	public static final int VIP_TYPE_V = 1;
	public static final int VIP_TYPE_D = 2;
	public static final int VIP_TYPE_C = 3;
	public static final int VIP_TYPE_NULL = 0;

	private static VipLevel instance;

	private ArrayList<VipLevelBean> vipLevelList = new ArrayList<VipLevelBean>(
			0);

	private VipLevel() {
	}

	private static VipLevel getInstance() {
		if (instance == null) {
			instance = new VipLevel();
		}

		return instance;
	}

	/**
	 * 加载vip资源
	 */
	private void loadResource() {
		// Loads only while the list is empty, so a missing resource or an array with no valid
		// beans leaves it empty and the next lookup tries again.
		if (vipLevelList != null && vipLevelList.isEmpty()) {
			JSONObject jsonObj = OnlineResource.getInstance().getJsonObject(4);

			if (jsonObj != null) {
				JSONArray array = JSONGetUtil.getJSONArrayValue(jsonObj,
						"content");
				if (array != null && array.length() > 0) {
					int len = array.length();
					ArrayList<VipLevelBean> vipLevelTmpList = new ArrayList<VipLevelBean>(
							len);
					for (int i = 0; i < len; i++) {
						JSONObject vipJsonObj = array.optJSONObject(i);
						if (vipJsonObj != null && vipJsonObj.length() != 0) {
							VipLevelBean vipLevelBean = VipLevelBean
									.create(vipJsonObj);
							if (vipLevelBean != null) {
								vipLevelTmpList.add(vipLevelBean);
							}
						}
					}
					// Sorts by ascending start; for example, starts 100, 0, 500 become 0, 100,
					// 500, which both lookups rely on for their order.
					Collections.sort(vipLevelTmpList,
							new Comparator<VipLevelBean>() {
								@Override
								public int compare(VipLevelBean bean0,
										VipLevelBean bean1) {
									return bean0.start - bean1.start;
								}
							});
					// The shared list is replaced only after the temporary list is fully built and
					// sorted.
					vipLevelList = vipLevelTmpList;
				}
			}
		}
	}

	private static ArrayList<VipLevelBean> getVipLevels() {
		VipLevel levelManager = getInstance();

		levelManager.loadResource();

		ArrayList<VipLevelBean> list = levelManager.vipLevelList;
		// Lookups always get a list to iterate, never null.
		if (list == null) {
			list = new ArrayList<VipLevelBean>(0);
		}
		return list;
	}

	public static void release() {
		if (instance != null && instance.vipLevelList != null) {
			instance.vipLevelList.clear();
			instance.vipLevelList = null;
		}

		instance = null;
	}

	public static VipLevelBean getVipLevelInfo(int points) {
		ArrayList<VipLevelBean> levels = getVipLevels();

		VipLevelBean currentLevelInfo = null;

		for (VipLevelBean levelInfo : levels) {
			// Returns the first match in start order, or null when no range covers the points. For
			// example, with levels 0–99 and 100–499, 150 gives the second.
			if (points >= levelInfo.start && points <= levelInfo.end) {
				currentLevelInfo = levelInfo;
				break;
			}
		}
		return currentLevelInfo;

	}

	public static VipLevelBean getNextLevelInfo(int points) {
		boolean isCurrLevelInfo = false;
		VipLevelBean nextLevelInfo = null;
		ArrayList<VipLevelBean> levels = getVipLevels();

		for (VipLevelBean levelInfo : levels) {
			// Returns the level right after the matching one, or null when the match is the last
			// level or nothing matched. For example, 150 with three levels gives the third.
			if (isCurrLevelInfo) {
				nextLevelInfo = levelInfo;
				break;
			}

			if (points >= levelInfo.start && points <= levelInfo.end) {
				isCurrLevelInfo = true;
			}
		}
		return nextLevelInfo;
	}

}
