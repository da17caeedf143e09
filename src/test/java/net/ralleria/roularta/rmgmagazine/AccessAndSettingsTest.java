/*
 * Drives the magazine app's home screen with a backend rule, in two parts. The first is the access
 * dialog that read-now opens when nobody is logged in. The second is the settings dialog reached
 * from the drawer. Tests click views by id and then read the result from the top dialog in
 * ShadowDialog, toasts, started intents, notifications, log lines or shared preferences. Each test
 * launches a fresh HomeActivity. Downloads are deleted after each test because their folder
 * outlives the sandbox.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.push.SmartPushMessagingService;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.HomeScreenDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginJanrainDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.ReadPublicationDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.RegioPickerDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.SettingsDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Not logged in, read-now opens the access dialog (buy, subscribe, log in); the settings dialog
 * from the drawer: its choices persist and change what reads them; region and FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessAndSettingsTest {
    /**
     * JUnit applies the rule around each test, which is why the field must be public.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = AppTestSupport.launch().get();
    }

    @After
    public void tearDown() {
        // downloads land in the app's data folder, which outlives the test
        FileUtils.deleteQuietly(new File(Constants.CACHE_FOLDER_NAME));
    }

    // ------------------------------------------------------------------ access dialog

    private HomeScreenDialog readNow() {
        home.findViewById(R.id.lees_nu_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The helper fails at once if the latest dialog is anything else, so later clicks never
        // land on the wrong dialog.
        assertTrue("read-now opens the access dialog", dialog instanceof HomeScreenDialog && dialog.isShowing());
        return (HomeScreenDialog) dialog;
    }

    @Test
    public void buyFromAccessDialogTellsThatThePurchaseIsNotPossible() {
        HomeScreenDialog access = readNow();
        access.findViewById(R.id.nummer_kopen).performClick();
        AppTestSupport.settle();
        // Buying closes the access dialog, shows the purchase-not-possible toast and starts no
        // activity.
        assertFalse(access.isShowing());
        assertEquals(home.getString(R.string.purchase_not_possible), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void subscribeFromAccessDialogShowsTheSubscriptionPage() {
        readNow().findViewById(R.id.abonneren).performClick();
        // A new WebserviceConstants supplies the expected address. The page opens in a
        // WebViewDialog, not in a browser activity.
        assertShowsPage(new WebserviceConstants().SUBSCRIPTION_URL);
    }

    @Test
    public void logInFromAccessDialogOpensTheWebLogIn() {
        HomeScreenDialog access = readNow();
        access.findViewById(R.id.abonnee).performClick();
        // The login dialog takes the access dialog's place, and the access dialog must be closed.
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginJanrainDialog && login.isShowing());
        assertFalse(access.isShowing());
    }

    // ------------------------------------------------------------------ settings

    private SettingsDialog openSettings() {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // The navigation handler is called directly with the drawer menu's settings item instead
        // of opening the drawer.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingsDialog && dialog.isShowing());
        return (SettingsDialog) dialog;
    }

    private static boolean on(Dialog dialog, int id) {
        // The cast to CompoundButton covers both switches and check boxes.
        return ((CompoundButton) dialog.findViewById(id)).isChecked();
    }

    @Test
    public void settingsChoicesPersistInAReopenedDialog() {
        SettingsDialog settings = openSettings();
        // One click on each control flips it, so the delete warning ends on and the other three
        // end off. The tablet radio button becomes the reader choice.
        settings.findViewById(R.id.settings_reader_tablet).performClick();
        settings.findViewById(R.id.settings_delete_warning).performClick();
        settings.findViewById(R.id.settings_notifications).performClick();
        settings.findViewById(R.id.settings_personalized_content).performClick();
        settings.findViewById(R.id.settings_personalized_ads).performClick();
        // The choices must survive dismissal and show again once settings are reopened.
        settings.dismiss();

        SettingsDialog again = openSettings();
        assertTrue(((RadioButton) again.findViewById(R.id.settings_reader_tablet)).isChecked());
        assertTrue(on(again, R.id.settings_delete_warning));
        assertFalse(on(again, R.id.settings_notifications));
        assertFalse(on(again, R.id.settings_personalized_content));
        assertFalse(on(again, R.id.settings_personalized_ads));
    }

    @Test
    public void readerChoiceMagazineOpensTheMagazineLayoutWithoutAsking() {
        // Choosing the magazine reader and recording a purchase through BillingServiceStandIn lets
        // the first kiosk item open without the access dialog.
        openSettings().findViewById(R.id.settings_reader_magazine).performClick();
        BillingServiceStandIn.recordPurchase("lv20240112");
        home.findViewById(R.id.lees_nu_button).performClick();
        AppTestSupport.settle();

        GridView kiosk = home.findViewById(R.id.kiosk_gridView);
        PublicationAdapter publications = (PublicationAdapter) kiosk.getAdapter();
        // getView builds the first grid cell directly. Its click must queue a magazine download
        // without showing the read-publication dialog that asks which layout to use.
        publications.getView(0, null, kiosk).findViewById(R.id.kiosk_grid_item).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReadPublicationDialog);
        // The queued key is the recorded id in upper case, and it must go into the magazine pool
        // only.
        assertTrue(DownloadGlobal.poolOfDownloadPublicationMagazine.contains("LV20240112"));
        assertFalse(DownloadGlobal.poolOfDownloadPublicationTablet.contains("LV20240112"));
        // This waits for at most 20 settle rounds while the download stays queued. It stops early
        // once the pool drops the key, and it does not fail if the key never leaves.
        for (int i = 0; i < 20 && DownloadGlobal.poolOfDownloadPublicationMagazine.contains("LV20240112"); i++)
            AppTestSupport.settle();
    }

    @Test
    public void notificationsOffPostsNoNotificationForAPush() {
        // The service is only created. onMessageReceived is called directly with a bundle whose
        // alert key carries the message text.
        SmartPushMessagingService push = Robolectric.buildService(SmartPushMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle message = new Bundle();
        message.putString("alert", "Le nouveau numéro est là");
        push.onMessageReceived(new RemoteMessage(message));
        // With the settings as launched, one push posts exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        openSettings().findViewById(R.id.settings_notifications).performClick();
        push.onMessageReceived(new RemoteMessage(message));
        // After notifications are switched off, a second push posts none, so the count stays at 1.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void personalisationSwitchesSetTheFirebaseUserProperties() {
        SettingsDialog settings = openSettings();
        // The log is cleared after the dialog opens, so only lines written from here on are
        // collected.
        ShadowLog.clear();
        settings.findViewById(R.id.settings_personalized_content).performClick();
        settings.findViewById(R.id.settings_personalized_ads).performClick();
        StringBuilder consent = new StringBuilder();
        // Only FirebaseAnalytics lines that mention gdpr are kept. Because the check is endsWith,
        // earlier lines may vary, but the last two must set content and then ads to 0.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            if (item.msg.contains("gdpr"))
                consent.append(item.msg).append('\n');
        assertTrue(consent.toString(), consent.toString().endsWith(
                "user property dl_ctl_gdpr_content=0\nuser property dl_ctl_gdpr_ads=0\n"));
    }

    @Test
    public void pickingARegionSavesItAndRestartsHome() {
        SettingsDialog settings = openSettings();
        settings.findViewById(R.id.settings_region).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof RegioPickerDialog && picker.isShowing());
        ListView regions = picker.findViewById(R.id.regio_list);
        // There are five regions, and list position 2 holds Liège.
        assertEquals(5, regions.getAdapter().getCount());
        assertEquals("Liège", regions.getAdapter().getItem(2));

        // Clicking position 2 saves region 3, one more than the list position.
        regions.performItemClick(null, 2, 2);
        AppTestSupport.settle();
        assertEquals(3, SharedPreferencesManager.getRegio(home));
        assertFalse(picker.isShowing());
        assertFalse(settings.isShowing());
        // Saving a region closes both dialogs and finishes home, which restarts itself as a new
        // HomeActivity.
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqOpensTheFaqPage() {
        openSettings().findViewById(R.id.settings_faq).performClick();
        assertShowsPage(new WebserviceConstants().getFaqUrl(true));
    }

    /** The web page dialog on top, showing that address. */
    private static void assertShowsPage(String url) {
        // The top dialog must be a showing WebViewDialog whose web view last loaded exactly the
        // given address.
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebViewDialog && page.isShowing());
        WebView web = page.findViewById(R.id.webview_dialog_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
