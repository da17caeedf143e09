package net.ralleria.roularta.rmgmagazine.webservices;

import android.os.AsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Fetches the URL in params[0] with a GET off the main thread; the result is the response body, or
 * "" when the request fails or the status is not 200.
 */
public class GetWebserviceAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Milliseconds, applied to the connect and to the read separately.
     */
    private static final int TIMEOUT = 5000;

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpRequest request = HttpRequest.get(urls[0]).connectTimeout(TIMEOUT).readTimeout(TIMEOUT);
            // ok() means status 200; any other status gives "".
            if (request.ok()) {
                return request.body();
            }
        } catch (HttpRequest.HttpRequestException e) {
            Utils.errorLog("GetWebserviceAsyncTask", e);
        }
        return "";
    }
}
