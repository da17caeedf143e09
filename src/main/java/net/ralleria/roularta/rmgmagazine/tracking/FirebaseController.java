/*
 * Sends the app's reading, edition, sharing, purchase and click events to Firebase Analytics
 * through one lazily created shared instance. setUserProperties attaches device, app and consent
 * properties to the analytics user. Each event method fills a fresh Bundle with "dl_"-prefixed
 * keys plus a local timestamp, then logs it under a fixed or given event name. trackDelayedRead
 * schedules article-read events on a main-thread Handler after a delay, and cancelDelayedRead
 * removes that pending task, so the two share the mDelayedRunnable field. Several methods build a
 * "year-number" publication value from the first four characters of the edition date.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class FirebaseController {

    /**
     * Created on the first getInstance call and reused afterwards; nothing here resets it.
     */
    private static FirebaseController mInstance;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Bound to the main looper, so delayed read events run on the UI thread whichever thread
     * scheduled them.
     */
    private Handler mHandler;

    /**
     * Holds only the most recently scheduled read task, which is the one cancelDelayedRead
     * removes.
     */
    private Runnable mDelayedRunnable;

    /**
     * Lazily builds the single instance from the application-wide context the first time it is
     * asked for; later calls return the same object.
     */
    public static FirebaseController getInstance() {
        if (mInstance == null) {
            mInstance = new FirebaseController(RMGApplication.getAppContext());
        }
        return mInstance;
    }

    private FirebaseController(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * If in-memory user info is missing, it is first reloaded from shared preferences, and that
     * result decides whether the user id property is set at the end. Consent properties are
     * written as "1" or "0" from the stored personalization choices. The device id comes from the
     * platform's Settings.Secure ANDROID_ID value.
     */
    public void setUserProperties(Context context) {
        if (RMGApplication.getInstance().userInfo.userInfo == null) {
            SharedPreferencesManager.loadUserInfo(context);
        }
        mFirebaseAnalytics.setUserProperty("dl_app_id", "levif" + (Utils.isPhone(context) ? "smartphone" : "tablet"));
        mFirebaseAnalytics.setUserProperty("dl_app_language", "fr");
        mFirebaseAnalytics.setUserProperty("dl_app_type", "native");
        mFirebaseAnalytics.setUserProperty("dl_app_version", "4.1.6");
        mFirebaseAnalytics.setUserProperty("dl_app_framework", "Android Studio");
        mFirebaseAnalytics.setUserProperty("dl_app_framework_version", "3.3.1");
        mFirebaseAnalytics.setUserProperty("dl_ctx_source", "digitaal rmg");
        mFirebaseAnalytics.setUserProperty("dl_ctx_device", Utils.isPhone(context) ? "mobile" : "tablet");
        mFirebaseAnalytics.setUserProperty("dl_ctx_device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        mFirebaseAnalytics.setUserProperty("dl_ctx_btproduct", "app-levif-fr");
        mFirebaseAnalytics.setUserProperty("dl_ctx_contentzone", "print");
        mFirebaseAnalytics.setUserProperty("dl_ctx_environment", "");
        mFirebaseAnalytics.setUserProperty("dl_ctx_os", "android");
        mFirebaseAnalytics.setUserProperty("dl_ctx_os_version", String.valueOf(Build.VERSION.SDK_INT));
        mFirebaseAnalytics.setUserProperty("dl_ctx_owner", "RMG");
        mFirebaseAnalytics.setUserProperty("dl_ctl_gdpr_content", SharedPreferencesManager.getAllowPersonalizedContent(context) ? "1" : "0");
        mFirebaseAnalytics.setUserProperty("dl_ctl_gdpr_ads", SharedPreferencesManager.getAllowPersonalizedAds(context) ? "1" : "0");
        // Checked again after the reload attempt: when no user info could be loaded, the id
        // property is not set at all.
        if (RMGApplication.getInstance().userInfo.userInfo != null)
            mFirebaseAnalytics.setUserProperty("dl_usr_rmg_id", Utils.Tracking.getCustomIdentifier(context));
    }


    /**
     * Logs one event named by actionType. The caller's values fill the article fields, while the
     * brand, interest and behaviour keys get fixed values. trackDelayedRead calls this once per
     * hotspot with "ArticleRead".
     */
    public void articleAction(String actionType,
                              ArrayList<String> authorsList,
                              ArrayList<Bundle> iptcList,
                              String magazineCode,
                              String editionNr,
                              String editionDate,
                              String articleId,
                              String articleTitle,
                              String format) {
        Bundle params = new Bundle();

        params.putStringArrayList("dl_art_authors", authorsList);
        params.putParcelableArrayList("dl_art_iptc", iptcList);
        params.putString("dl_art_print_magazine", RMGApplication.getInstance().getGroupCode());
        params.putString("dl_art_print_edition", magazineCode);
        // Takes the first four characters of editionDate and appends editionNr. A date beginning
        // "YYYY" with editionNr "12" yields "YYYY-12", and a date of three characters or fewer
        // yields just "-12".
        params.putString("dl_art_publication", (editionDate.length() > 3 ? editionDate.substring(0, 4) : "") + "-" + editionNr);
        params.putString("dl_art_publicationdate", editionDate);
        params.putString("dl_art_rmg_print_id", articleId);
        params.putString("dl_art_title", articleTitle);
        params.putString("dl_rea_format", format);

        params.putString("dl_art_brand", "");
        params.putString("dl_art_subbrand", "");
        params.putString("dl_bat_behaviouraction", "click");
        params.putString("dl_bat_behaviourcontent", "online articles");
        params.putString("dl_bat_cidprefix", "of");
        params.putString("dl_bat_interestmain", "");
        params.putString("dl_bat_interestdetail", "");

        // Local device time in a fixed pattern; the English locale keeps the digits and layout
        // independent of the user's language. A new formatter is made on each call.
        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));


        mFirebaseAnalytics.logEvent(actionType, params);
    }


    /**
     * Logs "PdfView" for one viewed page. Here magazineCode goes after the year in the publication
     * value and editionNr goes into the edition key, the reverse of articleAction; articlePath is
     * stored as the format.
     */
    public void pdfView(int viewedPageNr,
                        String editionNr,
                        String magazineCode,
                        String editionDate,
                        String articlePath) {
        Bundle params = new Bundle();
        params.putInt("dl_art_print_magazine_page", viewedPageNr);
        params.putString("dl_art_print_magazine", RMGApplication.getInstance().getGroupCode());
        params.putString("dl_art_print_edition", editionNr);
        params.putString("dl_art_publication", (editionDate.length() > 3 ? editionDate.substring(0, 4) : "") + "-" + magazineCode);
        params.putString("dl_art_publicationdate", editionDate);
        params.putString("dl_rea_format", articlePath);

        params.putString("dl_bat_behaviouraction", "click");
        params.putString("dl_bat_behaviourcontent", "online articles");
        params.putString("dl_bat_cidprefix", "of");
        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));
        mFirebaseAnalytics.logEvent("PdfView", params);
    }

    /**
     * Waits maxNumberOfSeconds, converted to milliseconds (5 becomes 5000), then logs one
     * ArticleRead event per hotspot. Each hotspot's target is used as the article id and its title
     * as the article title. An empty hotspot list logs nothing.
     */
    public void trackDelayedRead(final int maxNumberOfSeconds,
                                 final ArrayList<String> authorsList,
                                 final ArrayList<Bundle> iptcList,
                                 final String magazineCode,
                                 final String editionNr,
                                 final String editionDate,
                                 final ArrayList<HotSpot> hotspots,
                                 final String format) {
        mDelayedRunnable = new Runnable() {
            public void run() {
                for (HotSpot spot : hotspots) {
                    articleAction("ArticleRead", authorsList, iptcList, magazineCode, editionNr, editionDate, spot.getTarget(), spot.getTitle(), format);
                }
            }
        };
        mHandler.postDelayed(mDelayedRunnable, maxNumberOfSeconds * 1000);
    }

    /**
     * Removes the task stored by the last trackDelayedRead call if it has not run yet; events
     * already logged are unaffected.
     */
    public void cancelDelayedRead() {
        mHandler.removeCallbacks(mDelayedRunnable);
    }


    /**
     * Logs "EditionOpen". The magazine key is the fixed value "LV" rather than the group code used
     * by articleAction and pdfView. The publication value joins the date's first four characters
     * with the publication's number.
     */
    public void editionOpen(Publication currentPublication,
                            String editionDate,
                            String format,
                            String lp,
                            String regioCode) {
        Bundle params = new Bundle();
        params.putString("dl_art_print_magazine", "LV");
        params.putString("dl_art_print_edition", currentPublication.getPublicationKey());
        params.putString("dl_art_publication", (editionDate.length() > 3 ? editionDate.substring(0, 4) : "") + "-" + currentPublication.getNr());
        params.putString("dl_art_publicationdate", editionDate);
        params.putString("dl_art_brand", "");
        params.putString("dl_art_subbrand", "");
        params.putString("dl_art_format", format);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));

        params.putString("dl_art_print_editionname", currentPublication.getMagazineName());
        params.putString("dl_art_print_lp", lp);
        params.putString("dl_art_print_universeid", regioCode);

        mFirebaseAnalytics.logEvent("EditionOpen", params);
    }

    /**
     * Same shape as editionOpen, but with "dl_dwl_" keys and without the edition name, lp and
     * universe id fields.
     */
    public void editionDownload(Publication currentPublication,
                                String editionDate,
                                String format) {
        Bundle params = new Bundle();
        params.putString("dl_dwl_print_magazine", "LV");
        params.putString("dl_dwl_print_edition", currentPublication.getPublicationKey());
        params.putString("dl_dwl_publication", (editionDate.length() > 3 ? editionDate.substring(0, 4) : "") + "-" + currentPublication.getNr());
        params.putString("dl_dwl_publicationdate", editionDate);
        params.putString("dl_dwl_brand", "");
        params.putString("dl_dwl_subbrand", "");
        params.putString("dl_dwl_format", format);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));

        mFirebaseAnalytics.logEvent("EditionDownload", params);
    }


    /**
     * Logs a "Sharing" event; the article path is stored under the action key.
     */
    public void shareAction(String dlShaChannel,
                            String articlePath) {
        Bundle params = new Bundle();

        params.putString("dl_sha_channel", dlShaChannel);
        params.putString("dl_sha_action", articlePath);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));

        mFirebaseAnalytics.logEvent("Sharing", params);
    }

    /**
     * Logs a single-unit purchase: the count is always "1", the value equals the given price and
     * the discount is "0", all as strings.
     */
    public void productSell(String dlBuyProductname,
                            String dlBuyPrice,
                            String dlProKind) {
        Bundle params = new Bundle();

        params.putString("dl_buy_productname", dlBuyProductname);
        params.putString("dl_buy_price", dlBuyPrice);
        params.putString("dl_buy_count", "1");
        params.putString("dl_buy_value", dlBuyPrice);
        params.putString("dl_buy_discountvalue", "0");
        params.putString("dl_buy_vendor", "google");

        params.putString("dl_pro_type", "digitaal");
        params.putString("dl_pro_kind", dlProKind);
        params.putString("dl_pro_variant", "nieuw");


        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));

        mFirebaseAnalytics.logEvent("ProductSell", params);
    }

    /**
     * Logs a "Click" event with the given action and label plus the timestamp.
     */
    public void registerClick(String dlCliAction,
                              String dlCliLabel) {
        Bundle params = new Bundle();

        params.putString("dl_cli_action", dlCliAction);
        params.putString("dl_cli_label", dlCliLabel);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date()));

        mFirebaseAnalytics.logEvent("Click", params);
    }
}
