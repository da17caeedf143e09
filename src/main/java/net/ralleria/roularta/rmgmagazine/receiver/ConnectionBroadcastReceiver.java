/*
 * Keeps RMGApplication's device-connected flag in line with real internet reachability, not just
 * with an active network. On each connectivity broadcast, a new thread probes reachability. On a
 * change from offline to online, it restarts the shown HomeActivity, or sets
 * homeActivityNeedsReload when none is shown. hasInternetAccess is also called on its own by
 * DownloadBackgroundWorker before it fetches covers.
 */
package net.ralleria.roularta.rmgmagazine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;

public class ConnectionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Detect changes in internet connection
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // The probe performs blocking network I/O, which Android forbids on the main thread
            // where onReceive runs, so it is moved to a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean reachable = hasInternetAccess(context);
                    // If device has internet access again after being offline
                    if (!RMGApplication.getInstance().isDeviceConnected() && reachable) {
                        // Reload the home screen, or mark it for reload when it is not shown
                        HomeActivity activity = RMGApplication.getInstance().getHomeActivity();

                        if (activity != null) {
                            activity.restartActivity();
                        } else {
                            RMGApplication.getInstance().homeActivityNeedsReload = true;
                        }
                    }

                    // The flag is written only after the comparison above, so that comparison sees
                    // the previous state. Writing it earlier would hide every offline-to-online
                    // transition.
                    RMGApplication.getInstance().setDeviceConnected(reachable);
                }
            }).start();
        }
    }

    /**
     * Gives true only when a network is active and the probe URL answers HTTP 204 with a zero
     * content length. Any other response, such as a 200 login page, gives false. So does any
     * IOException, including a connect that exceeds 1500 ms.
     */
    public static boolean hasInternetAccess(Context context) {
        if (isNetworkAvailable(context)) {
            try {
                HttpsURLConnection urlc = (HttpsURLConnection) (new URL("https://clients3.google.com/generate_204").openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.connect();
                return (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0);
            } catch (IOException e) {
                Log.e("ConnectionBdcstRecver", "Error checking internet connection", e);
            }
        } else {
            Log.d("ConnectionBdcstRecver", "No network available!");
        }
        return false;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only tests that an active network exists, not that it is connected, which is why
        // hasInternetAccess still runs the HTTP probe.
        return activeNetworkInfo != null;
    }

}
