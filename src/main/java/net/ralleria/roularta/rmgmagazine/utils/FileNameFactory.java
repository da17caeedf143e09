package net.ralleria.roularta.rmgmagazine.utils;

import java.util.Locale;

public class FileNameFactory {


	/**
	 * pubKey = publication key, its first two characters start the name
	 * woy = week of year
	 * supplyifoDayAmount = number of the supply day, padded to three digits
	 */
	public static String getFileName(String pubKey, int woy, int supplyifoDayAmount){
		// The key must have at least two characters. For example "KN", week 7 and day 5 give
		// "KNW7_005"; the week number is not padded.
		return pubKey.subSequence(0, 2) + "W"+ woy + "_" + String.format(Locale.US, "%03d", supplyifoDayAmount);
		
	}
	
}
