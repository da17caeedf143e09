package net.ralleria.roularta.rmgmagazine.janrain;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;

/**
 * Web view client of the sign-in dialog: shows the loading view while a page loads, keeps the
 * sign-in pages (under the configured log-in and refresh addresses) in the web view and opens any
 * other link outside the app.
 */
public class JanrainAuthenticationWebViewClient extends WebViewClient {

    private final HomeActivity activity;
    private final JanrainWebViewConfiguration config;
    private final View loadingView;

    public JanrainAuthenticationWebViewClient(HomeActivity activity, JanrainWebViewConfiguration config,
            View loadingView) {
        this.activity = activity;
        this.config = config;
        this.loadingView = loadingView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Each page start shows the view again, including every page of a redirect chain. Only
        // onPageFinished hides it.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load the sign-in page itself.
        if (isSignInPage(url)) {
            return false;
        }
        try {
            // With no app to handle the link, the exception is caught. The method still returns
            // true, so the web view does not load that link either.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean isSignInPage(String url) {
        return startsWith(url, config.webViewClientLoginUrl) || startsWith(url, config.webViewClientRefreshUrl);
    }

    private static boolean startsWith(String url, String prefix) {
        // A null prefix matches nothing. With both addresses unset, every link opens outside the
        // app.
        return prefix != null && url.startsWith(prefix);
    }
}
