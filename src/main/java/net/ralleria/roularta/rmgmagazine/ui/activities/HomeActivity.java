package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.receiver.ConnectionBroadcastReceiver;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginJanrainDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginTripletDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.SettingsDialog;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.compatibility.OldAppMagazinesConverter;
import net.ralleria.roularta.rmgmagazine.webservices.datawarehouse.DataWarehouseGetWebserviceAsyncTask;
import net.ralleria.smartpush.smartpushlibrary.utils.SmartPushUtils;

import java.io.File;
import java.util.List;

/**
 * The app's start: three tabs (home, kiosk, more info) in a view pager, and a navigation drawer
 * with the tabs, the extra editions, the settings and the log-in.
 */
public class HomeActivity extends BaseActivity implements LoginListener, NavigationView.OnNavigationItemSelectedListener {

    public ViewPager viewPager;
    public HomeFragmentPagerAdapter fragmentPagerAdapter;
    /** Shown while magazines of the old app are converted. */
    public ProgressDialog progressDialogOldMagazines;

    private DrawerLayout drawerLayout;
    private final ConnectionBroadcastReceiver connectionReceiver = new ConnectionBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        RMGApplication.getInstance().setBaseActivityContext(this);

        Toolbar toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        viewPager = findViewById(R.id.home_viewpager);
        fragmentPagerAdapter = new HomeFragmentPagerAdapter(getSupportFragmentManager(), this, this);
        // Keeps every tab alive offscreen. With three tabs the limit is 2, so switching tabs never
        // destroys the kiosk tab that onNavigationItemSelected reads.
        viewPager.setOffscreenPageLimit(HomeFragmentPagerAdapter.NUM_OF_FRAG - 1);
        viewPager.setAdapter(fragmentPagerAdapter);

        // Registered here and unregistered in onDestroy; the two calls have to stay paired.
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // the tracking calls that failed or were made offline are sent again
        List<String> dataWarehouseUrls = SharedPreferencesManager.getDataWarehouseUrls(this);
        // Null means no URL is stored. Each stored URL gets its own task.
        if (dataWarehouseUrls != null)
            for (String url : dataWarehouseUrls)
                new DataWarehouseGetWebserviceAsyncTask(this, url).execute(url);
        RMGApplication.getInstance().getTwixlTracker().sendBulkRequest(this);

        // issues the old app saved are moved into this app's folders; the converter restarts this screen
        if (new File(OldAppMagazinesConverter.OLD_APP_FOLDER).exists()) {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the conversion
            // runs.
            progressDialogOldMagazines = ProgressDialog.show(this, null, getString(R.string.old_magazines_converting), true, false);
            new OldAppMagazinesConverter(this).convertAllOldMagazines();
        }

        // When a tap on a push message launched the app, the message arrives in the starting
        // intent.
        openPushMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra is compared as the string "true". A missing extra gives null and falls through
        // to opening the message.
        if ("true".equals(intent.getStringExtra("refresh"))) {
            // the screen is loaded again, and the reloaded one opens the message
            setIntent(intent);
            restartActivity();
        } else {
            openPushMessage(intent);
        }
    }

    /**
     * A tap on a push notification (SmartPushMessagingService) opens this screen with the message's
     * extras: "key" names what "value" holds (an article, an opinion or a web page, by its URL),
     * which is tracked and opened; "refresh" asks for the issues to be loaded again. The read
     * receipt goes to the push server with the message's request id. The extras are taken off the
     * intent, so a restart of this screen does not open the message again.
     */
    private void openPushMessage(Intent intent) {
        String key = intent.getStringExtra("key");
        String value = intent.getStringExtra("value");
        // Each id that is present gets its own read receipt, sent as a key/value pair naming which
        // id it is.
        for (String requestId : new String[]{"bulkRequestId", "messageRequestId"})
            if (intent.getStringExtra(requestId) != null)
                SmartPushUtils.sendReadNotification(new Intent().putExtra("key", requestId).putExtra("value", intent.getStringExtra(requestId)));
        // Cleared after the receipts and before the key check, so neither the receipts nor the
        // message repeat when the screen is restarted.
        intent.replaceExtras(new Bundle());
        if (key == null || value == null)
            return;
        // Matching uses contains, so a key holding both words is tracked as an article. A key with
        // neither word is opened without tracking.
        if (key.contains("article"))
            GlobalTracker.getInstance().trackArticlePushMessage(this, key, value);
        else if (key.contains("opinion"))
            GlobalTracker.getInstance().trackOpinionPushMessage(this, key, value);
        try {
            // The value is opened as a URI whether or not it was tracked.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (ActivityNotFoundException e) {
            Utils.showCustomToast(this, getString(R.string.browser_not_found));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RMGApplication application = RMGApplication.getInstance();
        application.setBaseActivityContext(this);
        application.homeActivityInForeground = true;
        application.readingMagazine = false;
        // Reset before restarting, so the new instance's onResume does not restart again.
        if (application.homeActivityNeedsReload) {
            application.homeActivityNeedsReload = false;
            restartActivity();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag is already false by the time the screen leaves
        // the foreground.
        RMGApplication.getInstance().homeActivityInForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    public void setViewPagerPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /** Rebuilds the home screen, e.g. after a log-in, a region change or a reconnection. */
    public void restartActivity() {
        // Can be called from any thread; finish and the relaunch always run on the main thread.
        runOnUiThread(() -> {
            Intent intent = getIntent();
            // The same intent, extras included, is used to build the fresh screen.
            finish();
            startActivity(intent);
        });
    }

    /** After a log-in and a log-out (false) alike the home screen shows the new access. */
    @Override
    public void onLoginPerformed(boolean success) {
        // Clearing the shown publication date makes the restarted activity load the dates with
        // the new access.
        RMGApplication.getInstance().showedPublicationDate = null;
        restartActivity();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            setViewPagerPage(HomeFragmentPagerAdapter.HOME_FRAG);
        } else if (id == R.id.nav_kiosk || id == R.id.nav_extra_editions) {
            setViewPagerPage(HomeFragmentPagerAdapter.KIOSK_FRAG);
            // The cast relies on the KIOSK_FRAG slot of the adapter holding a KioskFragment.
            KioskFragment kiosk = (KioskFragment) fragmentPagerAdapter.fragments.get(HomeFragmentPagerAdapter.KIOSK_FRAG);
            if (id == R.id.nav_kiosk)
                kiosk.setKioskView();
            else
                kiosk.setExtraView();
        } else if (id == R.id.nav_more) {
            setViewPagerPage(HomeFragmentPagerAdapter.MORE_FRAG);
        } else if (id == R.id.nav_settings) {
            new SettingsDialog(this).show();
        } else if (id == R.id.nav_login) {
            if (Utils.Login.isTripletClone())
                new LoginTripletDialog(this, this).show();
            else
                new LoginJanrainDialog(this, this).show();
        }
        // The drawer closes after every choice, including the ones that open a dialog.
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true shows the item as selected.
        return true;
    }
}
