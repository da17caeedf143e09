package com.allalin.androidreader.util;

import android.app.AlertDialog;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * This is a utility class to log a warning if the publication is created with a higher
 * version of Twixl Publisher than the Android Reader.
 *
 * The twixlPublisherVersion and twixlPublisherBuild properties tell with what version and build of
 * Twixl Publisher the reader is made.
 */
public class VersionUtil
{
    private static final String TWIXL_PUBLISHER_BUILD = "twixlPublisherBuild";
    private static final String TWIXL_PUBLISHER_VERSION = "twixlPublisherVersion";
    private static boolean didShow;
    private static AlertDialog versionDialog;

    public static String getTwixlPublisherVersion() {
        // If the property is absent, this returns the text "null", not a null reference.
        return String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));
    }

    public static String getTwixlPublisherBuild() {
        return String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_BUILD));
    }

    /**
     * Log a warning if necessary. Only the version property is compared.
     *
     * This function acts if the publication has a higher version than the reader.
     */
    public static void showVersionWarningIfNeeded()
    {
        TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");
        // didShow is never set to true here, so this check runs on every call until resetDidShow
        // is called.
        if (!didShow && ReaderApplication.properties.containsKey(TWIXL_PUBLISHER_VERSION))
        {
            String publicationVersion = TwixlReaderAndroidActivity.publicationsettings.getVersion();
            String readerVersion = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));
            // If the publication version is missing or empty, it is treated as not newer and only
            // the info message is logged.
            if (!diffVersion(publicationVersion, readerVersion))
            {
                // the publication is not newer than the reader, so we just print a message without further actions:
                TMLog.i(VersionUtil.class, "Publication is created with Twixl Publisher " + publicationVersion);
                return;
            }
            // publication is newer than the reader
            TMLog.i(VersionUtil.class, "Publication is created with Twixl Publisher " + publicationVersion + " while the reader is " + readerVersion);
            TMLog.i(VersionUtil.class, "Not all interactive features might work as expected");
        }
    }

    /**
     * Compare version of publication to reader and returns true if the reader version is older than the
     * publication version
     * @param version1 publication version
     * @param version2 reader version
     * @return true if the publication is newer than the reader
     */
    private static boolean diffVersion(String version1, String version2)
    {
        TMLog.ed(VersionUtil.class, "diffVersion");
        // Compare version (format e.g. x.x.x). We remove everything after a dash before converting to a number,
        // but first we should make sure that the publication version is available
        boolean isNewer = false;
        if (version1 != null && !version1.isEmpty()) {
            int publicationValue = versionsFromString(version1);
            // A reader version with fewer than two parts maps to -1, so any well-formed
            // publication version counts as newer. A non-numeric part throws
            // NumberFormatException.
            if (versionsFromString(version2) < publicationValue) {
                isNewer = true;
            }
        }
        return isNewer;
    }

    private static int versionsFromString(String version){
        TMLog.ed(VersionUtil.class, "versionsFromString");
        String[] versionRemoved;
        // Only the text before the first dash is used. For example, "5.2-beta" becomes "5.2".
        if(version.contains("-")){
            versionRemoved = version.split("-");
        } else {
            versionRemoved = new String[]{version};
        }
        String[] toCalculate = versionRemoved[0].split("\\.");
        // A single-part version such as "7" returns -1.
        if(toCalculate.length < 2){
            return -1;
        } else {
            // Major and minor are each multiplied by 1000, zero-padded to four digits and
            // concatenated. For example, "5.2.1" gives "5000" + "2000" = 50002000. The patch part
            // is ignored, and a component of 10 or more widens the field, so values of that size
            // can compare out of order.
            return Integer.parseInt(String.format("%04d", Integer.parseInt(toCalculate[0]) * 1000) + String.format("%04d", Integer.parseInt(toCalculate[1]) * 1000));
        }
    }


    /**
     * Is the version alertdialog showing
     */
    public static boolean isShowing()
    {
        // Nothing in this class creates the dialog, so this is false unless versionDialog is set
        // somewhere.
        return versionDialog != null && versionDialog.isShowing();
    }

    public static void resetDidShow(){
        TMLog.ed(VersionUtil.class, "resetDidShow");
        didShow = false;
        if(versionDialog != null)
            versionDialog.dismiss();
    }
}
