package com.allalin.androidreader.staticlib;

import android.util.Base64;

/**
 * Base64 decoding of the API key and its public key.
 */
public class Base64Util {

	public static byte[] decode(String s) {
		// Input with bad padding throws IllegalArgumentException.
		return Base64.decode(s, Base64.DEFAULT);
	}
}
