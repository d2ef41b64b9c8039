package com.drarorel.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class CustomBase64 {

	/**
	 * Standard Base64 to a UTF-8 string; null when the text is null or not Base64.
	 */
	public static String decodeToString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
