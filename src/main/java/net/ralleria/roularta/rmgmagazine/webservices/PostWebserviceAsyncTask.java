package net.ralleria.roularta.rmgmagazine.webservices;

import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Sends a POST without body to the URL in params[0] (its parameters are in the URL) off the main
 * thread; the result is the response body, or "" when the request fails or the status is not 200.
 */
public class PostWebserviceAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Milliseconds, applied to the connect and to the read separately.
     */
    private static final int TIMEOUT = 5000;

    @Override
    protected String doInBackground(String... urls) {
        try {
            // send("") writes an empty body. The URL carries everything the server gets.
            HttpRequest request = HttpRequest.post(urls[0]).connectTimeout(TIMEOUT).readTimeout(TIMEOUT).send("");
            if (request.ok()) {
                return request.body();
            }
        } catch (HttpRequest.HttpRequestException e) {
            Utils.errorLog("PostWebserviceAsyncTask", e);
        }
        return "";
    }
}
