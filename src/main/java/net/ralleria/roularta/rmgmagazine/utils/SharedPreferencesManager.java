/*
 * Stores the app's settings, reading positions, queued network payloads and the signed-in user's
 * session in one private SharedPreferences file, through static get/set pairs that share that
 * file. Every write goes through Editor.apply, so the in-memory value changes at once and a later
 * read in the same process already sees it. List values are kept as Gson JSON strings and updated
 * by reading the whole list, changing it and writing it back. saveUserInfo, loadUserInfo and
 * clearUserInfo copy between these keys and the UserInfo object held by RMGApplication, with dates
 * written by the shared formatter.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewMessage;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;

public class SharedPreferencesManager {

    /**
     * Produces twelve digits (day, month, four-digit year, 24-hour hour, minute), so a date saved
     * and loaded again loses its seconds and milliseconds; it uses the device's default locale and
     * is shared by saveUserInfo and loadUserInfo.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());

    /**
     * Every accessor in this class opens this same file in private mode, so the key strings below
     * share one namespace and two features using the same key would overwrite each other.
     */
    private static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences("net.ralleria.roularta.rmgmagazine", Context.MODE_PRIVATE);
    }

    /**
     * Returns true if the app is being launched for the very first time
     */
    public static boolean isFirstStartup(final Context context) {
        // Defaults to true when the key has never been written; only setFirstStartup stores false,
        // and nothing in this class sets it back to true.
        return getSharedPreferences(context).getBoolean("first_app_start", true);
    }

    /**
     * Marks the first startup of the app as done
     */
    public static void setFirstStartup(final Context context) {
        getSharedPreferences(context).edit().putBoolean("first_app_start", false).apply();
    }

    /**
     * Persists only the Reader's integer code; getMagazinePreference hands back that int, falling
     * back to NOPREF's code when nothing is stored.
     */
    public static void setMagazinePreference(final Context context, final Reader readerPreference) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("magazinePref", readerPreference.getReaderPrefCode());
        editor.apply();
    }

    public static int getMagazinePreference(final Context context) {
        return getSharedPreferences(context).getInt("magazinePref", Reader.NOPREF.getReaderPrefCode());
    }

    public static void setSwipePDFReaderPreference(final Context context, final String viewType) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("swipePDFReader", viewType);
        editor.apply();
    }

    public static String getSwipePDFReaderPreference(final Context context) {
        // A stored "Normal Animated View" is dropped so the read below falls back to "Normal
        // Swiped View"; because apply updates memory immediately, the second getString already
        // sees the removal.
        if (getSharedPreferences(context).getString("swipePDFReader", "Normal Swiped View").equals("Normal Animated View")) {
            final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.remove("swipePDFReader");
            editor.apply();
        }
        // Any other stored value, or no value, is returned as is, with "Normal Swiped View" as the
        // default.
        return getSharedPreferences(context).getString("swipePDFReader", "Normal Swiped View");
    }

    public static void setMagazineDeletePreference(final Context context, final int deletePreference) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("deletePref", deletePreference);
        editor.apply();
    }

    public static int getMagazineDeletePreference(final Context context) {
        // Returns 0 when no delete preference has been saved.
        return getSharedPreferences(context).getInt("deletePref", 0);
    }

    public static boolean shouldShowDeleteWarning(final Context context) {
        // Defaults to false, so the warning appears only after setShouldShowDeleteWarning(true).
        return getSharedPreferences(context).getBoolean("should_show_delete_warning", false);
    }

    public static void setShouldShowDeleteWarning(final Context context, final boolean shouldShow) {
        getSharedPreferences(context).edit().putBoolean("should_show_delete_warning", shouldShow).apply();
    }

    /**
     * Read-modify-write of the whole JSON list: there is no duplicate check, so adding the same
     * message twice stores it twice.
     */
    public static void addShowedWhatsNewMessages(final Context context, WhatsNewMessage message) {
        List<WhatsNewMessage> newMessages =  getShowedWhatsNewMessages(context);
        // getShowedWhatsNewMessages yields null when nothing has been saved yet, so a fresh list
        // is started here.
        if (newMessages == null) {
            newMessages = new ArrayList<>();
        }
        newMessages.add(message);

        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("whatsNewList", new Gson().toJson(newMessages));
        editor.apply();
    }

    public static List<WhatsNewMessage> getShowedWhatsNewMessages(final Context context) {
        Type type = new TypeToken<List<WhatsNewMessage>>(){}.getType();
        // A missing key gives the default "", which Gson parses to null rather than an empty list,
        // so callers must treat null as nothing shown.
        return new Gson().fromJson(getSharedPreferences(context).getString("whatsNewList", ""), type);
    }

    public static int getMagazineBookmark(final Context context, final String identifier) {
        // The key is the identifier with "MAGAZINE" appended, e.g. identifier "abc" reads
        // "abcMAGAZINE"; 0 is both the default and the value meaning no bookmark.
        return getSharedPreferences(context).getInt(identifier + "MAGAZINE", 0);
    }

    public static void setMagazineBookmark(final Context context, final String identifier, final int page) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(identifier + "MAGAZINE", page);
        editor.apply();
    }

    public static boolean isTwixlBookmark(final Context context, final String identifier) {
        // True when either the article or the page is non-zero; a stored article 0 with page 0
        // counts as no bookmark.
        return getTwixlBookmarkArticle(context, identifier) != 0 || getTwixlBookmarkPage(context, identifier) != 0;
    }

    public static boolean isMagazineBookmark(final Context context, final String identifier) {
        // A saved page of 0 reads back the same as no bookmark.
        return getMagazineBookmark(context, identifier) != 0;
    }

    /**
     * Keys are appId plus "TWIXL_ARTICLE" or "TWIXL_PAGE", kept separately from the "MAGAZINE" key
     * of the same identifier.
     */
    public static int getTwixlBookmarkArticle(final Context context, final String appId) {
        return getSharedPreferences(context).getInt(appId + "TWIXL_ARTICLE", 0);
    }

    public static void setTwixlBookmarkArticle(final Context context, final String appId, final int article) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(appId + "TWIXL_ARTICLE", article);
        editor.apply();
    }

    public static int getTwixlBookmarkPage(final Context context, final String appId) {
        return getSharedPreferences(context).getInt(appId + "TWIXL_PAGE", 0);
    }

    public static void setTwixlBookmarkPage(final Context context, final String appId, final int page) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(appId + "TWIXL_PAGE", page);
        editor.apply();
    }

    public static void deleteTwixlBookmark(final Context context, final String appId) {
        // Both keys are removed, so afterwards both getters return 0 and isTwixlBookmark returns
        // false.
        getSharedPreferences(context).edit().remove(appId + "TWIXL_PAGE").apply();
        getSharedPreferences(context).edit().remove(appId + "TWIXL_ARTICLE").apply();
    }

    public static void deleteMagazineBookmark(final Context context, final String identifier) {
        getSharedPreferences(context).edit().remove(identifier + "MAGAZINE").apply();
    }

    public static void setSelligentProfile(final Context context, final String profile) {
        getSharedPreferences(context).edit().putString("profile", profile).apply();
    }

    public static String getSelligentProfile(final Context context) {
        // Returns "" rather than null when no profile has been stored.
        return getSharedPreferences(context).getString("profile", "");
    }

    public static void setSelligentProfileId(final Context context, final String id) {
        getSharedPreferences(context).edit().putString("profileId", id).apply();
    }

    public static String getSelligentProfileId(final Context context) {
        return getSharedPreferences(context).getString("profileId", "");
    }

    /**
     * Queues a request body by appending to the stored JSON list; duplicates are kept, and a null
     * list from an empty store is replaced by a new one.
     */
    public static void addFailedSelligentCall(final Context context, final String body) {
        List<String> calls = getFailedSelligentCalls(context);
        if(calls == null) {
            calls = new ArrayList<>();
        }
        calls.add(body);
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("selligentCalls", new Gson().toJson(calls));
        editor.apply();
    }

    public static List<String> getFailedSelligentCalls(final Context context) {
        Type type = new TypeToken<List<String>>(){}.getType();
        return new Gson().fromJson(getSharedPreferences(context).getString("selligentCalls", ""), type);
    }

    public static void removeFailedSelligentCall(final Context context, final String body) {
        List<String> calls = getFailedSelligentCalls(context);
        // List.remove(Object) drops only the first equal entry, so a body queued twice needs two
        // removals; the remaining list then replaces the stored one.
        calls.remove(body);
        setFailedSelligentCalls(context, calls);
    }

    public static void setFailedSelligentCalls(final Context context, final List<String> calls) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("selligentCalls", new Gson().toJson(calls));
        editor.apply();
    }

    /**
     * Works like addFailedSelligentCall but skips a url already in the list, so each url is stored
     * once, in the order first added.
     */
    public static void addDataWarehouseUrl(final Context context, final String url) {
        List<String> calls = getDataWarehouseUrls(context);
        if(calls == null) {
            calls = new ArrayList<>();
        }

        if(!calls.contains(url)) {
            calls.add(url);
        }
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("DataWarehouse_urls", new Gson().toJson(calls));
        editor.apply();
    }

    public static List<String> getDataWarehouseUrls(final Context context) {
        Type type = new TypeToken<List<String>>(){}.getType();
        return new Gson().fromJson(getSharedPreferences(context).getString("DataWarehouse_urls", ""), type);
    }

    public static void removeDataWarehouseUrl(final Context context, final String body) {
        List<String> calls = getDataWarehouseUrls(context);
        // With nothing stored the list is null and is passed on unchanged; Gson writes it as the
        // JSON text null, which reads back as null again.
        if(calls != null) calls.remove(body);
        setDataWarehouseUrls(context, calls);
    }

    /**
     * Overwrites the whole stored list with the given one.
     */
    public static void setDataWarehouseUrls(final Context context, final List<String> calls) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("DataWarehouse_urls", new Gson().toJson(calls));
        editor.apply();
    }

	public static void setRegio(final Context context, final int regio) {
		final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putInt("kw_regio", regio);
		editor.apply();
	}

	public static int getRegio(final Context context) {
		// Returns 0 when no region has been stored.
		return getSharedPreferences(context).getInt("kw_regio", 0);
	}

    /**
     * Copies every field of RMGApplication's shared userInfo into its own "userinfo_" key;
     * dateOfFetching is expected to be non-null, since SimpleDateFormat.format is called on it
     * directly.
     */
    public static void saveUserInfo(final Context context) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        UserInfo info = RMGApplication.getInstance().userInfo;
        editor.putString("userinfo_accessToken", info.accessToken);
        editor.putString("userinfo_refreshToken", info.refreshToken);
        editor.putString("userinfo_expiresIn", info.expiresIn);
        editor.putString("userinfo_userInfo", info.userInfo);
        editor.putString("userinfo_policyCheckInfo", info.policyCheckInfo);
        editor.putBoolean("userinfo_accessGranted", info.accessGranted);
        editor.putString("userinfo_licenseStatus", info.licenseStatus);
        editor.putString("userinfo_dateOfFetching", formatter.format(info.dateOfFetching));
        editor.putString("userinfo_errorCode", info.errorCode);
        editor.apply();
    }

    public static void loadUserInfo(final Context context) {
        // Overwrites the shared userInfo in place; missing strings come back as "" instead of null
        // and accessGranted as false.
        RMGApplication.getInstance().userInfo.accessToken = getSharedPreferences(context).getString("userinfo_accessToken", "");
        RMGApplication.getInstance().userInfo.refreshToken = getSharedPreferences(context).getString("userinfo_refreshToken", "");
        RMGApplication.getInstance().userInfo.expiresIn = getSharedPreferences(context).getString("userinfo_expiresIn", "");
        RMGApplication.getInstance().userInfo.userInfo = getSharedPreferences(context).getString("userinfo_userInfo", "");
        RMGApplication.getInstance().userInfo.policyCheckInfo = getSharedPreferences(context).getString("userinfo_policyCheckInfo", "");
        RMGApplication.getInstance().userInfo.accessGranted = getSharedPreferences(context).getBoolean("userinfo_accessGranted", false);
        RMGApplication.getInstance().userInfo.licenseStatus = getSharedPreferences(context).getString("userinfo_licenseStatus", "");
        RMGApplication.getInstance().userInfo.errorCode = getSharedPreferences(context).getString("userinfo_errorCode", "");
        // A missing or cleared date key gives "", which parse rejects with ParseException; that is
        // caught and printed, leaving dateOfFetching at whatever value it held before.
        try {
            RMGApplication.getInstance().userInfo.dateOfFetching = formatter.parse(getSharedPreferences(context).getString("userinfo_dateOfFetching", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    /**
     * Editor.putString with null works like remove, so these keys vanish and a later loadUserInfo
     * reads the "" defaults; accessGranted is stored as false rather than removed.
     */
    public static void clearUserInfo(final Context context) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        UserInfo info = RMGApplication.getInstance().userInfo;
        editor.putString("userinfo_accessToken", null);
        editor.putString("userinfo_refreshToken", null);
        editor.putString("userinfo_expiresIn", null);
        editor.putString("userinfo_userInfo", null);
        editor.putString("userinfo_policyCheckInfo", null);
        editor.putBoolean("userinfo_accessGranted", false);
        editor.putString("userinfo_licenseStatus", null);
        editor.putString("userinfo_dateOfFetching", null);
        editor.apply();
    }

    public static int getTextMode(final Context context) {
        return getSharedPreferences(context).getInt("text_mode", 0);
    }

    public static void setTextMode(final Context context, final int textMode) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("text_mode", textMode);
        editor.apply();
    }

    public static float getTextSize(final Context context) {
        // Returns 0f when no text size has been saved.
        return getSharedPreferences(context).getFloat("text_size", 0f);
    }

    public static void setTextSize(final Context context, final float textSize) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putFloat("text_size", textSize);
        editor.apply();
    }

    public static void setNotificationsPreference(final Context context, final boolean allowNotifications) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("notifications", allowNotifications);
        editor.apply();
    }

    public static boolean getNotificationsPreference(final Context context) {
        // Notifications, personalized content and personalized ads all default to true, so they
        // stay enabled until a setter stores false.
        return getSharedPreferences(context).getBoolean("notifications", true);
    }

    public static void setAllowPersonalizedContent(final Context context, final boolean allowPersonalizedContent) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("personalized_content", allowPersonalizedContent);
        editor.apply();
    }

    public static boolean getAllowPersonalizedContent(final Context context) {
        return getSharedPreferences(context).getBoolean("personalized_content", true);
    }

    public static void setAllowPersonalizedAds(final Context context, final boolean allowPersonalizedAds) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("personalized_ads", allowPersonalizedAds);
        editor.apply();
    }

    public static boolean getAllowPersonalizedAds(final Context context) {
        return getSharedPreferences(context).getBoolean("personalized_ads", true);
    }

    public static String getCurrentlyShowedUrl(final Context context) {
        // Unlike the other string getters here, this one defaults to null rather than "".
        return getSharedPreferences(context).getString("showedUrl", null);
    }

    public static void setCurrentlyShowedUrl(final Context context, final String url) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("showedUrl", url);
        editor.apply();
    }

    public static String getSubscriptionNumber(Context context) {
        // Subscription number, zip code and house number each default to "" when never set.
        return getSharedPreferences(context).getString("sub_number", "");
    }

    public static void setSubscriptionNumber(Context context, String subscriptionNumber) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("sub_number", subscriptionNumber);
        editor.apply();
    }

    public static String getZipCode(Context context) {
        return getSharedPreferences(context).getString("zip_code", "");
    }

    public static void setZipCode(Context context, String zipCode) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("zip_code", zipCode);
        editor.apply();
    }

    public static String getHouseNumber(Context context) {
        return getSharedPreferences(context).getString("house_number", "");
    }

    public static void setHouseNumber(Context context, String houseNumber) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("house_number", houseNumber);
        editor.apply();
    }

    public static boolean getOnlyTrackFirebase(Context context) {
        // The key string must stay exactly as spelled, since changing it would make already stored
        // values unreachable.
        return getSharedPreferences(context).getBoolean("only_track_firbease", false);
    }

    public static void setOnlyTrackFirebase(Context context, boolean only_track_firbease) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("only_track_firbease", only_track_firbease);
        editor.apply();
    }
}
