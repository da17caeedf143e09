/*
 * A WebView that configures its settings, routes links by URL scheme and forwards page start,
 * finish, error and title events to a TMCallbackWebView. Both constructors call init, which
 * installs a WebViewClient for loading events and links, then a TMWebBrowserChromeClient for
 * geolocation, new windows and titles. Each event is posted to the main thread through Needle, and
 * the public callback field is checked for null only when the posted task runs, so events that
 * arrive while it is unset are dropped.
 */
package com.allalin.androidreader.webbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;

import needle.Needle;

public final class TMWebBrowserView extends WebView {

  /**
   * Used to launch the mail and view intents and to ask for geolocation permission.
   */
  private Context mContext;
  private TMWebBrowserChromeClient mWebChromeClient;
  public TMCallbackWebView webViewCallback;

  public TMWebBrowserView(Context context) {
    super(context, null);
    init(context);
  }

  public TMWebBrowserView(Context context, AttributeSet attrs) {
    // Uses R.attr.webViewStyle as the default style when the view is inflated from XML.
    super(context, attrs, R.attr.webViewStyle);
    init(context);
  }

  @SuppressWarnings("deprecation")
  public void init(Context context) {
    mContext = context;
    setWebViewClient(new WebViewClient() {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The null check runs inside the posted task, so it sees the callback as it is at delivery
        // time.
        Needle.onMainThread().execute(new Runnable() {
          @Override
          public void run() {
            if (webViewCallback != null) {
              webViewCallback.onStartLoading();
            }
          }
        });
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Needle.onMainThread().execute(new Runnable() {
          @Override
          public void run() {
            if (webViewCallback != null) {
              webViewCallback.onFinishedLoading();
            }
          }
        });
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
        super.onReceivedError(view, request, error);
        Needle.onMainThread().execute(new Runnable() {
          @Override
          public void run() {
            if (webViewCallback != null) {
              // The error object's toString() is the message passed on.
              webViewCallback.onError(error.toString());
            }
          }
        });
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
        // Routing by scheme: http and https return false, so the WebView loads them itself; mailto
        // goes to the mail launcher; any other scheme becomes an ACTION_VIEW intent. For example,
        // "tel:123" starts an activity and returns true, so the WebView does not load it.
        Uri uri = Uri.parse(urlNewString);

        if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
          // Let's handle http and https
          return false;
        } else if (uri.getScheme().equalsIgnoreCase("mailto")) {
          ActivityLauncher.launchMail(mContext, urlNewString);
          return true;
        } else {
          // System can handle other intents (twitter, facebook, ...)
          try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
            // NEW_TASK lets the activity start from a context that is not an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(i);
          } catch (Exception e) {
            // If no app handles the scheme, the exception is logged and the link is still
            // consumed.
            TMLog.e(getClass(), e);
          }
          return true;
        }
      }
    });
    // JavaScript, DOM storage, databases, form saving and file and content access are enabled.
    // File URLs may not read other files or other origins. A wide viewport with overview mode fits
    // pages to the screen width.
    WebSettings webSettings = getSettings();
    webSettings.setAllowContentAccess(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
    webSettings.setDisplayZoomControls(false);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setSaveFormData(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setDatabaseEnabled(true);

    // With multiple windows enabled, window.open and target=_blank requests go to onCreateWindow.
    webSettings.setSupportMultipleWindows(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


    setFocusable(true);
    setFocusableInTouchMode(true);
    // Focus lets the page take keyboard input, for example in form fields.
    requestFocus(View.FOCUS_DOWN);

    // Remote debugging of page content is enabled only on KitKat and later, and only in debuggable
    // builds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    mWebChromeClient = new TMWebBrowserChromeClient();
    this.setWebChromeClient(mWebChromeClient);

  }

  /**
   * An inner class, so it reads the outer view's mContext and webViewCallback directly.
   */
  public class TMWebBrowserChromeClient extends WebChromeClient {

    public TMWebBrowserChromeClient() {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // Geolocation is granted to web content only when the user allows it
      DeviceUtil.askGeolocationPermission(mContext, origin, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      // Returning false leaves console messages to the default handling.
      return false;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // The address is taken from the last hit-test result, the link under the touch, and loaded
      // in this same view. Returning false reports that no new window was created.
      String url = view.getHitTestResult().getExtra();
      if (url != null) {
        view.loadUrl(url);
      }
      return false;
    }

    @Override
    public void onReceivedTitle(WebView view, final String title) {
      // Posted to the main thread like the page events, with the same null check at delivery time.
      Needle.onMainThread().execute(new Runnable() {
        @Override
        public void run() {
          if (webViewCallback != null) {
            webViewCallback.onReceivedTitle(title);
          }
        }
      });
    }
  }
}
