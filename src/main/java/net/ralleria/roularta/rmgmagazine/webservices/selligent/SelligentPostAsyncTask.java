/*
 * Posts a JSON payload to a URL in the background, with a cookie built from the payload's
 * universeId. On a non-empty HTTP 200 reply it stores the returned profile and profileId in shared
 * preferences and removes the payload from the saved failed calls. execute takes the URL first and
 * the JSON second.
 */
package net.ralleria.roularta.rmgmagazine.webservices.selligent;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SelligentPostAsyncTask extends AsyncTask<String, String, String> {
    public Context context;
    /**
     * Set in doInBackground and read in onPostExecute to match the saved failed call; null when no
     * body was sent.
     */
    public String json;


    public SelligentPostAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... uri) {
        String responseString = "";
        // A fresh cookie manager is installed as the process default on every call.
        CookieHandler.setDefault(new CookieManager());
        json = uri[1];
        try {
            URL url = new URL(uri[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;");
            conn.setRequestProperty("Origin", "reader.sample-publisher.example");
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                String univerzeId = JSONUtils.getJsonString(jsonObject, "universeId", "");

                conn.setRequestProperty("Content-length", json.getBytes().length + "");
                // Example: universeId 42 gives the header sb_[42]=, and a missing id gives sb_[]=.
                conn.setRequestProperty("Cookie","sb_[" + univerzeId + "]=");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                OutputStream os = conn.getOutputStream();
                os.write(jsonObject.toString().getBytes());
                os.close();
            }
            conn.connect();
            // A non-200 response yields null, and an exception leaves the initial empty string;
            // onPostExecute ignores both.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String response = "";
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, which does not affect parsing of the
                    // JSON reply.
                    response += line;
                }
                responseString = response;
            } else {
                responseString = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != "" && result != null) {
            setProfileAndProfileId(context, result);
            // The failed call is removed even when the reply lacks profile or profileId, since
            // setProfileAndProfileId catches that parse error.
            SharedPreferencesManager.removeFailedSelligentCall(context, json);
        }
    }

    private void setProfileAndProfileId(Context context, String result) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(result);
            // getString throws on a missing key, so neither value is stored unless both are
            // present.
            String profile = jObject.getString("profile");
            String profileId = jObject.getString("profileId");
            SharedPreferencesManager.setSelligentProfile(context, profile);
            SharedPreferencesManager.setSelligentProfileId(context, profileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
