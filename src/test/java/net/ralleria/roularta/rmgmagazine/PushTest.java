/*
 * Feeds push payloads straight into SmartPushMessagingService.onMessageReceived and checks what
 * follows. It looks at the notification in the shadow NotificationManager, the HomeActivity a tap
 * starts, the work a silent message queues, and the HTTP requests the backend rule records. Before
 * each test WorkManager is put on a synchronous executor, so queued work runs on the test's own
 * thread once its constraints are marked met. The received helper returns the first recorded
 * request containing a fragment, or fails listing every request. Tracking and token registration
 * are asserted through it.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import net.ralleria.roularta.rmgmagazine.push.DownloadBackgroundWorker;
import net.ralleria.roularta.rmgmagazine.push.SmartPushMessagingService;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * Push messages as Firebase delivers them to the app's push service, the push token's
 * registration, and the home screen's reload when the device comes back online.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private SmartPushMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Set up before the service is built, so any WorkManager the service reaches is the test
        // one; SynchronousExecutor runs each work item on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        service = Robolectric.buildService(SmartPushMessagingService.class).create().get();
        // Starts every test online; the reload test then changes connectivity itself.
        RMGApplication.getInstance().setDeviceConnected(true);
    }

    private void deliver(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read in pairs, so ("alert", text, "article", link) puts two keys; an odd
        // count throws on the last key's missing value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The RemoteMessage built from the Bundle exposes these strings as its data map, as a
        // Firebase data message would.
        service.onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String received(String part) {
        // Requests are searched in the order received and the first match wins.
        for (String request : backend.server.receivedRequests())
            if (request.contains(part))
                return request;
        throw new AssertionError("the stand-in did not get " + part + ": " + backend.server.receivedRequests());
    }

    @Test
    public void messageWithAlertShowsNotificationWhoseTapOpensTheArticle() {
        Intent messagingEvent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving the messaging action checks that the manifest routes Firebase's delivery to
        // this service, not only that the class works when called directly.
        assertEquals(SmartPushMessagingService.class.getName(),
                app.getPackageManager().resolveService(messagingEvent, 0).serviceInfo.name);
        deliver("alert", "Le nouveau numéro est paru", "article", "https://www.newsgroup.example/article/42",
                "messageRequestId", "17");

        Notification notification = notifications().get(0);
        assertEquals("roularta_channel_id", notification.getChannelId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel must exist on the manager as well, since from Android 8 a notification on an
        // unknown channel is not shown.
        assertNotNull(manager.getNotificationChannel("roularta_channel_id"));
        assertEquals("Le nouveau numéro est paru", notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent unwraps the PendingIntent; building HomeActivity with it replays the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        AppTestSupport.settle();

        // HomeActivity passes the push link on as an ACTION_VIEW intent. The string "17" comes
        // back as the JSON number 17 in the tracking body, and the message's "article" key shows
        // up as "-r_article-article" in the OPEN-APP-PUSH call.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.newsgroup.example/article/42", opened.getDataString());
        assertTrue(received("/smartpush.newsgroup.example/api/tracking/LV/message").contains("\"messageRequestId\":17"));
        assertTrue(received("OPEN-APP-PUSH").contains("-r_article-article"));
    }

    @Test
    public void openedPushWhoseLinkHasAQueryIsTrackedWhole() {
        String link = "https://www.newsgroup.example/opinion?id=42&from=push#top";
        deliver("alert", "Une opinion", "opinion", link);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(HomeActivity.class, tap).setup();
        AppTestSupport.settle();

        // split(" ")[1] takes the path from a request line such as "GET path ..."; Uri.parse then
        // decodes its asset parameter, which must hold the link whole with its own ?, & and #,
        // followed by "-r_article-opinion" from the message key.
        String track = received("OPEN-APP-PUSH").split(" ")[1];
        assertEquals(link + "-r_article-opinion", Uri.parse(track).getQueryParameter("asset"));
    }

    @Test
    public void withNotificationsOffNoneIsShown() {
        // With the preference off, an alert posts nothing.
        SharedPreferencesManager.setNotificationsPreference(app, false);
        deliver("alert", "Le nouveau numéro est paru");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void silentMessageDownloadsTheNewestIssueForALoggedInUser() throws Exception {
        // A stored subscription number makes the user logged in; a "refresh" message posts no
        // notification and instead queues a DownloadBackgroundWorker tagged with its class name.
        SharedPreferencesManager.setSubscriptionNumber(app, "100200300");
        deliver("refresh", "true");
        assertTrue(notifications().isEmpty());

        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(DownloadBackgroundWorker.class.getName()).get().get(0);
        // The test driver marks the work's constraints met, and the synchronous executor runs it
        // right there.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        AppTestSupport.settle();

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
        // Success means the newest issue's magazine version is now present.
        assertTrue(Utils.Publication.magazineVersionIsPresent("LV20240112"));
    }

    @Test
    public void newTokenIsRegisteredWithThePushServer() {
        service.onNewToken("fcm-token-42");
        // The registration is a POST whose JSON carries the new token and the application id "LV".
        String registration = received("POST /smartpush.newsgroup.example/api/register/new?secret=");
        assertTrue(registration, registration.contains("\"token\":\"fcm-token-42\""));
        assertTrue(registration, registration.contains("\"applicationId\":\"LV\""));
    }

    @Test
    public void comingBackOnlineReloadsTheHomeScreen() {
        HomeActivity home = AppTestSupport.launch().get();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network, then the broadcast, marks the device offline while home stays
        // open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.settle();
        assertTrue(!home.isFinishing() && !RMGApplication.getInstance().isDeviceConnected());

        // Broadcasting a connected Wi-Fi network makes home finish itself and start a new
        // HomeActivity, which is the reload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.settle();

        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
