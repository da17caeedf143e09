/*
 * Formats byte counts as one-decimal sizes with a unit letter.
 */
package com.allalin.androidreader.util;

import java.io.File;
import java.util.zip.ZipEntry;

public class FileUtil {

	public static String formatFileSize(ZipEntry ze) {
		return formatFileSize(ze.getCompressedSize());
	}

	public static String formatFileSize(File file) {
		return formatFileSize(file.length());
	}

	public static String formatFileSize(long v) {
		int u = 0;
		// 5,000,000 shifts once to 4882, steps to 'M' and prints "4.8 MB".
		for (; v > 1024 * 1024; v >>= 10) {
			u++;
		}
		if (v > 1024) {
			u++;
		}
		return String.format("%.1f %cB", (float) v / 1024, " kMGTPE".charAt(u));
	}
}
