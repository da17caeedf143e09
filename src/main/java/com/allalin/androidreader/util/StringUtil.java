package com.allalin.androidreader.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * String helpers of the reader.
 */
public class StringUtil {

	public static boolean isInteger(String s) {
		try {
			// Null, surrounding spaces such as " 3" and values beyond the int range all give
			// false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A name as it appears in a link: lower case, accents dropped, each run of other characters
	 * than letters and digits replaced by one "-", e.g. "Hello World!" gives "hello-world".
	 */
	public static String slug(String s) {
		String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Locale.US keeps lower-casing the same on every device. A name made only of non-Latin
		// letters gives "".
		return plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	/**
	 * A path without the dots that hide its folders, e.g. ".LV/pdf/x" gives "LV/pdf/x".
	 */
	public static String removeHiddenInfo(String path) {
		// Only the leading dots of each path segment go, so "a/..b" gives "a/b".
		return path.replaceAll("(^|/)\\.+", "$1");
	}
}
