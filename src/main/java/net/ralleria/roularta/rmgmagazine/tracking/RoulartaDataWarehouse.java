/*
 * Turns reading and click events into GET tracking URLs, then either sends them at once or queues
 * them for later. Each public track method builds an asset string from its arguments, getURL adds
 * the action code, device data and a timestamp, and callUrl dispatches the result. Device id,
 * platform and user id are static fields shared by every call. Device id and platform are fixed
 * when the singleton is first built, while getInstance refreshes the user id on every call. When
 * the device is offline or dispatch throws, a copy flagged delayed=true is stored through
 * SharedPreferencesManager instead.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.datawarehouse.DataWarehouseGetWebserviceAsyncTask;

public class RoulartaDataWarehouse {
    private static RoulartaDataWarehouse instance;

    /**
     * Static. Written once by the constructor from Settings.Secure.ANDROID_ID and read by getURL.
     */
    private static String deviceId;
    /**
     * Reassigned on every getInstance call, so a changed identifier appears in the next URL built
     * after that call.
     */
    private static String regiUserId;

    /**
     * Either ANDROID_PHONE or ANDROID_TABLET, chosen once in the constructor.
     */
    private static String platform;

    /**
     * Action codes sent as the actie parameter. Some use underscores and some use hyphens, and
     * each is sent exactly as written.
     */
    private static final String OPEN_EDI_PDF = "OPEN_EDI_PDF";
    private static final String OPEN_EDI_SOL = "OPEN_EDI_SOL";
    private static final String OPEN_EDI_TABL = "OPEN_EDI_TABL";

    private static final String READ_ART = "READ-ART";

    private static final String READ_PDF = "READ-PDF";
    private static final String READ_TABL = "READ-TABL";
    private static final String READ_SOL = "READ-SOL";

    private static final String VIEW_VIDEO = "VIEW_VIDEO";
    private static final String VIEW_FOTOSLIDER = "VIEW_FOTOSLIDER";
    private static final String LISTEN_AUDIO = "LISTEN_AUDIO";
    private static final String VIEW_VERRIJKING = "VIEW_VERRIJKING";

    private static final String CLICK_URL = "CLICK_URL";
    private static final String CLICK_JUMPPAGE = "CLICK_JUMPPAGE";
    private static final String CLICK_EMAIL = "CLICK_EMAIL";

    private static final String OPEN_APP_PUSH = "OPEN-APP-PUSH";

    private static final String DEVICE_ID = "deviceId";
    private static final String ACTIE = "actie";
    private static final String ASSET = "asset";
    private static final String DELAYED = "delayed";
    private static final String ORIGIN_TIMESTAMP = "originTimeStamp";
    private static final String PLATFORM = "platform";
    private static final String REGI_USER_ID = "regiUserId";


    /**
     * Private, so only getInstance builds it. The context is read here and is not stored.
     */
    private RoulartaDataWarehouse(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(Utils.isPhone(context)){
            platform = "ANDROID_PHONE";
        }else{
            platform = "ANDROID_TABLET";
        }
        regiUserId = Utils.Tracking.getCustomIdentifier(context);
    }

    /**
     * Creates the instance on the first call. On later calls the context only refreshes
     * regiUserId.
     */
    public static RoulartaDataWarehouse getInstance(Context context)
    {
        if(instance == null) instance = new RoulartaDataWarehouse(context);
        regiUserId = Utils.Tracking.getCustomIdentifier(context);
        return instance;
    }


    public void trackOpenPdf(Context context,String pubName) {
        callUrl(context, getURL(OPEN_EDI_PDF,pubName));
    }

    public void trackOpenTwixl(Context context,String pubName) {
        // A phone gets OPEN_EDI_SOL and a tablet OPEN_EDI_TABL, so the same event carries a
        // different action code per device.
        callUrl(context, Utils.isPhone(context) ? getURL(OPEN_EDI_SOL,pubName) : getURL(OPEN_EDI_TABL,pubName));

    }

    public void trackReadArticle(Context context,String pubname) {
        callUrl(context,getURL(READ_ART,pubname));

    }

    public void trackReadPdfPage(Context context, String pubName, String pdfFileName) {
        // Example: "LV" and "p12.pdf" give the asset "LV_p12.pdf". getURL encodes it.
        String asset = pubName + "_" + pdfFileName;
        callUrl(context, getURL(READ_PDF, asset));
    }

    public void trackReadTwixlPage(Context context, String pubName, String specificPage, int pageNumber) {
        // pageNumber is appended as its decimal text. For example, "News", "cover" and 3 give
        // "News_cover_3".
        String asset = pubName + "_" + specificPage + "_" + pageNumber;

        callUrl(context, Utils.isPhone(context) ? getURL(READ_SOL, asset) : getURL(READ_TABL, asset));
    }

    public void trackForVideo(Context context, String name, String slug, String pubName) {
        // name, slug and pubName are joined by underscores. The photo, audio and verrijking
        // methods build the same asset and differ only in their action code.
        String asset = name + "_" + slug + "_" + pubName;
        callUrl(context, getURL(VIEW_VIDEO, asset));
    }

    public void trackForPhotos(Context context, String name, String slug, String pubName) {
        String asset = name + "_" + slug + "_" + pubName;
        callUrl(context, getURL(VIEW_FOTOSLIDER, asset));
    }

    public void trackForAudio(Context context, String name, String slug, String pubName) {
        String asset = name + "_" + slug + "_" + pubName;
        callUrl(context, getURL(LISTEN_AUDIO, asset));
    }

    public void trackForVerrijking(Context context, String name, String slug, String pubName) {
        String asset = name + "_" + slug + "_" + pubName;
        callUrl(context, getURL(VIEW_VERRIJKING, asset));
    }

    public void trackClickUrl(Context context, String category, String publicationName, String slug) {
        String asset = category + "_" + publicationName + "_" + slug;
        callUrl(context, getURL(CLICK_URL, asset));
    }

    public void trackClickJump(Context context, String category, String publicationName, int newPage) {
        // For example, category "News", publication "Weekly" and page 7 give "News_Weekly_7".
        String asset = category + "_" + publicationName + "_" + newPage;
        callUrl(context, getURL(CLICK_JUMPPAGE, asset));
    }

    public void trackClickEmail(Context context, String category, String slug, String publicationName) {
        String asset = category + "_" + slug + "_" + publicationName;
        callUrl(context, getURL(CLICK_EMAIL, asset));
    }



    public void trackArticlePush(Context context, String publicationName, String category) {
        // Uses hyphens, not underscores: "Weekly" and "Politics" give "Weekly-r_article-Politics".
        // trackOpinionPush builds the identical URL, so the warehouse receives the same data for
        // both kinds of push.
        String asset = publicationName + "-r_article-" + category;
        callUrl(context, getURL(OPEN_APP_PUSH, asset));
    }

    public void trackOpinionPush(Context context, String publicationName, String category) {
        String asset = publicationName + "-r_article-" + category;
        callUrl(context, getURL(OPEN_APP_PUSH, asset));
    }

    private String getURL(String actie, String asset){
        // "HH" is the 24-hour clock. For example, 14:05:09 on 3 Feb 2024
        // formats as "03022024140509".
        SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyyyyHHmmss");
        // The timestamp uses the default time zone and is taken when the URL is built, not when it
        // is sent. A queued URL therefore keeps the time of the event.
        Date now = new Date();
        String strDate = sdfDate.format(now);


        // The asset is URL-encoded, so names with spaces, '&' or '#' arrive whole; deviceId and
        // regiUserId are inserted as-is.
        return "http://services.publisher.example/makr-restservice/apprestservice/track?deviceId=" + deviceId + "&actie=" + actie + "&asset=" + Uri.encode(asset) + "&delayed=false&originTimeStamp=" + strDate + "&platform=" + platform + "&regiUserId=" + regiUserId + "&appCode=LV&version=4.1.6";
    }

    /**
     * When online, the task is given the live URL to fetch and the delayed variant through its
     * constructor.
     */
    public void callUrl(Context context,String url){

        // Stored copy is marked as delayed so it can be resent later
        String delayedURL = url.replace("&delayed=false", "&delayed=true");

        // Any exception from the connectivity check or from starting the task falls back to
        // storing the delayed URL, so the event is queued rather than lost.
        try{
            if (RMGApplication.getInstance().isDeviceConnected()) {
                DataWarehouseGetWebserviceAsyncTask dataWarehouseGetWebserviceAsyncTask = new DataWarehouseGetWebserviceAsyncTask(context, delayedURL);
                dataWarehouseGetWebserviceAsyncTask.execute(new String[]{url});
            } else {
                // Offline: nothing is sent now, and only the delayed copy is kept.
                SharedPreferencesManager.addDataWarehouseUrl(context, delayedURL);
            }
        }catch (Exception e){
            e.printStackTrace();
            SharedPreferencesManager.addDataWarehouseUrl(context,delayedURL);
        }
    }
}
