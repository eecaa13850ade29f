package com.nortator.game.util;

import com.nortator.R;

/**
 * 常量
 */
public class Constant {
	/**
	 * 聊天表情，"/:NN" 中的 NN 是这里的下标
	 */
	public static final int[] FACE_RES = { R.drawable.face_00, R.drawable.face_01, R.drawable.face_02,
			R.drawable.face_03, R.drawable.face_04, R.drawable.face_05, R.drawable.face_06, R.drawable.face_07 };
}
