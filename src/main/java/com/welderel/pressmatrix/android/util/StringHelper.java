package com.welderel.pressmatrix.android.util;

import android.text.TextUtils;

/**
 * String utilities
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * @return true when the text is null or has length 0
	 */
	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text);
	}
}
