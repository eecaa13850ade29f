/*
 * Keeps a static, lazily built list of score levels read from the "content" array of online
 * resource 3, sorted by start score. getGameLevelInfo and getNextLevelInfo scan that list for the
 * range holding a score. release drops the cache so the next call rebuilds it from the resource.
 */
package com.nortator.game.client;

import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.bean.GameLevelBean;
import com.nortator.game.client.resource.OnlineResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameLevel {
	private static ArrayList<GameLevelBean> gameLevelList;
	
	private static ArrayList<GameLevelBean> getGameLevels() {
		// An empty cache is treated like a missing one, so when the configuration is absent every
		// call tries the load again.
		if (gameLevelList == null || gameLevelList.isEmpty()) {
			// 3: 在线资源中的等级配置
			JSONObject jsonObj = OnlineResource.getInstance().getJsonObject(3);
			if (jsonObj != null) {
				JSONArray jsonArray = JSONGetUtil.getJSONArrayValue(jsonObj, "content");
				if (jsonArray != null && jsonArray.length() > 0) {
					int count = jsonArray.length();
					ArrayList<GameLevelBean> result = new ArrayList<GameLevelBean>(count);
					int index = 0;
					for (int i = 0; i < count; i++) {
						JSONObject temp = jsonArray.optJSONObject(i);
						if (temp != null) {
							if (temp.length() == 0) continue;
							GameLevelBean bean = GameLevelBean.create(temp);
							if (bean == null) continue;
							// index follows JSON order over the accepted entries and is set before
							// sorting, so it need not match the sorted position.
							bean.index = index;
							index++;
							result.add(bean);
						}
					}
					Collections.sort(result, new Comparator<GameLevelBean>() {
						@Override
						public int compare(GameLevelBean lhs, GameLevelBean rhs) {
							// Sorts by ascending start score.
							return lhs.start - rhs.start;
						}
					});
					gameLevelList = result;
				}
			}
		}
		if (gameLevelList == null) {
			// An empty list is stored when nothing loaded, so callers never receive null.
			gameLevelList = new ArrayList<GameLevelBean>(0);
		}
		return gameLevelList;
	}

	public static void release() {
		if (gameLevelList != null) {
			gameLevelList.clear();
		}
		gameLevelList = null;
	}
	
	public static GameLevelBean getGameLevelInfo(int score) {
		ArrayList<GameLevelBean> levels = getGameLevels();
		for (GameLevelBean bean : levels) {
			// Both bounds are inclusive, and the first match in start order wins; with ranges 0–99
			// and 100–199, a score of 100 returns the second.
			if (score >= bean.start && score <= bean.end) {
				return bean;
			}
		}
		return null;
	}
	
	public static GameLevelBean getNextLevelInfo(int score) {
		boolean find = false;
		ArrayList<GameLevelBean> levels = getGameLevels();
		for (GameLevelBean bean : levels) {
			// Returns the entry after the matching one. With ranges 0–99 and 100–199, a score of
			// 50 gives 100–199, while 150 or an unmatched score gives null.
			if (find) return bean;
			if (score >= bean.start && score <= bean.end) {
				find = true;
			}
		}
		return null;
	}
	
	public static int getLevelCount() {
		ArrayList<GameLevelBean> levels = getGameLevels();
		return levels != null ? levels.size() : 0;
	}
}
