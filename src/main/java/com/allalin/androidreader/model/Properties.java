/*
 * Answers each setting by looking its key up in the shared ReaderApplication.properties map on
 * every call, so nothing is cached and later changes to the map show at once. Each getter passes
 * its key and default to get, getString or getDouble.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;

/**
 * The reader's settings read from the settings plist (ReaderApplication.properties, filled by
 * Util.readPlist). A missing key gives the default.
 */
public class Properties {
	/** Milliseconds before the scrubber hides itself. */
	public static final int DEFAULT_SCRUBBER_TIMEOUT = 3000;

	public String getAppType() {
		return getString("appType", "");
	}

	public String getProductEdition() {
		return getString("productEdition", "");
	}

	public String getAnalyticsKey() {
		return getString("analyticsKey", "");
	}

	public String getAnalyticsType() {
		return getString("analyticsType", "");
	}

	public boolean getAllowAppRating() {
		Object value = get("allowAppRating");
		// Only a Boolean value counts; a string "true" or a missing key gives false.
		return (value instanceof Boolean) ? (Boolean) value : false;
	}

	public String getScrollerBackground() {
		return getString("scrollerBackground", "000000");
	}

	public Double getScrubberTimout() {
		// With no key, the default 3000 becomes the text "3000.0" and parses back to 3000.0.
		return getDouble("scrubberTimeout", DEFAULT_SCRUBBER_TIMEOUT);
	}

	public String getScrubberActivePageBorderColor() {
		return getString("scrubberActivePageBorderColor", "FFFFFF");
	}

	public double getScrubberActivePageBorderWidth() {
		return getDouble("scrubberActivePageBorderWidth", 0);
	}

	public String getScrubberActivePageLabelColor() {
		return getString("scrubberActivePageLabelColor", "FFFFFF");
	}

	public String getScrubberInactivePageBorderColor() {
		return getString("scrubberInactivePageBorderColor", "000000");
	}

	public double getScrubberInactivePageBorderWidth() {
		return getDouble("scrubberInactivePageBorderWidth", 0);
	}

	public String getShareType() {
		return getString("shareType", "");
	}

	public String getShareTextGooglePlay() {
		return getString("shareTextGooglePlay", "");
	}

	public String getShareTextAmazon() {
		return getString("shareTextAmazon", "");
	}

	private Object get(String key) {
		// A null map, e.g. before the plist is read, makes every getter return its default.
		return (ReaderApplication.properties == null) ? null : ReaderApplication.properties.get(key);
	}

	private String getString(String key, String defaultValue) {
		Object value = get(key);
		// Non-string values are turned into their text, e.g. an Integer 5 gives "5".
		return (value == null) ? defaultValue : String.valueOf(value);
	}

	private Double getDouble(String key, double defaultValue) {
		try {
			return Double.valueOf(getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			// Text that is not a number, e.g. "fast", falls back to the default instead of
			// throwing.
			return defaultValue;
		}
	}
}
