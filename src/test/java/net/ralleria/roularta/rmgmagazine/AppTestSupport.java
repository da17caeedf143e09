package net.ralleria.roularta.rmgmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import com.android.vending.billing.BillingServiceStandIn;
import com.squareup.picasso.PicassoProvider;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;

import org.apache.commons.io.FileUtils;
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
        System.setProperty(BackendRouting.SETTING, server.start(0));
        BackendRouting.install();
        return server;
    }

    /** The device's storage: one folder for the JVM, as the app keeps its storage paths in static fields. */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "app-test-storage-" + ProcessHandle.current().pid());

    /**
     * The device as the app finds it: its storage (empty), an ANDROID_ID, the manifest's content
     * providers created at start (as Android does), and the store's billing service to bind.
     */
    public static void device() {
        FileUtils.deleteQuietly(STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(new File(STORAGE, "external").toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(STORAGE, "external-files").toPath());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d0c2a9b7e4d31");
        BillingServiceStandIn.reset();
        ServiceController<BillingServiceStandIn> store = Robolectric.buildService(BillingServiceStandIn.class).create();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store.get().onBind(bind));
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static ActivityController<HomeActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null || !HomeActivity.class.getName().equals(launch.getComponent().getClassName()))
            throw new AssertionError("the launcher does not start HomeActivity: " + launch);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        settle();
        return home;
    }

    /** Lets the main looper and the background work run until nothing is left to do. */
    public static void settle() {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As settle, letting the main clock run on: the image library hands its loaded pictures to the
     * screen in timed batches.
     */
    public static void settleImages() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
