/*
 * Runs the publication reader screen, from startup to display to tap handling. On a fresh start it
 * reads the intent extras to choose the app type, content path and publication XML with its design
 * size. It then either renders the articles already held in static fields or starts a background
 * parsing task. Rendering sets up the top bar, reading history and background music, then fills a
 * ViewPager with article fragments. Shared state lives in static fields here and on
 * ReaderApplication, such as currentArticle, articlemap, scale and offsets, so the call order
 * matters. Taps are hit-tested against page elements placed by scale and offset, and a tap that
 * nothing handles toggles the top bar.
 */
package com.allalin.androidreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.longpage.LongpageFragment;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.TMWeboverlayWebview;
import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebbrowser;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.core.ArticleFragment;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.TocElement;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.tasks.PublicationParsingTask;
import com.allalin.androidreader.topbar.BookmarkHandler;
import com.allalin.androidreader.topbar.TOCAdapter;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.StringUtil;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.allalin.androidreader.viewpager.ViewPagerScroller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener for view clicks, pager page changes and table-of-contents
 * selection, so those callbacks all land in the methods below.
 */
public class TwixlReaderAndroidActivity extends AppCompatActivity
				implements View.OnClickListener, ViewPager.OnPageChangeListener, TOCAdapter.TocListener {

	public static boolean jsonFound;
	/**
	 * Source for the table of contents and bookmark list. The TOC panel, the TOC menu item and the
	 * phone TOC button appear only while this list holds entries.
	 */
	public static ArrayList<JsonArticle> json_articles = new ArrayList<JsonArticle>();
	public Properties properties = new Properties();
	/**
	 * Static so that it outlives a recreated activity; onCreate replaces it from the saved bundle
	 * when one exists.
	 */
	public static Publication publicationsettings = new Publication();
	/**
	 * Assigned in initApplication as the parent of the pager. The TOC view lookups in onCreate and
	 * setQueryListenersToSearchview need it, so they must run after that assignment.
	 */
	public static RelativeLayout root; // this is the root layout of our content
	/**
	 * Master switch for the top bar: every show, hide and toggle helper below does nothing while
	 * this is false.
	 */
	public static boolean shouldShowTopBar;
	/**
	 * True when the display width is not greater than its height, so a square screen counts as
	 * portrait. It selects the offset calculation and is sent out in broadcasts.
	 */
	public static boolean isPortrait;

	/**
	 * The preview app type replaces this with the best-fitting XML file it finds on disk.
	 */
	public static String publicationFilename = "publication.xml"; // default filename

	/**
	 * Read once by onResume to decide how autoplay restarts, then cleared there.
	 */
	public  static boolean fromFullScreen 	= false;
	/**
	 * Controls the splash image. It is forced to false in the saved bundle, so a recreated
	 * activity skips the splash.
	 */
	boolean showSplash 					= true;

	private PublicationRootView appRootView;
	private ProgressDialog barProgressDialog;

	/**
	 * Auto-hide task for the top bar, created in initRunnable and posted on thumbnailhandler with
	 * the scrubber timeout as its delay.
	 */
	public Runnable rThumb;

	public TMViewPager myPager;				// Main render view
	public Handler thumbnailhandler; 		// Timer for showing/hiding thumbnail
	public MultistateViewFlipper currentFullscreenVF;

	/**
	 * When set, the old UIScrubber bar takes over top-bar toggling and page-change updates. Only
	 * the library app type on a tablet can turn it on.
	 */
	private boolean useOldScrubber;
	private UIScrubber scrubber; 			// The thubmnail scrubber
	private ImageButton bToc, bShare, bBackgroundMusicIndicator;
	private RelativeLayout bottombar; 		// Bottom sub-menubar, phone only
	public FrameLayout mCustomViewContainer;
	private LinearLayout rlToc;
	private ListView lvToc;
	private Executor executor;
	private Button bTocTab, bFavoritesTab;
	private TOCAdapter tocadapter; 			// Adapter for filling the TOC items
	/**
	 * Makes onResume skip autoplay on the first resume after onCreate; onResume clears it.
	 */
	private boolean fromCreated;

	private BookmarkHandler bookmarkhandler;
	private SearchView actionbar_search; 	// For full filtering search in TOC
	private boolean hasSavedInstance;
	/**
	 * Parsed articles, indexed the same way as the pager positions. It is static, so a new
	 * activity can reuse it without parsing again. Non-single app types set it to null to force a
	 * fresh parse.
	 */
	public static ArrayList<Article> articles = new ArrayList<Article>();
	public ViewPagerScroller viewPagerScroller;
	public MyPagerAdapter adapter; 			// horizontal viewpager adapter
	/**
	 * Second-newest entry of history, in the form "article/page", where page counts from 1. An
	 * empty string means there is nowhere to go back to.
	 */
	private String previousVisitUrl;
	private ArrayList<String> history;
	/**
	 * While true, taps are not hit-tested and the back key leaves fullscreen multistate mode.
	 */
	public boolean isMultistateFullscreen;
	public RelativeLayout fullscreenMovieLayout;
	/**
	 * During tapCheck this means nothing has handled the tap yet; the first element that handles
	 * it sets it to false, which stops the later checks.
	 */
	public boolean showTopbar;
	/**
	 * Design size of the chosen publication XML in landscape terms. The portrait calculations swap
	 * the two values.
	 */
	public int xmlWidth, xmlHeight;
	/**
	 * False while the TOC, bookmark list or search panel is open. In that state the delayed hide
	 * keeps the bar visible and the home and back keys close the panel instead of leaving.
	 */
	public boolean closeActionbar = true;
	/**
	 * Item IDs for the options menu; onOptionsItemSelected tells the items apart by these values.
	 */
	private int kTocMenuId = 0;
	private int kBookmarkMenuId = 1;
	private int kBackgroundMusicMenuId = 2;
	private int kShareMenuId = 3;
	/**
	 * Either "bg_music_play" or "bg_music_pause", set through topbarSetBackgroundMediaButton.
	 * While it is empty, no music control is shown.
	 */
	private String backgroundMusicState = "";
	/**
	 * Records whether tapCheckScrollable's helpers handled a tap. Each helper stops testing once
	 * it is true.
	 */
	private boolean interactionTriggerAfterTap = false;
	/**
	 * Set when doWeblink opens the embedded browser. It blocks tap hit-testing and routes the back
	 * key to hideEmbeddedWebviewer.
	 */
	public boolean EmbeddedWebviewerShown = false;
	public UIEmbeddedWebbrowser mEmbeddedWebview;
	public boolean isWeboverlayShown = false;
	public TMWeboverlayWebview mWeboverlay;
	/**
	 * Ensure the neighbour article is rendered only once per drag in onPageScrolled; both are
	 * reset when an article change is committed.
	 */
	private boolean leftArticleRendered = false;
	private boolean rightArticleRendered = false;

	public ArrayList<Integer> visibleloadings = new ArrayList<Integer>();
	private int POPUP_SPEED = 300;
	/**
	 * Design pixels removed from the usable XML height for the 1024x768 XML type when the
	 * publication shows a status bar.
	 */
	private int IPAD_STATUSBAR_HEIGHT = 20;

	/**
	 * Startup order matters here: the window feature comes first, then the content view and view
	 * lookups, screen measurement, state restore, and finally splash handling with
	 * initApplication, which assigns root before the TOC views are looked up from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "onCreate");
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, so this call must stay ahead
		// of it.
		this.supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);

		// keep the media files out of the media scanner
		File files = new File(this.getExternalFilesDir(null).getAbsolutePath()+File.separator+".nomedia");
		// The marker file is created only once; if creation fails, the error is printed and
		// startup continues.
		if(!files.exists()) {
			try {
				files.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Publishes this instance through a static field so other classes can reach the activity.
		ReaderApplication.readeractivity = this;
		useOldScrubber = false;
		shouldShowTopBar = true;
		fromCreated = true;

		executor = Executors.newSingleThreadExecutor();
		try {
			// An InvalidLicense failure is only logged, so startup continues without a usable PDF
			// engine.
			PlugPDF.init(ReaderApplication.getAppContext(), "YOUR_PLUGPDF_LICENSE_KEY");
			PlugPDF.setUpdateCheckEnabled(false);
		} catch (PlugPDFException.InvalidLicense e) {
			Log.e("KS", "error " , e);

		}
		// Initialize an exception handler
		TMExceptionHandler.init("SdkMainThread");

		// Every findViewById call below depends on this layout being set first.
		setContentView(R.layout.main);

		appRootView 				= (PublicationRootView) findViewById(R.id.mainlayout);
		mCustomViewContainer		= (FrameLayout) findViewById(R.id.customViewContainer);

		setOrientationAndWidthHeight();

		if(properties.getAllowAppRating()) AppRater.app_launched(this);

		initAnalyticsAndCrittercism();

		setScrollerBackgroundColor();

		// A restored bundle supplies the articles, settings and XML size saved by
		// onSaveInstanceState. Because of that, checkIfArticlesAreStoredInMemory can render
		// straight away instead of parsing again.
		if (savedInstanceState != null){
			articles 			= (ArrayList<Article>) savedInstanceState.getSerializable("articles");
			publicationsettings = (Publication) 		savedInstanceState.getSerializable("publicationsettings");
			showSplash 			= savedInstanceState.getBoolean("showSplash");

			xmlWidth 	= savedInstanceState.getInt("xmlWidth");
			xmlHeight 	= savedInstanceState.getInt("xmlHeight");
			// Tells renderXML to keep the restored current article rather than jumping to the last
			// one for right-to-left publications.
			hasSavedInstance = true;

		} else {
			hasSavedInstance = false;
			// Without extras the splash is shown; with extras it changes only when a showSplash
			// extra is present, otherwise it keeps the field's default of true.
			if(getIntent()!=null && getIntent().getExtras()!=null) {
				if (getIntent().getExtras().containsKey("showSplash")) {
					showSplash = getIntent().getExtras().getBoolean("showSplash");
				}
			} else {
				showSplash = true;
			}

		}

		// This ends in initApplication, which assigns root, so the root lookups below must come
		// after it.
		toggleSplashscreenAndLoadInitApplication(savedInstanceState);

		bookmarkhandler = new BookmarkHandler(this);
		setQueryListenersToSearchview();

		rlToc 		= (LinearLayout) root.findViewById(R.id.rlTOC);
		lvToc 		= (ListView) root.findViewById(R.id.lvTOC);
		bTocTab 	= (Button) root.findViewById(R.id.bTocTab);
		bTocTab.setOnClickListener(this);
		bFavoritesTab = (Button) root.findViewById(R.id.bFavoritesTab);
		bFavoritesTab.setOnClickListener(this);
	}

	/**
	 * Paints the root view with the scroller background colour at full opacity. It is skipped
	 * while ReaderApplication.properties or the root view is null.
	 */
	private void setScrollerBackgroundColor() {
		TMLog.ed(getClass(), "setScrollerBackgroundColor");
		if (ReaderApplication.properties != null && appRootView != null)
			appRootView.setBackgroundColor(Util.getColorFromStringWithOpacity(properties.getScrollerBackground(), 1.0));
	}

	private void initAnalyticsAndCrittercism() {
		TMLog.ed(getClass(), "initAnalyticsAndCrittercism");

		Bundle extras = getIntent().getExtras();
		String appType = "error";

		if (extras != null) {
			appType = extras.getString("appType", "error");
		}

		// Without extras appType stays "error", so analytics is initialised; a missing "appType"
		// extra also gives "error".
		if(!appType.equalsIgnoreCase("library")){
			// Init analytics
			Analytics.initAnalytics(this);
		}else{
			// For library apps the type is recorded here already; determineAppTypeAndSetPath sets
			// it again on a fresh start.
			ReaderApplication.appType = Publication.Type.library;
		}
	}

	private void toggleSplashscreenAndLoadInitApplication(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "toggleSplashscreenAndLoadInitApplication");
		// Only a fresh start reads the app type and paths. A restored instance relies on the
		// static values that are still set.
		if (savedInstanceState == null) {
			determineAppTypeAndSetPath();
			// The explore banner is considered only for the single app type, and only when either
			// the app type or the product edition says "explore".
			if(ReaderApplication.appType == Publication.Type.single &&
							(properties.getAppType().equalsIgnoreCase("explore") || properties.getProductEdition().equalsIgnoreCase("explore"))){ // == EXPLORE EDITION
					showHideExpireBar();
			}
		}
		// Makes the splash visible; renderViewPager hides it again and drops its bitmap once the
		// pager is ready.
		if (showSplash) {
			ImageView splash = (ImageView) findViewById(R.id.ivSplashScreen);
			if (splash != null)
				splash.setVisibility(View.VISIBLE);

			ImageView splashlayer = (ImageView) findViewById(R.id.ivSplashScreen);

			if (splashlayer != null)
				splashlayer.setVisibility(View.VISIBLE);
		}
		initApplication();
	}

	/**
	 * Shows the explore-edition banner and hides it after 6.5 seconds. A library launch can
	 * suppress it with showNagScreen set to false. Otherwise the banner appears when either the
	 * product edition or the publication edition is "explore".
	 */
	private void showHideExpireBar(){
		TMLog.ed(getClass(), "showHideExpireBar");
		final RelativeLayout rlAnyoyingMessage 			= (RelativeLayout) findViewById(R.id.rlAnyoyingMessageContainer);

		// determine app type
		Bundle extras = getIntent().getExtras();
		String appType = "error";
		if (extras != null) {
			appType = extras.getString("appType");
		}

		if(appType.equalsIgnoreCase("library")){ //LIBRARY
			if(!extras.getBoolean("showNagScreen", true))
				rlAnyoyingMessage.setVisibility(View.GONE);
			else
				if(properties.getProductEdition().equalsIgnoreCase("explore") || publicationsettings.getEdition().equalsIgnoreCase("explore")){ //Check edition property for a "explore" publication
					rlAnyoyingMessage.setVisibility(View.VISIBLE);
					rlAnyoyingMessage.setAlpha(1.0F);

					// After 6500 ms the banner is hidden and ReaderApplication.showAnoyingScreen
					// is cleared.
					rlAnyoyingMessage.postDelayed(new Runnable() {	@Override public void run() {
												ReaderApplication.showAnoyingScreen = false;
												rlAnyoyingMessage.setVisibility(View.GONE);
									}}, 6500);

				}else rlAnyoyingMessage.setVisibility(View.GONE);
		}else{ // OTHER APPTYPES
			if(properties.getProductEdition().equalsIgnoreCase("explore") || publicationsettings.getEdition().equalsIgnoreCase("explore")) { //Check edition property for a "explore" publication
				rlAnyoyingMessage.setVisibility(View.VISIBLE);
				rlAnyoyingMessage.setAlpha(1.0F);

				rlAnyoyingMessage.postDelayed(new Runnable() {	@Override public void run() {
											ReaderApplication.showAnoyingScreen = false;
											rlAnyoyingMessage.setVisibility(View.GONE);
								}}, 6500);
			}else rlAnyoyingMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the appType extra onto ReaderApplication.appType and sets the content location. A
	 * missing extra or an unknown value keeps the current app type and only recomputes the XML and
	 * dimensions at the end.
	 */
	private  void determineAppTypeAndSetPath() {
		TMLog.ed(getClass(), "determineAppTypeAndSetPath");
		// determine app type
		Bundle extras 		= getIntent().getExtras();
		String appType 		= "error";
		if (extras != null) {
			appType = extras.getString("appType", "error");
		}
		
		if (appType.equalsIgnoreCase("single")) {
			ReaderApplication.appType = Publication.Type.single;
			PublicationUtil.setCorrectXmlAndDimension();

		} else if (appType.equalsIgnoreCase("magazine")) { // MAGAZINE
			ReaderApplication.appType = Publication.Type.magazine;
			PublicationUtil.setCorrectXmlAndDimension();

		} else if (appType.equalsIgnoreCase("kiosk")) { // KIOSK
			// Kiosk content lives under appPath + "/publication/". The cached articles are
			// dropped, so the check that follows finds none and parses again.
			if (extras != null) {

				ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
				ReaderApplication.productTitle = extras.getString("productTitle");
				if(articles != null)
					articles.clear();
				articles = null;

				ReaderApplication.isKindleFire = false;
				ReaderApplication.appType = Publication.Type.kiosk;

			}
		} else if (appType.equalsIgnoreCase("preview")) {
			// Preview tries every known XML type under the new subPath and keeps those that exist
			// on disk. It then picks the best fit and adopts that file name and design size.
			if (extras != null) {
				FileLocator.reset();
				ReaderApplication.subPath = extras.getString("appPath");
				ReaderApplication.productTitle = extras.getString("productTitle");
				TMLog.d(getClass(),"Sub path : "+ReaderApplication.subPath);
				TMLog.d(getClass(), "Publication filename : "+ publicationFilename);
				List<PublicationUtil.XmlTypes> validResolutions = new ArrayList<>();
				// FileLocator.reset() runs first, so each lookup here resolves against the new
				// subPath.
				for(PublicationUtil.XmlTypes xmlType : PublicationUtil.XmlTypes.values()) {
					File testXmlFile = FileLocator.getPathForUrl(xmlType.filename(), this, 0, 0, 0, false);
					if(testXmlFile.exists()) {
						validResolutions.add(xmlType);
					}
				}
				PublicationUtil.XmlTypes bestFit = PublicationUtil.determineBestFitPublicationXml(validResolutions);
				// With no usable XML the method returns early, which skips both the cleanup of
				// unused files and the final dimension setup.
				if(bestFit == null) {
					return;
				}
				TMLog.d(getClass(), "Best fit "+bestFit.getWidth() + "x" +bestFit.getHeight());
				publicationFilename = bestFit.filename();
				setDimensions(bestFit.getWidth(), bestFit.getHeight());
				ReaderApplication.appType = Publication.Type.preview;
				// clear cached publication and article
				if(articles != null)
					articles.clear();
				ReaderApplication.isKindleFire = false;
				articles = null;
			}

		} else if (appType.equalsIgnoreCase("library")) { // LIBRARY
			if (extras != null) {
				ReaderApplication.subPath = (extras.getString("appPath", ""));
				ReaderApplication.appType = Publication.Type.library;

				// The old scrubber is used only when the device is a tablet and the useOldScrubber
				// extra is true.
				useOldScrubber = getResources().getBoolean(R.bool.isTablet) && extras.getBoolean("useOldScrubber", false) ? true : false;

				// Clearing rootFolder before the lookup makes FileLocator resolve its root again
				// for the new subPath; the returned file is not used.
				FileLocator.rootFolder = null; // reset the root folder for this subPath
				FileLocator.getPathForUrl(ReaderApplication.subPath, this, 0, 0, 0, false);
				if(articles != null)
					articles.clear();
				articles = null;
			}
		}

		// Unused files are cleaned up only for the preview and kiosk types, after the new paths
		// are in place.
		if(ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.kiosk) {
			FileLocator.removeUnusedDirsAndFiles();
		}
		PublicationUtil.setCorrectXmlAndDimension();
	}

	/**
	 * Measures the screen, wires the pager to this activity and publishes its parent as root. It
	 * then renders or parses, depending on what is already in memory.
	 */
	private void initApplication() {
		TMLog.ed(getClass(), "initApplication");
		setOrientationAndWidthHeight();
		if (ReaderApplication.isKindleFire) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		myPager = (TMViewPager) findViewById(R.id.myviewpager);
		myPager.linkActivity(this);

		root = (RelativeLayout) myPager.getParent();

		thumbnailhandler = new Handler();

		viewPagerScroller = new ViewPagerScroller(this);
		// Page changes made in code animate over 250 ms through the custom scroller.
		viewPagerScroller.setViewPagerSpeed(250, myPager);

		if(useOldScrubber ) {
			scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
			scrubber.setTimeout(properties.getScrubberTimout());
		}
		// This must come after root and the pager are set, because rendering goes through both.
		checkIfArticlesAreStoredInMemory();
	}

	private void checkIfArticlesAreStoredInMemory() {
		TMLog.ed(getClass(), "checkIfArticlesAreStoredInMemory");

		// Scale and offsets are computed before any page is laid out, since the element positions
		// depend on them.
		calculateScaleAndOffset();

		// The in-memory path renders straight away; an empty or null list starts the parsing task
		// instead.
		if(articles != null && !articles.isEmpty()) {
			Util.resetSensorToOrientation(this);
			renderXML();
		} else {
			readXMLAndJson();
		}
	}

	private void readXMLAndJson() {
		TMLog.ed(getClass(), "readXMLAndJson");
		TMLog.d(getClass(), "Starting parsing task: "+ publicationFilename);
		AsyncTask<Context, Void, Boolean> task = new PublicationParsingTask(this, publicationFilename);
		// On ReaderApplication.isKindleFire the task uses execute(); everywhere else it runs
		// explicitly on the thread pool executor.
		if (ReaderApplication.isKindleFire)
			task.execute(this);
		else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TMLog.ed(getClass(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Articles and settings are saved only when both exist, so a restore before parsing has
		// finished leaves the static fields unchanged.
		if (publicationsettings != null && articles != null) {
			outState.putSerializable("publicationsettings", publicationsettings);
			outState.putBoolean("showSplash", false);
			outState.putSerializable("articles", articles);
			outState.putInt("xmlWidth", xmlWidth);
			outState.putInt("xmlHeight", xmlHeight);
		}
		// The pager position is copied into ReaderApplication so the next render resumes on the
		// same article.
		if(myPager != null)
			ReaderApplication.currentArticle = myPager.getCurrentItem();

		stopCurrentAudio();
	}

	/**
	 * Builds the reader from the parsed articles: top bar, history, scrubber items, version
	 * warning, background music, root view, pager, and the first page render. history is created
	 * here, so addHistory and goBack work only after this has run.
	 */
	public void renderXML() {
		TMLog.ed(getClass(), "renderXML");
		initTopbar();

		previousVisitUrl = "";
		history = new ArrayList<String>();

		// A right-to-left publication opens on its last article, for example index 9 of 10, unless
		// a saved state is being restored.
		if (!hasSavedInstance && publicationsettings.getReadingStyle().equals("right-to-left")) {
			ReaderApplication.currentArticle = articles.size() - 1;
		}

		// The first history entry is the starting article at page 1, for example "0/1".
		addHistory(ReaderApplication.currentArticle + "/1");

		if(useOldScrubber ) {
			scrubber.setScrubberItems(this, articles);
		}

		try {
			VersionUtil.showVersionWarningIfNeeded();
		} catch (Throwable t) {
			TMLog.e(getClass(),t);
		}

		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);
		appRootView.init(this);
		renderViewPager();
		renderOrientationOnStart();
	}

	/**
	 * Measures the display and stores the usable size in ReaderApplication, subtracting the status
	 * bar from the height. For example, 1080x1920 with a 63 px status bar gives width 1080 and
	 * height 1857, portrait.
	 */
	private void setOrientationAndWidthHeight() {
		TMLog.ed(getClass(), "setOrientationAndWidthHeight");
		// determine if we have a landscape orientation or portrait orientations
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width  = metrics.widthPixels;
		int height = metrics.heightPixels;

		isPortrait = (width <= height);

		ReaderApplication.width 	= width;
		ReaderApplication.height 	= height - ReaderApplication.getStatusBarHeight(this);

		TMLog.i(getClass(), "Setting publication scroll view size to: " + width + " x " + height + "px");
	}

	/*
	 * Re-renders the current page of the current article
	 */
	public void renderOrientationOnStart(){
		// Tells a hosting library that loading has finished. It then renders the page that
		// articlemap stores for the current article, skipping the render if the article or page
		// index is out of range.
		TMLog.ed(getClass(), "renderOrientationOnStart");
		sendMessageBack("load_application",null);

		int article = ReaderApplication.currentArticle;
		if(articles != null && articles.size() > article) {
			ArrayList<Page> renderPages = Util.getCorrectPages(articles.get(article));
			int page = ReaderApplication.articlemap.get(article);
			if (page < renderPages.size()){
				renderPageFromView(page, renderPages.get(page), article);
			}
		}
	}

	/**
	 * Long pages recompute the scale and render the whole LongpageScrollview. Other pages ask the
	 * ArticleScrollview to render the requested page index. A null page or a missing scroll view
	 * renders nothing.
	 */
	private void renderPageFromView(int requestedPosition, Page page, int requestedArticleIdx) {
		TMLog.ed(getClass(), "renderPageFromView: page " + page+" / article "+requestedArticleIdx);
		if (page == null)
			return;
		
		if (page.isLongPage()) {
			calculateScaleAndOffset();

			// The "long" article type is recorded only when the rendered article is the current
			// one, not for a neighbour being pre-rendered.
			if (requestedArticleIdx == ReaderApplication.currentArticle)
				ReaderApplication.currentArticleType = "long";

			LongpageScrollview slv = (LongpageScrollview) getScrollView(requestedArticleIdx);
			if(slv != null)
				slv.render();

		} else {
			ArticleScrollview asv = (ArticleScrollview) getScrollView(requestedArticleIdx);
			if (asv != null)
				asv.renderPage(requestedPosition, null);
		}
	}

	/**
	 * The initial article name and page are set on the adapter before it is attached. This lets
	 * the first fragment open directly at the stored position.
	 */
	private void renderViewPager() {
		TMLog.ed(getClass(), "renderViewPager");

		adapter = new MyPagerAdapter(getSupportFragmentManager(), this, articles);
		adapter.initialArticleName = articles.get(ReaderApplication.currentArticle).getName();
		adapter.initialPageIdx = ReaderApplication.getCurrentPagePosition();

		myPager.setAdapter(adapter);
		myPager.setCurrentItem(ReaderApplication.currentArticle, true);
		// Swiping between articles is allowed only when the publication enables scrolling.
		myPager.setPagingEnabled(publicationsettings.isScrollEnabled());
		myPager.setOnPageChangeListener(this);

		ImageView splashlayer = (ImageView) findViewById(R.id.ivSplashScreen);
		// Hiding the splash and clearing its bitmap frees the image once the pager is showing.
		splashlayer.setVisibility (View.GONE);
		splashlayer.setImageBitmap(null);

		// rThumb exists only from here on, so timer calls made before this point post a null task.
		initRunnable();
	}

	/**
	 * Applies the navigation bar colours to the action bar, its title and the up arrow. On phones
	 * it also applies them to the bottom bar, whose TOC, music and share buttons get their click
	 * handlers here.
	 */
	private void initTopbar() {
		// BUILD THE TOP MENUBAR
		String navbarBackgroundColorString 	= PlistProperties.getNavigationBarBackgroundColor();
		String navbarForegroundColorString 	= PlistProperties.getNavigationBarForegroundColor();
		int navbarBgColor 		= Util.getColorFromStringWithOpacity(navbarBackgroundColorString, 	1.0);
		int navbarFgColor 		= Util.getColorFromStringWithOpacity(navbarForegroundColorString, 	1.0);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(navbarBgColor));
		getSupportActionBar().setShowHideAnimationEnabled(false);
		this.topbarUpdateTitle();

		// Hosted app types (library, kiosk and preview) get an up arrow tinted with the foreground
		// colour; its click arrives as android.R.id.home.
		if (ReaderApplication.appType == Publication.Type.library || ReaderApplication.appType == Publication.Type.kiosk ||  ReaderApplication.appType == Publication.Type.preview) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			final Drawable upArrow = getResources().getDrawable(R.drawable.ic_nav_up);
			upArrow.setColorFilter(navbarFgColor, PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
		}
		if (getResources().getBoolean(R.bool.isTablet) == false){//PHONE

			//CHECK FOR SUBMENU BAR
			bottombar = (RelativeLayout) root.findViewById(R.id.bottom_bar);
			if(bottombar != null){
				bottombar.setBackgroundColor(navbarBgColor);

				bToc 						= (ImageButton) root.findViewById(R.id.bTOC);
				bBackgroundMusicIndicator 	= (ImageButton) root.findViewById(R.id.bBackgroundMusicIndicator);
				bShare 						= (ImageButton) root.findViewById(R.id.bShare);

				/**************************** SET ONCLICK LISTENERS ****************************/
				bToc.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {	handleTOC();}});

				bBackgroundMusicIndicator.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {	UIBackgroundMusic.mediaButtonClicked();}});

				bShare.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {sharePage();}});

				/**************************** SET COLOR ****************************/
				bToc.setColorFilter(navbarFgColor);
				bBackgroundMusicIndicator.setColorFilter(navbarFgColor);
				bShare.setColorFilter(navbarFgColor);
			}
		}
	}

	/**
	 * Rebuilt after each revalidateOptionsMenu call. Tablets get menu items, while phones show or
	 * hide the matching bottom-bar buttons. The bookmark item is always added, and its icon shows
	 * whether the current page is bookmarked.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String navbarForegroundColorString 	= PlistProperties.getNavigationBarForegroundColor();
		int navbarFgColor 	= Util.getColorFromStringWithOpacity(navbarForegroundColorString, 	1.0);
		boolean isTablet 	= getResources().getBoolean(R.bool.isTablet);

		//ADD TOC (MENU ITEM ON TABLET, BUTTON ON PHONE)
		if (json_articles != null && json_articles.size() > 0) {
			if (isTablet == true) { // tablet
				MenuItem item = menu.add(0, kTocMenuId, 0, "TOC");
				item.setIcon(R.drawable.topbar_toc);
				item.getIcon().setColorFilter(new PorterDuffColorFilter(navbarFgColor, PorterDuff.Mode.SRC_IN));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			else{ //PHONE
				if (bToc != null) {
					bToc.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			if (isTablet == false){ //PHONE
				if (bToc != null) {
					bToc.setVisibility(View.INVISIBLE);
				}
			}
		}

		//ADD BOOKMARK ALWAYS
		MenuItem item = menu.add(0, kBookmarkMenuId, 0, "Bookmarks");
		// pageloop holds the current article index and article holds that article's page index
		// from articlemap; the same pairing is passed to the bookmark handler.
		int pageloop = ReaderApplication.currentArticle;
		int article  = ReaderApplication.articlemap.get(pageloop);

		if (bookmarkhandler.isBookmark(pageloop, article)) {
			item.setIcon(R.drawable.topbar_bookmark);
		} else {
			item.setIcon(R.drawable.topbar_unchecked_bookmark);
		}
		item.getIcon().setColorFilter(new PorterDuffColorFilter(navbarFgColor, PorterDuff.Mode.SRC_IN));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		//ADD BACKGROUND MUSIC ONLY WHEN EXISTS
		if (UIBackgroundMusic.hasBackgroundMusic && ! backgroundMusicState.equals("")) {
			if (isTablet == true) { // tablet
				item = menu.add(0, kBackgroundMusicMenuId, 0, "background music");

				if (backgroundMusicState.equals("bg_music_play"))
					item.setIcon(R.drawable.bg_music_play);
				else if (backgroundMusicState.equals("bg_music_pause"))
					item.setIcon(R.drawable.bg_music_pause);

				item.getIcon().setColorFilter(new PorterDuffColorFilter(navbarFgColor, PorterDuff.Mode.SRC_IN));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			else { //phone
				if (bBackgroundMusicIndicator != null) {
					if (backgroundMusicState.equals("bg_music_play"))
						bBackgroundMusicIndicator.setImageResource(R.drawable.bg_music_play);
					else if (backgroundMusicState.equals("bg_music_pause"))
						bBackgroundMusicIndicator.setImageResource(R.drawable.bg_music_pause);

					bBackgroundMusicIndicator.setColorFilter(new PorterDuffColorFilter(navbarFgColor, PorterDuff.Mode.SRC_IN));
					bBackgroundMusicIndicator.setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			if (isTablet == false){ //PHONE
				if (bBackgroundMusicIndicator != null)
					bBackgroundMusicIndicator.setVisibility(View.INVISIBLE);
			}
		}

		//ADD SHARE WHEN ALLOWED (MENU ITEM ON TABLET, BUTTON ON PHONE)
		if (publicationsettings != null && publicationsettings.isAllowSharing() && isShareEnabledByProperties()) {
			if (isTablet == true) { // tablet
				item = menu.add(0, kShareMenuId, 0, "Share");
				item.setIcon(R.drawable.topbar_share);
				item.getIcon().setColorFilter(new PorterDuffColorFilter(navbarFgColor, PorterDuff.Mode.SRC_IN));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			else{ //PHONE
				if (bShare != null)
					bShare.setVisibility(View.VISIBLE);
			}
		}
		else{
			if (isTablet == false){ //PHONE
				if (bShare != null)
					bShare.setVisibility(View.INVISIBLE);
			}
		}

		return true;
	}

	public void revalidateOptionsMenu(){
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == kTocMenuId) {
			//SHOW TOC
			this.handleTOC();
			return true;
		} else if (item.getItemId() == kBookmarkMenuId) {
			//ADD BOOKMARK
			this.onArticleFavorited();
			return true;
		} else if (item.getItemId() == kBackgroundMusicMenuId) {
			UIBackgroundMusic.mediaButtonClicked();
			return true;
		} else if (item.getItemId() == kShareMenuId) {
			sharePage();
			return true;
		}
		else if (item.getItemId() == android.R.id.home) {
			if (!closeActionbar){ //hide TOC
				topbarHideEverything();
			}else{ //go to library
				finish();
			}
			return true;
		}
		return false;
	}

	/**************************** TOPBAR FUNCTIONS ****************************/
	public void topbarToggle() {
		// Flips the action bar and the phone bottom bar together, so the two never end up in
		// different states.
		if (getSupportActionBar() != null && shouldShowTopBar) {
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
				if (bottombar != null)
					bottombar.setVisibility (View.INVISIBLE);
			}else {
				getSupportActionBar().show();
				if (bottombar != null)
					bottombar.setVisibility (View.VISIBLE);
			}
		}
	}

	public void topbarHideEverything(){
		if (getSupportActionBar() != null && shouldShowTopBar) {
			getSupportActionBar().hide();

			if (bottombar != null)
				bottombar.setVisibility (View.INVISIBLE);

			// Marks the panels as closed and clears the search text and focus as part of hiding
			// everything.
			closeActionbar = true;
			rlToc.setVisibility (View.GONE);
			clearSearchView();
		}
	}

	public void topbarShow() {
		if (getSupportActionBar() != null && shouldShowTopBar) {
			getSupportActionBar().show();

			if (bottombar != null)
				bottombar.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * Opens the TOC tab with the bar shown, and dismisses the soft keyboard attached to the search
	 * field. With no TOC entries only the bar is shown.
	 */
	public void topbarShowTOC(){
		topbarShow();
		closeActionbar = false;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (json_articles != null && json_articles.size() > 0) {
			rlToc.setVisibility (View.VISIBLE);

			//INIT TOC ADAPTER
			initTOCAdapter(false);
		}
	}
	
	/**
	 * Same as topbarShowTOC, but fills the list with bookmarked pages instead of articles.
	 */
	public void topbarShowBookmarks(){
		topbarShow();
		closeActionbar = false;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (json_articles != null && json_articles.size() > 0) {
			rlToc.setVisibility (View.VISIBLE);

			//INIT TOC ADAPTER
			initTOCAdapter(true);
		}
	}

	/**
	 * Toggles the TOC panel. Opening it marks the panels as open so the delayed hide keeps the
	 * bar, and rebuilds the article list.
	 */
	private void handleTOC() {
		TMLog.ed(getClass(), "handleTOC");
		//hide toc when already visible
		if (rlToc.getVisibility() == View.VISIBLE){
			rlToc.setVisibility (View.GONE);
			closeActionbar = true;
		} else {

			closeActionbar = false;
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
			if (json_articles != null && json_articles.size() > 0) {
				rlToc.setVisibility (View.VISIBLE);

				//INIT TOC ADAPTER
				initTOCAdapter(false);
			}
		}
	}
	
	/**
	 * Adds a bookmark for the current article and page unless it already exists. It then rebuilds
	 * the menu so the icon changes and refreshes an open TOC list.
	 */
	public void topbarAddBookmark() {
		int pageloop = ReaderApplication.currentArticle;
		int article  = ReaderApplication.articlemap.get(pageloop);
		
		if (!bookmarkhandler.isBookmark(pageloop, article)) {
			bookmarkhandler.addBookmark(pageloop, article);
		}
		
		this.topbarShowIsBookmarked();
		
		//UPDATE TOC ADAPTER
		if (tocadapter != null) {
			tocadapter.notifyDataSetChanged();
		}
	}

	/**
	 * Remove bookmark when it exists
	 */
	public void topbarRemoveBookmark() {
		// Removes the current page's bookmark if present, then refreshes the menu icon and any
		// open TOC list in the same way as adding.
		int pageloop = ReaderApplication.currentArticle;
		int article  = ReaderApplication.articlemap.get(pageloop);
		
		if (bookmarkhandler.isBookmark(pageloop, article)) {
			bookmarkhandler.removeBookmark(pageloop, article);
		}
		
		this.topbarShowIsBookmarked();
		
		//UPDATE TOC ADAPTER
		if (tocadapter != null) {
			tocadapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the TOC and fills the search field. Setting the query text fires the text-change
	 * listener, which filters the list.
	 */
	public void topbarShowSearch(String keyword) {
		TMLog.ed(getClass(), "showSearch");
		topbarShow();
		closeActionbar = false;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		
		if (json_articles != null && json_articles.size() > 0) {
			rlToc.setVisibility (View.VISIBLE);
						
			//INIT TOC ADAPTER
			initTOCAdapter(false);
			
			//POPULATE THE SEARCHVIEW WITH THE RESULT
			actionbar_search.setQuery(keyword, true);
		}		
	}

	/**
	 * Empties the search field without submitting it and drops its focus.
	 */
	private void clearSearchView(){
		TMLog.ed(getClass(), "clearSearchView");
		if (actionbar_search != null){
			actionbar_search.setQuery("", false);
			actionbar_search.clearFocus();
		}
	}
	
	public void topbarShowIsBookmarked() {
		this.revalidateOptionsMenu();
	}
	
	public void  topbarHideTOC() {
		closeActionbar = true;
		rlToc.setVisibility (View.GONE);
		clearSearchView();
	}

	/**
	 * Update Topbar title
	 */
	public void topbarUpdateTitle() {
		// Colours the whole title with the navigation foreground colour. A null name, or any
		// exception on the way, leaves an empty title.
		try {
			String name = publicationsettings.getName();
			if(name != null){
				String ForegroundColorString 	= PlistProperties.getNavigationBarForegroundColor();
				int fgColor = Util.getColorFromStringWithOpacity(ForegroundColorString, 1.0);
				Spannable colored = new SpannableString(publicationsettings.getName());
				colored.setSpan(new ForegroundColorSpan(fgColor), 0, colored.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				getSupportActionBar().setTitle(colored);
			}else{
				getSupportActionBar().setTitle("");
			}
		} catch (Exception e) {
			TMLog.e(getClass(), e);
			getSupportActionBar().setTitle("");
		}
	}

	/**
	 * Stores the music state and rebuilds the menu, but only when the publication has background
	 * music; otherwise the call is ignored.
	 */
	public void topbarSetBackgroundMediaButton(String bState) {
		if (UIBackgroundMusic.hasBackgroundMusic) {
			backgroundMusicState = bState;
			this.revalidateOptionsMenu();
		}
	}
	
	/**
	 * Fills the TOC list with articles flagged for the scrubber or, in bookmark mode, one entry
	 * per bookmarked detail page of those articles. The selected tab turns dark grey and the
	 * search field is hidden in bookmark mode.
	 */
	private void initTOCAdapter(boolean showBookmarks) {
		TMLog.ed(getClass(), "initTOCAdapter");
		ArrayList<JsonArticle> filtered_articles = new ArrayList<JsonArticle>();
		ArrayList<TocElement> bookmarks = new ArrayList<TocElement>();

		filtered_articles.clear();

		for (int i = 0; i < json_articles.size(); i++) {
			JsonArticle currentArticle = json_articles.get(i);
			// Each article is numbered by its position in json_articles, including filtered ones.
			// This keeps a selection pointing to the correct index when it is passed to
			// doArticleAndPageLink.
			currentArticle.setArticleNumber(i);
			if (currentArticle.isShowInScrubber()) {
				if(showBookmarks) {
					// Bookmarks are checked per detail page as (article index, page index); for
					// example, article 2 with pages 0 and 3 bookmarked gives two entries.
					for(int pageIdx = 0; pageIdx < currentArticle.getPages().getDetailPages().size(); pageIdx++) {
						boolean isBookmark = bookmarkhandler.isBookmark(i, pageIdx);
						if(isBookmark) {
							bookmarks.add(new TocElement(currentArticle, pageIdx));
						}
					}
				}else {
					filtered_articles.add(currentArticle); //only articles that need to be in the TOC
				}
			}
		}
		bFavoritesTab.setBackgroundColor(showBookmarks ? Color.DKGRAY : Color.BLACK);
		bTocTab.setBackgroundColor(showBookmarks ? Color.BLACK : Color.DKGRAY);

		actionbar_search.setVisibility(showBookmarks ? View.GONE: View.VISIBLE);

		if(showBookmarks) {
			tocadapter = new TOCAdapter(this, bookmarks, this, bookmarkhandler, true);
		}else {
			tocadapter = new TOCAdapter(this, filtered_articles, this, bookmarkhandler);
		}
		lvToc.setAdapter(tocadapter);
	}
	
	/**
	 * Toggles the bookmark on the current article and page.
	 */
	private void onArticleFavorited() {
		TMLog.ed(getClass(), "onArticleFavorited");
		int pageloop = ReaderApplication.currentArticle;
		int article  = ReaderApplication.articlemap.get(pageloop);
		
		if (bookmarkhandler.isBookmark(pageloop, article)) {
			topbarRemoveBookmark();

		} else {
			topbarAddBookmark();
		}
	}
	
	/**
	 * Chooses the Amazon or Google Play share text from ReaderApplication.isKindleFire; an empty
	 * text turns sharing off.
	 */
	private boolean isShareEnabledByProperties() {
		if (ReaderApplication.isKindleFire) {
			if (properties.getShareTextAmazon().equals("")) {
				return false;
			}
		} else {
			if (properties.getShareTextGooglePlay().equals("")) {
				return false;
			}
		}
		return true;
	}
	
	private void setQueryListenersToSearchview() {
		TMLog.ed(getClass(), "setQueryListenersToSearchview");
		// The search view is found by resource name through getIdentifier rather than by a
		// compiled ID.
		actionbar_search = (SearchView)root.findViewById(getResources().getIdentifier("rlTopbarSearch", "id", getApplicationContext().getPackageName()));
		
		actionbar_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
				// Each keystroke filters the current TOC adapter; submitting does nothing extra.
				filterSearchList(query);
				return false;
			}
		});
	}
	
	/**
	 * Closes the TOC and jumps to the chosen article; doArticleAndPageLink subtracts 1 from the
	 * page number and adds the jump to history.
	 */
	@Override
	public void onJsonArticleSelected(TocElement selectedTocElement) {
		TMLog.ed(getClass(), "onJsonArticleSelected");
		topbarHideTOC();
		doArticleAndPageLink(selectedTocElement.getArticleNumber(), selectedTocElement.getHumanPageNumber() , true);
	}
	
	private void filterSearchList(String query) {
		TMLog.ed(getClass(), "filterSearchList");
		if (tocadapter != null)
			tocadapter.filter(query);
	}
	
	
	/**
	 * Builds the share intent. The attachment is the app icon written as a PNG, or the issue cover
	 * if that file exists, and both are exposed through the "<package>.provider" FileProvider. Any
	 * other share type attaches nothing. The text comes from the store-specific property with its
	 * placeholders filled in.
	 */
	private void sharePage() {
		TMLog.ed(getClass(), "sharePage");
		
		if (publicationsettings.isAllowSharing()) {
			String subject 		= this.getResources().getString(R.string.share);
			String toShare 		= "";
			Uri uri = 				null;
			
			if (properties.getShareType().equalsIgnoreCase("App Icon")) {
				Bitmap bitmap = BitmapFactory.decodeResource(TwixlReaderAndroidActivity.this.getResources(), R.drawable.app_icon);
				
				try {
					File file 			 = new File(FileLocator.getRootPathForSaving(TwixlReaderAndroidActivity.this), "app_icon.png");
					FileOutputStream fos = new FileOutputStream(file);
					
					// PNG is lossless, so quality 100 has no effect on the output; if writing
					// fails, the error is logged and the URI is still built for the same path.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					
					fos.flush();
					fos.close();
				
				} catch (IOException e) {
					TMLog.e(getClass(), e);
				}
				
				uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(FileLocator.getRootPathForSaving(TwixlReaderAndroidActivity.this), "app_icon.png"));
			}
			
			if (properties.getShareType().equalsIgnoreCase("Issue Cover")) {

				File coverFile = publicationsettings.getCoverFile();

				if(coverFile != null && coverFile.exists()){
					uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", coverFile);
				}
			}
			
			//GET THE TEXT BASED ON THE STORE
			if (ReaderApplication.isKindleFire) {
				toShare = properties.getShareTextAmazon();
			} else {
				toShare = properties.getShareTextGooglePlay();
			}
			
			toShare = replaceSharePlaceholderText(toShare);
			ActivityLauncher.launchShare(this,subject, uri, toShare);
		}
	}
	
	/**
	 * Fills the placeholders in the share text. The page title falls back to the article title,
	 * and a missing article URL becomes an empty string. For example, "Read %%articleTitle%% in
	 * %%appName%%" turns into "Read Summer in Reader" for a page titled Summer. Each share is also
	 * recorded as a "share" page view.
	 */
	private String replaceSharePlaceholderText(String toShare) {
		TMLog.ed(getClass(), "replaceSharePlaceholderText");
		//REPLACE %%appName%%
		String appName 		= this.getResources().getString(R.string.app_name);
		
		//REPLACE %%articleTitle%%
		Article article 	= articles.get(ReaderApplication.currentArticle);
		Page page  			= article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition());
		String articleTitle = page.getTitle(); 

		//when the page is nulled or does not contain a title, we will use the one of the article
		if (articleTitle == null || articleTitle.isEmpty()) {
			articleTitle = article.getTitle();
		}
		
		//REPLACE %%publicationName%%
		String publicationName = publicationsettings.getName();
		
		//REPLACE %%articleURL%% (an article without an articleURL gives an empty one)
		String articleURL = article.getArticleUrlString() != null ? article.getArticleUrlString() : "";
		
		// Each placeholder is replaced everywhere it occurs.
		toShare = toShare.replace("%%appName%%"			, 	appName);
		toShare = toShare.replace("%%articleTitle%%"		, 	articleTitle);
		toShare = toShare.replace("%%publicationName%%"	, 	publicationName);
		toShare = toShare.replace("%%articleURL%%"		, 	articleURL);
		
		Analytics.trackPageView(false, new String[]{"share", articleTitle});
		
		return toShare;
	}

	/**
	 * Runables
	 */
	private void initRunnable() {
		// The task hides the bar through the same delayed path as a manual toggle, so it respects
		// an open TOC.
		rThumb = new Runnable() {

			@Override
			public void run() {	hideThumbviewerAnimation(true);	}
		};
	}

	/**
	 * Returns the article at ReaderApplication.currentArticle, or null when the list itself is
	 * null.
	 */
	public Article getCurrentArticle() {
		TMLog.ed(getClass(), "getCurrentArticle");
		Article article = null;
		if (articles != null) {
			if(ReaderApplication.currentArticle > articles.size()) return null;
			return articles.get(ReaderApplication.currentArticle);
		}
		
		return article;
	}

	/**
	 * Returns the current page of the current article. If the page lookup throws, an empty new
	 * Page is returned, so callers get null only when there is no article.
	 */
	public Page getCurrentPageObject() {
		TMLog.ed(getClass(), "getCurrentPageObject");
		Article currentArticle = getCurrentArticle();
		if (currentArticle == null) {
			return null;
		}


		ArrayList<Page> pages = Util.getCorrectPages(currentArticle);
		Page page = new Page();

		try {
			page = pages.get(ReaderApplication.getCurrentPagePosition());

		} catch (Exception e) {
			TMLog.e(getClass(), "Error getting the pages for the current article");
		}

		return page;
	}

	/**
	 * With the old scrubber, the scrubber is toggled instead. Otherwise the bar is toggled only
	 * when the publication enables the scrubber. Showing it also schedules the auto-hide,
	 * replacing any pending one.
	 */
	public void toggleTopbar() {
		TMLog.ed(getClass(), "toggleTopbar ");
		if (useOldScrubber){
			scrubber.toggleScrubber();
			return;
		}
		
		if (getSupportActionBar() != null && publicationsettings.isScrubber() && shouldShowTopBar) {
			this.topbarUpdateTitle();
			if (getSupportActionBar().isShowing()) {
				closeActionbar = true;
				hideThumbviewerAnimation(true);
			}
			else {
				hideThumbviewerAnimation(false);

				try {
					thumbnailhandler.removeCallbacks(rThumb);
				} catch (Exception e) {
					TMLog.e(getClass(),  "No runnable found");
				}
				// The timeout is a number of milliseconds rounded to a long; for example, 3000.0
				// posts the hide 3 seconds later.
				thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout().doubleValue()));
			}
		}
	}

	/**
	 * Waits 250 ms, then hides or shows the bar. The hide is skipped when a panel has been opened
	 * in the meantime, that is when closeActionbar is false.
	 */
	public void hideThumbviewerAnimation(final boolean hid) {
		TMLog.ed(getClass(), "hideThumbviewerAnimation");
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (hid) {
					if (closeActionbar && getSupportActionBar() != null) {
						topbarHideEverything();
					}
				} else {
					if (getSupportActionBar() != null) {
						topbarShow();
					}
				}
			} }, 250);
	}

	/************************** CLICK LISTENER STUFF **************************/
	
	@Override
	public void onClick(View v) {
		// The two tab buttons switch the TOC list between bookmarks and articles. Any view tagged
		// with the string "closeview" closes the web overlay it belongs to.
		TMLog.ed(getClass(), "onClick");
		int vId = v.getId();
		
		if (vId == R.id.bFavoritesTab) {
			this.clearSearchView();
			this.initTOCAdapter(true);
		}
		
		if (vId == R.id.bTocTab) {
			this.initTOCAdapter(false);	
		}

		String str = "";
		if (v.getTag() != null && v.getTag().getClass() == String.class) {
			str = (String) v.getTag();
		}

		if(str.equals("closeview")){	closeWebOverlay(v);}
	}

	/**
	 * Each touch restarts the auto-hide countdown. Returning false lets the event continue to
	 * other handlers.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");
		resetThumbnailTocTimer();
		return false;
	}
	
	/***************************** ASSISTANT STUFF ****************************/
	public void resetThumbnailTocTimer() {
		// Cancels the pending auto-hide and posts it again with the full scrubber timeout, so the
		// bar stays visible while the user is active.
		TMLog.ed(getClass(), "resetThumbnailTocTimer");
		if (thumbnailhandler != null) {
			thumbnailhandler.removeCallbacks(rThumb);
			thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout().doubleValue()));
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		TMLog.ed(getClass(), "onPageScrollStateChanged");
		if (state == 1) { // 1 = dragging
			resetThumbnailTocTimer();
			if (getSupportActionBar() != null) {
				topbarHideTOC();
			}
		}
	}

	/**
	 * Method to cleanup the views of an article
	 * 
	 * @param position
	 */
	private void cleanupArticle(int position) {
		// Releases the views of the article at position. Indexes outside the list, such as -1 or
		// size, are ignored.
		TMLog.ed(getClass(), "cleanupArticle");
		if (position < articles.size() && position >= 0) {
			if (articles.get(position) != null) {

				ScrollView sv = getScrollView(position);

				if (sv instanceof ArticleScrollview) {
					((ArticleScrollview) sv).cleanUp();
				} else if (sv instanceof LongpageScrollview) {
					((LongpageScrollview) sv).cleanup();
				}

			}
		}
	}

	/**
	 * Cleanup differences between current and previous article
	 * 
	 * This is needed after a jump navigation
	 */
	private void cleanupArticlesAfterJump() { 
		// After a jump, cleans the old article and its two neighbours, except those within one of
		// the new article. For example, going from 2 to 7 cleans 1, 2 and 3. Going from 5 to 6
		// cleans only 4.
		if (ReaderApplication.previousArticle != ReaderApplication.currentArticle &&
			ReaderApplication.previousArticle != ReaderApplication.currentArticle-1 &&
			ReaderApplication.previousArticle != ReaderApplication.currentArticle+1) {
			cleanupArticle(ReaderApplication.previousArticle);

		}
		
		if (ReaderApplication.previousArticle+1 != ReaderApplication.currentArticle &&
			ReaderApplication.previousArticle+1 != ReaderApplication.currentArticle-1 &&
			ReaderApplication.previousArticle+1 != ReaderApplication.currentArticle+1) {
			cleanupArticle(ReaderApplication.previousArticle+1);

		}
		
		if (ReaderApplication.previousArticle-1 != ReaderApplication.currentArticle &&
			ReaderApplication.previousArticle-1 != ReaderApplication.currentArticle-1 &&
			ReaderApplication.previousArticle-1 != ReaderApplication.currentArticle+1) {
			cleanupArticle(ReaderApplication.previousArticle-1);
		}
	}

	/**
	 * Scroll to top of a certain article
	 * @param currentArticle
	 */
	private void scrollArticleToTop(int currentArticle) {
		// Scrolls the given article back to the top when its index is within the list size and its
		// view exists. A scroll view that is not an ArticleScrollview is treated as a
		// LongpageScrollview.
		TMLog.ed(getClass(), "removeAllExtraViewsAndTimers");
		if (articles != null && articles.size() > 0) {
			if (articles.size() >= currentArticle+1) {
				ScrollView sv = getScrollView(currentArticle);

				if (sv != null) {
					if (sv instanceof ArticleScrollview) {
						ArticleScrollview asv = (ArticleScrollview) sv;
						
						if (asv != null) {
							asv.scrollToTop();
						}
					} else {
						LongpageScrollview lsv = (LongpageScrollview) sv;
						
						if (lsv != null) {
							lsv.scrollToTop();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts autoplay on whichever of the two scroll view types holds the current article. An
	 * index out of range or a missing view does nothing.
	 */
	public void startAutoPlay(boolean fromFullscreen) {
		TMLog.ed(getClass(), "startAutoPlay");
		int pageToPlay = ReaderApplication.currentArticle;
		
		if (pageToPlay < articles.size() && pageToPlay  >= 0) {
			if (articles.get(pageToPlay) != null) {
				ScrollView sv = getScrollView(pageToPlay);
				if (sv instanceof ArticleScrollview) {
					((ArticleScrollview)sv).runAutoPlay(fromFullscreen);
				} else if (sv instanceof LongpageScrollview) {					
					((LongpageScrollview)sv).runAutoPlay(fromFullscreen);

				}
			}
		}
	}

	/**
	 * The stopping counterpart of startAutoPlay; any exception is logged instead of thrown, so
	 * lifecycle callers continue.
	 */
	public void stopAutoPlay() {
		TMLog.ed(getClass(), "stopAutoPlay");

		try {
			int pageToPlay = ReaderApplication.currentArticle;

			if (pageToPlay < articles.size() && pageToPlay >= 0) {
				if (articles.get(pageToPlay) != null) {
					ScrollView sv = getScrollView(pageToPlay);

					if (sv instanceof ArticleScrollview) {
						((ArticleScrollview)sv).stopAutoPlay();
					} else if (sv instanceof LongpageScrollview) {
						((LongpageScrollview)sv).stopAutoPlay();
					}
				}
			}
		}catch(Exception e){
			TMLog.e(getClass(), e);
		}
	}
	
	/**
	 * Handles three cases. A settled new position with zero pixel offset commits the article
	 * change. A positive offset on the current position pre-renders the next article once. A
	 * positive offset on another position, which is a drag back toward the previous article,
	 * pre-renders that article once.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (position != ReaderApplication.currentArticle && positionOffsetPixels == 0) {
			stopCurrentAudio();
			// The new index is read from the pager rather than taken from the position argument.
			ReaderApplication.previousArticle = ReaderApplication.currentArticle;
			ReaderApplication.currentArticle = myPager.getCurrentItem();

			if (useOldScrubber){
				scrubber.pageChanged(ReaderApplication.currentArticle);
			}

			addHistory(ReaderApplication.currentArticle + "/" + "1");
			// The article being left is reset to page 0 in articlemap and scrolled to its top, so
			// returning to it starts afresh.
			ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);

			// cleanup views
			scrollArticleToTop(ReaderApplication.previousArticle);

			// Views of the new article's neighbours are released, then re-rendered on demand by
			// the pre-render branches below, whose flags are reset here.
			cleanupArticle(ReaderApplication.currentArticle - 1);
			cleanupArticle(ReaderApplication.currentArticle + 1);

			rightArticleRendered = false;
			leftArticleRendered = false;

			topbarShowIsBookmarked();

			// render the current page
			ArrayList<Page> pages = Util.getCorrectPages(articles.get(ReaderApplication.currentArticle));

			// Renders only the page that articlemap stores for the new article; for example, with
			// a stored page of 2, only page index 2 is rendered.
			for (int i = 0; i < pages.size(); i++) {
				if (i == ReaderApplication.articlemap
						.get(ReaderApplication.currentArticle)) {

					renderPageFromView(i, pages.get(ReaderApplication.articlemap
							.get(ReaderApplication.currentArticle)),
							ReaderApplication.currentArticle);
				}
			}

			startAutoPlay(false);
			// send message back
			sendMessageBack("go_to_article", null);

		}else if (position == ReaderApplication.currentArticle && positionOffset > 0){
			//Render current (right) + 1 article's page
			if (rightArticleRendered == false && ReaderApplication.currentArticle < articles.size() - 1) {
				rightArticleRendered = true;
				int rightArticleIdx = ReaderApplication.currentArticle+1;
				ArrayList<Page> pages = Util.getCorrectPages(articles.get(rightArticleIdx));
				for(int pageIdx = 0; pageIdx < pages.size(); pageIdx++) {
					if (pageIdx == ReaderApplication.articlemap.get(rightArticleIdx)) {

						renderPageFromView(pageIdx, pages.get(ReaderApplication.articlemap.get(rightArticleIdx)),
								rightArticleIdx);
					}
				}
			}

		} else if (!leftArticleRendered && positionOffset > 0 && ReaderApplication.currentArticle > 0){
			//Render current (left) - 1 article's page
			leftArticleRendered = true;
				int leftArticleIdx = ReaderApplication.currentArticle-1;

				ArrayList<Page> pages = Util.getCorrectPages(articles.get(leftArticleIdx));

				for (int i = 0; i < pages.size(); i++) {
					if (i == ReaderApplication.articlemap.get(leftArticleIdx)) {

						renderPageFromView(i, pages.get(ReaderApplication.articlemap
								.get(leftArticleIdx)),
								leftArticleIdx);
					}
				}

		}
	}

	/**
	 * Background music follows the selected pager position, while the article bookkeeping happens
	 * in onPageScrolled.
	 */
	@Override
	public void onPageSelected(int position) {
		UIBackgroundMusic.pageChanged(position);
	}

	/**
	 * Activity methods
	 */
	@Override
	protected void onResume() {
		// Autoplay restarts only on later resumes, and only for a valid publication.
		// fromFullScreen says whether the return is from fullscreen, and it is cleared after use.
		// The first resume after onCreate takes the analytics branch instead.
		TMLog.ed(getClass(), "onResume");
		if(publicationsettings !=null && publicationsettings.isValidPublication() && !fromCreated){
			startAutoPlay(fromFullScreen);
			fromFullScreen 	= false;
		}else{
			Analytics.onResume();
		}
		fromCreated 	= false;
		
		UIBackgroundMusic.onActivityResume();

		if(appRootView != null)
			appRootView.onResume();


		super.onResume();

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		TMLog.ed(getClass(), "onDestroy");
		TMLog.flush();
		if (publicationsettings != null) {
			publicationsettings.isValidPublication();
		}

		if(VersionUtil.isShowing())
			VersionUtil.resetDidShow();

		System.gc();
	}
	
	@Override
	protected void onPause() {
		TMLog.ed(getClass(), "onPause");
		stopCurrentAudio();
		stopAutoPlay();
		TMLog.flush();
		Analytics.onPause();
		
		UIBackgroundMusic.onActivityPause();

		if(appRootView != null)
			appRootView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		TMLog.ed(getClass(), "onStop");
		Analytics.onStop();
		TMLog.flush();
		super.onStop();
	}
	
	/**
	 * The bar is hidden on every start, so the reader always opens without chrome.
	 */
	@Override
	protected void onStart() {
		TMLog.ed(getClass(), "onStart");
		Analytics.onStart();
		super.onStart();
		//To close the Topbar
		getSupportActionBar().hide();
	}
	
	/**
	 * The back key checks overlays in priority order: fullscreen multistate, embedded browser, web
	 * overlay, an open panel, and only then normal back navigation.
	 */
	@Override
	public void onBackPressed() {
		TMLog.ed(getClass(), "onBackPressed");
		if (isMultistateFullscreen) {
			if (currentFullscreenVF != null) {
				// The flipper carries its multistate, current slide and current view as view tags,
				// which are needed to return it to normal mode.
				Multistate multiState = 	(Multistate) currentFullscreenVF.getTag(R.id.multistate);
				ImageView vnumber0 = 		(ImageView) currentFullscreenVF.findViewById(R.id.zero);
				ImageView vnumber1 = 		(ImageView) currentFullscreenVF.findViewById(R.id.one);
				ImageView vnumber2 = 		(ImageView) currentFullscreenVF.findViewById(R.id.two);
				int currentslide =				    (int) currentFullscreenVF.getTag(R.id.currentslide);
				int currentview =				    (int) currentFullscreenVF.getTag(R.id.currentview);

				currentFullscreenVF.goToNormaleModeMultistate(this,
						getInteractiveContainer(), vnumber0, vnumber1, vnumber2,
						currentslide, currentview);
			}
		} else if (EmbeddedWebviewerShown) {
			hideEmbeddedWebviewer();

		} else if(isWeboverlayShown){
			exitWeboverlay();
		} else {
			if (!closeActionbar) {	topbarHideEverything();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Shows a modal message that cannot be cancelled; with shouldQuit, pressing Ok finishes the
	 * activity.
	 */
	public void showAlert(String message, boolean shouldQuit) {
		TMLog.ed(getClass(), "showAlert");
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final boolean exitApp = shouldQuit;
			
			builder.setMessage(message)
				   .setCancelable(false)
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   if (exitApp)
				    		   finish();
				       }
				   });
			
			AlertDialog alert = builder.create();
			alert.show();
			
		} catch (Exception e2) {
			TMLog.e(getClass(), e2);
		}
	}
	
	/*
	 * Sending message back when running into a library
	 */
	public void sendMessageBack(String action, String assetPath) {
		// Broadcasts reader events only when running inside a library app. The intent action is
		// the package name, and the extras carry the event name, an optional asset path, the
		// orientation, and the current article and page.
		TMLog.ed(getClass(), "sendMessageBack");
		if (ReaderApplication.appType == Publication.Type.library) {
			Intent i = new Intent();
			
		    i.setAction(this.getApplicationContext().getPackageName());
		    
		    TMLog.i(getClass(), "set Action: " + this.getApplicationContext().getPackageName());
		    
		    i.putExtra("action", action);
		    
		    if(assetPath != null){
		    	i.putExtra("assetPath", assetPath);
		    }

			i.putExtra("isPortrait", isPortrait);
			i.putExtra("article", ReaderApplication.currentArticle);
			i.putExtra("page", ReaderApplication.getCurrentPagePosition());
		    
		    TMLog.i(getClass(), "Sending message: " + i.getExtras().toString() + "");

			this.sendBroadcast(i);
		}
	}
	
	/**
	 * Number of articles, which is also the number of pager positions.
	 */
	public int getTotalItems() {
		return articles.size();
	}
	
	/**
	 * Finds the scroll view of the fragment registered for position. It returns null when the
	 * fragment is not created or the lookup throws.
	 */
	public ScrollView getItemAt(int position) {
		try {
			Fragment fragment = adapter.getRegisteredFragment(position);
			
			if(fragment != null) {
				if (fragment instanceof LongpageFragment)
					return ((LongpageFragment) fragment).longpageScrollview;
				else
					return ((ArticleFragment) fragment).articleScrollview;
				
			}
		} catch (Exception e) {}
		return null;
	}

	
	/**
	 * Passes the sound index to whichever interactive container type the current page uses.
	 */
	public void stopMovieBecauseSoundStarted(int idx) {
		RelativeLayout interactiveContainer = this.getInteractiveContainer();
		
		if (interactiveContainer instanceof PageInteractiveContent) {
			((PageInteractiveContent)interactiveContainer).stopMovieBecauseSoundStarted(idx);
		} else if (interactiveContainer instanceof LongpageInteractiveContainer) {
			((LongpageInteractiveContainer) interactiveContainer).stopMovieBecauseSoundStarted(idx);
		}
	}

	/**
	 * Hit-tests a tap in screen pixels against the current page in a fixed order: buttons,
	 * multistates, movies, sounds. The first match handles the tap. If nothing matches, or none of
	 * them are checked, the top bar toggles. While a multistate is fullscreen or the browser is
	 * open, nothing here reacts.
	 */
	public void tapCheck(double x, double y) {
		TMLog.ed(getClass(), "tapCheck");
		Page page = this.getCurrentPageObject();
		
		if (page == null) {
			return;
		}
		
		showTopbar = true;
		
		if (!isMultistateFullscreen && !EmbeddedWebviewerShown) {
			checkForButtons(page, (int) x, (int) y);

			if (showTopbar) {
				checkForMultistates((int) x, (int) y, page);
			}

			if (showTopbar) {
				checkForMovies(x, y, page);
			}

			if (showTopbar) {
				checkForSounds(page, (int) x, (int) y);
			}
		}

		if (showTopbar && !isMultistateFullscreen && !EmbeddedWebviewerShown) {
			toggleTopbar();
		}
	}
	
	/**
	 * Same hit-testing for a tap inside a scrollable, whose coordinates are relative to the
	 * scrollable, so no page offset is added. It returns whether something handled the tap.
	 */
	public boolean tapCheckScrollable(Scrollable scrollable, RelativeLayout interactiveContainer, int x, int y) {
		TMLog.ed(getClass(), "tapCheckScrollable");
		interactionTriggerAfterTap = false;
		
		checkForButtonsInScrollable(scrollable, x, y, interactiveContainer);

		if (!interactionTriggerAfterTap) {
			checkForMoviesInScrollable(scrollable, x,  y, interactiveContainer);
		}

		if (!interactionTriggerAfterTap) {
			checkForSoundsInScrollable(scrollable, x, y);
		}
		return interactionTriggerAfterTap;
	}
	
	private void checkForButtons(Page page, int x, int y) {
		TMLog.ed(getClass(), "checkForActions");
		for (int i = 0; i < page.getButtons().size(); i++) {
			if (showTopbar) {
				// Element rectangles are converted from XML units to screen pixels as offset +
				// value × scale. For example, with scale 1.5 and offsetX 240, a button at x 100
				// starts at 390 px.
				TMButton b = page.getButtons().get(i);

				//BUTTON  TRIGGERED
				if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + (b.getX() * ReaderApplication.scale), ReaderApplication.offsetY + (b.getY() * ReaderApplication.scale), b.getH() * ReaderApplication.scale, b.getW() * ReaderApplication.scale)) {

					// A button with a normal-state image flips its visible UIButton, found by that
					// image name used as the view tag, before its actions run.
					if (!b.getNormal().equals("")) {
						RelativeLayout container = this.getInteractiveContainer();

						if (container != null) {
							UIButton toggleButton = (UIButton) container.findViewWithTag(b.getNormal());
							if (toggleButton != null)
								toggleButton.toggle();
						}
					}
					doActions(b, page, 0);
					showTopbar = false;
				}
			}
		}
	}

	/**
	 * Scrollable buttons behave like page buttons but sit in the scrollable's own container; only
	 * the first button hit acts.
	 */
	private void checkForButtonsInScrollable(Scrollable scrollable, int x, int y, RelativeLayout interactiveContainer) {
		TMLog.ed(getClass(), "checkForActions");
		for (int i = 0; i < scrollable.getButtons().size(); i++) {
			if (!interactionTriggerAfterTap) {
				TMButton b = scrollable.getButtons().get(i);

				//BUTTON  TRIGGERED
				if (Util.tapAreaCheck(x, y, (b.getX() * ReaderApplication.scale),
						(b.getY() * ReaderApplication.scale),
						b.getH() * ReaderApplication.scale,
						b.getW() * ReaderApplication.scale)) {

					if (!b.getNormal().equals("")) {
						UIButton toggleButton = (UIButton) interactiveContainer.findViewWithTag(b.getNormal());

						if (toggleButton != null) {
							toggleButton.toggle();
						}
					}
					doActions(b, scrollable, 0);
					interactionTriggerAfterTap = true;
				}
			}
		}
	}
	
	/**
	 * The first sound area hit starts that sound and handles the tap.
	 */
	private void checkForSounds(Page page, int x, int y) {
		TMLog.ed(getClass(), "checkForSounds");
		for (int i = 0; i < page.getSounds().size(); i++) {
			if (showTopbar) {
				Sound s = page.getSounds().get(i);
				if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + (s.getX() * ReaderApplication.scale), ReaderApplication.offsetY + (s.getY() * ReaderApplication.scale), s.getH() * ReaderApplication.scale, s.getW() * ReaderApplication.scale)) {
					UISound.createAudio(this, s, 0);
					showTopbar = false;
				}
			}
		}
	}

	/**
	 * The scrollable version of checkForSounds, with coordinates relative to the scrollable.
	 */
	private void checkForSoundsInScrollable(Scrollable scrollable, int x, int y) {
		TMLog.ed(getClass(), "checkForSounds");
		for (int i = 0; i < scrollable.getSounds().size(); i++) {
			if (!interactionTriggerAfterTap) {
				Sound s = scrollable.getSounds().get(i);
				if (Util.tapAreaCheck(x, y, (s.getX() * ReaderApplication.scale), (s.getY() * ReaderApplication.scale), s.getH() * ReaderApplication.scale, s.getW() * ReaderApplication.scale)) {
					UISound.createAudio(this, s, 0);
					interactionTriggerAfterTap = true;
				}
			}
		}
	}

	/**
	 * A hit on a movie area first asks the interactive container to stop any other playback for
	 * that movie ID. It then starts the MovieArea tagged "movie<id>" and tells a hosting library
	 * which asset was loaded.
	 */
	private void checkForMovies(double x, double y, Page page) {
		for (Movie movie : page.getMovies()) {
			if (showTopbar) {
				double movieLeft = movie.getX();
				double movieTop = movie.getY();
				double movieWidth = movie.getW();
				double movieHeight = movie.getH();

				if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + (movieLeft * ReaderApplication.scale), ReaderApplication.offsetY + (movieTop  * ReaderApplication.scale), movieHeight * ReaderApplication.scale, movieWidth * ReaderApplication.scale)) {
					showTopbar = false;
					RelativeLayout container = this.getInteractiveContainer();

					if (container != null) {
						if (container instanceof PageInteractiveContent) {
							PageInteractiveContent contentView = (PageInteractiveContent) container;
							if (contentView != null)
								contentView.stopMovieBecauseSoundStarted(movie.getId());
						} else if (container instanceof LongpageInteractiveContainer) {
							LongpageInteractiveContainer contentView = (LongpageInteractiveContainer) container;
							if (contentView != null)
								contentView.stopMovieBecauseSoundStarted(movie.getId());
						}
					}

					MovieArea movieView = (MovieArea) this.getInteractiveContainer().findViewWithTag("movie" + movie.getId());

					if(movieView != null){
						movieView.startMovie(false);
						this.sendMessageBack("assetLoad", movie.getUrl());
					}
				}
			}
		}
	}
		
	private void checkForMoviesInScrollable(Scrollable scrollable, int x, int y, RelativeLayout interactiveContainer) {
		TMLog.ed(getClass(), "checkForMovies");
		for (int i = 0; i < scrollable.getMovies().size(); i++) {
			if (!interactionTriggerAfterTap) {
				Movie movie = scrollable.getMovies().get(i);

				if (Util.tapAreaCheck(x, y, (movie.getX() * ReaderApplication.scale), (movie.getY() * ReaderApplication.scale), movie.getH() * ReaderApplication.scale, movie.getW() * ReaderApplication.scale)) {

					RelativeLayout container = this.getInteractiveContainer();

					if (container instanceof PageInteractiveContent) {
						((PageInteractiveContent)container).stopMovieBecauseSoundStarted(movie.getId()); 

					} else if (container instanceof LongpageInteractiveContainer) {
						((LongpageInteractiveContainer)container).stopMovieBecauseSoundStarted(movie.getId());
					}

					View v = this.getInteractiveContainer().findViewWithTag("scrollable"+scrollable.getFile());

					if (v != null) {

						if (v instanceof ScrollableView) {
							ScrollableView scrollableview = (ScrollableView) v;
							MovieArea tv = (MovieArea) scrollableview.interactiveContainer.findViewWithTag("movie" + movie.getId());
							tv.startMovie(false);
						} else if (v instanceof ScrollableHorizontalView) {
							ScrollableHorizontalView scrollableview = (ScrollableHorizontalView) v;
							MovieArea tv = (MovieArea) scrollableview.interactiveContainer.findViewWithTag("movie" + movie.getId());
							tv.startMovie(false);
						}else if (v instanceof ScrollableZoomView) {
							ScrollableZoomView szv = (ScrollableZoomView) v;
							MovieArea tv = (MovieArea) szv.interactiveContainer.findViewWithTag("movie" + movie.getId());
							tv.startMovie(false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each multistate view is found by the multistate's ID. The tap is translated into the view's
	 * own coordinates, and the view's tapCheck decides whether it handled the tap.
	 */
	private void checkForMultistates(double x, double y, Page page) {
		TMLog.ed(getClass(), "checkForMultistates");
		for (Multistate multistate : page.getMultistates()) {
			if (showTopbar) {
				RelativeLayout container = this.getInteractiveContainer();

				if (container != null) {
					MultistateViewFlipper multistateView = (MultistateViewFlipper) container.findViewById(multistate.getId());

					if (multistateView != null) {
						// Example: a tap at x 500 with offsetX 240, scale 1.5 and a multistate at
						// x 100 gives a local x of 110.
						int newX = (int) (x - ReaderApplication.offsetX - (multistate.getX() * ReaderApplication.scale));
						int newY = (int) (y - ReaderApplication.offsetY - (multistate.getY() * ReaderApplication.scale));

						showTopbar = !multistateView.tapCheck(newX, newY);

					}
				}

			}
		}
	}
	
	/**
	 * Function to execute the link specified by the user
	 * 
	 * @param articleNumber
	 * @param pageNumber
	 * @param needToAddToHistory
	 */
	public void doArticleAndPageLink(int articleNumber, int pageNumber, boolean needToAddToHistory) {
		// Jumps to an article and a page number counted from 1. The same article only turns its
		// page. Another article gets its fragment rendered at the target page, or the adapter
		// records where to open, and then the pager moves without animation. Exceptions are
		// logged.
		TMLog.ed(getClass(), "doArticleAndPageLink");

		try {
			stopCurrentAudio();
			int adaptedPage = pageNumber;

			// Converts to a 0-based index: 3 becomes 2, while 0 or -1 become 0. The history entry
			// stores it back as counting from 1, as in "4/3".
			if (adaptedPage < 1) {
				adaptedPage = 0;
			} else {	adaptedPage = adaptedPage-1;}
			ReaderApplication.articlemap.put(articleNumber,adaptedPage);
			if (needToAddToHistory)	addHistory(articleNumber + "/" + (adaptedPage + 1));

			if (articleNumber == ReaderApplication.currentArticle) {
				ScrollView sv =  getScrollView(articleNumber);

				if (sv instanceof ArticleScrollview) {
					ArticleScrollview asv = (ArticleScrollview)	getScrollView(articleNumber);

					if (asv != null) {
						asv.gotoPage(adaptedPage, false);
					}
				}
			} else {
				ScrollView sv = getScrollView(ReaderApplication.currentArticle);
				// The pager is reached as the grandparent of the current article's scroll view.
				ViewPager vp = (ViewPager) sv.getParent().getParent();
				if(vp == null) return;

				ReaderApplication.previousArticle = ReaderApplication.currentArticle;
				// currentArticle is updated before the pager moves, so onPageScrolled does not see
				// the jump as a new position.
				ReaderApplication.currentArticle = articleNumber;

				ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);

				int currentArticle = ReaderApplication.currentArticle;
				Article article = articles.get(currentArticle);

				// A fragment that does not exist yet cannot be rendered, so the adapter keeps the
				// target name and page for when it is created.
				Fragment f = adapter.getRegisteredFragment(currentArticle);
				if (f != null) {
					ScrollView view =  getScrollView(ReaderApplication.currentArticle);
					if (view instanceof LongpageScrollview) {
						LongpageScrollview lsv = (LongpageScrollview) view;
						lsv.render();
						lsv.runAutoPlay(false);

					} else if (view instanceof ArticleScrollview) {
						ArticleScrollview asv = (ArticleScrollview) view;
						asv.renderPage(adaptedPage, null);
						asv.movetoPage(adaptedPage);
						asv.runAutoPlay(false);
					}
				} else {
					adapter.initialArticleName = article.getName();
					adapter.initialPageIdx = adaptedPage;
				}
				vp.setCurrentItem(articleNumber, false);

				cleanupArticlesAfterJump(); //after jump, render the previously associated page
				rightArticleRendered = false;
				leftArticleRendered = false;
				revalidateOptionsMenu();
			}
		} catch (Exception e) {
			TMLog.e(getClass(), e);
		}
	}

	/**
	 * Parse a tp-pagelink (or navto) url and go to the linked article and page
	 * 
	 * @param url
	 */
	public void checkForTpPagelink(String url) {
		TMLog.ed(getClass(), "checkForTpPagelink");
		Uri uriLink = Uri.parse(url.trim());
		int articleNumber = 0;

		String link = url;
		if(uriLink.getScheme().equalsIgnoreCase("navto")) {
			link = "tp-pagelink://" + uriLink.getHost();
			if(uriLink.getFragment() != null) {
				link +=  "/" + (Integer.parseInt(uriLink.getFragment()) + 1);
			}
		}

		// Try to get the page number
		String pagelinkComponents[] = link.split("://");

		// A link without "://" carries no destination and is ignored.
		if (pagelinkComponents.length < 2)return;
		String page = pagelinkComponents[1];
		String[] destination = page.split("/");

		boolean horizontalOnly =  publicationsettings.isHorizontalOnly();
		if(destination.length >= 1) {
			destination[0] = StringUtil.slug(destination[0]);
			boolean exists = false;

			for (int i = 0; i < articles.size(); i++) {
				Article elm = articles.get(i);
				// In horizontal-only publications each page is its own article named
				// <name>_<1000+page>. So "intro/3" matches an article named intro_1003, and a bare
				// "intro" matches intro_1001. Both sides go through StringUtil.slug and are
				// compared ignoring case.
				if (horizontalOnly) {
					String pagelinkURLName = destination[0];
					if(destination.length > 1) {
						pagelinkURLName += "_"+(1000+Integer.parseInt(destination[1]));
					} else {
						pagelinkURLName += "_1001";
					}
					if (StringUtil.slug(elm.getName()).equalsIgnoreCase(pagelinkURLName)) {
						exists = true;
						articleNumber = i;
						break;
					}
				} else {
					boolean contentMatches = StringUtil.slug(elm.getName()).equalsIgnoreCase(destination[0]);
					if (contentMatches) {
						exists = true;
						articleNumber = i;
						break;
					}
				}
			}

			if (exists == false) {
				String message = getResources().getString(R.string.NonExistingArticle) + link;
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// An article name alone passes -1, which doArticleAndPageLink turns into the first page.
		if (destination.length == 1) { //JUST ARTICLE NAME
			this.doArticleAndPageLink(articleNumber, -1, true);
		}

		if (destination.length == 2 && StringUtil.isInteger(destination[1])) { //ARTICLE + PAGE NUMBER
			// Horizontal-only publications have already selected the page as an article, so the
			// page passed on is 0, which also means the first page.
			int pageNumber = horizontalOnly ? 0 : Integer.parseInt(destination[1]); //for horizontal only publications, we always take the first horizontal page
			this.doArticleAndPageLink(articleNumber, pageNumber, true);
		}
	}

	/**
	 * Function to open a web link to external client
	 */
	public void doWeblink(String url) {
		// Routes a link by type. PDFs go to the PDF handler with spaces encoded. Mail, phone and
		// external-browser links go to other apps. tp links are handled by TpLinkUtil. Facebook
		// schemes open through an intent. Everything else opens in the embedded browser, or a
		// dialog appears when an online URL has no connection.
		TMLog.ed(getClass(), "doWeblink");
		Analytics.trackPageView(false, new String[]{"weblink", url});

		try {
			// The .pdf check looks at the raw URL before getWebviewUrl rewrites it.
			if (url.endsWith(".pdf")) {
				PdfUtil.handlePdf(this, url.replace(" ", "%20"));
			}else {
				url = TMFile.getWebviewUrl(url);

				if (url.startsWith("mailto:")) {
					ActivityLauncher.launchMail(this, url);
				} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
					ActivityLauncher.launchCall(this, url);
				} else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(this, url);
				} else if (TpLinkUtil.tpLinkDetect(this, url)) {
					TMLog.w(getClass(), "Special tp link detected : " + url);

				} else {
					try {
						Uri uri = Uri.parse(url);
						if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);
							return;
						}
					}catch(Exception e){
						TMLog.e(getClass(), e);
					}

					//No Internetconnection available
					if (connectionNeededUrl(url) && !Util.hasNetworkConnection(this)) {
						showNoConnectionDialog();
					} else {

						if (getSupportActionBar() != null) {
							topbarHideEverything();
						}
						LayoutInflater inflater = LayoutInflater.from(this);
						mEmbeddedWebview = (UIEmbeddedWebbrowser) inflater.inflate(R.layout.embedded_webview, null);
						mEmbeddedWebview.attendWebviewer(this, url);

						// The browser covers the usable screen size, sits on top of root, and
						// pauses autoplay until hideEmbeddedWebviewer resumes it.
						RelativeLayout.LayoutParams rlembedded = new RelativeLayout.LayoutParams(ReaderApplication.width, ReaderApplication.height);
						root.addView(mEmbeddedWebview, rlembedded);
						root.bringChildToFront(mEmbeddedWebview);

						EmbeddedWebviewerShown = true;

						this.stopAutoPlay();
					}
				}
			}
		}catch (Exception urlnfe){
			TMLog.e(getClass(),"Failed to load URL: " + url, urlnfe);
			Toast.makeText(this, getResources().getString(R.string.errorwebview), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Back to previous visited page
	 */
	public void goBack() {
		// Jumps to the entry before the newest one without recording the jump. It then drops the
		// newest entry and moves previousVisitUrl one step back. With history ["0/1","2/1"], it
		// goes to article 0 page 1 and leaves ["0/1"] with no previous entry.
		TMLog.ed(getClass(), "goBack");
		if (!previousVisitUrl.equals("")) {
			String[] destinationArray = previousVisitUrl.split("/");
			this.doArticleAndPageLink(Integer.parseInt(destinationArray[0]), Integer.parseInt(destinationArray[1]), false);
			
			history.remove(history.size()-1);
			if (history.size() > 1) {
				previousVisitUrl = history.get(history.size()-2);
			} else {
				previousVisitUrl = "";
			}
		}
	}
	
	/**
	 * Adding history on every swipe/weblink and internal links
	 * @param destination
	 */
	public void addHistory(String destination) {
		// Adds a destination unless it equals the newest entry. Before adding, the newest entry
		// becomes previousVisitUrl. For example, ["0/1"] plus "2/1" gives ["0/1","2/1"] with
		// previous "0/1", while adding "0/1" again changes nothing.
		TMLog.ed(getClass(), "addHistory:");
		boolean canAdd = true;
		
		if (history.size() > 0) {
			if (!history.get(history.size()-1).equals(destination)) {
				canAdd 	= true;
				previousVisitUrl 	= history.get(history.size()-1);
			} else {
				canAdd = false;
			}
		}
		
		if (canAdd) {
			history.add(destination);
		}
	}
	
	/**
	 * Returns the container that holds the interactive views of the current article: the long
	 * page's container, or the active page's container of an ArticleScrollview. It is null when
	 * the view does not exist yet.
	 */
	public RelativeLayout getInteractiveContainer() {
		TMLog.ed(getClass(), "getInteractiveContainter");
		ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);
		
		if (scrollview == null) {
			return null;
		}
		
		if (scrollview instanceof LongpageScrollview) {
			LongpageScrollview sv = (LongpageScrollview) scrollview;
			return sv.interactiveContainer;
		} else {
			ArticleScrollview sv = (ArticleScrollview) scrollview;
			return sv.getCurrentInteractiveContainer();
		}
		
	}

	/**
	 * Stores the design size of the chosen XML, which the scale and offset calculations read.
	 */
	public void setDimensions(int width, int height){
		xmlWidth = width;
		xmlHeight = height;
	}
	
	/**
	 * Calculate scale and offset methods
	 */
	public void calculateScaleAndOffset() {
		// Scale has to be computed first, because both offset methods read
		// ReaderApplication.scale.
		TMLog.ed(getClass(), "calcuteScaleAndOffset");
		calculateScale();

		if(isPortrait) {
			calculateOffSetPortrait();
		} else {
			calculateOffSetLandscape();
		}
	}
	
	/**
	 * Fits the design size into the usable screen and keeps the smaller of the two ratios, so the
	 * whole page fits. Portrait swaps the XML dimensions. For example, a 1920x1080 landscape
	 * screen with 1024x768 XML and no correction gives min(1.875, 1.40625) = 1.40625.
	 */
	private void calculateScale() {
		double scaleNew = 0.0;
		TMLog.ed(getClass(), "calculateScale");
		if(isPortrait) {
			double scalew = ReaderApplication.width			/ (double)this.xmlHeight;
			double scaleh = ReaderApplication.height 		/ (double)(this.xmlWidth - this.getXmlCorrection());
			scaleNew = Math.min(scaleh,scalew);
		} else {
			double scalew = (double)ReaderApplication.width	/ (double)this.xmlWidth;
			double scaleh = (double)ReaderApplication.height/ (double)(this.xmlHeight - this.getXmlCorrection());
			scaleNew = Math.min(scaleh, scalew);
		}
		ReaderApplication.scale = scaleNew;
	}
	
	
	/**
	 * Method to get correction when part of the xml on all screentypes is not in use (eg menu bar on iPad 20px statusbar on 1024x768)
	 * @return
	 */
	public int getXmlCorrection() {
		// Number of design pixels at the top of the XML that are not used. The 1024x768 type uses
		// IPAD_STATUSBAR_HEIGHT when the publication shows a status bar, otherwise 0. The three
		// listed phone sizes use 0, every other known type uses 48, and an unknown type uses 0.
		TMLog.ed(getClass(), "getXmlCorrection");
		boolean isShowStatusBar = false;

		PublicationUtil.XmlTypes pxt = PublicationUtil.getPublicationXmlType();

		if (pxt != null) {

			if (pxt.getName().equalsIgnoreCase("1024x768")) {
				try {
					isShowStatusBar =  publicationsettings.isShowStatusBar();
				}
				catch(Exception e) {
					TMLog.e(getClass(), "Failed to get isShowStatusBar", e);
				}
				if (isShowStatusBar) {
					return  IPAD_STATUSBAR_HEIGHT;
				}
				return 0;
			} else if (pxt.getName().equalsIgnoreCase("568x320")) {
				return  0;
			} else if (pxt.getName().equalsIgnoreCase("667x375")) {
				return  0;
			} else if (pxt.getName().equalsIgnoreCase("736x414")) {
				return  0;
			}

			//ON ALL OTHER DEVICES (PHONE/TABLET)
			return 48;
		}
		
		return 0;
	}

	
	/**
	 * Centres the scaled page by splitting the leftover space equally; a negative leftover becomes
	 * 0. With scale 1.40625 on 1920x1080 and 1024x768 XML: offsetX = (1920 − 1440)/2 = 240,
	 * offsetY = 0.
	 */
	private void calculateOffSetLandscape() {
		TMLog.ed(getClass(), "calculateOffSetLandscape");
		double xCalc 	= (double)ReaderApplication.width - (ReaderApplication.scale * (double)xmlWidth);
		double yCalc 	= (double)ReaderApplication.height - (ReaderApplication.scale * (double)(xmlHeight - this.getXmlCorrection()));
		double offsetX 	= 0.0;
		double offsetY 	= 0.0;
		
		if (xCalc < 0) {
			offsetX = 0;
		} else {
			offsetX = xCalc / 2.0;
		}
		
		if (yCalc < 0) {
			offsetY = 0;
		} else {
			offsetY = yCalc / 2.0;
		}

		ReaderApplication.offsetX = offsetX;
		ReaderApplication.offsetY = offsetY;
	}

	/**
	 * Portrait version with the XML dimensions swapped. A 1080x1848 screen, 1024x768 XML and a
	 * correction of 20 give scale 1.40625. That yields offsetX 0 and offsetY (1848 − 1411.875)/2 ≈
	 * 218.06.
	 */
	private void calculateOffSetPortrait() {
		TMLog.ed(getClass(), "calculateOffSetPortrait");
		double xCalc 	= (double)ReaderApplication.width - (ReaderApplication.scale * (double)xmlHeight);
		double yCalc 	= (double)ReaderApplication.height - (ReaderApplication.scale * (double)(xmlWidth - this.getXmlCorrection()));
		double offsetX 	= 0.0;
		double offsetY 	= 0.0;
		
		if (xCalc < 0) {
			offsetX = 0;
		} else {
			offsetX = xCalc / 2.0;
		}
		
		if (yCalc < 0) {
			offsetY = 0;
		} else {
			offsetY = yCalc / 2.0;
		}

		ReaderApplication.offsetX	= offsetX;
		ReaderApplication.offsetY	= offsetY;

	}
	
	/*
	 * STOP AUDIO
	 */
	public void stopCurrentAudio() {
		// Releases the shared player and puts a fresh MediaPlayer in its place, clearing the
		// current sound. UISound.audiostream stays non-null after this call.
		TMLog.ed(getClass(), "stopCurrentAudio");
		if (UISound.audiostream != null) {
			UISound.audiostream.release();
			UISound.audiostream = new MediaPlayer();
			UISound.mSound = null;
		}
	}
	
	/*
	 * SCROLLVIEW METHOD
	 */
	public ScrollView getScrollView(int position) {
		// Looks up the scroll view of a pager position through getItemAt, so it returns null when
		// that fragment is not present.
		TMLog.ed(getClass(), "getScrollView");
		return getItemAt(position);
	}
	
	/*
	 * UPDATE RELATIVE LAYOUT PARAMS
	 */
	public RelativeLayout.LayoutParams getRelativeParam(int left, int top, int width, int height, boolean pretend) {
		// Builds layout parameters of the given size, placed with left and top margins only.
		TMLog.ed(getClass(), "getRelativeParam");
		RelativeLayout.LayoutParams rlView = new RelativeLayout.LayoutParams(width, height);
		rlView.setMargins(left, top, 0, 0);
		return rlView;
	}
	
	/*
	 * INTERNET CONNECTION METHOD
	 */
	public boolean connectionNeededUrl(String url) {
	    // The "http" prefix covers https too; links containing com.allalin.widget also count as
	    // needing a network.
	    if (url.startsWith("http") || url.contains("com.allalin.widget")) return true;
	    else return false;
	}

	/**
	 * Shows a modal notice that cannot be cancelled; its Ok button only closes it.
	 */
	public void showNoConnectionDialog() {
		TMLog.ed(getClass(), "showNoConnectionDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.nointernetconnectionfound).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * v is the close button. Its parent is the overlay wrapper and its grandparent is the layout
	 * holding it. The first UIWeboverlay found there is cleaned up before the wrapper is removed.
	 * Free rotation comes back for publications that allow both orientations, and autoplay
	 * resumes.
	 */
	public void closeWebOverlay(View v){
		TMLog.ed(getClass(), "closeWebOverlay");
		RelativeLayout rootView = (RelativeLayout) v.getParent().getParent();
		if(rootView != null) {
			for(int i = 0; i < rootView.getChildCount(); i++){
				View _tempView = rootView.getChildAt(i);
				if(_tempView instanceof UIWeboverlay){
					UIWeboverlay wview = (UIWeboverlay) _tempView;
					wview.cleanup();
					break;
				}
			}
			rootView.removeView((View)v.getParent());
		}
		isWeboverlayShown = false;
		if (publicationsettings.getBothOrientations().equals("both"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		this.startAutoPlay(false);
	}
	
	/**
	 * Hides the fullscreen web overlay and restores free rotation when both orientations are
	 * allowed. Autoplay resumes in fullscreen-return mode.
	 */
	public void exitWeboverlay() {
		TMLog.ed(getClass(), "exitFullscreen");
		mWeboverlay.hide();
		isWeboverlayShown = false;

		if (publicationsettings.getBothOrientations().equals("both"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		this.startAutoPlay(true);
	}

	/**
	 * Hides the browser opened by doWeblink, which clears the flag that blocks taps and the back
	 * key, and resumes autoplay in fullscreen-return mode.
	 */
	public void hideEmbeddedWebviewer() {
		TMLog.ed(getClass(), "hide");
		mEmbeddedWebview.hide();
		EmbeddedWebviewerShown = false;

		this.startAutoPlay(true);
	}
	
	/**
	 * Creates the download dialog with a 0–100 bar that cannot be cancelled. setBarDialogProgress
	 * and hideBarDialog use the instance stored here, so this has to be called first.
	 */
	public void launchBarDialog() {
		barProgressDialog = new ProgressDialog(this);
		barProgressDialog.setTitle("Downloading ...");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(100);
		barProgressDialog.setCancelable(false);
		barProgressDialog.show();
	}
	
	/**
	 * n is a percentage within the 0–100 range set in launchBarDialog.
	 */
	public void setBarDialogProgress(int n) {
		this.barProgressDialog.setProgress(n);
	}

	public void hideBarDialog() {
		this.barProgressDialog.hide();
	}

	/**
	 * Creates one UIAction per button action, passing the element that owns the button and an
	 * index. A null button is logged and ignored.
	 */
	public void doActions(TMButton b , Object obj , int idx){
		TMLog.ed(UIButton.class, "doActions");
		if(b == null){
			TMLog.ed(UIButton.class, "doActions - b null");
			return;
		}
		for (Action action : b.getActions()) {
			new UIAction(this,action, obj, idx);
		}
	}

}
