/*
 * Shows a single web page full screen, with back, forward, reload and stop items in the action
 * bar. onCreate builds a white layout around a TMWebBrowserView, registers itself as the view's
 * callback and loads the "url" intent extra. The view's loading callbacks set isLoading and
 * invalidate the menu, and onPrepareOptionsMenu then turns that flag and the view's history into
 * enabled arrows and a visible stop or reload item. Page titles arrive through onReceivedTitle and
 * replace the loading placeholder in the bar.
 */
package com.allalin.androidreader.webbrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;

public class TMWebBrowserActivity
    extends AppCompatActivity
    implements TMCallbackWebView {

  /**
   * Set by the loading callbacks and read by onPrepareOptionsMenu to choose between stop and
   * reload.
   */
  private boolean isLoading = false;
  /**
   * The ids are 0 to 3, each an offset from this one. onOptionsItemSelected matches them to
   * navigation actions.
   */
  private int kPreviousMenuId = 0;
  private int kNextMenuId = kPreviousMenuId + 1;
  private int kReloadMenuId = kPreviousMenuId + 2;
  private int kStopMenuId = kPreviousMenuId + 3;
  private TMWebBrowserView mWebView;
  private MenuItem mMenuBack;
  private MenuItem mMenuForward;
  private MenuItem mMenuReload;
  private MenuItem mMenuStop;
  private Context mContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;

    Intent intent = getIntent();
    // getStringExtra returns null when the extra is absent.
    String url = intent.getStringExtra("url");
    // This placeholder stays until the page reports its own title.
    setTitle(translate(R.string.loading));

    RelativeLayout layout = new RelativeLayout(this);
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
    layout.setBackgroundColor(Color.WHITE);

    mWebView = new TMWebBrowserView(this);
    // The callback is set before loading starts, so the view's null check does not drop the first
    // events.
    mWebView.webViewCallback = this;
    layout.addView(mWebView,
                   new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.MATCH_PARENT));
    mWebView.loadUrl(url);
    setContentView(layout, layoutParams);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Invalidating rebuilds the menu, so the arrows reflect the web view's history after the
    // activity returns.
    supportInvalidateOptionsMenu();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Tablets place the items in the bar when there is room. Other devices get the
    // collapse-action-view flag instead.
    boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
    // Both colors come from the navigation bar properties at full opacity (1.0). The foreground
    // color tints the icons and the title.
    int foregroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(),1.0);
    int backgroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(),1.0);
    // The bar color is applied here, so every menu rebuild applies it again.
    setBarBackgroundColor(backgroundColor);

    int showAction = isTablet ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
    // Each of the four items gets its fixed id, a translated title, a tinted icon and the same
    // show mode. The references are kept for onPrepareOptionsMenu and must exist before it runs.
    mMenuBack = menu.add(Menu.NONE, kPreviousMenuId, Menu.NONE, translate(R.string.webview_back_button_title));
    mMenuBack.setIcon(R.drawable.ic_arrow_back);
    TMDrawableKit.setTintColor(mMenuBack.getIcon(), foregroundColor);
    mMenuBack.setShowAsAction(showAction);

    mMenuForward = menu.add(Menu.NONE, kNextMenuId, Menu.NONE, translate(R.string.webview_forward_button_title));
    mMenuForward.setIcon(R.drawable.ic_arrow_forward);
    TMDrawableKit.setTintColor(mMenuForward.getIcon(), foregroundColor);
    mMenuForward.setShowAsAction(showAction);

    mMenuReload = menu.add(Menu.NONE, kReloadMenuId, Menu.NONE, translate(R.string.webview_reload_button_title));
    mMenuReload.setIcon(R.drawable.ic_refresh);
    TMDrawableKit.setTintColor(mMenuReload.getIcon(), foregroundColor);
    mMenuReload.setShowAsAction(showAction);

    mMenuStop = menu.add(Menu.NONE, kStopMenuId, Menu.NONE, translate(R.string.webview_stop_button_title));
    mMenuStop.setIcon(R.drawable.ic_stop);
    TMDrawableKit.setTintColor(mMenuStop.getIcon(), foregroundColor);
    mMenuStop.setShowAsAction(showAction);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // For example, after onStartLoading sets the flag, both arrows are dimmed and stop replaces
    // reload. After a finish or an error, canGoBack and canGoForward decide the arrows and reload
    // is shown again.
    if (isLoading) {
      TMMenuItemKit.setEnabled(mMenuBack, false);
      TMMenuItemKit.setEnabled(mMenuForward, false);

      mMenuStop.setVisible(true);
      mMenuReload.setVisible(false);
    } else {
      TMMenuItemKit.setEnabled(mMenuBack, mWebView.canGoBack());
      TMMenuItemKit.setEnabled(mMenuForward, mWebView.canGoForward());

      mMenuStop.setVisible(false);
      mMenuReload.setVisible(true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // An unknown id returns false, so default menu handling continues.
    if (item.getItemId() == kPreviousMenuId) {
      mWebView.goBack();
      return true;
    } else if (item.getItemId() == kNextMenuId) {
      mWebView.goForward();
      return true;
    } else if (item.getItemId() == kReloadMenuId) {
      mWebView.reload();
      return true;
    } else if (item.getItemId() == kStopMenuId) {
      mWebView.stopLoading();
      return true;
    }
    return false;
  }

  //region WEBVIEW CALLBACK

  @Override
  public void onReceivedTitle(String title) {

    // The page title replaces the loading placeholder.
    setBarTitle(title);
  }

  @Override
  public void onStartLoading() {
    // Each loading state change invalidates the menu, so onPrepareOptionsMenu swaps stop and
    // reload.
    isLoading = true;
    supportInvalidateOptionsMenu();
  }

  @Override
  public void onFinishedLoading() {
    isLoading = false;
    supportInvalidateOptionsMenu();
  }

  @Override
  public void onError(String error) {
    // An error ends the loading state exactly like a finished load. The error text itself is not
    // shown.
    isLoading = false;
    supportInvalidateOptionsMenu();
  }

  //endregion WEBVIEW CALLBACK

  //region UTIL
  protected String translate(int text) {
    // A missing string yields a "Not found" text instead of an exception.
    return TMTranslationKit.translate(this, text);
  }

  protected void setBarTitle(String title) {
    // Nothing changes without a support action bar. An empty title is also skipped, which keeps
    // the previous title.
    if (getSupportActionBar() != null) {
      Spannable spannable = new SpannableString(title);
      if (!TextUtils.isEmpty(spannable)) {
        int foregroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(),1.0);
        // The span colors the whole title, from 0 to its length, with the bar foreground color.
        spannable.setSpan(new ForegroundColorSpan(foregroundColor), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(spannable);
      }
    }
  }

  /**
   * Set the Android/Toolbar/ActionBar/AppBar color in one go.
   *
   * @param color color integer
   */
  public void setBarBackgroundColor(int color) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    // On Lollipop and later, translucency is cleared and system bar background drawing is enabled
    // so that setStatusBarColor takes effect. The status bar is set to black whatever the color
    // argument is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(Color.BLACK);
    }
  }
  //endregion UTIL
}
