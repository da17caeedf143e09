/*
 * An in-app browser panel that slides up over the reader and is set up by attendWebviewer, which
 * needs this layout's children to exist already, since it looks up the top bar and title. It
 * builds and colours the controls, then creates the page view wired to the back, forward and
 * refresh buttons. On phones those buttons live in a separately inflated bottom bar; on tablets
 * they are looked up inside this layout. Button clicks return through onClick, and hide unloads
 * the page and detaches the panel from the activity's root.
 */
package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

public class UIEmbeddedWebbrowser extends RelativeLayout implements View.OnClickListener{

	private TwixlReaderAndroidActivity mActivity;
	
	private ImageButton bNext, bGoBack, bRefresh;
	RelativeLayout rlWebviewTopbar, webviewBottomBar ;
	
	/**
	 * Assigned only in attendWebviewer; onClick and hide both dereference it, so neither may run
	 * before setup.
	 */
	private TMEmbeddedWebbrowserWebview webview; 
	
	TextView tvWebviewTitle;
	
	/**
	 * Duration in milliseconds shared by the slide-in and slide-out animations.
	 */
	private int POPUP_SPEED = 300;
	
	public UIEmbeddedWebbrowser(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public UIEmbeddedWebbrowser(Context context) {
		super(context);
	}	
	
	public void attendWebviewer(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(getClass(), "launch");
		
		this.mActivity = activity;
		
		rlWebviewTopbar = (RelativeLayout) findViewById(R.id.rlWebviewTopbar);
		tvWebviewTitle = (TextView) findViewById(R.id.tvWebviewTitle);
		
		// Phone mode (bottom bar available)
		if( !mActivity.getResources().getBoolean(R.bool.isTablet)) {
			// Inflated without a parent, so the bar gets its size and position only when it is
			// added near the end of this method.
			webviewBottomBar = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.bottom_webview_bar, null);
		}
	    	
	    // Must run before the page view is built, because it fills bNext, bGoBack and bRefresh,
	    // which are passed into it; a button not found in the layout stays null.
	    initGui();
		    
	    
	    Webviewer webviewModel = new Webviewer();
	    webviewModel.setUserInteractionAllowed(true);

        webview = new TMEmbeddedWebbrowserWebview(activity, webviewModel, url, bNext, bGoBack, bRefresh, activity.mCustomViewContainer);
        // the page fills the space below the top bar
        RelativeLayout.LayoutParams weblp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The top bar must carry this id in the inflated layout for the rule to anchor the page
        // beneath it.
        weblp.addRule(BELOW, R.id.rlWebviewTopbar);
        addView(webview.getLayout(), weblp);
		
		// Add bottom bar
		if(webviewBottomBar != null) {
			
			// This branch is reached only when the bottom bar was inflated, so the height used
			// here is the toolbar height dimension.
			int height = mActivity.getResources().getBoolean(R.bool.isTablet) ? 0 : mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
			
			RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			addView(webviewBottomBar, lp);
		}

		// Registering a listener also makes the panel clickable, so taps on its empty areas are
		// consumed instead of reaching views behind it; such taps match no button id in onClick.
		setOnClickListener(this);
		
		// Animate
		Animation animation =  new TranslateAnimation(0, 0, ReaderApplication.height, 0);
		animation.setDuration(POPUP_SPEED);
		setAnimation(animation);
	}
	
	
	private void initGui() {
		TMLog.ed(getClass(), "initGui");
		
		String  navigationBarBackgroundcolor = PlistProperties.getNavigationBarBackgroundColor();
		String  navigationBarForegroundColor = PlistProperties.getNavigationBarForegroundColor();
		
		int backgroundcolor = Util.getColorFromStringWithOpacity(navigationBarBackgroundcolor, 1.0);
		int foregroundColor = Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1.0);
		
		rlWebviewTopbar.setBackgroundColor(backgroundcolor);
	
		// For phones apply the topbar color
		if(webviewBottomBar != null)
			webviewBottomBar.setBackgroundColor(backgroundcolor);
		
		// Webviewtitle
		if(tvWebviewTitle != null)
			tvWebviewTitle.setTextColor(foregroundColor);
		
		// Webview done button
		Button bDone = (Button) findViewById(R.id.bWebviewDone);
		if(bDone != null) {
			bDone.setTextColor(foregroundColor);
			bDone.setOnClickListener(this);
		}

		// Icons
		View container = mActivity.getResources().getBoolean(R.bool.isTablet) ? this : webviewBottomBar;
		
		if(container != null)
		{
			bNext = (ImageButton) container.findViewById(R.id.bWebviewForward);
			if (bNext != null) {
				bNext.setColorFilter(foregroundColor);
				bNext.setOnClickListener(this);
			}

			bGoBack = (ImageButton) container.findViewById(R.id.bWebviewBack);
			if (bGoBack != null) {
				bGoBack.setColorFilter(foregroundColor);
				bGoBack.setOnClickListener(this);
			}

			bRefresh = (ImageButton) container.findViewById(R.id.bWebviewRefresh);
			if (bRefresh != null) {
				bRefresh.setColorFilter(foregroundColor);
				bRefresh.setOnClickListener(this);
			}
		}
	}
	

	@Override
	public void onClick(View view) {
		TMLog.ed(getClass(), "onClick");
		
		// The ids are distinct, so at most one branch runs for a given click.
		if(view.getId() == R.id.bWebviewDone)
			mActivity.hideEmbeddedWebviewer();
				
		if(view.getId() == R.id.bWebviewForward)
			webview.goForward();
		
		if(view.getId() == R.id.bWebviewBack)
			webview.goBack();

		if(view.getId() == R.id.bWebviewRefresh)
			webview.reload();
	}

	 public void hide() {
		 // Unloads the page before the panel is detached.
		 webview.unloadWebview();
		 
		 // Animate
		 Animation animation =  new TranslateAnimation(0, 0, 0, ReaderApplication.height);
		 animation.setDuration(POPUP_SPEED);
		 setAnimation(animation);
		 TwixlReaderAndroidActivity.root.removeView(this);		
	 }
}
