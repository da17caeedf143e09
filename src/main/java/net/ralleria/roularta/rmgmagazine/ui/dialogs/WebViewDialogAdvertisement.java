/*
 * Keeps at most one interstitial in a static field. show first closes any earlier dialog, then
 * builds, shows and stretches a new one, and dismiss closes whatever is held and clears the field.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.R;

/**
 * The interstitial of a PDF page: its HTML full screen, over the reader, one at a time.
 */
public class WebViewDialogAdvertisement {
    private static AppCompatDialog dialog;

    public static void show(Activity activity, String html) {
        // Closing the previous dialog first means a second interstitial replaces the first instead
        // of stacking over it.
        dismiss();
        dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.webview_dialog);
        WebView webView = dialog.findViewById(R.id.webview_dialog_webview);
        // The HTML is given inline with no base URL, so relative links in it have nothing to
        // resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        dialog.findViewById(R.id.webview_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // The field is cleared even when the dialog was already hidden, so a stale dialog is never
        // reused.
        dialog = null;
    }
}
