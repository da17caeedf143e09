/*
 * Full-screen error page that shows a message passed in its Intent, colours its top bar from
 * PlistProperties and offers a button that emails support with the app log attached. Callers go
 * through the static start method, which puts the message under the private extra key and closes
 * the landing or reader activity that launched it. The report button flushes the log first, then
 * opens an email chooser, or shows a toast when no email app can handle it.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

public class ErrorActivity extends Activity {

    /**
     * Private key, so start is the only code here that supplies the message.
     */
    private static final String EXTRA_MESSAGE = "extraErrorMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(),"onCreate");
        setContentView(R.layout.error_layout);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        TextView errorTextView = (TextView) findViewById(R.id.errorLayoutMessage);
        errorTextView.setText(message);
        Button button = (Button) findViewById(R.id.buttonReport);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportAProblem();
            }
        });

        initTopbar();
    }

    private void initTopbar() {
        TMLog.ed(getClass(),"initTopbar");
        String barbackcolor = PlistProperties.getNavigationBarBackgroundColor();
        String barfrontcolor = PlistProperties.getNavigationBarForegroundColor();
        // Both colours are parsed at full opacity.
        int itemColor = Util.getColorFromStringWithOpacity(barbackcolor, 1.0);
        int textColor = Util.getColorFromStringWithOpacity(barfrontcolor, 1.0);
        findViewById(R.id.errorTopbar).setBackgroundColor(itemColor);
        TextView topbarTitleView = (TextView) findViewById(R.id.errorTopbarAppName);
        topbarTitleView.setTextColor(textColor);
    }

    public static void start(final Activity activity, final String message) {
        TMLog.ed(ErrorActivity.class,"start");
        TMLog.e(ErrorActivity.class,message);
        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Requests that the existing task be cleared when the error screen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Only landing and reader activities are finished, so going back does not return to them;
        // any other caller stays open.
        if (activity instanceof LandingActivity || activity instanceof TwixlReaderAndroidActivity) {
            activity.finish();
        }
    }

    private void reportAProblem() {
        // Flushed first so the attached log file holds the latest entries.
        TMLog.flush();
        final String email = ReaderApplication.supportEmail;
        TMLog.i(getClass(),"Sending support email: " + email);
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // The rfc822 type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        final String title = getResources().getString(R.string.app_name) + " " + PlistProperties.getAppVersion();
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report a problem: " + title);
        final File logFile = new File(ReaderApplication.getAppContext().getExternalFilesDir(null), "twixl-publisher.log");
        // Attaches the log from the app's external files directory through the app's FileProvider.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", logFile));
        // Lets the receiving email app read the attachment's content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // With no matching app, the ActivityNotFoundException is logged and a short toast is
            // shown instead of crashing.
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.debug_report_a_problem)));
        } catch (ActivityNotFoundException ex) {
            TMLog.e(getClass(), "There are no email clients installed.", ex);
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
