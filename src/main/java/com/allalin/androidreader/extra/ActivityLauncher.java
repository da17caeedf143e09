/*
 * Static helpers that build Intents and start activities: restarting the reader activity with an
 * app type, opening the dialer, sharing, composing mail, opening a browser, viewing PDFs and
 * showing errors. Both public PDF overloads turn their input into a Uri and end in the private Uri
 * variant, which starts PdfActivity. Each helper logs its own name before acting.
 */
package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.widget.Toast;

import com.allalin.androidreader.ErrorActivity;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.MailToUtil;

import java.io.File;

public class ActivityLauncher {
    public static void launchMagazineIssue(Activity a) {
        TMLog.ed(ActivityLauncher.class, "launchMagazineIssue");
        launchByType(a, TMIntentExtra.MAGAZINE);
    }

    public static void launchSingleIssue(Activity a) {
        TMLog.ed(ActivityLauncher.class, "launchSingleIssue");
        launchByType(a, TMIntentExtra.SINGLE);
    }

    /**
     * Does nothing when telephony is unavailable, so tablets without a phone radio silently ignore
     * call links.
     */
    public static void launchCall(Context c, String url) {
        if (DeviceUtil.isTelephonyEnabled(c)) {
            TMLog.ed(ActivityLauncher.class, "launchCall");
            // To change "callto" to "tel"
            Uri uri = Uri.parse(url.replaceAll("callto", "tel"));
            // For example callto:12345 becomes tel:12345; ACTION_DIAL only opens the dialer with
            // the number filled in and does not place the call.
            Intent intentCall = new Intent(Intent.ACTION_DIAL, uri);
            c.startActivity(intentCall);
        }
    }

    private static void launchByType(Activity a, String type) {
        TMLog.ed(ActivityLauncher.class, "launchByType");
        Intent startIntent = new Intent(a, TwixlReaderAndroidActivity.class);
        startIntent.putExtra(TMIntentExtra.APP_TYPE, type);
        // NEW_TASK with CLEAR_TASK ends every activity in the current task, so the reader restarts
        // fresh with the new type; NO_ANIMATION and the zero transition below suppress the switch
        // animation.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        a.startActivity(startIntent);
        a.overridePendingTransition(0, 0);
    }

    public static void launchShare(Context c, String chooserText, Uri fileUrl, String theText) {
        TMLog.ed(ActivityLauncher.class, "launchShare");
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, theText);
        // A stream is attached only when a file is given; the wildcard type lets any share target
        // match text or files.
        if (fileUrl != null) {
            intent.putExtra(Intent.EXTRA_STREAM, fileUrl);
        }
        intent.setType("*/*");

        c.startActivity(Intent.createChooser(intent, chooserText));
    }

    public static void launchMail(Context c, String link) {
        TMLog.ed(ActivityLauncher.class, "launchMail");
        // Links that are not mailto are logged and ignored.
        if (!MailTo.isMailTo(link)) {
            TMLog.e(ActivityLauncher.class, "Invalid mailto link: " + link);
            return;
        }
        MailToUtil mailto = MailToUtil.parse(link);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // message/rfc822 limits the choices to mail apps.
        intent.setType("message/rfc822");
        // EXTRA_EMAIL and EXTRA_CC expect arrays, so each single parsed address is wrapped; CC is
        // added only when non-empty.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
        if (mailto.getCc() != null && !mailto.getCc().isEmpty()) {
            intent.putExtra(android.content.Intent.EXTRA_CC, new String[]{mailto.getCc()});
        }
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailto.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
        try {
            // If no app can handle the intent, the exception is logged and nothing is shown to the
            // user.
            c.startActivity(Intent.createChooser(intent, ""));
        } catch (android.content.ActivityNotFoundException ex) {
            TMLog.e(ActivityLauncher.class, ex);
        }
    }

    public static void launchBrowser(Context c, String link) {
        TMLog.ed(ActivityLauncher.class, "launchBrowser");
        Uri source = Uri.parse(link);
        // Rebuilds the query without the external-browser marker, matched case-insensitively, e.g.
        // ?a=1&marker=x becomes ?a=1; for a repeated key only its first value is kept, once.
        Uri.Builder builder = source.buildUpon();
        builder.clearQuery();
        for (String key : source.getQueryParameterNames()) {
            if (key.equalsIgnoreCase(UIWebview.EXTERNAL_BROWSER_STRING)) {
                continue;
            }
            builder.appendQueryParameter(key, source.getQueryParameter(key));
        }
        c.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }

    public static void launchPdfViewer(TwixlReaderAndroidActivity act, File f) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        // A null file is silently ignored.
        if (f == null) {
            return;
        }
        // Parsing a plain filesystem path gives a Uri whose getPath returns that path for the
        // viewer.
        Uri path = Uri.parse(f.toString());
        launchPdfViewer(act, path);
    }

    public static void launchPdfViewer(TwixlReaderAndroidActivity act, String pdf) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        // webresource URLs are resolved to a local file path; any other URL passes through
        // unchanged.
        Uri path = Uri.parse(TMFile.getPdfviewUrl(pdf));
        launchPdfViewer(act, path);
    }

    private static void launchPdfViewer(TwixlReaderAndroidActivity act, Uri pdfUri) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        // Launching pdf viewer
        try {
            Intent intent = new Intent(act, PdfActivity.class);
            // PdfActivity reads the full path, the last path segment as the display name, and an
            // empty password.
            intent.putExtra("path", pdfUri.getPath());
            intent.putExtra("pdfName", pdfUri.getLastPathSegment());
            intent.putExtra("pdfPassword", "");

            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }

    public static void launchError(Activity act, String message) {
        TMLog.ed(ActivityLauncher.class, "launchError");
        ErrorActivity.start(act, message);
    }
}
