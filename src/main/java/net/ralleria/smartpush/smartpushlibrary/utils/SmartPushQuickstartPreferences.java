/*
 * Names the SharedPreferences file and the key for the notification counter.
 */
package net.ralleria.smartpush.smartpushlibrary.utils;

public class SmartPushQuickstartPreferences {

    public static final String PREFS = "SmartPushPrefs";
    public static final String CNT_NOTIFICATION = "cntNotification";

}
