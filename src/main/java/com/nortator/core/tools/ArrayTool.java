package com.nortator.core.tools;

public class ArrayTool {

	/**
	 * Reverses the array in place and returns it.
	 */
	public static byte[] reverse(byte[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			byte b = array[i];
			array[i] = array[j];
			array[j] = b;
		}
		return array;
	}
}
