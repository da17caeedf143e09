package net.ralleria.roularta.rmgmagazine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.work.Configuration;

import com.allalin.androidreader.ReaderApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.SelligentTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.UserInfo;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.smartpush.smartpushlibrary.utils.SmartPushUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The app's Application: the shared state of the screens (connectivity, the shown issue, the
 * logged-in user, running downloads) and the observables that downloads and readers report to.
 * It extends the embedded reader's Application, which sets up the reader's shared state.
 */
public class RMGApplication extends ReaderApplication implements Configuration.Provider {

    /** The publication group (magazine) code this app sells. */
    public static final String GROUP_CODE = "LV";

    /**
     * Set in onCreate. getInstance returns null and getAppContext throws NullPointerException
     * until then, so static initializers that reach them, such as Constants.CACHE_FOLDER_NAME,
     * must not run earlier.
     */
    private static RMGApplication instance;

    /** The hotspots of the PDF page being read, for read tracking. */
    public static ArrayList<HotSpot> currentPageHotspots = new ArrayList<>();
    /** The publication open in the interactive reader. */
    public static Publication currentTwixlPublication;

    /**
     * One shared object. JanrainAppInterface fills its token fields from the web view's JavaScript
     * thread, not from the main thread.
     */
    public UserInfo userInfo = new UserInfo();
    /** The latest download status per publication key + "tablet" / "magazine". */
    public Map<String, PublicationItemStatusObservable.StatusPublication> observerMessages = new HashMap<>();
    public PublicationDate showedPublicationDate;
    public int currentMagazinePosition;
    public boolean inExtraEditions;
    public boolean kioskPublicationDatesShowed;
    public boolean emptyExtraPublication;
    public boolean deletingPublication;
    public boolean inReadDialog;
    public boolean readingMagazine;
    public boolean homeActivityInForeground;
    public boolean homeActivityNeedsReload;
    /** While set, the reading and download actions ignore taps. */
    public boolean LOCK_FUNCTIONALITIES;
    /**
     * Starts as "" rather than null, so it can be shown or compared without a null check.
     */
    public String loginError = "";

    /**
     * The device counts as connected until someone calls setDeviceConnected(false).
     */
    private boolean deviceConnected = true;
    private Context baseActivityContext;
    private HomeActivity homeActivity;
    private Tracker globalTracker, cloneSpecificTracker;
    private SelligentTracker twixlTracker;
    private final PublicationItemStatusObservable publicationItemStatusObservable = new PublicationItemStatusObservable();
    private final BookmarkObservable bookmarkObservable = new BookmarkObservable();
    private final ReaderObservable pdfReaderObservable = new ReaderObservable();
    private final ReaderObservable twixlReaderObservable = new ReaderObservable();

    @Override
    public void onCreate() {
        // The reader's Application set-up runs before this class publishes instance or configures
        // push.
        super.onCreate();
        // Assigned before the channel and push set-up, so anything they reach through getInstance
        // or getAppContext finds it.
        instance = this;
        // the channel SmartPushMessagingService posts its notifications on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "roularta_channel_id", getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        // what the push library sends with the device's registration (token) and read receipts
        SmartPushUtils.setAllDatas(getString(R.string.smartpush_sender_id), getString(R.string.smartpush_locale), "Android",
                getString(R.string.app_version), getString(R.string.smartpush_app_id), Build.VERSION.RELEASE,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                Utils.isPhone(this) ? "Smartphone" : "Tablette",
                getString(R.string.smartpush_url_dev), getString(R.string.smartpush_url_prod), true,
                getString(R.string.smartpush_login), getString(R.string.smartpush_password));
    }

    /** WorkManager's set-up (DownloadBackgroundWorker): on demand, as no merged manifest starts it. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // No custom WorkerFactory is set, so WorkManager creates each worker by class name through
        // its (Context, WorkerParameters) constructor.
        return new Configuration.Builder().build();
    }

    public static RMGApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has run.
        return instance.getApplicationContext();
    }

    public String getGroupCode() {
        return GROUP_CODE;
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    /** The activity in front, for the parts that need an activity context. */
    public Context getBaseActivityContext() {
        // Falls back to the Application context when no activity has been set. That context cannot
        // show dialogs, and it needs FLAG_ACTIVITY_NEW_TASK to start activities.
        return baseActivityContext != null ? baseActivityContext : this;
    }

    /**
     * Only a HomeActivity replaces homeActivity. It keeps the last HomeActivity given while
     * another activity is the base context.
     */
    public void setBaseActivityContext(Context context) {
        baseActivityContext = context;
        if (context instanceof HomeActivity)
            homeActivity = (HomeActivity) context;
    }

    public HomeActivity getHomeActivity() {
        return homeActivity;
    }

    /**
     * Synchronized so concurrent first calls create only one tracker. Later calls return that same
     * tracker.
     */
    public synchronized Tracker getGlobalTracker() {
        if (globalTracker == null)
            globalTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_global_tracking_id));
        return globalTracker;
    }

    public synchronized Tracker getCloneSpecificTracker() {
        if (cloneSpecificTracker == null)
            cloneSpecificTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_clone_tracking_id));
        return cloneSpecificTracker;
    }

    public synchronized SelligentTracker getTwixlTracker() {
        if (twixlTracker == null)
            twixlTracker = new SelligentTracker();
        return twixlTracker;
    }

    public PublicationItemStatusObservable getPublicationItemStatusObservable() {
        return publicationItemStatusObservable;
    }

    public BookmarkObservable getBookmarkObservable() {
        return bookmarkObservable;
    }

    /** Notified when a magazine-layout (PDF) issue is ready to read. */
    public ReaderObservable getPDFReaderObservable() {
        return pdfReaderObservable;
    }

    /** Notified when a tablet-layout (interactive) issue is ready to read. */
    public ReaderObservable getTwixlReaderObservable() {
        return twixlReaderObservable;
    }

    /** An Observable whose changed flag its notifiers set. */
    public static class ReaderObservable extends Observable {
        /**
         * setChanged is protected in Observable. notifyObservers does nothing unless the flag is
         * set, and it clears the flag, so call this before every notifyObservers(arg).
         */
        public void setToChanged() {
            setChanged();
        }
    }

    /** Bookmark changes; the argument is the publication key. */
    public static class BookmarkObservable extends ReaderObservable {
    }

    /** Download and delete progress of the publications; the argument is a StatusPublication. */
    public static class PublicationItemStatusObservable extends ReaderObservable {

        /**
         * One message of the status stream, kept per key in observerMessages. The fields are
         * public and mutable.
         */
        public static class StatusPublication {
            public int percentage;
            public String publicationKey;
            public String message;
            public boolean lastMessage;
            public boolean isTabletlayout;

            public StatusPublication(int percentage, String publicationKey, String message, boolean lastMessage, boolean isTabletlayout) {
                this.percentage = percentage;
                this.publicationKey = publicationKey;
                this.message = message;
                this.lastMessage = lastMessage;
                this.isTabletlayout = isTabletlayout;
            }
        }
    }
}
