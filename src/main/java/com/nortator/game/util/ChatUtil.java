/*
 * Splits a chat string on the "/:" marker into a list mixing text Strings and Integer face
 * resource IDs from Constant.FACE_RES, in message order.
 */
package com.nortator.game.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理聊天内容
 */
public class ChatUtil {
	/**
	 * 解析聊天消息
	 */
	public static List<Object> parseMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			return null;
		}

		List<Object> contents = new ArrayList<Object>();

		if (message.contains("/:")) {
			String[] split = message.split("/:");
			for (int i = 0; i < split.length; i++) {
				String tmp = split[i];
				if (i == 0) {
					// 第一个 "/:" 之前的内容是普通文本
					if (!TextUtils.isEmpty(tmp)) {
						contents.add(tmp);
					}
					continue;
				}
				// A later segment may start with a two-digit index, e.g. "hi/:03there" gives "hi",
				// FACE_RES[3], "there"; an index outside the array is dropped with its two digits,
				// while a segment shorter than two characters or not starting with a number stays
				// whole text.
				if (!TextUtils.isEmpty(tmp)) {
					String text = tmp;
					try {
						String num = tmp.substring(0, 2);
						int n = Integer.parseInt(num);
						if (n >= 0 && n < Constant.FACE_RES.length) {
							int res = Constant.FACE_RES[n];
							contents.add(res);
						}
						text = tmp.substring(2);
					} catch (Exception e) {
						// 无表情前缀，按照普通文本处理
					}
					if (!TextUtils.isEmpty(text)) {
						contents.add(text);
					}
				}
			}
		} else {
			contents.add(message);
		}

		return contents;
	}
}
