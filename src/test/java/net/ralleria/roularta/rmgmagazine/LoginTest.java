/*
 * Checks logging in and out from a launched home screen, using the kiosk tiles' button texts as
 * the visible result. Web sign-in is driven through the JavaScript bridge the sign-in WebView
 * registers, called from a separate thread. Subscription-number log-in fills in and submits the
 * triplet dialog. Successful logins, log-outs and the activation close end with the home screen
 * finishing and starting itself again, so restarted swaps the controller for one built from that
 * restart intent. setUp clears the user info and last login error and registers three store
 * products at one price.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.material.navigation.NavigationView;

import net.ralleria.roularta.rmgmagazine.janrain.JanrainAppInterface;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.JanrainWebViewDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginJanrainDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginTripletDialog;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.UserInfo;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Log in and out from the app's start: the web sign-in (LoginJanrainDialog, its JavaScript bridge
 * and the backend's access check), the activation page (JanrainWebViewDialog) and the
 * subscription-number log-in (LoginTripletDialog), each seen in the kiosk's date tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Address placed in the profile JSON handed to the bridge; the log-out dialog is expected to
     * show it.
     */
    private static final String EMAIL = "lea.peeters@example.org";
    /**
     * Button texts when logged out: a subscribe button on the first tile, then a price for each of
     * the three products added in setUp, which the kiosk shows with a dot decimal.
     */
    private static final List<String> PRICES = Arrays.asList("S'abonner", "4.99 €", "4.99 €", "4.99 €");
    /**
     * Texts when logged in: three read buttons, so the kiosk lists one tile fewer than when logged
     * out.
     */
    private static final List<String> FREE = Arrays.asList("Lire", "Lire", "Lire");

    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh UserInfo and an empty error before each test, so no test starts from another
        // test's login.
        RMGApplication.getInstance().userInfo = new UserInfo();
        RMGApplication.getInstance().loginError = "";
        // Each SKU is an issue key in lower case; all three get the same comma-decimal price.
        for (String sku : new String[]{"lv20240112", "lv20240105", "lv20231229"})
            BillingServiceStandIn.addProduct(sku, "4,99 €");
    }

    @Test
    public void webLogInWithAGrantedTokenFreesEveryDateUntilLogOut() throws Exception {
        ActivityController<HomeActivity> home = AppTestSupport.launch();
        // Before any login, every tile shows either the subscribe text or a price.
        assertEquals(PRICES, kioskButtons(home.get()));

        LoginJanrainDialog dialog = (LoginJanrainDialog) openLogIn(home.get());
        WebView page = dialog.findViewById(R.id.webView);
        // The dialog loads the sign-in address; fetching it with URL.openStream checks that the
        // backend serves a page containing a form.
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://login.example", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<form"));
        }
        // sign-in pages stay in the dialog, other links open outside the app
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "https://login.example/tokenrefresh.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.newsgroup.example/sample"));
        // A true return from shouldOverrideUrlLoading sends the link out as an ACTION_VIEW intent,
        // which the shadow records as the next started activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home.get()).getNextStartedActivity().getAction());

        // join waits for the bridge thread, so onLogin has returned before the next line runs.
        signIn(page, "tok-reader-001");
        // the bridge hands the log-in over to the main thread: nothing is checked on the page's
        assertFalse(RMGApplication.getInstance().userInfo.accessGranted);
        // settle runs the queued main-thread work: the access check, then the closing of the
        // dialog that is checked next.
        AppTestSupport.settle();

        assertFalse(dialog.isShowing());
        // A granted login restarts the home screen; restarted asserts the finish and returns the
        // new controller.
        home = restarted(home);
        assertTrue(Utils.Login.isLoggedIn(home.get()));
        assertEquals(FREE, kioskButtons(home.get()));
        // Opening the second tile leaves a single tile with a read button.
        openDate(home.get());
        assertEquals(Arrays.asList("Lire"), kioskButtons(home.get()));

        // With a login active, the same drawer entry opens a dialog showing the address and a
        // log-out button.
        Dialog logOut = openLogIn(home.get());
        assertEquals(EMAIL, ((TextView) logOut.findViewById(R.id.email_text_view)).getText().toString());
        logOut.findViewById(R.id.logout_button).performClick();
        AppTestSupport.settle();

        assertFalse(logOut.isShowing());
        // Reloading the stored user info shows that log-out cleared the saved access token, not
        // only the copy in memory.
        SharedPreferencesManager.loadUserInfo(app);
        assertEquals("", RMGApplication.getInstance().userInfo.accessToken);
        home = restarted(home);
        assertEquals(PRICES, kioskButtons(home.get()));
        // the unbought date goes to the store (which refuses), no reader opens
        openDate(home.get());
        AppTestSupport.settle();
        assertEquals(app.getString(R.string.purchase_not_possible), ShadowToast.getTextOfLatestToast());
        // Comparing with null works like assertNull here: no reader activity was started.
        assertEquals(null, shadowOf(home.get()).getNextStartedActivity());
    }

    /** A token the backend refuses: the activation page opens, and closing it re-checks access. */
    @Test
    public void webLogInWithARefusedTokenOpensTheActivationPage() throws Exception {
        ActivityController<HomeActivity> home = AppTestSupport.launch();
        // Signs in with a token the backend refuses; after settling, the home screen is not
        // finishing and the latest dialog is the activation page.
        signIn(openLogIn(home.get()).findViewById(R.id.webView), "tok-expired-002");
        AppTestSupport.settle();

        assertFalse(home.get().isFinishing());
        JanrainWebViewDialog dialog = (JanrainWebViewDialog) ShadowDialog.getLatestDialog();
        // The activation address carries the publication code and the refused access token as
        // query parameters.
        assertEquals("https://services.newsgroup.example/janrain-webview/subscription/activate?publicationcode=LV&accesstoken=tok-expired-002",
                shadowOf((WebView) dialog.findViewById(R.id.webview_dialog_webview)).getLastLoadedUrl());
        // Closing the dialog runs the access check again, which stores the EXPIRED status and
        // restarts the home screen.
        dialog.findViewById(R.id.webview_dialog_close).performClick();
        AppTestSupport.settle();

        home = restarted(home);
        assertEquals("EXPIRED", RMGApplication.getInstance().userInfo.licenseStatus);
        // An expired license leaves the kiosk showing the logged-out texts.
        assertEquals(PRICES, kioskButtons(home.get()));
    }

    @Test
    public void knownSubscriptionNumberLogsInAndPersists() {
        ActivityController<HomeActivity> home = AppTestSupport.launch();

        // Subscription number, zip code and house number of a subscription the backend knows.
        tripletLogIn(home.get(), "100200300", "1000", "12");

        assertEquals(app.getString(R.string.login_success), latestToast());
        home = restarted(home);
        assertEquals(FREE, kioskButtons(home.get()));
        // A new dialog after the restart shows the stored number, and its login button now reads
        // as log-out.
        LoginTripletDialog dialog = new LoginTripletDialog(home.get(), home.get());
        dialog.show();
        assertEquals("100200300", ((EditText) dialog.findViewById(R.id.subscription_number_edit)).getText().toString());
        assertEquals(app.getString(R.string.logout), ((Button) dialog.findViewById(R.id.login_button)).getText().toString());
    }

    @Test
    public void unknownOrIncompleteSubscriptionShowsTheBackendsError() {
        ActivityController<HomeActivity> home = AppTestSupport.launch();

        // An unknown number gets the backend's own error text in the toast.
        tripletLogIn(home.get(), "999999999", "1000", "12");
        assertEquals("Numéro d'abonné inconnu.", latestToast());
        // an empty field goes to the backend as it is
        tripletLogIn(home.get(), "100200300", "", "12");
        // With the zip code left empty, the backend answers with its zip code or house number
        // mismatch message.
        assertEquals("Le code postal ou le numéro de maison ne correspond pas à cet abonnement.", latestToast());

        assertFalse(Utils.Login.isLoggedIn(home.get()));
        assertEquals(PRICES, kioskButtons(home.get()));
    }

    @Test
    public void subscriptionLogInOfflineFailsOnceWithoutTheLastError() {
        ActivityController<HomeActivity> home = AppTestSupport.launch();
        // A first online try fails with the backend's unknown-number message, which becomes the
        // last error.
        tripletLogIn(home.get(), "999999999", "1000", "12");
        // Clearing the active network and broadcasting the connectivity change makes the
        // application see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.settle();
        assertFalse(RMGApplication.getInstance().isDeviceConnected());

        tripletLogIn(home.get(), "100200300", "1000", "12");

        // one message a try, the offline one not the refused number's
        assertEquals(2, ShadowToast.shownToastCount());
        // The second toast is the generic login failure, so the earlier backend message is not
        // shown again.
        assertEquals(app.getString(R.string.login_fail), latestToast());
        assertFalse(Utils.Login.isLoggedIn(home.get()));
    }

    @Test
    public void subscriptionLogOutBringsPricesBack() {
        // Storing all three subscription fields before launch makes the home screen start with
        // free tiles.
        SharedPreferencesManager.setSubscriptionNumber(app, "100200300");
        SharedPreferencesManager.setZipCode(app, "1000");
        SharedPreferencesManager.setHouseNumber(app, "12");
        ActivityController<HomeActivity> home = AppTestSupport.launch();
        assertEquals(FREE, kioskButtons(home.get()));

        LoginTripletDialog dialog = new LoginTripletDialog(home.get(), home.get());
        dialog.show();
        // While logged in, the same button logs out: it closes the dialog, empties the stored
        // number and restarts the home screen.
        dialog.findViewById(R.id.login_button).performClick();
        AppTestSupport.settle();

        assertFalse(dialog.isShowing());
        assertEquals("", SharedPreferencesManager.getSubscriptionNumber(app));
        home = restarted(home);
        assertEquals(PRICES, kioskButtons(home.get()));
    }

    // ----------------------------------------------------------------------------------- helpers

    /** The drawer's log-in entry, as the navigation view hands it to the activity. */
    private static Dialog openLogIn(HomeActivity home) {
        NavigationView navigation = home.findViewById(R.id.nav_view);
        // Calls the activity's listener with the menu item directly, without opening the drawer;
        // the dialog it shows is then the latest one.
        home.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_login));
        AppTestSupport.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The sign-in page's part: it calls the bridge with the tokens it issued, on a thread of its own. */
    private static void signIn(WebView page, String accessToken) throws InterruptedException {
        // The bridge is the object the WebView registered under the JavaScript name AndroidHost;
        // the cast fails if another type sits there.
        JanrainAppInterface bridge = (JanrainAppInterface) shadowOf(page).getJavascriptInterface("AndroidHost");
        // The arguments are the access token, a refresh token, an expiry value, profile JSON
        // holding the address and an id, and an empty JSON object.
        Thread javaScript = new Thread(() -> bridge.onLogin(accessToken, "refresh-1", "3600",
                "{\"email\":\"" + EMAIL + "\",\"uuid\":\"u-1\"}", "{}"));
        javaScript.start();
        javaScript.join();
    }

    /** The subscription-number log-in, opened as HomeScreenDialog's triplet branch opens it. */
    private static void tripletLogIn(HomeActivity home, String number, String zip, String house) {
        LoginTripletDialog dialog = new LoginTripletDialog(home, home);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.subscription_number_edit)).setText(number);
        ((EditText) dialog.findViewById(R.id.zip_code_edit)).setText(zip);
        ((EditText) dialog.findViewById(R.id.house_number_edit)).setText(house);
        // Every caller then reads only a toast, so the dialog must close whether the login
        // succeeds or fails.
        dialog.findViewById(R.id.login_button).performClick();
        AppTestSupport.settle();
        assertFalse(dialog.isShowing());
    }

    /** The home screen finished and started itself again: the new one, started. */
    private static ActivityController<HomeActivity> restarted(ActivityController<HomeActivity> home) {
        // The old activity must be finishing and must have started another HomeActivity; that
        // intent builds the new one.
        assertTrue(home.get().isFinishing());
        Intent again = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        // Pauses the old activity before the new one is set up and stops and destroys it
        // afterwards, the order Android follows when switching activities.
        home.pause();
        ActivityController<HomeActivity> next = Robolectric.buildActivity(HomeActivity.class, again).setup();
        home.stop().destroy();
        AppTestSupport.settle();
        return next;
    }

    /** A tap on the second tile in the kiosk: a date. */
    private static void openDate(HomeActivity home) {
        GridView grid = home.findViewById(R.id.kiosk_gridView);
        // Builds a fresh view for position 1, the second tile, straight from the adapter and
        // clicks it, so the grid need not be laid out.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.kiosk_grid_item).performClick();
    }

    /** The button text of each kiosk tile, as the kiosk grid's adapter makes them. */
    private static List<String> kioskButtons(HomeActivity home) {
        GridView grid = home.findViewById(R.id.kiosk_gridView);
        ListAdapter adapter = grid.getAdapter();
        List<String> texts = new ArrayList<>();
        // Each position gets a new view from the adapter rather than a grid child, so every tile
        // counts whether or not it is laid out.
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((Button) adapter.getView(i, null, grid).findViewById(R.id.grid_lees_nu)).getText().toString());
        return texts;
    }

    private static String latestToast() {
        // Reads the message from the toast's custom view; the latest toast must have a toast_text
        // TextView in it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
