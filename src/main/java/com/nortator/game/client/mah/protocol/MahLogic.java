package com.nortator.game.client.mah.protocol;

/**
 * 麻将牌逻辑工具类
 * 
 */

public class MahLogic {

	/**
	 * 将麻将牌按牌值从小到大排列
	 * 
	 * @param bMah
	 * @param wCount
	 */
	public static void SortMah(short[] bMah, int wCount) {
		// Bubble sort, ascending, over the first wCount entries only; wCount must not exceed the
		// array length. {3,1,2} becomes {1,2,3}.
		for (int i = wCount - 1; i >= 0; i--) {

			for (int j = 0; j < i; j++) {
				if (bMah[j] > bMah[j + 1]) {
					short bTempCard = bMah[j];
					bMah[j] = bMah[j + 1];
					bMah[j + 1] = bTempCard;
				}
			}
		}

	}

	/**
	 * 获取单个牌的张数
	 * 
	 * @param bMah
	 * @param wCount
	 * @param bget
	 * @return
	 */
	public static short getMahCount(short[] bMah, int wCount, short bget) {
		// Counts only within the first wCount entries; 0 if absent.
		short wAll = 0;
		for (int i = 0; i < wCount; i++) {
			if (bMah[i] == bget) {
				wAll++;
			}
		}
		return wAll;
	}
}
