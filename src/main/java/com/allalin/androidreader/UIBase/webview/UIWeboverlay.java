/*
 * Builds a full-screen dimmed overlay that shows a web popup at a scaled position and size, with a
 * close control over it. The constructor scales the action's popup rectangle and creates the web
 * view with a progress dialog and the close view. It then stores the web view on the activity,
 * sets the dim color, lays out both children and logs an analytics page view. Touches that reach
 * the overlay itself are kept from the article scroll view, and lifting the finger clicks the
 * close view. cleanup loads a blank page into the web view.
 */
package com.allalin.androidreader.UIBase.webview;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;

public class UIWeboverlay extends RelativeLayout {
	CloseableUIView closeview;
	TMWeboverlayWebview wv;
	ScrollView scrollview;
	
	public UIWeboverlay(final TwixlReaderAndroidActivity context, Action action, boolean docky, int height) {
		
		super(context);
		TMLog.ed(UIWeboverlay.class, "createWebOverlay");
		
		scrollview = context.getScrollView(ReaderApplication.currentArticle);

		Resources resources = context.getResources();
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(resources.getString(R.string.loadingpage));
		pd.setCancelable(true);
		
		// Popup values are multiplied by the global scale and truncated, e.g. scale 1.5 and x 101
		// give 151.
		int popupX = (int) (ReaderApplication.scale * action.getPopupX());
		int popupY = (int) (ReaderApplication.scale * action.getPopupY());
		int popupW = (int) (ReaderApplication.scale * action.getPopupW());
		int popupH = (int) (ReaderApplication.scale * action.getPopupH());
		
		
		closeview = new CloseableUIView(context,popupX, popupY, popupW, popupH, 0);
		Webviewer wm = new Webviewer();
		
		wm.setUserInteractionAllowed(true);
		wv = new TMWeboverlayWebview(context, wm, action, pd, closeview, context.mCustomViewContainer);
		context.mWeboverlay = wv;
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ReaderApplication.width, ReaderApplication.height);
		// The overlay spans the reader size, shifted by the global offsets plus the height
		// argument.
		rlp.setMargins((int)ReaderApplication.offsetX, (int)(ReaderApplication.offsetY + height), 0, 0);
		
		// An empty color falls back to white at alpha 125 of 255.
		if (action.getBackgroundColor().equals("")) {
			setBackgroundColor(Color.argb(125, 255, 255, 255));
		} else {
			int dimmerColor = Util.getColorFromStringWithOpacity(action.getBackgroundColor(), action.getBackgroundOpacity());
			setBackgroundColor(dimmerColor);
		}

		
		LayoutParams wlp = new LayoutParams(popupW, popupH);
		wlp.setMargins(popupX, popupY, 0, 0);
		this.addView(wv.getLayout(), wlp);
		// Added after the web layout, so the close view is drawn above it.
		this.addView(closeview);
		this.setLayoutParams(rlp);
		// The analytics name is preferred, with the URL used when it is empty.
		String urlName = action.getAnalyticsName().equals("") ? action.getUrl() : action.getAnalyticsName();
        Analytics.trackPageView(false, new String[] { "weboverlay", urlName });
        
        setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				TMLog.ed(getClass(), "setOnTouchListener");
				// Keeps the scroll view from taking over drags that start on the overlay.
				scrollview.requestDisallowInterceptTouchEvent(true);
				
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					closeview.performClick();
				}
				
				// Returning true consumes the whole gesture, so only the lift closes the overlay.
				return true;
			}
		});
        
	}
	
	public void cleanup() {
		if (wv != null) {
			wv.loadUrl("about:blank");
		}
	}
}
