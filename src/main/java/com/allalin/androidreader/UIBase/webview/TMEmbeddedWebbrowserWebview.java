/*
 * Embeds a WebView in the reader activity as an in-app browser: init inflates a wrapper layout,
 * puts this view inside it, configures settings and clients, and loads the given URL. Link clicks
 * pass through a WebViewClient that routes mail, phone, reader page links, close and rating
 * requests, PDFs and external-browser links to the activity or helper utilities, and lets other
 * URLs load in place. Optional back, forward and refresh buttons are disabled when a page starts
 * and re-enabled when it finishes. An inner WebChromeClient moves HTML5 fullscreen video into a
 * separate container, hides the browser meanwhile, and pauses the activity's autoplay until
 * fullscreen ends.
 */
package com.allalin.androidreader.UIBase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.Locale;

public class TMEmbeddedWebbrowserWebview extends WebView {
    public String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    private int POPUP_SPEED = 300;
    private MyWebChromeClient mWebChromeClient;
    /**
     * Points at the chrome client only while a fullscreen custom view is shown and is null
     * otherwise; being public, it is readable outside this class.
     */
    public MyWebChromeClient mFullscreenWebChromeClient;
    private FrameLayout mLayout;
    private GestureDetector gestureDetector;
    /**
     * The fullscreen view handed over by onShowCustomView and its callback; both are set together
     * there and cleared together in onHideCustomView.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Container that receives the fullscreen view; only the seven-argument constructor sets it, so
     * fullscreen video needs that constructor.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * Scroll view of the current article, told to stop intercepting touches so this WebView can
     * scroll and zoom inside it.
     */
    private ScrollView mScrollview;
    private int currentScrollX;
    private int currentScrollY;
    private Webviewer mWebviewModel;
    private Context mContext;
    private String mUrl;
    /**
     * Toolbar buttons, null unless passed to the seven-argument constructor, which is why the page
     * callbacks check each for null.
     */
    private ImageButton bNext;
    private ImageButton bGoBack;
    private ImageButton bRefresh;
    TwixlReaderAndroidActivity mActivity;

    /**
     * Every constructor casts the context to TwixlReaderAndroidActivity, so it must be that
     * activity or a ClassCastException is thrown.
     */
    public TMEmbeddedWebbrowserWebview(Context context) {
        super(context);
        init(context, (TwixlReaderAndroidActivity) context);
    }


    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, (TwixlReaderAndroidActivity) context);
    }

    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, (TwixlReaderAndroidActivity) context);
    }


    /**
     * The only constructor that sets the model, URL, buttons and fullscreen container; they are
     * assigned before init because initWebSettings reads the model and init reads the URL.
     */
    public TMEmbeddedWebbrowserWebview(Context c, Webviewer webviewModel, String url, ImageButton next, ImageButton prev, ImageButton refresh, FrameLayout customViewContainer) {
        super(c);
        mWebviewModel = webviewModel;
        mUrl = url;
        bNext = next;
        bGoBack = prev;
        bRefresh = refresh;
        mCustomViewContainer = customViewContainer;
        init(c, (TwixlReaderAndroidActivity) c);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context, TwixlReaderAndroidActivity activity) {
        TMLog.ed(getClass(), "init");
        mContext = context;
        mActivity = (TwixlReaderAndroidActivity) context;
        // Looks up the scroll view through the application-wide current article.
        mScrollview = activity.getScrollView(ReaderApplication.currentArticle);

        mLayout = new FrameLayout(context);

        // The inflated layout wraps this WebView: it is added to mLayout, and this view goes into
        // its main_content frame further down, so callers place getLayout() in the hierarchy
        // rather than this view.
        FrameLayout browserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
        FrameLayout content = (FrameLayout) browserFrameLayout.findViewById(R.id.main_content);
        // The bottom margin is the toolbar height on phones (isTablet false) and 0 on tablets.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        //add margins when the toolbar is visible
        layoutParams.setMargins(0, 0, 0, !mActivity.getResources().getBoolean(R.bool.isTablet) ? mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0);
        mLayout.addView(browserFrameLayout, layoutParams);


        // initWebSettings may install a geolocation chrome client and initWebviewClient a
        // WebViewClient; a WebView keeps only the last client set, so MyWebChromeClient and the
        // anonymous client below are the ones in effect.
        initWebSettings();
        initWebviewClient();

        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        content.addView(this);

        // Turned on regardless of the model, overriding the false that initWebSettings sets when
        // scale-to-fit is off.
        this.getSettings().setLoadWithOverviewMode(true);

        // Returning true cancels a load and false lets the WebView load the URL itself; only the
        // first two checks return true, so every other branch, including those handed to other
        // apps, also lets the WebView proceed.
        setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");
                // Pages may not navigate into the bundled webkit asset folder; both the
                // three-slash and two-slash spellings are blocked.
                if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) return true;

                Uri uri = Uri.parse(url);
                // Blocks a remote page from opening a local file; see isFileUrlFromRemotePage.
                if (isFileUrlFromRemotePage(view, uri)) return true;
                if (url.startsWith("mailto:")) {
                    ActivityLauncher.launchMail(mActivity, url);
                    // After handing the address to the mail or dialer app, the WebView steps back
                    // in its history.
                    view.goBack();
                } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    ActivityLauncher.launchCall(mActivity, url);
                    view.goBack();
                } else if (url.toLowerCase(Locale.ENGLISH).startsWith("tp-pagelink://") || url.toLowerCase(Locale.ENGLISH).startsWith("navto://")) {
                    mActivity.checkForTpPagelink(url);
                } else if (url.equalsIgnoreCase("tp-close://self")) {
                    mActivity.hideEmbeddedWebviewer();
                } else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                    // A tp-appstore-rating scheme shows the rating dialog.
                    AppRater.showRateDialog(mActivity, null);
                } else if (url.endsWith(".pdf")) {
                    // PDFs go to PdfUtil with spaces encoded, e.g. "a b.pdf" becomes "a%20b.pdf".
                    PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
                } else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
                    // Matches the marker string held by UIWebview and opens such URLs in the
                    // device browser.
                    ActivityLauncher.launchBrowser(mActivity, url);
                } else if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
                    // tpLinkDetect returns true for special tp links; in that case only a warning
                    // is logged here.
                    TMLog.w(TMEmbeddedWebbrowserWebview.class, "Special tp link detected : " + url);
                } else {
                    try {
                        // fb: and facebook: links, compared case-insensitively, go to whichever
                        // app handles ACTION_VIEW; any exception, such as a missing scheme or no
                        // matching app, is logged and the URL is then loaded in place.
                        if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
                            // Open Facebook links externally
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                            return false;
                        }
                    } catch (Exception e) {
                        TMLog.e(getClass(),e);
                    }

                    // Loads the URL explicitly; the false returned below also lets the WebView
                    // continue its own navigation.
                    view.loadUrl(url);
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                TMLog.ed(getClass(), "onPageStarted");
                // Navigation buttons stay disabled while a page loads and are re-enabled in
                // onPageFinished from the current history.
                if (bGoBack != null) bGoBack.setEnabled(false);
                if (bNext != null) bNext.setEnabled(false);
                if (bRefresh != null) bRefresh.setEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TMLog.ed(getClass(), "onPageFinished");
                // Back and forward follow the history, e.g. the first page of a session leaves
                // back disabled.
                if (bGoBack != null) bGoBack.setEnabled(view.canGoBack());
                if (bNext != null) bNext.setEnabled(view.canGoForward());
                if (bRefresh != null) bRefresh.setEnabled(true);
            }
        });

        // Only the seven-argument constructor sets mUrl; TMFile.getWebviewUrl turns it into the
        // address actually loaded.
        if (mUrl != null) {
            loadUrl(TMFile.getWebviewUrl(mUrl));
        }
        //the webviewer fills its frame
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params3.setMargins(0, 0, 0, 0);
        setLayoutParams(params3);

    }

    /**
     * Installs a simpler WebViewClient with PDF and Facebook handling; init calls it and then sets
     * its own client, which replaces this one.
     */
    private void initWebviewClient()
    {
        TMLog.ed(getClass(), "initWebviewClient");
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isFileUrlFromRemotePage(view, Uri.parse(url))) return true;
                if (url.endsWith(".pdf")) {
                    PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
                } else {

                    try{
                        Uri uri = Uri.parse(url);
                        //open Facebook links externally
                        if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(intent);
                                return false;

                        }
                    } catch (Exception e) {
                        TMLog.e(getClass(),e);
                    }

                    view.loadUrl(url);
                }
                return false;
            }

        });

    }


    private boolean isFileUrlFromRemotePage(WebView view, Uri target) {
        if (target == null || target.getScheme() == null || !"file".equalsIgnoreCase(target.getScheme())) {
            return false;
        }
        String current = view.getUrl();
        if (current == null) {
            return false;
        }
        String currentScheme = Uri.parse(current).getScheme();
        return currentScheme != null && !"file".equalsIgnoreCase(currentScheme);
    }

    /**
     * Reads the model, so call it only on instances built with the seven-argument constructor;
     * init does not call it, so it must be called separately.
     */
    public void initOnTouchListener() {
        TMLog.ed(getClass(), "initOnTouchListener");
        if (mWebviewModel.isUserInteractionAllowed()) {
            // The detector's onScroll reports true when an axis's stored scroll offset is 0 and
            // the drag distance on that axis is negative.
            gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if ((currentScrollX == 0 && distanceX < 0) ||
                            (currentScrollY == 0 && distanceY < 0)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        // When interaction is allowed, the parent scroll view is told not to intercept and false
        // lets the WebView handle the touch; otherwise true consumes every touch so the page
        // cannot be scrolled or tapped.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (mWebviewModel.isUserInteractionAllowed()) {
                    mScrollview.requestDisallowInterceptTouchEvent(true);
                    return false;
                } else {
                    return true;
                }
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        TMLog.ed(getClass(), "initWebSettings");
        WebSettings settings = getSettings();
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setSupportZoom(true);
        settings.setSaveFormData(true);

        settings.setJavaScriptEnabled(true);
        // JavaScript and file access are on, but scripts in file: pages get no universal access to
        // other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Media playback without a user gesture is allowed only on API 17 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Remote debugging of page contents is enabled only on API 19 or later and only in
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }

        // On devices with GPS, geolocation is enabled and a chrome client is set that grants every
        // origin without retaining the choice; init replaces it with MyWebChromeClient, which asks
        // through DeviceUtil instead.
        if (DeviceUtil.hasGPSSupport(mActivity)) {
            settings.setGeolocationEnabled(true);
            setWebChromeClient(new WebChromeClient() {
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                    callback.invoke(origin, true, false);
                }
            });
        }
        // Scale-to-fit lays the page out on its own viewport width and zooms out to show it whole;
        // otherwise the page uses the device width with narrow text columns, which is also the
        // branch taken without a model.
        if (mWebviewModel != null && mWebviewModel.isScaleToFit()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
        }

    }


    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * True while a fullscreen custom view is on screen.
     */
    public boolean inCustomView() {
        return mCustomView != null;
    }


    /**
     * Back first leaves fullscreen by telling the WebView its custom view is hidden, then steps
     * back in page history; only when neither applies does the default handling run, and any
     * exception from it counts as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TMLog.ed(getClass(), "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            } else {
                if (mCustomView == null) {
                    if (canGoBack()) {
                        goBack();
                        return true;
                    }
                }
            }
        }
        try {
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            return false;
        }
    }




    /**
     * Clears the shown content and replaces the current page with a blank one.
     */
    public void unloadWebview() {
        TMLog.ed(getClass(), "unloadWebview");
        clearView();
        loadUrl("about:blank");
    }

    /**
     * Chrome client that owns the fullscreen state: onShowCustomView and onHideCustomView work as
     * a pair, and the fields they set are read by inCustomView and onKeyDown.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private LinearLayout mVideoProgressView;
        /**
         * Surface of a SurfaceView found in the fullscreen view, released when fullscreen ends.
         */
        private android.view.Surface mHolder;

        /**
         * Load progress is ignored.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            TMLog.ed(getClass(), "onShowCustomView");
            setVisibility(View.GONE);

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The view from the WebView is cast to FrameLayout; when its first child is a
            // SurfaceView, that surface is kept for release in onHideCustomView.
            FrameLayout frame = (FrameLayout) view;
            View child = frame.getChildAt(0);
            if (child instanceof SurfaceView) {
                SurfaceView surface = (SurfaceView) child;
                mHolder = surface.getHolder().getSurface();
            }

            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Publishes this client, sets the activity's flag and stops autoplay while the video
            // is fullscreen.
            mFullscreenWebChromeClient = mWebChromeClient;
            mActivity.EmbeddedWebviewerShown = true;
            mActivity.stopAutoPlay();
        }

        @Override
        public void onHideCustomView() {
            TMLog.ed(getClass(), "onHideCustomView");
            // Nothing to undo when no fullscreen view is shown, which also makes a second call
            // harmless.
            if (mCustomView == null) {
                return;
            }
            if (mHolder != null) {
                mHolder.release();
            }
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The WebView is told fullscreen ended before the callback is dropped, then the
            // browser is shown again and the activity's flag and autoplay are restored.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;

            TMEmbeddedWebbrowserWebview.this.setVisibility(View.VISIBLE);
            mFullscreenWebChromeClient = null;
            mActivity.EmbeddedWebviewerShown = false;
            mActivity.startAutoPlay(false);
        }

        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(getClass(), "getVideoLoadingProgressView");
            // The loading view is inflated once and reused for later videos.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout) inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }

        public void onReceivedTitle(WebView view, String title) {
            TMLog.ed(getClass(), "onReceivedTitle");
            ((Activity) mContext).setTitle(title);
            // The title also goes to tvWebviewTitle when mLayout has a parent; that parent must be
            // a RelativeLayout, and a detached layout stops here.
            RelativeLayout layout = (RelativeLayout) getLayout().getParent();
            if (layout == null) {
                return;
            }
            TextView tvTitle = (TextView) layout.findViewById(R.id.tvWebviewTitle);
            if (tvTitle != null) {
                tvTitle.setText(title);
            }
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            // The decision is left to DeviceUtil, which receives the callback to answer.
            DeviceUtil.askGeolocationPermission(mActivity, origin, callback);
        }

        public boolean onConsoleMessage(ConsoleMessage cm) {
            TMLog.ed(getClass(), "onConsoleMessage");
            // Returning false leaves console messages to the WebView's default handling.
            return false;
        }
    }
}
