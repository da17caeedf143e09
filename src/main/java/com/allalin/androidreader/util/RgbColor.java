package com.allalin.androidreader.util;

/**
 * Colour helpers for hex colours "RRGGBB".
 */
public class RgbColor {

	/**
	 * Black ("000000") on light colours, white ("FFFFFF") on dark ones.
	 */
	public static String getContrastingColorFor(String color) {
		String hex = color.startsWith("#") ? color.substring(1) : color;
		// A "#" prefix is accepted. Non-hex text throws NumberFormatException.
		int rgb = Integer.parseInt(hex, 16);
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		// The result ranges from 0 to 255. For example, pure red gives about 76, so the
		// contrasting colour is white.
		double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
		return luminance > 150 ? "000000" : "FFFFFF";
	}
}
