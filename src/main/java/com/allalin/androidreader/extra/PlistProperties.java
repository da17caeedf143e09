/*
 * Typed, read-only access to the app's configuration map in ReaderApplication.properties, plus a
 * push token held in memory. Every getter goes through has and get: getString gives "" for a
 * missing key, getInt parses a stored string and getBool expects a stored Boolean. Many getters
 * add defaults or chain fallbacks, first a device-specific key, then a generic key, then another
 * getter. While the map is null, every lookup falls back to its default.
 */
package com.allalin.androidreader.extra;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.util.RgbColor;

import java.util.regex.Pattern;

public class PlistProperties {
    public static String getAppKey() {
        return getString("proAppKey");
    }

    public static String getPublicKey() {
        return getString("androidPublicKey");
    }

    public static String getProjectId() {
        return getString("android_project_id");
    }

    public static int getInfoPageHeightLandscape() {
        // Tablets read proInfoCellHeightAndroid and phones proInfoCellHeightPhone; both fall back
        // to proInfoCellHeight and then to 0.
        if (ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet)) {
            return getInt("proInfoCellHeightAndroid", getInt("proInfoCellHeight", 0));
        } else {
            return getInt("proInfoCellHeightPhone", getInt("proInfoCellHeight", 0));
        }
    }

    public static int getInfoPageHeightPortrait() {
        if (ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet)) {
            // Portrait heights fall back to the generic portrait key and then to the landscape
            // height, so setting only the landscape value covers both orientations.
            return getInt("proInfoCellHeightPortraitAndroid", getInt("proInfoCellHeightPortrait", getInfoPageHeightLandscape()));
        } else {
            return getInt("proInfoCellHeightPortraitPhone", getInt("proInfoCellHeightPortrait", getInfoPageHeightLandscape()));
        }
    }

    public static String getInfoButtonTitle() {
        return getString("proInfoButtonTitle");
    }

    public static String getAppVersion() {
        return getString("appVersion");
    }

    public static String getTwixlPublisherVersion() {
        return getString("twixlPublisherVersion");
    }

    public static String getTwixlPublisherBuild() {
        return getString("twixlPublisherBuild");
    }

    public static String getEntitlementsUrl() {
        return getString("entitlementsUrl");
    }

    public static String getEntitlementsUrlStyle() {
        String style = getString("entitlementsUrlStyle");
        // A missing style defaults to "query".
        if (style.isEmpty()) {
            style = "query";
        }
        return style;
    }

    public static boolean isEntitlementsRequired() {
        String entitlementsUrl = getEntitlementsUrl();
        // Entitlements are never required without a configured URL, whatever entitlementsRequired
        // says.
        if (entitlementsUrl == null || entitlementsUrl.isEmpty()) {
            return false;
        }
        return getBool("entitlementsRequired", false);
    }

    public static boolean isEntitlementsAutoLogout() {
        return getBool("entitlementsAutoLogout", false);
    }

    public static String getEntitlementsButtonTitle() {
        return getString("entitlementsButtonTitle");
    }

    public static String getEntitlementsButtonLogoutTitle() {
        String buttonTitle = getString("entitlementsButtonLogoutTitle");

        // With no separate logout title, the login button title is reused.
        if (buttonTitle.isEmpty()) {
            return getEntitlementsButtonTitle();
        }

        return buttonTitle;
    }

    public static String getNavigationBarBackgroundColor() {
        String bgColor = getString("navigationBarBackgroundColor");

        if (bgColor.isEmpty()) {
            // Colours are hex strings without a leading '#'.
            bgColor = "57585B";
        }

        return bgColor;
    }

    public static String getNavigationBarForegroundColor() {
        String fgColor = getString("navigationBarForegroundColor");

        if (fgColor.isEmpty()) {
            // With no foreground set, it is derived from the background, including the default
            // background.
            fgColor = RgbColor.getContrastingColorFor(getNavigationBarBackgroundColor());
        }

        return fgColor;
    }

    public static String getStoreTextColor() {
        String color = getString("storeTextColor");

        if (color.isEmpty()) {
            color = "000000";
        }

        return color;
    }

    public static String getProPlatformType() {
        String platform = getString("proPlatformType");

        if (platform.isEmpty()) {
            platform = "Production";
        }

        return platform;
    }

    public static String getProPlatformURL() {
        String baseURL = getString("proPlatformUrl");

        // A trailing slash is appended when missing, so callers can concatenate relative API paths
        // directly.
        if (!baseURL.isEmpty() && !baseURL.endsWith("/")) {
            baseURL = baseURL + "/";
        }

        // If no platform URL is configured, default to the production URL
        if (baseURL.isEmpty()) {
            // An unset or empty setting falls back to the production base URL.
            baseURL = "https://platform.allalin.com/api/1/";
        }

        return baseURL;
    }

    public static int getInactivityTimeoutInSeconds() {
        // -1 means unset; PublicationRootView treats any non-positive value as disabled.
        return getInt("inactivityTimeoutInSeconds", -1);
    }

    public static String getInactivityAction() {
        return getString("inactivityAction");
    }

    public static int getAssetFileCount() {
        return getInt("assetsFileCount", -1);
    }

    public static String getLocalyticsKey() {
        return getString("localyticsKeyAndroid");
    }

    public static String getBuildType() {
        return getString("twixlAndroidType");
    }

    private static boolean has(String key) {
        // False while the properties map is not loaded, which sends every getter to its default.
        return (ReaderApplication.properties != null && ReaderApplication.properties.containsKey(key));
    }

    private static Object get(String key) {
        if (ReaderApplication.properties != null) {
            return ReaderApplication.properties.get(key);
        }
        return null;
    }

    private static String getString(String key) {
        // A present value must be a String; an unset key yields "".
        return (has(key) ? (String) get(key) : "");
    }

    private static int getInt(String key, int defaultValue) {
        // Integers are stored as strings and parsed here, so a non-numeric value makes parseInt
        // throw to the caller.
        return (has(key) ? Integer.parseInt((String) get(key)) : defaultValue);
    }

    private static boolean getBool(String key, boolean defaultValue) {
        // Booleans are stored as Boolean objects and unboxed directly.
        return (has(key) ? (Boolean) get(key) : defaultValue);
    }

    /**
     * Packs major and minor into one comparable int: "5.2-RC1" becomes "5.2", then 5000 and 2000,
     * formatted as "5000" + "2000", giving 50002000. With fewer than two parts it uses 1.0, giving
     * 10000000.
     */
    public static int twixlVersionAsInt() {
        String version = getTwixlPublisherVersion();

        // remove stuff like "-RC1" after the "numbers"
        version = version.split("-")[0];
        // split takes a regex, so the dot is quoted; an unquoted "." would match every character.
        String[] str = version.split(Pattern.quote("."));

        if (str.length < 2) {
            str = new String[]{"1", "0"};
        }

        String major = String.valueOf(Integer.parseInt(str[0]) * 1000);
        String minor = String.valueOf(Integer.parseInt(str[1]) * 1000);
        version = String.format("%04d" + "%04d", Integer.parseInt(major), Integer.parseInt(minor));

        return Integer.parseInt(version);
    }

    public static String getServerUrl() {
        return getProPlatformURL();
    }

    /**
     * Set at runtime and never read from the map; null until setPushToken is called.
     */
    private static String pushToken;

    public static String getPushToken() {
        return pushToken;
    }

    public static void setPushToken(String pushToken) {
        PlistProperties.pushToken = pushToken;
    }

    public static String getTwixlUuid() {
        // Returns a fixed identifier, not a configured value.
        return "C39320802F864F28A704D1AE7D2D80C8";
    }

    public static boolean showInteractiveElements() {
        return getBool("showInteractiveElements", false);
    }

    public static boolean extentedLogging() {
        // Reads the extendedLogging key and defaults to false.
        return getBool("extendedLogging", false);
    }
}
