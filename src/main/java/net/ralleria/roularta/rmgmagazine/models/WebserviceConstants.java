/*
 * Builds the web-service addresses the app calls, one per feature, with tablet and phone variants
 * where the server expects a device type. Instance fields are computed when a WebserviceConstants
 * is created, so RMGApplication.getInstance() and Constants.getDeviceId() must already return
 * usable values at that point. Several addresses are String.format templates whose %s slots the
 * caller must fill, and getFaqUrl does this for the FAQ address.
 */
package net.ralleria.roularta.rmgmagazine.models;

import android.provider.Settings;

import net.ralleria.roularta.rmgmagazine.RMGApplication;

public class WebserviceConstants {

    /**
     * These are static device-type codes sent to the server, and the instance fields below read
     * them when each instance is constructed.
     */
    public static String DEVICE_TABLET = "ANDROID_TABLET";
    public static String DEVICE_PHONE = "ANDROID_SMARTPHONE";

    /**
     * The group code and device ID are read once per instance, so a change to either after
     * construction does not show up in these strings.
     */
    public String COVERS_URL = "https://webservices.newsgroup.example/makr-restservice/apprestservice/covers/"+RMGApplication.getInstance().getGroupCode()+".xml?lang=fr&deviceId="+Constants.getDeviceId()+"&version=4.1.6&deviceType="+DEVICE_TABLET;
    public String COVERS_URL_PHONE = "https://webservices.newsgroup.example/makr-restservice/apprestservice/covers/"+RMGApplication.getInstance().getGroupCode()+".xml?lang=fr&deviceId="+Constants.getDeviceId()+"&version=4.1.6&deviceType="+DEVICE_PHONE;

    public String ESINGLE_URL = "https://webservices.newsgroup.example/makr-restservice/apprestservice/esingles/LV.xml?lang=fr&deviceId="+Constants.getDeviceId();

    public String INHOUD_URL = "https://services.newsgroup.example/makr-restservice/apprestservice/issue/";

    /**
     * Has one %s slot for the device type, which the caller fills with String.format.
     */
    public String EXTRA_CONTENT_URL = "https://services.newsgroup.example/makr-restservice/apprestservice/extra/LV.xml?deviceType=%s";

    public String MORE_ABOUT_US_URL = "https://services.newsgroup.example/makr-restservice/apprestservice/moreaboutus/"+DEVICE_TABLET+"/fr.xml";
    public String MORE_ABOUT_US_URL_PHONE = "https://services.newsgroup.example/makr-restservice/apprestservice/moreaboutus/"+DEVICE_PHONE+"/fr.xml";

    public String WHATS_NEW_URL = "https://services.newsgroup.example/makr-restservice/apprestservice/whatsnew/LV.xml";

    public String SPLASH_ADD_URL = "https://ads.newsgroup.example/ad3/sl_levif_tablet-android_-android.splash/";

    public String HOME_AD_BANNER_URL = "https://messagent.newsgroup-mail.example/optiext/optiextension.dll?ID=YOUR_HOME_BANNER_ID&MAG="+RMGApplication.getInstance().getGroupCode()+"&DEVICE="+DEVICE_TABLET;
    public String HOME_AD_BANNER_URL_PHONE = "https://messagent.newsgroup-mail.example/optiext/optiextension.dll?ID=YOUR_HOME_BANNER_ID&MAG="+RMGApplication.getInstance().getGroupCode()+"&DEVICE="+DEVICE_PHONE;

    /**
     * Keeps a literal __ACCESS_TOKEN__ marker that this class never replaces. The device code is
     * the Android ID, read from Settings.Secure at construction.
     */
    public String USER_INFO_URL =
            "https://services.newsgroup.example/janrain-public-api/application/access?accessToken=__ACCESS_TOKEN__&publicationCode=LV" +
                    "&accessRightCode=ABO&deviceCode="+ Settings.Secure.getString(RMGApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

    public String KW_REGIOS_URL = "https://makr.newsgroup.example/app/kw/chooseEdition.xml";

    /**
     * Has three %s slots, filled in order with aboCode, postalCode and houseNr.
     */
    public String TRIPLET_LOGIN_URL = "https://services.newsgroup.example/restservice/hasaccess.action?aboCode=%s&postalCode=%s&houseNr=%s&deviceCode="+Constants.getDeviceId()+"&redactionCode=LV&langCode=fr";


    public String TRACKING_METHOD_URL = "https://services.newsgroup.example/makr-restservice/apprestservice/apprap/LV.xml";
    /**
     * Has a single %s slot for the device type; the language is fixed in the string.
     */
    public String VERSIONING_URL = "https://services.newsgroup.example/makr-restservice/apprestservice/appblok/LV.xml?deviceType=%s&lang=fr";

    public String JANRAIN_NO_ACCESS_BASE_URL = "https://services.newsgroup.example";
    /**
     * Built from the base field above, which works because Java initialises instance fields in
     * declaration order.
     */
    public String JANRAIN_NO_ACCESS_URL = JANRAIN_NO_ACCESS_BASE_URL + "/janrain-webview/subscription/activate?publicationcode=LV&accesstoken=__ACCESS_TOKEN__";

    public String FAQ_URL = "https://messagent.newsgroup-mail.example/optiext/optiextension.dll?ID=YOUR_FAQ_ID&DEVICECODE=%s&LANG=fr&MAGCODE=LV";

    public String SUBSCRIPTION_URL = "https://messagent.newsgroup-mail.example/optiext/optiextension.dll?ID=YOUR_SUBSCRIPTION_ID&MAGCODE=LV";





    /**
     * Fills the single %s in FAQ_URL with DEVICE_PHONE when isPhone is true and with DEVICE_TABLET
     * otherwise.
     */
    public String getFaqUrl(boolean isPhone){
        return String.format(FAQ_URL,(isPhone)?DEVICE_PHONE:DEVICE_TABLET);
    }

}
