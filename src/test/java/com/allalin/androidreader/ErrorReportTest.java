package com.allalin.androidreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Without a publication the reader's start shows the error page, whose report button mails the
 * log to the support address of the settings plist.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorReportTest {

    @Test
    public void noPublicationShowsTheErrorPageAndItsReportButtonMailsTheLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's shared storage, with an empty OBB folder (Robolectric keeps this storage
        // folder, with an earlier test's OBB, between tests)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("storage");
        for (File obb : app.getObbDir().listFiles()) obb.delete();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Lets the landing's start work finish before the start is followed.
        ReaderTestSupport.settle();

        ErrorActivity error = ReaderTestSupport.followStart(landing, ErrorActivity.class).get();
        assertTrue(landing.isFinishing());
        // The message ends with the OBB folder the reader searched, so the expected text depends
        // on the host path.
        assertEquals("Unable to find an OBB file.\n" + app.getObbDir().getAbsolutePath(),
                ((TextView) error.findViewById(R.id.errorLayoutMessage)).getText().toString());

        // as on a device for an app targeting API 24+: a file:// URI leaving the app is fatal
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        try {
            error.findViewById(R.id.buttonReport).performClick();
        } finally {
            // Restored even when the click throws, so later tests do not run under the strict
            // policy.
            StrictMode.setVmPolicy(policy);
        }
        Intent chooser = shadowOf(error).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared through the app's content provider rather than as a file path.
        assertEquals("content://net.ralleria.roularta.rmgmagazine.provider/files/twixl-publisher.log", log.toString());
        // The query proves that the URI resolves, and a size above 0 proves the log was written
        // before it was shared.
        try (Cursor file = app.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }
}
