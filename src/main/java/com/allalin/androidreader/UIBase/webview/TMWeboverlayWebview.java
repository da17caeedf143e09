/*
 * Shows a web page as an overlay inside a reader article: the view wraps itself in an inflated
 * frame layout, scales the popup geometry from an Action by the application scale, and loads the
 * Action's URL. Only the six-argument constructor yields a working overlay, because init stops
 * early while the model is still null. Tapped links are matched by scheme, prefix and suffix to
 * mail, dialer, close, rating, PDF, browser and special-link handlers before falling back to
 * loading in place. Touches either go to the page, with the article ScrollView barred from
 * intercepting them, or are swallowed. A nested chrome client moves HTML5 fullscreen video into a
 * container the caller supplies and stops the activity's autoplay until the video is dismissed.
 */
package com.allalin.androidreader.UIBase.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

public class TMWeboverlayWebview extends WebView {

	private TwixlReaderAndroidActivity mActivity;
	/**
	 * Scroll view of the current article, taken in init; the touch listener stops it from
	 * intercepting gestures meant for the page.
	 */
	private ScrollView mScrollview;
	private Context mContext;
	private Webviewer mWebviewModel;
	private Action action;	

	private GestureDetector gestureDetector;
	/**
	 * Scroll offsets read by the gesture detector's edge test; nothing in this class writes them,
	 * so they keep the int default of zero.
	 */
	private int currentScrollX, currentScrollY;

	/**
	 * Outer frame that holds the inflated html5 layout, with this web view nested inside it;
	 * callers reach it through getLayout.
	 */
	private FrameLayout mLayout;
	/**
	 * Container supplied by the caller that hosts fullscreen video while a custom view is shown.
	 */
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * Non-null only while a fullscreen custom view is showing; hide uses it to tell whether there
	 * is anything to dismiss.
	 */
	public MyWebChromeClient mFullscreenWebChromeClient;
	private MyWebChromeClient mWebChromeClient;
	
	private ProgressDialog progressDialogWeboverlay;
	private ImageView closeview;
	
	/**
	 * Leaves every field null and never calls init, so this instance shows no overlay content.
	 */
	public TMWeboverlayWebview(Context context) {
		super(context);
	}
	
	public TMWeboverlayWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast happens before init runs, so the context must be a TwixlReaderAndroidActivity
		// or construction throws ClassCastException.
		init(context, (TwixlReaderAndroidActivity)context);
	}
	
	public TMWeboverlayWebview(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, (TwixlReaderAndroidActivity)context);
	}
	 
	public TMWeboverlayWebview(Context context, Webviewer webviewModel, Action action, ProgressDialog progressDialogWeboverlay, ImageView closeview, FrameLayout mCustomViewContainer) {
		super(context);
		// These fields must be set before init, which reads the model, action, dialog, close view
		// and container.
		this.mWebviewModel = webviewModel;
		this.action = action;
		this.progressDialogWeboverlay=progressDialogWeboverlay;
		this.closeview=closeview;
		this.mCustomViewContainer=mCustomViewContainer;
		init(context, (TwixlReaderAndroidActivity)context);				
	}
	
	private void init(Context context, TwixlReaderAndroidActivity activity) {
		TMLog.ed(getClass(), "init");
		// Built from attributes alone there is no model to show: the view stays a plain web view,
		// as the context-only constructor leaves it.
		if (mWebviewModel == null) {
			return;
		}
		
		this.mContext = context;
		this.mActivity = activity;
		
		this.mScrollview = mActivity.getScrollView(ReaderApplication.currentArticle);
		
		// Layout
		mLayout = new FrameLayout(mContext);
		// Inflated without a parent; the main_content frame inside it receives this web view
		// further down.
		FrameLayout tempLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
		FrameLayout mContentContainer = ((FrameLayout) tempLayout.findViewById(R.id.main_content));		
			
		FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mLayout.addView(tempLayout, layoutParameters);

		// Settings
		initWebSettings();
		
		// Webview Client
		initWebviewClient();
		
		// Gesture
		initOnTouchListener();
	    
		// Replaces any geolocation-only chrome client set in initWebSettings, because a WebView
		// keeps only the last client it is given.
		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient );
	
		mContentContainer.addView(this);
		
		setTag("weboverlay");
	    
		// Popup geometry is scaled and truncated to whole pixels; for example, a scale of 1.5 and
		// a popupX of 15 gives 22.5, stored as 22.
		int x = (int) (ReaderApplication.scale*action.getPopupX());
	    int y = (int) (ReaderApplication.scale*action.getPopupY());
	    int w = (int) (ReaderApplication.scale*action.getPopupW());
	    int h = (int) (ReaderApplication.scale*action.getPopupH());
	      
	    // prevent the multiview to intercept this touch events
	    this.getLayout().setOnTouchListener(new OnTouchListener() 
	    {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TMLog.ed(getClass(), "setOnTouchListener");
				// When interaction is allowed, the third ancestor of the touched layout must be a
				// ScrollView or the cast throws; returning false then lets the event reach the
				// page.
				if(action.isUserInteractionAllowed()) {
					((ScrollView)v.getParent().getParent().getParent()).requestDisallowInterceptTouchEvent(true);
					return false;
				} 
				else {
					// Ignore the touch events applying the weboverlay area 
					return true;
				}
			}
	    });
	      
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h); 
        layoutParams.setMargins(x, y, 0, 0);
        	
        setVerticalScrollBarEnabled(action.isShowScrollbars());
        setHorizontalScrollBarEnabled(action.isShowScrollbars());
        // Replaces the client installed by initWebviewClient, so this routing is the one in effect
        // for the overlay.
        setWebViewClient(new WebViewClient() {

        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)  {
        		TMLog.ed(getClass(), "shouldOverrideUrlLoading");
        		
        		// Ignore ghost urls
        		if(url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
        			return true;
        		} else {
        		
	        		// The dialog is shown for every link that gets past the ghost-URL check,
	        		// including links that open another app.
	        		if(action.isShowLoadingIndicator())
						progressDialogWeboverlay.show();					
					Uri uri = Uri.parse(url);
					
					// Mailto: open default mail application
					if (url.startsWith("mailto:")) {
						ActivityLauncher.launchMail(mActivity, url);
					}
					// tel: or callto: open default dialer
					else if (url.startsWith("tel:") || url.startsWith("callto:")) {
						ActivityLauncher.launchCall(mActivity, url);
					}
					// Close the overlay
					else if(url.equalsIgnoreCase("tp-close://self")) {
						mActivity.closeWebOverlay(closeview);
					}
					// Rating: show rating popup
					else if(uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
						AppRater.showRateDialog(mActivity, null);
					}					
					//Pdfs: handle pdf's within a link
					else if (url.endsWith(".pdf")){
						// Spaces are percent-encoded before the PDF handler gets the URL; other
						// characters pass through unchanged.
						PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
					} else if(url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
						ActivityLauncher.launchBrowser(mActivity, url);					
					} else if(url.contains(UIWebview.WEB_BROWSER_STRING)) {
						mActivity.doWeblink(url);
					} else {
						
						// TP LINK Link detected
						boolean isTpLink = TpLinkUtil.tpLinkDetect(mActivity, url);
						// When the special-link check returns true, the URL is only logged here
						// and is not loaded in the web view.
						if(isTpLink) {
							TMLog.w(TMWeboverlayWebview.class, "Special tp link detected : " + url);
						} else {
						
							try {	
								
								// Facebook scheme links are sent to whichever app handles
								// ACTION_VIEW; an exception from parsing or launching is logged
								// and the code goes on to load the URL in place.
								if(uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									mActivity.startActivity(intent);
									return false;
								}
								
							} catch(Exception e) {
								TMLog.e(getClass(), e);
							}
							
							// Ordinary links are loaded explicitly in this view, and the cookie
							// manager is then synced so the session survives.
							view.loadUrl(url);
												
							// Update cookie session
							CookieSyncManager.getInstance().sync();
						}
					}
					// Returning true tells the WebView the app has handled the URL, so it does no
					// loading of its own.
					return true;	
        		}
        	}});
        
        if(action.isScaleToFit()) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }
        
        if(action.isShowScrollbars()) {
	        setVerticalScrollBarEnabled(true);
			setHorizontalScrollBarEnabled(true);
        } else {
	        setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
        }
		
		// The Action URL goes through TMFile.getWebviewUrl before loading, so the first page comes
		// from that mapping rather than the raw value.
		loadUrl(TMFile.getWebviewUrl(action.getUrl()));    		
	}
	
	 public void hide() {
		// Does nothing unless a fullscreen custom view is showing; only in that case does it
		// dismiss it and clear the activity's overlay reference.
		if (this.mFullscreenWebChromeClient != null) {
			this.mFullscreenWebChromeClient.onHideCustomView();
			this.mActivity.mWeboverlay = null;
		}
	 }
	 
	
	private void initWebviewClient() {	
		TMLog.ed(getClass(), "initWebviewClient");
		// Routes PDF links to the PDF handler and Facebook links to an external app, and loads
		// anything else in place; it is replaced in init by the fuller client.
		setWebViewClient(new WebViewClient()  {

        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)  {

				//Pdfs: handle pdf's within a link
				if (url.endsWith(".pdf")){
					PdfUtil.handlePdf(mActivity,  url.replace(" ", "%20"));
				}
				else {

					try {

						Uri uri = Uri.parse(url);
						if(uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							mActivity.startActivity(intent);
							return false;
						}

					} catch(Exception e) {
						TMLog.e(getClass(), e);
					}

					view.loadUrl(url);
				}

				return false;
        	}});
	  }

	public void initOnTouchListener() {
		TMLog.ed(getClass(), "initOnTouchListener");
	
		if(this.mWebviewModel.isUserInteractionAllowed()) {
			 // Built only when interaction is allowed; onScroll claims the gesture when an axis
			 // sits at offset zero and the scroll distance on it is negative.
			 gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
				 
				  @Override
				  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
					  boolean result = false;
				      if ((currentScrollX == 0 && distanceX < 0)|| (currentScrollY == 0 && distanceY < 0)) {
				        result = true;
				      } 
				      
				      return result;
				  }
			});
		}
		
		this.setOnTouchListener(new OnTouchListener() {
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the web view process the touch, while the disallow request
				// keeps the article ScrollView from taking over the gesture; returning true
				// consumes touches so the page gets no input.
				if(mWebviewModel.isUserInteractionAllowed()) {
					mScrollview.requestDisallowInterceptTouchEvent(true);
					return false;
				} else {
					return true;
				}
			}
		});
	}
	
	private void initWebSettings() {
		TMLog.ed(getClass(), "initWebSettings");
		
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false); 
		settings.setSupportZoom(true);
		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets embedded media start without a tap on API 17 and later; older devices keep the
            // platform default.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
		
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDatabaseEnabled(true);		
		settings.setDomStorageEnabled(true);
		
		if(DeviceUtil.hasGPSSupport(mActivity)) {
			settings.setGeolocationEnabled(true);
			// On devices with GPS this client grants location to every origin without a prompt and
			// without remembering it; init later swaps it for MyWebChromeClient, which asks the
			// user.
			setWebChromeClient(new WebChromeClient() {
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin,
						GeolocationPermissions.Callback callback) {
					callback.invoke(origin, true, false);
				}
			});
		}
		
		settings.setDomStorageEnabled(true);
		
		// Webviewer model settings
		if(mWebviewModel.isScaleToFit()) {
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
	
	public boolean inCustomView() {
		return (mCustomView != null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TMLog.ed(getClass(), "onKeyDown");
		
		// Back first leaves fullscreen video, then steps back through page history; only when
		// neither applies does the key reach the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mCustomViewCallback != null) {
				mCustomViewCallback.onCustomViewHidden();
				return true;
			} else if (mCustomView == null && canGoBack()) {
				goBack(); // Let web go back 
				return true;
			}
		}

		// Any exception from the default key handling is reported as the key not being handled.
		try {
			return super.onKeyDown(keyCode, event);
		} catch(Exception e) {
			return false;
		}
	}
	
    private class MyWebChromeClient extends WebChromeClient {

    	private Surface mHolder;
        private LinearLayout mVideoProgressView;   	
 
        public MyWebChromeClient() {
        	super();
        }
   

        @Override
        public Bitmap getDefaultVideoPoster() {
        	return super.getDefaultVideoPoster();
        }
        
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        	TMLog.ed(getClass(), "onShowCustomView");
        	
        	// The web view is hidden before the duplicate check, so it is hidden even when a
        	// second custom view is turned away.
        	setVisibility(View.GONE);

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
        
            // The custom view must be a FrameLayout; if its first child is a SurfaceView, its
            // surface is kept so onHideCustomView can release it.
            if (((android.widget.FrameLayout) view).getChildAt(0) instanceof  android.view.SurfaceView) {
            	SurfaceView surface = ((SurfaceView)((android.widget.FrameLayout) view).getChildAt(0));
            	mHolder = surface.getHolder().getSurface();
            }
            
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            
            // Show the custom view container
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Marks fullscreen as active so hide can later find and dismiss it.
            mFullscreenWebChromeClient =  mWebChromeClient;
            
            mActivity.isWeboverlayShown = true;
            // While the video is fullscreen the activity is flagged as showing an overlay and its
            // autoplay is stopped.
            mActivity.stopAutoPlay(); 
            
        }
        
        @Override
		public void onHideCustomView() {
			TMLog.ed(getClass(), "onHideCustomView");
		
            // Returns at once when nothing is showing, so repeated hide calls are harmless.
            if (mCustomView == null) {
                return;
            } else if(mHolder != null) {
            	mHolder.release(); 
        	}
            
            // Hide the custom view, via visibility flag:
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container:
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The WebView is told the custom view is gone only after it has been detached and its
            // container hidden.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
            
            setVisibility(View.VISIBLE);

            mFullscreenWebChromeClient =  null;
            mActivity.isWeboverlayShown = false;
            // Restores the state that onShowCustomView changed: the overlay flag is cleared and
            // autoplay restarts with false passed.
            mActivity.startAutoPlay(false); 
		}
      
        

        @Override
        public View getVideoLoadingProgressView() {
        	TMLog.ed(getClass(), "getVideoLoadingProgressView");
        	
            // Inflated on first request and then reused for every later video load.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout)inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        	TMLog.ed(getClass(), "onReceivedTitle");
        	
            ((Activity) mContext).setTitle(title);
        }
        
        @Override    
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        	TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
    	            
	        // Ask the user before granting the page access to the geolocation feature
        	DeviceUtil.askGeolocationPermission(mActivity, origin, callback);
        } 

        /**
         * Progress updates are received and ignored.
         */
        public void onProgressChanged(WebView view, int progress) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        	TMLog.ed(getClass(), "onConsoleMessage");
        	
        	// Returning false leaves console messages to the WebView's default handling.
        	return false;
        }
    }
}
