/*
 * Reports reader activity two ways: as local broadcasts with action "tm-analytics" for in-app
 * listeners, and as Google Analytics screen views and activity start/stop reports when an
 * analytics key is configured. All state is static and shared by every caller. initAnalytics must
 * run first, because it stores the Activity that every broadcast and the GoogleAnalytics instance
 * need; until then broadcasts are dropped. The GoogleAnalytics instance and its tracker are each
 * created once, lazily, and reused. Library-type apps still get session broadcasts from the start
 * and stop methods, but send no Google screen views and no activity start/stop reports.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.StringUtil;

public class Analytics {
    public static final String SESSION_START = "session_start";
    public static final String SESSION_END = "session_end";
    public static final String ORIENTATION = "orientation";
    public static final String PUBLICATION_NAME = "publication_name";
    public static final String ARTICLE_NAME = "article_name";
    public static final String ASSET = "asset";
    public static final String PAGE_NUMBER = "page_number";
    public static final String VIEW_TYPE = "view_type";
    public static final String ISSUE_IDENTIFIER = "issue_identifier";
    public static final String TM_ANALYTICS_SCHEME = "tm-analytics";
    public static final String TRACKING_TYPE = "tracking_type";
    public static final String TRACKING_TRACK_SESSION = "track_session";
    public static final String TRACKING_TRACK_VIEW = "track_view";
    public static final String SESSION_STATUS = "session_status"; // allowed values: session_start/session_end
    public static final String GOOGLE_ANALYTICS = "Google";
    /**
     * Configuration read by every method for the analytics key and type.
     */
    private static final Properties properties = new Properties();
    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleTracker;
    /**
     * Set only by initAnalytics and null before it runs; used as the context for broadcasts and
     * for creating the GoogleAnalytics instance.
     */
    private static Activity mActivity;

    public static void initAnalytics(final Activity activity) {
        TMLog.ed(Analytics.class,"initAnalytics");
        mActivity = activity;
        // Google setup happens only when the key is non-empty and the type is exactly "Google";
        // any other type leaves the tracker unset here.
        if (properties.getAnalyticsKey() != null && !properties.getAnalyticsKey().isEmpty()) {
            if (properties.getAnalyticsType().equals("Google")) {
                initGoogleAnalyticsInstance();
                initGoogleTracker();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    TMLog.e(Analytics.class,e);
                }
                // Falls back to 1 when the package lookup failed, so versionCode 42 gives "v 42"
                // and a failed lookup gives "v 1".
                int version = packageInfo == null ? 1 : packageInfo.versionCode;
                googleTracker.set("Application Version", "v " + version);
                int appname = R.string.app_name;
                String applicationName = mActivity.getResources().getString(appname);
                googleTracker.set("Application Name", applicationName);
            }
        }
    }

    /**
     * Sends only the broadcast, with no key check and no Google hit; the page number doubles as
     * the article name, so page 7 gives article_name "7" and page_number 7.
     */
    public static void trackPdfPageView(String issueIdentifier,int page,boolean isPortrait,String pubname){
        String orientation = isPortrait ? "portrait" : "landscape";
        Intent intent = new Intent(TM_ANALYTICS_SCHEME);
        intent.putExtra(TRACKING_TYPE, TRACKING_TRACK_VIEW);
        intent.putExtra(VIEW_TYPE, ViewType.PAGE.get());
        intent.putExtra(PUBLICATION_NAME, pubname);
        intent.putExtra(ARTICLE_NAME, String.valueOf(page));
        intent.putExtra(ORIENTATION, orientation);
        intent.putExtra(PAGE_NUMBER, page);
        intent.putExtra(ISSUE_IDENTIFIER, issueIdentifier);
        if (mActivity != null) {
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    }

    public static void trackPageView(boolean isPage,String[] assetNames) {
        TMLog.ed(Analytics.class,"trackPageView");
        // With no key, neither the Google hit nor the broadcast is sent.
        if (null == properties.getAnalyticsKey() || properties.getAnalyticsKey().isEmpty()) {
            return;
        }
        // Reads the reader activity's static state; currentArticle must be a valid index into its
        // article list.
        String orientation = TwixlReaderAndroidActivity.isPortrait ? "portrait" : "landscape";
        // Any asset name wins over isPage: assets {"img"} give ASSET even when isPage is true, and
        // an empty array picks PAGE or ARTICLE.
        ViewType viewType = (0 < assetNames.length) ? ViewType.ASSET : (isPage ? ViewType.PAGE : ViewType.ARTICLE);
        String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();
        String articleName = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName();
        // Horizontal-only publications drop the last five characters of the article name, so the
        // name needs at least five characters.
        if (TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly()) articleName = articleName.substring(0, articleName.length() - 5);
        int page = ReaderApplication.getCurrentPagePosition();
        // For publication "Mag", article "Intro", portrait, page 3 and assets {"img","vid"} this
        // is "/Mag/Intro/portrait/3/img/vid"; with no assets it ends at "/3".
        String hierarchicalPath = "/" + publicationName + "/" + articleName + "/" + orientation + "/" + page + getAssetLogString(assetNames, true);
        logEventToThirdPartyAnalytics(hierarchicalPath, properties.getAnalyticsType());
        Intent intent = new Intent(TM_ANALYTICS_SCHEME);
        intent.putExtra(TRACKING_TYPE, TRACKING_TRACK_VIEW);
        intent.putExtra(VIEW_TYPE, viewType.get());
        intent.putExtra(PUBLICATION_NAME, publicationName);
        intent.putExtra(ARTICLE_NAME, articleName);
        intent.putExtra(ORIENTATION, orientation);
        intent.putExtra(PAGE_NUMBER, page);
        // Flat form of the asset names: {"img","vid"} becomes "img.vid", and no assets give "".
        intent.putExtra(ASSET, getAssetLogString(assetNames, false));
        // Issue identifier is the current subPath with "/publication/" removed, then passed
        // through StringUtil.removeHiddenInfo.
        String issueIdentifier = StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", ""));
        intent.putExtra(ISSUE_IDENTIFIER, issueIdentifier);
        if (mActivity != null) {
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    }

    /**
     * Hierarchical form returns "" for no assets, otherwise a leading "/" plus the "/"-joined
     * names; the flat form has no prefix and joins with ".".
     */
    private static String getAssetLogString(String[] assetNames, boolean isHierarchicalPath) {
        TMLog.ed(Analytics.class,"getAssetLogString");
        if (isHierarchicalPath) {
            return assetNames.length == 0 ? "" : assembleAssetLogstring(assetNames, "/", "/");
        } else {
            return assembleAssetLogstring(assetNames, "", ".");
        }
    }

    /**
     * Starts from the given prefix and appends each name followed by the delimiter, except after
     * the last, so ("/", "/") on {"a","b"} yields "/a/b".
     */
    private static String assembleAssetLogstring(String[] assetNames, String out, String delimiter) {
        TMLog.ed(Analytics.class,"assembleAssetLogstring");
        for (int i = 0; i < assetNames.length; ++i) {
            out = out + assetNames[i] + ((i == assetNames.length - 1) ? "" : delimiter);
        }
        return out;
    }

    private static void logEventToThirdPartyAnalytics(String path, String analyticsType) {
        TMLog.ed(Analytics.class,"logEventToThirdPartyAnalytics");
        if (null != ReaderApplication.appType && ReaderApplication.appType == Publication.Type.library) {
            return;
        }

        // The tracker is created on first use; this needs the GoogleAnalytics instance already set
        // by initAnalytics or onStart.
        if (!TextUtils.isEmpty(properties.getAnalyticsKey())) {
            TMLog.i(Analytics.class,"Google Screen View: " + path);
            initGoogleTracker();
            googleTracker.setScreenName(path);
            googleTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    private static void initGoogleTracker() {
        TMLog.ed(Analytics.class,"initGoogleTracker");
        if (null == googleTracker) {
            googleTracker = googleAnalytics.newTracker(properties.getAnalyticsKey());
        }
    }

    /**
     * Session broadcasts carry track_session, session_start or session_end, and the issue
     * identifier; nothing is sent without a stored Activity.
     */
    private static void sendPlatformSessionBroadcast(boolean isStart, String issueIdentifier) {
        TMLog.ed(Analytics.class,"sendPlatformSessionBroadcast");
        if (mActivity == null) return;
        Intent intent = new Intent(Analytics.TM_ANALYTICS_SCHEME);
        intent.putExtra(Analytics.TRACKING_TYPE, Analytics.TRACKING_TRACK_SESSION);
        intent.putExtra(Analytics.SESSION_STATUS, isStart ? Analytics.SESSION_START : Analytics.SESSION_END);
        intent.putExtra(Analytics.ISSUE_IDENTIFIER, issueIdentifier);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    public static void onPause() {

    }

    public static void onResume() {

    }

    /**
     * The end-of-session broadcast goes out before the library check, so library apps still get
     * it; Google is told of the stop and pending local hits are dispatched only if the instance
     * already exists.
     */
    public static void onStop() {
        TMLog.ed(Analytics.class,"onStop");
        String issueIdentifier = StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", ""));
        sendPlatformSessionBroadcast(false, issueIdentifier);
        if (ReaderApplication.appType == Publication.Type.library) return;
        if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            if (googleAnalytics != null) {
                googleAnalytics.reportActivityStop(mActivity);
                googleAnalytics.dispatchLocalHits();
            }
        }
    }
    /**
     * Same as onStop, except the caller supplies the issue identifier instead of it being derived
     * from subPath.
     */
    public static void onPdfStop(String issueIdentifier) {
        TMLog.ed(Analytics.class,"onStop");
        sendPlatformSessionBroadcast(false, issueIdentifier);
        if (ReaderApplication.appType == Publication.Type.library) return;
        if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            if (googleAnalytics != null) {
                googleAnalytics.reportActivityStop(mActivity);
                googleAnalytics.dispatchLocalHits();
            }
        }
    }

    /**
     * Unlike onStop, this creates the GoogleAnalytics instance when missing before reporting the
     * start and dispatching local hits.
     */
    public static void onStart() {
        TMLog.ed(Analytics.class,"onStart");
        String issueIdentifier = StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", ""));
        sendPlatformSessionBroadcast(true, issueIdentifier);
        if (ReaderApplication.appType == Publication.Type.library) return;
        if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            initGoogleAnalyticsInstance();
            googleAnalytics.reportActivityStart(mActivity);
            googleAnalytics.dispatchLocalHits();
        }
    }
    public static void onPdfStart(String issueIdentifier) {
        TMLog.ed(Analytics.class,"onStart");
        sendPlatformSessionBroadcast(true, issueIdentifier);
        if (ReaderApplication.appType == Publication.Type.library) return;
        if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            initGoogleAnalyticsInstance();
            googleAnalytics.reportActivityStart(mActivity);
            googleAnalytics.dispatchLocalHits();
        }
    }

    /**
     * Created once from the stored Activity and reused by the tracker and the start/stop reports.
     */
    private static void initGoogleAnalyticsInstance() {
        TMLog.ed(Analytics.class,"initGoogleAnalyticsInstance");
        if (null == googleAnalytics) {
            googleAnalytics = GoogleAnalytics.getInstance(mActivity);
        }
    }

    /**
     * The string values are what is sent in the view_type broadcast extra.
     */
    public enum ViewType {
        ARTICLE("article"), PAGE("page"), ASSET("asset");

        String type;

        ViewType(String type) {
            this.type = type;
        }

        public String get() {
            return type;
        }
    }
}
