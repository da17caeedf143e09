package com.allalin.androidreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.allalin.androidreader.model.Publication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

/**
 * The reader's shared static state (screen size, scale, the article and page being read, the
 * settings plist), and the Application of the standalone reader.
 */
public class ReaderApplication extends Application {

	/** Preference key of the copy (unzip) state of the standalone reader. */
	public static final String COPYSTATUS = "copystatus";

	public static enum CopyState {
		BUSY, FINISHED
	}

	private static Context appContext;
	public static SharedPreferences globalprefs;
	/** The settings plist (tm_settings.plist) as read by Util.readPlist. */
	public static Map<String, Object> properties;

	public static Publication.Type appType = Publication.Type.single;
	/** Folder of the publication below the storage root, e.g. "/publication/". */
	public static String subPath = "";
	public static String productTitle = "";
	public static String supportEmail = "";
	public static boolean isKindleFire = false;
	public static boolean lowMemoryDevice = false;
	public static boolean showAnoyingScreen = false;

	/** Size of the reading area in pixels, the publication's scale and its centring offset. */
	public static int width;
	public static int height;
	public static double scale = 1.0;
	public static double offsetX;
	public static double offsetY;
	public static float screenDensity = 1.0f;

	public static TwixlReaderAndroidActivity readeractivity;
	public static int currentArticle;
	public static int previousArticle;
	public static int previousItem;
	public static String currentArticleType = "";
	/** Page shown in each article, by article index. */
	public static SparseIntArray articlemap = new SparseIntArray();

	public static AsyncTask<LandingActivity, Void, Void> initTask;

	@Override
	public void onCreate() {
		super.onCreate();
		setAppContext(this);
		Util.readPlist(this);
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context context) {
		// Keeps the application context rather than the given one, so this static field does not
		// hold on to an activity. The given context is used only when it has no application
		// context.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The preferences file is named after the package with "_reader" appended, and is private
		// to the app.
		globalprefs = appContext.getSharedPreferences(appContext.getPackageName() + "_reader", Context.MODE_PRIVATE);
		screenDensity = appContext.getResources().getDisplayMetrics().density;
		// the reader shows its page images through the image loader
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
	}

	/**
	 * Clears the reading position, so that a newly opened publication starts at its first article.
	 */
	public static void reset() {
		currentArticle = 0;
		previousArticle = 0;
		previousItem = 0;
		currentArticleType = "";
		// A new map is made rather than the old one cleared, so any reference to the old map keeps
		// the old positions.
		articlemap = new SparseIntArray();
	}

	/** The page shown in the current article. */
	public static int getCurrentPagePosition() {
		// SparseIntArray.get returns 0 for a missing key, so an article that was never visited
		// reads as page 0.
		return articlemap.get(currentArticle);
	}

	public static void setWidthHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Also refreshes the density from the activity's display, which overwrites the value taken
		// in setAppContext.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		screenDensity = metrics.density;
	}

	public static int getScreenWidth() {
		return appContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return appContext.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension; the height is then 0.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getActionBarHeight(Activity activity) {
		TypedValue value = new TypedValue();
		// False when the theme does not define an action bar size, and the height is then 0. The
		// value is converted to pixels, e.g. 56dp at density 2 gives 112 px.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
