/*
 * Shows the URL given at construction. On creation it enables JavaScript, sets a plain
 * WebViewClient, records the URL as the currently shown one and loads it.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * A web page (subscription, activation, a hotspot link) in a dialog, closed by its close button.
 */
public class WebViewDialog extends AppCompatDialog {
    /**
     * Protected so that subclasses can reach the activity and the WebView.
     */
    protected Activity parentActivity;
    protected WebView webView;
    private final String url;

    public WebViewDialog(Activity parentActivity, String url) {
        super(parentActivity);
        this.parentActivity = parentActivity;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_dialog);
        webView = findViewById(R.id.webview_dialog_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links that are followed load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // The URL is recorded each time the dialog is created, before loading starts, and not on
        // dismissal.
        SharedPreferencesManager.setCurrentlyShowedUrl(getContext(), url);
        webView.loadUrl(url);
        findViewById(R.id.webview_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
