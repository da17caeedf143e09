package net.ralleria.roularta.rmgmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;

import com.allalin.androidreader.ReaderTestSupport;
import com.android.vending.billing.BillingServiceStandIn;
import com.squareup.picasso.PicassoProvider;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import standin.backend.BackendRouting;
import standin.backend.BackendServer;

/**
 * Host set-up for the app's runs under Robolectric, as on a device with the store installed: the
 * backend stand-in on 127.0.0.1 with the backend setting pointing at it, a device id, the store's
 * billing service (the stand-in), and the start of the app as the launcher starts it.
 */
public class AppTestSupport {

    /** Starts the backend stand-in and points the app's backend hosts at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = new BackendServer();
        // Port 0 lets the system choose a free port. The string start returns becomes the backend
        // setting, and it is set before install() runs.
        System.setProperty(BackendRouting.SETTING, server.start(0));
        BackendRouting.install();
        return server;
    }

    /** The backend stand-in and the device for each test: the stand-in runs until the test ends. */
    public static class Backend extends ExternalResource {
        public BackendServer server;

        @Override
        protected void before() throws Exception {
            server = startBackend();
            device();
        }

        /** From now on the stand-in serves another data folder. */
        public void restart(File data) throws Exception {
            // The new server may listen on another port, so the setting is written again.
            // install() is not called a second time.
            server.stop();
            server = new BackendServer(data);
            System.setProperty(BackendRouting.SETTING, server.start(0));
        }

        @Override
        protected void after() {
            // ExternalResource calls after() even when the test fails, so the server never
            // outlives its test.
            server.stop();
        }
    }

    /** The device's storage: one folder for the JVM, as the app keeps its storage paths in static fields. */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "app-test-storage-" + ProcessHandle.current().pid());

    /**
     * The device as the app finds it: its storage (empty), an ANDROID_ID, the manifest's content
     * providers created at start (as Android does), and the store's billing service to bind.
     */
    public static void device() {
        // The same folder serves the whole JVM, so it is emptied first. Otherwise files left by an
        // earlier test would be found here.
        FileUtils.deleteQuietly(STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(new File(STORAGE, "external").toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(STORAGE, "external-files").toPath());
        Application app = RuntimeEnvironment.getApplication();
        // Android creates this provider at start; here it is set up by hand. Its authority is the
        // package name followed by ".com.squareup.picasso".
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Every test gets this fixed ANDROID_ID. AppStartTest clears it to cover a device without
        // one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d0c2a9b7e4d31");
        // Reset before a new service is built, so state left by an earlier test is not seen.
        BillingServiceStandIn.reset();
        ServiceController<BillingServiceStandIn> store = Robolectric.buildService(BillingServiceStandIn.class).create();
        // The app's bind only finds this service if its intent matches this one in both action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store.get().onBind(bind));
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static ActivityController<HomeActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails at once if the manifest's MAIN/LAUNCHER entry stops being HomeActivity. That way
        // no test runs an activity the launcher never starts.
        if (launch == null || !HomeActivity.class.getName().equals(launch.getComponent().getClassName()))
            throw new AssertionError("the launcher does not start HomeActivity: " + launch);
        // setup() takes the activity through create, start, post-create, resume and visible.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        settle();
        return home;
    }

    /** Lets the main looper and the background work run until nothing is left to do. */
    public static void settle() {
        // 60 rounds of 25 ms give background threads about 1.5 s of real time. Each round runs on
        // the main looper whatever they posted.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs what the threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As settle, letting the main clock run on: the image library hands its loaded pictures to the
     * screen in timed batches.
     */
    public static void settleImages() {
        // 30 rounds of 100 ms advance the main clock by 3 s, so delayed batches come due. The 25
        // ms sleeps let the loading threads run meanwhile.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The issue of that key as the backend lists it, or null. */
    public static Publication publication(Context context, String key) {
        // Fetches the covers from the backend on each call. If a key is listed under several
        // dates, the last match wins; if it is listed nowhere, null is returned.
        Publication found = null;
        for (PublicationDate date : WebservicesController.getCovers(context))
            for (Publication p : date.getPublicationList())
                if (p.getPublicationKey().equals(key))
                    found = p;
        return found;
    }

    /** A finger moved over the view in 110 ms, then a second of frames (the display's clock and drawing drive the reader's scrollers). */
    public static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        // Without frames after the swipe, the reader's scrollers would not move, because the
        // display's clock and drawing drive them.
        ReaderTestSupport.swipe(v, x0, y0, x1, y1);
        ReaderTestSupport.frames(v);
    }
}
