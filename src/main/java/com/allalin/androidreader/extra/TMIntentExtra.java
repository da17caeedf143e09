package com.allalin.androidreader.extra;

/**
 * String keys and values for Intent extras. APP_TYPE carries one of the type values listed after
 * it; ActivityLauncher sends MAGAZINE or SINGLE.
 */
public class TMIntentExtra {

    public static final String EXTRA_APP_PATH = "appPath";

    /**
     * Kept for older callers; new code uses EXTRA_APP_PATH.
     */
    @Deprecated
    public static final String EXTRA_VIEWER_APP_FILENAME = "appFilename";

    public static final String APP_TYPE = "appType";
    public static final String MAGAZINE = "magazine";
    public static final String SINGLE = "single";
    public static final String LIBRARY = "library";
    public static final String KIOSK = "kiosk";
    public static final String PREVIEW = "preview";

    public static final String PRODUCT_TITLE = "productTitle";

    public static final String USE_OLD_SCRUBBER = "useOldScrubber";
}
