/*
 * Embeds a web page from a Webviewer model inside a reader page, wrapped in a FrameLayout that
 * callers get from getLayout. The constructor taking a model runs init, which sets up the settings
 * and both clients, puts this view into the inflated html5 layout and loads the model's URL unless
 * that URL needs a network the device lacks. The WebViewClient routes each clicked link to PDF
 * handling, a browser, the activity or this view, and shows a centered spinner in the interactive
 * container from page start until page finish. The chrome client moves full-screen video into the
 * supplied container; mCustomView and mCustomViewCallback record that state for onKeyDown and
 * inCustomView.
 */
package com.allalin.androidreader.UIBase.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

public class UIWebview extends WebView {

    /**
     * Query markers that a link URL may contain; shouldOverrideUrlLoading tests them with
     * contains, so they match anywhere in the URL.
     */
    public static String WEB_BROWSER_STRING = "tp-open-in-web-browser=1";
    public static String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";

    TwixlReaderAndroidActivity mActivity;
    private MyWebChromeClient mWebChromeClient;
    /**
     * Set while full-screen video is shown and cleared by onHideCustomView; a non-null value makes
     * onShowCustomView refuse a second video.
     */
    private View mCustomView;
    /**
     * Supplied by the four-argument constructor; the other constructors leave it null.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private Context mContext;

    private FrameLayout mLayout;
    private RelativeLayout interactiveContainer;
    private ScrollView mScrollview;
    private Webviewer mWebviewModel;

    public UIWebview(Context context) {
        super(context);
    }

    /**
     * The only constructor that sets the model before init, so it is the only one that yields a
     * loaded, wired-up view. The context must be a TwixlReaderAndroidActivity or the cast throws.
     */
    public UIWebview(Context context, Webviewer wm, RelativeLayout container, FrameLayout cViewContainer) {
        super(context);
        mWebviewModel = wm;
        mCustomViewContainer = cViewContainer;
        init(context, (TwixlReaderAndroidActivity) context, container);
    }

    public UIWebview(final Context context, AttributeSet attrs, RelativeLayout container) {
        super(context, attrs);
        init(context, (TwixlReaderAndroidActivity) context, container);
    }

    public UIWebview(final Context context, AttributeSet attrs, int defStyle, RelativeLayout container) {
        super(context, attrs, defStyle);
        init(context, (TwixlReaderAndroidActivity) context, container);
    }

    private void init(final Context context, final TwixlReaderAndroidActivity act, RelativeLayout container) {

        TMLog.ed(getClass(), "init");
        // Built from attributes alone there is no model to show: the view stays a plain web view,
        // as the context-only constructor leaves it.
        if (mWebviewModel == null) {
            return;
        }

        mContext = context;
        mActivity = (TwixlReaderAndroidActivity) mContext;
        interactiveContainer = container;
        // Used by onInterceptTouchEvent to stop the page's scroll view from taking gestures meant
        // for this web page.
        mScrollview = act.getScrollView(ReaderApplication.currentArticle);

        mLayout = new FrameLayout(mContext);

        FrameLayout browserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout,
                null);
        FrameLayout mContent = (FrameLayout) browserFrameLayout.findViewById(R.id.main_content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(browserFrameLayout, params);

        // initWebSettings reads mActivity, mContext and mWebviewModel, so it must run after they
        // are assigned above. It may install a geolocation chrome client, which the next two lines
        // then replace with MyWebChromeClient.
        initWebSettings();
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        mContent.addView(this);

        String url = TMFile.getWebviewUrl(mWebviewModel.getUrl());

        // Returning here leaves the view empty and without a WebViewClient, transparency or
        // scrollbar settings.
        if (act.connectionNeededUrl(url) && !Util.hasNetworkConnection(act)) {
            return;
        }

        // The random id keys this view's loading spinner: onPageStarted tags it "webview" plus the
        // id, and onPageFinished removes views with that tag.
        this.setId((int) (Math.random() * 1000000));
        this.setTag(mWebviewModel.getY());
        // Registering the id is what lets onPageStarted show the spinner for this view.
        act.visibleloadings.add(this.getId());
        loadUrl(url);
        CookieSyncManager.createInstance(act);
        CookieSyncManager.getInstance().startSync();

        // Until the first page finishes, link clicks load in this view rather than opening the
        // embedded browser; see the else branch in shouldOverrideUrlLoading.
        mWebviewModel.setFirsttimeloadedcomplete(false);


        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");

                // Asset URLs under webkit are swallowed: returning true without loading anything.
                if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
                    return true;
                } else if (url.endsWith(".pdf")) {
                    // Spaces are encoded before handing off, so "my file.pdf" becomes
                    // "my%20file.pdf".
                    url = url.replace(" ", "%20");
                    PdfUtil.handlePdf(mActivity, url);
                } else if (url.contains(EXTERNAL_BROWSER_STRING)) {
                    ActivityLauncher.launchBrowser(mActivity, url);
                } else if (url.contains(WEB_BROWSER_STRING)) {
                    mActivity.doWeblink(url);
                } else if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
                    // Successful url was detected and handled.
                } else {

                    try {
                        // A URL without a scheme gives a null getScheme, so the comparison throws;
                        // the exception is logged and routing continues with the inline checks.
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(i);
                            // Returning false also lets the WebView try to load the Facebook URL
                            // itself after the intent is started.
                            return false;
                        }
                    } catch (Exception ex) {
                        TMLog.e(getClass(), ex);
                    }

                    if (mWebviewModel.isOpenLinksInline()) {
                        if (url.startsWith("mailto:")) {
                            ActivityLauncher.launchMail(mActivity, url);
                        } else if (url.startsWith("tel:") || url.startsWith("callto:")) {

                            ActivityLauncher.launchCall(mActivity, url);
                        } else {

                            view.loadUrl(url);
                            CookieSyncManager.getInstance().sync();
                        }
                    } else {
                        // Navigations before the first onPageFinished, such as redirects during
                        // the initial load, stay in this view; later clicks open the full-screen
                        // embedded browser.
                        if (mWebviewModel.isFirsttimeloadedcomplete()) {
                            loadInlineWebviewer(mActivity, url);
                        } else {
                            UIWebview.this.loadUrl(url);
                        }
                    }
                }
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                TMLog.ed(getClass(), "onPageFinished");
                mWebviewModel.setFirsttimeloadedcomplete(true);

                // Decrementing i after a removal keeps the loop from skipping the child that
                // shifts into the removed slot.
                for (int i = 0; i < interactiveContainer.getChildCount(); i++) {
                    View v = interactiveContainer.getChildAt(i);
                    if (v.getTag() != null && v.getTag().equals("webview" + view.getId())) {
                        interactiveContainer.removeView(v);
                        i--;
                    }
                }
                View rl = interactiveContainer.findViewWithTag("webview" + view.getId());
                interactiveContainer.removeView(rl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                TMLog.ed(getClass(), "onPageStarted");
                // Only views registered in visibleloadings get a spinner, and only when the model
                // asks for one.
                if (mWebviewModel.isShowLoadingIndicator() && mActivity.visibleloadings.contains(view.getId())) {

                    RelativeLayout rl;
                    ProgressBar progressBar;
                    rl = new RelativeLayout(mActivity);
                    rl.setTag("webview" + view.getId());

                    progressBar = new ProgressBar(mActivity);

                    // Model coordinates are scaled to pixels; with scale 2 and x=100, y=50, w=300,
                    // h=200 the result is 200, 100, 600 and 400.
                    int x = (int) Math.round(ReaderApplication.scale * mWebviewModel.getX());
                    int y = (int) Math.round(ReaderApplication.scale * mWebviewModel.getY());
                    int w = (int) Math.round(ReaderApplication.scale * mWebviewModel.getW());
                    int h = (int) Math.round(ReaderApplication.scale * mWebviewModel.getH());

                    RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(20, 20);
                    // The 20×20 spinner is centered in the web view's frame: with the numbers
                    // above the margins are 490 and 290, putting its center at 500, 400.
                    rlp2.setMargins(x + w / 2 - 10, y + h / 2 - 10, 0, 0);
                    rl.addView(progressBar, rlp2);
                    interactiveContainer.addView(rl);
                }
            }
        });


        if (mWebviewModel.isTransparent()) {
            setBackgroundColor(Color.TRANSPARENT);
        }

        mScrollview = act.getScrollView(ReaderApplication.currentArticle);
        this.setVerticalScrollBarEnabled(mWebviewModel.isShowScrollbars());
        this.setHorizontalScrollBarEnabled(mWebviewModel.isShowScrollbars());

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        TMLog.ed(getClass(), "onInterceptTouchEvent");
        if (mWebviewModel.isUserInteractionAllowed()) {
            if (mScrollview != null) {
                mScrollview.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        } else {
            return false;
        }
    }

    private void initWebSettings() {
        TMLog.ed(getClass(), "initWebSettings");
        WebSettings settings = this.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Pages loaded from file URLs may not reach other origins, although file and content
        // access stay enabled below.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        if (DeviceUtil.hasGPSSupport(mActivity)) {
            settings.setGeolocationEnabled(true);
            this.setWebChromeClient(new WebChromeClient() {
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grants location to every origin without remembering the choice.
                    callback.invoke(origin, true, false);
                }
            });
        }
        settings.setDomStorageEnabled(true);

        // Scale-to-fit lays the page out on its own wide viewport and zooms out to show it whole;
        // otherwise the page is laid out to the view's width in narrow columns.
        if (mWebviewModel.isScaleToFit()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
        }

        // Remote debugging of page contents is turned on only for debuggable builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }


    /**
     * The wrapper holding the inflated html5 layout with this view inside; callers add this, not
     * the web view itself, to their hierarchy. It is null when init returned early at the model
     * check.
     */
    public FrameLayout getLayout() {
        return mLayout;
    }



    private class MyWebChromeClient extends WebChromeClient {

        private LinearLayout mVideoProgressView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            TMLog.ed(getClass(), "onShowCustomView");
            setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            FrameLayout cView = (FrameLayout) view;
            mCustomView = view;
            UIWebview.this.setVisibility(View.GONE);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomViewContainer.addView(cView);
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            TMLog.ed(getClass(), "onHideCustomView");
            if (mCustomView == null)
                return;

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;

            UIWebview.this.setVisibility(View.VISIBLE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(getClass(), "getVideoLoadingProgressView");
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout) inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Sets the page title as the hosting activity's title.
            TMLog.ed(getClass(), "onReceivedTitle");
            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }


        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            // Geolocation prompts go to the device helper, which answers the callback.
            DeviceUtil.askGeolocationPermission(mActivity, origin, callback);
        }


        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            TMLog.ed(getClass(), "onConsoleMessage");

            // Returning false leaves console messages to the WebView's default handling.
            return false;
        }
    }

    /**
     * True while full-screen video is shown.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Lets the activity leave full-screen video; it does nothing when none is shown.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TMLog.ed(getClass(), "onKeyDown");
        try {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                    return true;
                } else if (mCustomView == null && canGoBack()) {
                    goBack();
                    return true;
                }
            }

            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Loading a blank page replaces the current one when the view leaves the window, ending
        // its scripts and media.
        this.loadUrl("about:blank");

    }

    /**
     * Callable while still attached, with the same blank-page effect as detaching.
     */
    public void unloadWebview() {
        TMLog.ed(getClass(), "unloadWebview");
        this.loadUrl("about:blank");
    }

    /**
     * Opens a URL in a full-screen embedded browser on the activity's root layout, unless the URL
     * needs a network the device lacks. It hides the top bar, records the browser on the activity,
     * marks it shown and stops auto-play.
     */
    private void loadInlineWebviewer(final TwixlReaderAndroidActivity act, String url) {
        TMLog.ed(getClass(), "loadInlineWebviewer");

        if (act.connectionNeededUrl(url) && !Util.hasNetworkConnection(act)) {
            return;
        }

        act.topbarHideEverything();
        act.mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(act).inflate(R.layout.embedded_webview,
                null);
        act.mEmbeddedWebview.attendWebviewer(act, url);
        // Sized to the application's full width and height and brought to front so it covers the
        // reader page.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ReaderApplication.width,
                ReaderApplication.height);
        TwixlReaderAndroidActivity.root.addView(act.mEmbeddedWebview, rlp);
        TwixlReaderAndroidActivity.root.bringChildToFront(act.mEmbeddedWebview);
        act.EmbeddedWebviewerShown = true;
        act.stopAutoPlay();
    }
}
