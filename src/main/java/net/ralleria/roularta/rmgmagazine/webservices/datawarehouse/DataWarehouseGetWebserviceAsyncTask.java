/*
 * Sends a GET request on a background thread and records whether it succeeded. The URL given to
 * execute is fetched, and the URL given to the constructor is stored through
 * SharedPreferencesManager when the result is empty, or removed from it when the result is not
 * empty.
 */
package net.ralleria.roularta.rmgmagazine.webservices.datawarehouse;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

public class DataWarehouseGetWebserviceAsyncTask extends AsyncTask<String, Void, String> {

    private Context context;
    private String delayedUrl;

    public DataWarehouseGetWebserviceAsyncTask(Context context, String delayedUrl) {
        this.context = context;
        this.delayedUrl = delayedUrl;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Stays empty on any exception or on a status other than 200 or 201, and onPostExecute
        // reads that as failure.
        String res = "";
        StringBuilder sb = new StringBuilder(2048);
        HttpURLConnection connectUrl = null;
        try {
            connectUrl = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream inputStream = connectUrl.getInputStream();
            // A 200 or 201 reply with an empty body also leaves res empty, so it is handled the
            // same as a failed call.
            if ((connectUrl.getResponseCode() == HttpURLConnection.HTTP_OK) || (connectUrl.getResponseCode() == HttpURLConnection.HTTP_CREATED)) {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(isr);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks in the body are lost.
                    sb.append(line);
                }
                res = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connectUrl != null) {
                connectUrl.disconnect();
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(String res) {
        // Empty means failure, so delayedUrl is added to the stored list. Any body means success,
        // so it is removed.
        if (res.equals("")) {
            SharedPreferencesManager.addDataWarehouseUrl(context, delayedUrl);
        } else {
            SharedPreferencesManager.removeDataWarehouseUrl(context, delayedUrl);
        }
    }

}
