package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.bitmap.DrawableLoadImageMultistateWorkerTask;
import com.allalin.androidreader.bitmap.DrawableLoadPdfToImageMultistateWorkerTask;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.core.ProgressHUD;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import java.util.Locale;

/**
 * Child index matters: setDisplayedChild, showNext and showPrevious work by index while the code
 * names the children zero, one and two, so the currentview tag (0, 1 or 2) only matches the
 * displayed child when the children sit in that order.
 */
public class MultistateViewFlipper extends ViewFlipper {

	/** Suffix of the tag is a multistate identifier **/
	public static String CLOSE_BUTTON_TAG_PREFIX = "multistateCloseButton";
    /**
     * Autoplay steps are posted here with postDelayed; stopAutoPlay, cleanUp, the double-tap
     * handler and the tap play/pause toggle cancel them by removing the runnable.
     */
    private Handler refresh = new Handler();
	/**
	 * Set only by attendMultistate; nearly every method dereferences it, so they must not run
	 * before that call. Only onTouchEvent checks this field for null.
	 */
	private Multistate ms;
	/**
	 * Container this view adds itself to; it also receives the indicator bar and the fullscreen
	 * close overlay, and runNestedAutoplay and stopMovieBecauseSoundStarted search it for movie
	 * views by tag.
	 */
	private RelativeLayout interactiveContainer;
	private TwixlReaderAndroidActivity activity;
	/**
	 * Points at this view so the anonymous gesture and click listeners can reach it.
	 */
	private MultistateViewFlipper vf;
	/**
	 * Autoplay step, created at the end of attendMultistate.
	 */
	private Runnable runnable;

	/**
	 * Four times the system touch slop; once a drag has moved this far vertically, onTouchEvent
	 * lets the scroll view take the gesture again.
	 */
	private int mTouchSlop;
	/**
	 * Y of the last down event, recorded by onDown and compared in onTouchEvent.
	 */
	private float startTouchY;
	private ScrollView scrollview;
	/**
	 * Move lock: each navigation method returns without effect while it is false and clears it
	 * before starting a load; postExecute, the transition timer or an early return sets it again.
	 */
	private boolean moveAllowed;
	/**
	 * True once the initial 'start' load has reported back to postExecute; runAutoPlay schedules
	 * nothing before that.
	 */
	private boolean preloadingFinished;
	/**
	 * Remembers that autoplay was requested, so postExecute('start') can start it once loading
	 * finishes, and runAutoPlay starts nested autoplay only once until stopAutoPlay resets it.
	 */
	private boolean autoplayTriggered;
	/**
	 * Pixel height of the dot indicator bar, computed in attendMultistate from the screen density.
	 */
	private int indicatorBarHeight;

	public MultistateViewFlipper(Context context) {
		super(context);
		mDetector = new GestureDetector(context, mListener);
	}

	public MultistateViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, mListener);
	}

	/**
	 * Minimum horizontal fling distance, in pixels, for doHorizontalMove to change state.
	 */
	private int minSwipeDistance = 30;
	private int longpageScrollY = 0;

	/**
	 * Screen size captured when the view is constructed; used as the view size in fullscreen mode.
	 */
	private int width = ReaderApplication.width;
	private int height = ReaderApplication.height;
	/**
	 * Copied from the model in attendMultistate; onFling ignores flings while it is false.
	 */
	private boolean swipeAllowed;

	/**
	 * Binds the view to a multistate model and lays it out inside rl. The initial state loads
	 * asynchronously with type 'start', so moves stay locked until postExecute('start') arrives.
	 * The container must carry a non-null tag, because the fullscreen decision calls equals on it.
	 */
	public void attendMultistate(TwixlReaderAndroidActivity a,
			final Multistate ms, RelativeLayout rl) {
		int id = ms.getId();
		TMLog.ed(MultistateViewFlipper.class, "attendMultistate " + id);
		this.ms = ms;
		this.interactiveContainer = rl;
		this.activity = a;
		this.vf = this; // shortcut
		// Example: at screen density 2.0 the bar is (int)(36 × 2.0) = 72 pixels.
		this.indicatorBarHeight = (int) (36.00d * ReaderApplication.screenDensity);

		// Cached for onTouchEvent, which hands vertical drags back to this scroll view.
		this.scrollview = a.getScrollView(ReaderApplication.currentArticle);
		this.mTouchSlop = ViewConfiguration.get(a).getScaledTouchSlop() * 4;

		this.setId(ms.getId());
		// Debug aid: tints the area translucent yellow when interactive elements are to be shown.
		if (PlistProperties.showInteractiveElements()) {
			this.setBackgroundColor(Color.argb(125, 255, 255, 0));
		}
		this.swipeAllowed = ms.isUserInteractionAllowed();
		// Moves and autoplay stay disabled until the initial load reports back.
		this.moveAllowed = false;
		this.autoplayTriggered = false;
		this.preloadingFinished = false;

		// checkForNestedContent reads the activity from this tag rather than from the field.
		this.setTag(R.id.multistateactivity, a);
		int slideToDispay = 0;
		// No break, so the last state whose name matches the initial slide (ignoring case) wins;
		// with no match the first state is shown. Example: states 'A', 'b', 'B' with initial slide
		// 'b' give index 2.
		for (int i = 0; i < ms.getStates().size(); i++) {
			State s = ms.getStates().get(i);
			String tmpname = ms.getInitialSlide();
			if (s.getName().equalsIgnoreCase(tmpname)) {
				// this is the current slide
				slideToDispay = i;
			}
		}
		this.setTag(R.id.currentslide, slideToDispay);

		// the three image views of the flipper
		ImageView zero = (ImageView) findViewById(R.id.zero);
		ImageView one = (ImageView) findViewById(R.id.one);
		ImageView two = (ImageView) findViewById(R.id.two);

		// Position is rounded up and clamped at zero, size is rounded. Example: scale 1.5, x 10.2
		// → ceil(15.3) = 16; x −4 → 0; width 101 → round(151.5) = 152.
		double scaledx = (int) Math.max(0, Math.ceil(ReaderApplication.scale
				* ms.getX()));
		double scaledy = (int) Math.max(0, Math.ceil(ReaderApplication.scale
				* ms.getY()));
		double scaledw = (int) Math.round(ReaderApplication.scale * ms.getW());
		double scaledh = (int) Math.round(ReaderApplication.scale * ms.getH());

		// Reads back the slide index just stored in the tag.
		State s = ms.getStates().get((Integer) this.getTag(R.id.currentslide));
		// Slide 0 goes into child zero; any other initial slide goes into child one, and
		// currentview is set to match so later moves rotate from the displayed child.
		if (slideToDispay == 0) {
			// PDF states are picked by file extension; PDF loaders receive the model's scaled size
			// while image loaders receive its unscaled width and height.
			if (s.getFile().endsWith(".pdf")) {
				DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
						zero, 0, ms.getScaledW(), ms.getScaledH(), true, this, "start");
				task.execute(s.getFile());
			} else {
				DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
						zero, 0, ms.getW(), ms.getH(), true, this, "start");
				task.execute(s.getFile());
			}
			// The file path stored as the image view's tag is how later methods find which state a
			// child shows, by comparing it with each state's file and full paths.
			zero.setTag(s.getFile());
			this.setTag(R.id.currentview, 0);
			this.setDisplayedChild(0);
		} else {
			if (s.getFile().endsWith(".pdf")) {
				DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
						one, 0, ms.getScaledW(), ms.getScaledH(), true, this, "start");
				task.execute(s.getFile());
			} else {
				DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
						one, 0, ms.getW(), ms.getH(), true, this, "start");
				task.execute(s.getFile());
			}
			one.setTag(s.getFile());
			this.setDisplayedChild(1);
			this.setTag(R.id.currentview, 1);
		}

		// One LayoutParams instance is shared by all three children, so they all take the scaled
		// multistate size.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				(int) scaledw, (int) scaledh);
		zero.setLayoutParams(rlp);
		one.setLayoutParams(rlp);
		two.setLayoutParams(rlp);

		// Starts in normal mode; the navigation methods and the double-tap handler cast this tag
		// to Boolean, so it must be set before any move or touch.
		this.setTag(R.id.multistatefullscreen, false);

		boolean allowfullscreen = false;
		// Fullscreen placement is requested from getRelativeParam only when the container is
		// tagged 'default'.
		if (rl.getTag().equals("default")) {
			allowfullscreen = true;
		}

		RelativeLayout.LayoutParams currentrlp = a.getRelativeParam(
				(int) scaledx, (int) scaledy, (int) scaledw, (int) scaledh,
				allowfullscreen);

		// Must be set before checkForNestedContent below, which returns early when this tag is
		// missing.
		this.setTag(R.id.multistate, ms);
		this.setLayoutParams(currentrlp);
		rl.addView(this);

		// The bar is a sibling in the same container, tagged 'multistate' plus this view's id;
		// moveMultistateIndicator, onDoubleTap and goToNormaleModeMultistate find it by that tag.
		if (ms.isShowScrollViewIndicator()) {
			final RelativeLayout rlholder = new RelativeLayout(a);
			RelativeLayout.LayoutParams ms_rlp_holders = showMultistateIndicatorBar(
					a, ReaderApplication.height, slideToDispay, rlholder,
					allowfullscreen);
			rl.addView(rlholder, ms_rlp_holders);
		}
		
		// Builds the nested movies, web views and buttons for the initially displayed child.
		checkForNestedContent();

		// Autoplay step: the index advances, analytics are not tracked.
		this.runnable = new Runnable() {
			@Override
			public void run() {
				nextMultistateState(null, true, true, true);
			}
		};
	}

	/**
	 * Starts nested autoplay on the first call after construction or stopAutoPlay, then schedules
	 * the first state change after delay plus interval. Called before the initial load finishes,
	 * it only records the request; postExecute('start') calls it again. Example: early call →
	 * nothing posted; load completes → preloadingFinished and moveAllowed become true and the
	 * second call posts the runnable, skipping nested autoplay because it already ran.
	 */
	public void runAutoPlay() {
		if (!this.autoplayTriggered) {
			this.runNestedAutoplay();
		}
		this.autoplayTriggered = true;
		
		if (this.ms.isAutoPlay() && this.moveAllowed && this.preloadingFinished) {
			refresh.postDelayed(this.runnable, this.ms.getDelay()
					+ this.ms.getInterval());
		} else {
			// moveAllowed was cleared (by stopAutoPlay or a move in progress), so it is set again
			// before scheduling.
			if (this.preloadingFinished) {
				this.moveAllowed = true;
				if (this.ms.isAutoPlay()) {
					refresh.postDelayed(this.runnable, this.ms.getDelay()
							+ this.ms.getInterval());
				}
			}
		}
	}

	/**
	 * Cancels the pending step and locks moves; clearing autoplayTriggered makes the next
	 * runAutoPlay restart nested autoplay.
	 */
	public void stopAutoPlay() {
		this.moveAllowed = false;
		this.autoplayTriggered = false;
		refresh.removeCallbacks(this.runnable);
	}

	/**
	 * Fills rl with one oval dot per state, coloring the dot at currentslide with the active
	 * color, and returns params that place the bar across the bottom of the multistate. Dots are
	 * added in state order, which moveMultistateIndicator relies on when it recolors child i for
	 * state i.
	 */
	private RelativeLayout.LayoutParams showMultistateIndicatorBar(
			TwixlReaderAndroidActivity a, int screenHeight, int currentslide,
			RelativeLayout rl, boolean allowparent) {
		TMLog.ed(MultistateViewFlipper.class, "showMultistateIndicatorBar");
		double scrollViewIndicatorOpacity = this.ms
				.getScrollViewIndicatorOpacity();
		String scrollViewIndicatorActiveColor = this.ms
				.getScrollViewIndicatorActiveColor();
		String scrollViewIndicatorInactiveColor = this.ms
				.getScrollViewIndicatorInactiveColor();
		String scrollViewIndicatorBackgroundColor = this.ms
				.getScrollViewIndicatorBackgroundColor();

		int dotsizeDP = 7;

		// Example: density 2.0 → 14-pixel dots.
		int dotsize = (int) (dotsizeDP * ReaderApplication.screenDensity);

		// Only the bar background uses the configured opacity; dots are drawn fully opaque.
		rl.setBackgroundColor(Util.getColorFromStringWithOpacity(
				scrollViewIndicatorBackgroundColor, scrollViewIndicatorOpacity));
		rl.setGravity(Gravity.CENTER_HORIZONTAL);
		rl.setTag("multistate" + this.getId());

		// Same rounding as attendMultistate, so the bar lines up with the flipper.
		int x = (int) Math
				.max(0, Math.ceil(ReaderApplication.scale * this.ms.getX()));
		int y = (int) Math
				.max(0, Math.ceil(ReaderApplication.scale * this.ms.getY()));
		int w = (int) Math.round(ReaderApplication.scale * this.ms.getW());
		int h = (int) Math.round(ReaderApplication.scale * this.ms.getH());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w,
				this.indicatorBarHeight);
		// Bottom-aligned inside the multistate. Example: y 16, h 152, bar 72 → top margin 96.
		rlp.setMargins(x, y + h - this.indicatorBarHeight, 0, 0);
		for (int i = 0; i < this.ms.getStates().size(); i++) {
			ImageView pid = new ImageView(a);
			pid.setLayerType(View.LAYER_TYPE_NONE, null);
			ShapeDrawable drw = new ShapeDrawable(new OvalShape());
			if (i == currentslide) {
				drw.getPaint().setColor(Util.getColorFromStringWithOpacity(
						scrollViewIndicatorActiveColor, 1.0));
			} else {
				drw.getPaint().setColor(Util.getColorFromStringWithOpacity(
						scrollViewIndicatorInactiveColor, 1.0));
			}
			drw.setIntrinsicHeight(dotsize);
			drw.setIntrinsicWidth(dotsize);
			pid.setImageDrawable(drw);

			RelativeLayout.LayoutParams drwholder = new RelativeLayout.LayoutParams(
					dotsize, dotsize);
			// Dots step two dot sizes apart and are centered vertically. Example: dotsize 14, bar
			// 72 → left margins 0, 28, 56 and top margin 36 − 7 = 29.
			drwholder.setMargins(dotsize * 2 * i,
					(this.indicatorBarHeight / 2) - (dotsize / 2), 5, 5);

			rl.addView(pid, drwholder);
		}
		return rlp;
	}

	/**
	 * Builds the incoming (directionforward true) or outgoing (false) animation for a transition
	 * style, matched case-insensitively; postExecute passes directionleft true for moves to the
	 * previous state. Unknown styles get a no-op alpha animation with the full transition
	 * duration.
	 */
	public Animation getAnimation(String style, boolean directionforward,
			boolean directionleft, boolean fullscreen) {
		TMLog.ed(MultistateViewFlipper.class, "getAnimation");
		Animation anim = null;
		// Travel distance for push and pivot base for flip: screen width in fullscreen, otherwise
		// the scaled multistate width.
		int w = (int) (fullscreen ? ReaderApplication.width
				: ReaderApplication.scale * this.ms.getW());
		if (style.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
			if (directionforward) {
				anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setInterpolator(new AccelerateInterpolator());
			} else {
				anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setInterpolator(new AccelerateInterpolator());
			}
		} else if (style.toLowerCase(Locale.ENGLISH).equals("curl")) {
			// curl falls back to flip
			anim = getAnimation("flip", directionforward, directionleft,
					fullscreen);
		} else if (style.toLowerCase(Locale.ENGLISH).equals("flip")) {
			// Flip: the outgoing view shrinks horizontally about its centre, then the incoming
			// one, delayed by half the duration, grows back. Example: duration 600 → out over
			// 0–300 ms, in over 300–600 ms.
			if (directionforward) {
				// move to first step..
				anim = new ScaleAnimation(0, 1, 1, 1, w / 2, 1);
				// starter halfway the 2nd step
				anim.setStartOffset((int) this.ms.getTransitionDuration() / 2);
			} else {
				anim = new ScaleAnimation(1, 0, 1, 1, w / 2, 1);
			}
		} else if (style.toLowerCase(Locale.ENGLISH).equals("push")) {
			// Push: for the next state the new view enters from the right (+w) and the old one
			// leaves to the left (−w); for the previous state both directions are mirrored.
			if (directionforward) {
				if (directionleft) {
					anim = new TranslateAnimation(-w, 0, 0, 0);
				} else {
					anim = new TranslateAnimation(w, 0, 0, 0);
				}
			} else {
				if (directionleft) {
					anim = new TranslateAnimation(0, w, 0, 0);
				} else {
					anim = new TranslateAnimation(0, -w, 0, 0);
				}
			}
		} else if (style.toLowerCase(Locale.ENGLISH).equals("none")) {
			anim = new AlphaAnimation(1.0f, 1.0f);
		} else {
			anim = new AlphaAnimation(1.0f, 1.0f);
		}
		// Durations follow the original style string, so for curl the flip animation keeps its
		// half-duration start offset but runs for the full duration. Example: duration 600 →
		// curl's incoming scale starts at 300 ms and runs 600 ms.
		if (style.toLowerCase(Locale.ENGLISH).equals("flip")) {
			anim.setDuration((int) this.ms.getTransitionDuration() / 2);
		} else {
			anim.setDuration((int) this.ms.getTransitionDuration());
		}
		
		// Crossfade: the incoming fade-in takes half the duration while the fade-out keeps the
		// full duration.
		if (style.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
			if(directionforward)
				anim.setDuration((int) this.ms.getTransitionDuration() / 2);
			
		}
		// 'none' plays instantly; postExecute then rebuilds nested content at once instead of
		// waiting on the timer.
		if (style.toLowerCase(Locale.ENGLISH).equals("none")) {
			anim.setDuration(0);
		}
		return anim;
	}

	/**
	 * Receives the type string a load was started with. 'start' unlocks moves and starts autoplay
	 * if it was requested early. 'next'/'goto' and 'previous' set the animations and flip one
	 * child forward or backward, matching the rotation the navigation methods used for
	 * currentview. Any other type, such as 'goFullOrNormal', skips the flip but still unlocks
	 * moves, dismisses the progress message and reschedules autoplay.
	 */
	public void postExecute(String type) {
		TMLog.ed(MultistateViewFlipper.class, "postExecute");
		if (type.equals("start")) {
			this.preloadingFinished = true;
			this.moveAllowed = true;
			if (this.autoplayTriggered) {
				this.runAutoPlay();
			}
		} else {
			if (type.equals("next") || type.equals("goto")) {
				setInAnimation(getAnimation(
						this.ms.getTransitionStyle(),
						true,
						false,
						(Boolean) this.getTag(R.id.multistatefullscreen)));
				setOutAnimation(getAnimation(
						this.ms.getTransitionStyle(),
						false,
						false,
						(Boolean) this.getTag(R.id.multistatefullscreen)));
				showNext();
				// With an animated transition the timer rebuilds nested content after the
				// animation; with 'none' it is built at once for the child just shown.
				if (!this.ms.getTransitionStyle().equals("none")) {
					this.disableViewflipperOnAnimation();
				} else {
					this.checkForNestedContent();
					this.runNestedAutoplay();
				}
				// The navigation method already advanced the currentslide tag, so the indicator
				// marks the new state.
				if (this.ms.isShowScrollViewIndicator()) {
					this.moveMultistateIndicator((Integer) this
							.getTag(R.id.currentslide));
				}
			} else if (type.equals("previous")) {
				setInAnimation(getAnimation(
						this.ms.getTransitionStyle(),
						true,
						true,
						(Boolean) this.getTag(R.id.multistatefullscreen)));
				setOutAnimation(getAnimation(
						this.ms.getTransitionStyle(),
						false,
						true,
						(Boolean) this.getTag(R.id.multistatefullscreen)));
				showPrevious();
				if (!this.ms.getTransitionStyle().equals("none")) {
					this.disableViewflipperOnAnimation();
				} else {
					this.checkForNestedContent();
					this.runNestedAutoplay();
				}
				if (this.ms.isShowScrollViewIndicator()) {
					this.moveMultistateIndicator((Integer) this
							.getTag(R.id.currentslide));
				}
			}
			this.moveAllowed = true;
			// Dismisses the loading message shown when entering fullscreen.
			ProgressHUD.dismiss();
			if (this.ms.isAutoPlay()) {
				boolean enableautopl = true;
				// Autoplay stops on the last state unless looping. Example: 4 states, currentslide
				// 3, loop off → nothing is posted; with loop on the runnable later wraps to state
				// 0. The next step waits interval plus transition duration.
				if (Integer.parseInt(this.getTag(R.id.currentslide).toString()) == (this.ms
						.getStates().size() - 1)
						&& (!this.ms.isLoop())) {
					enableautopl = false;
				}
				if (enableautopl) {
					refresh.postDelayed(
							this.runnable,
							(long) (this.ms.getInterval() + this.ms
									.getTransitionDuration()));
				}
			}
		}
	}

	/**
	 * Empties the overlay of the child named by the currentview tag, first stopping the movies of
	 * the state that child shows. The navigation methods call it before advancing currentview, so
	 * there it clears the child being left, keeping that overlay empty until checkForNestedContent
	 * fills it again.
	 */
	private void clearNestedInteractivities() {
		TMLog.ed(MultistateViewFlipper.class, "clearNestedInteractivities");
		String imgsrc = "";
		RelativeLayout rlcurrentOverlapper = null;

		int currentview = (Integer) getTag(R.id.currentview);
		ImageView current = null;
		if (currentview == 0) {
			rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.llzerointeractive);
			current = (ImageView) findViewById(R.id.zero);
			imgsrc = (String) current.getTag();
		} else if (currentview == 1) {
			rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lloneinteractive);
			current = (ImageView) findViewById(R.id.one);
			imgsrc = (String) current.getTag();
		} else {
			rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lltwointeractive);
			current = (ImageView) findViewById(R.id.two);
			imgsrc = (String) current.getTag();
		}

		for (int i = 0; i < ms.getStates().size(); i++) {
			State s = ms.getStates().get(i);
			// A child that was never loaded has a null tag and matches no state, so only the
			// removal below runs.
			if (s.getFile().equals(imgsrc) || s.getFull().equals(imgsrc)) {
				// check nested content
				for (int x = 0; x < s.getMovies().size(); x++) {
					MovieArea ma = (MovieArea) rlcurrentOverlapper
							.findViewWithTag("movie"
									+ s.getMovies().get(x).getId());
					if (ma != null) {
						ma.stopMovie();
					}
				}
			}
		}
		// Web views and buttons are not stopped one by one; they are removed with the rest.
		rlcurrentOverlapper.removeAllViews();
	}
	
	/**
	 * Fills the displayed child's overlay with the movies, web views and buttons of each state
	 * whose file or full path equals that child's tag. It adds views without clearing first, so
	 * callers either clear the overlay or use it on a child whose overlay was cleared when it was
	 * last left.
	 */
	public void checkForNestedContent() {
		TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");
		String imgsrc = "";
		RelativeLayout rlcurrentOverlapper = null;

		int currentview = (Integer) getTag(R.id.currentview);

		TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) this
				.getTag(R.id.multistateactivity);
		Multistate ms = (Multistate) this.getTag(R.id.multistate);
		ImageView current = null;
		// Any currentview other than 0 or 2 counts as child one here, while the overlay choice
		// below treats anything other than 0 or 1 as child two; both agree for the stored values 0
		// to 2.
		if (currentview == 0) {
			current = (ImageView) findViewById(R.id.zero);
			imgsrc = (String) current.getTag();
		} else if (currentview == 2) {
			current = (ImageView) findViewById(R.id.two);
			imgsrc = (String) current.getTag();
		} else {
			current = (ImageView) findViewById(R.id.one);
			imgsrc = (String) current.getTag();
		}

		// Returns before touching the model if attendMultistate has not tagged it yet.
		if (ms == null)
			return;
		for (int i = 0; i < ms.getStates().size(); i++) {
			State s = ms.getStates().get(i);
			if (s.getFile().equals(imgsrc) || s.getFull().equals(imgsrc)) {
				if (currentview == 0) {
					rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.llzerointeractive);
				} else if (currentview == 1) {
					rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lloneinteractive);
				} else {
					rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lltwointeractive);
				}
				// check nested content
				for (int x = 0; x < s.getMovies().size(); x++) {
					Movie m = s.getMovies().get(x);
					MovieArea ma = new MovieArea(this.getContext(), m,
							MovieArea.MovieLayoutType.MULTISTATE);
					ma.setTag("movie" + m.getId());
					rlcurrentOverlapper.addView(ma);
				}

				for (int x = 0; x < s.getWebviewers().size(); x++) {
					Webviewer e = s.getWebviewers().get(x);
					// Web view frames are rounded from model units. Example: scale 1.5, x 10.3 →
					// round(15.45) = 15.
					int wx = (int) Math.round(ReaderApplication.scale * e.getX());
					int wy = (int) Math.round(ReaderApplication.scale * e.getY());
					int ww = (int) Math.round(ReaderApplication.scale * e.getW());
					int wh = (int) Math.round(ReaderApplication.scale * e.getH());
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							ww, wh);
					rlp.setMargins(wx, wy, 0, 0);
					UIWebview wv = new UIWebview(activity, e, rlcurrentOverlapper,
							activity.mCustomViewContainer);
					rlcurrentOverlapper.addView(wv.getLayout(), rlp);
					// Each web view's URL, and below each button's normal image, is reported to
					// the activity as an 'assetLoad' message.
					activity.sendMessageBack("assetLoad", s.getWebviewers()
							.get(x).getUrl());
				}

				for (int x = 0; x < s.getButtons().size(); x++) {
					TMButton button = s.getButtons().get(x);
					UIButton b = new UIButton(activity, button);
					int bx = (int) Math.round(ReaderApplication.scale * button.getX());
					int by = (int) Math.round(ReaderApplication.scale * button.getY());
					// Button size comes from the model's own scaled width and height; only the
					// position is rounded here.
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							button.getScaledW(), button.getScaledH());
					rlp.setMargins(bx, by, 0, 0);
					rlcurrentOverlapper.addView(b, rlp);
					activity.sendMessageBack("assetLoad",
							s.getButtons().get(x).getNormal());
				}
			}
		}
	}

	/**
	 * Starts at most one autoplaying item per matching state: the first movie marked autoplay, or
	 * if there is none, the first sound marked auto, its delay truncated to int. Movies are found
	 * by tag in the interactive container, which holds this view and its overlays.
	 */
	private void runNestedAutoplay() {
		TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");
		String imgsrc = "";

		int currentview = (Integer) getTag(R.id.currentview);
		Multistate ms = (Multistate) this.getTag(R.id.multistate);

		ImageView current = null;
		if (currentview == 0) {
			current = (ImageView) findViewById(R.id.zero);
			imgsrc = (String) current.getTag();
		} else if (currentview == 2) {
			current = (ImageView) findViewById(R.id.two);
			imgsrc = (String) current.getTag();
		} else {
			current = (ImageView) findViewById(R.id.one);
			imgsrc = (String) current.getTag();
		}

		if (ms == null)
			return;
		for (int i = 0; i < ms.getStates().size(); i++) {
			State s = ms.getStates().get(i);
			if (s.getFile().equals(imgsrc) || s.getFull().equals(imgsrc)) {

				// only the first autoplaying movie or sound is started
				boolean moviestarted = false;
				// check nested content
				for (int x = 0; x < s.getMovies().size(); x++) {
					if (!moviestarted) {
						Movie m = s.getMovies().get(x);
						if (m.isAutoplay()) {
							MovieArea ma = (MovieArea) this.interactiveContainer
									.findViewWithTag("movie" + m.getId());
							ma.startMovie(false);
							moviestarted = true;
						}
					}
				}

				for (int x = 0; x < s.getSounds().size(); x++) {
					if (!moviestarted) {
						Sound sound = s.getSounds().get(x);
						if (sound.isAuto()) {
							UISound.createAudio(this.activity, sound,
									(int) sound.getDelay());
							moviestarted = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Stops every movie of the displayed state except the one whose id is currentMovie, looking
	 * them up by tag in the interactive container.
	 */
	public void stopMovieBecauseSoundStarted(int currentMovie) {
		int currentview = (Integer) getTag(R.id.currentview);
		int statescount = ms.getStates().size();
		Multistate ms = (Multistate) this.getTag(R.id.multistate);
		ImageView current = null;
		String imgsrc = "";
		if (currentview == 0) {
			current = (ImageView) findViewById(R.id.zero);
			imgsrc = (String) current.getTag();
		} else if (currentview == 2) {
			current = (ImageView) findViewById(R.id.two);
			imgsrc = (String) current.getTag();
		} else {
			current = (ImageView) findViewById(R.id.one);
			imgsrc = (String) current.getTag();
		}
		for (int i = 0; i < statescount; i++) {
			State s = ms.getStates().get(i);
			if (s.getFile().equals(imgsrc) || s.getFull().equals(imgsrc)) {
				// check nested content
				for (int x = 0; x < s.getMovies().size(); x++) {
					Movie oldmovie = s.getMovies().get(x);
					if (oldmovie.getId() != currentMovie) {
						MovieArea ma = (MovieArea) this.interactiveContainer
								.findViewWithTag("movie"
										+ s.getMovies().get(x).getId());
						ma.stopMovie();
					}
				}
			}
		}
	}

	/**
	 * Moves to the state named by action.getSlide(): the first name match ignoring case, or state
	 * 0 when none matches. Unlike next and previous it always loads the state's normal file,
	 * tracks no analytics and still flips when the target is already shown. Child rotation runs
	 * forward (0→1→2→0) to match showNext in postExecute('goto').
	 */
	public void gotoMultistateState(Action action) {
		TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");
		if (this.moveAllowed) {
			this.moveAllowed = false;

			String slide = action.getSlide();
			int currentview = (Integer) getTag(R.id.currentview);
			ImageView next = null;
			int nextview = 0;
			int idx = 0;
			for (int i = 0; i < this.ms.getStates().size(); i++) {
				State s = this.ms.getStates().get(i);
				String tmpname = slide;
				if (s.getName().equalsIgnoreCase(tmpname)) {
					// this is the target slide
					idx = i;
					break;
				}
			}

			// remove the nested interactives!
			this.clearNestedInteractivities();

			// Tags change before the load finishes; postExecute and the indicator read the new
			// values.
			this.setTag(R.id.currentslide, idx);
			if (currentview == 0) {
				next = (ImageView) findViewById(R.id.one);
				nextview = 1;
			} else if (currentview == 1) {
				next = (ImageView) findViewById(R.id.two);
				nextview = 2;
			} else {
				next = (ImageView) findViewById(R.id.zero);
				nextview = 0;
			}
			this.setTag(R.id.currentview, nextview);

			State s = this.ms.getStates().get(idx);

			if (s.getFile().endsWith(".pdf")) {
				DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
						next, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "goto");
				task.execute(s.getFile());
			} else {
				DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
						next, 0, this.ms.getW(), this.ms.getH(), true, this, "goto");
				task.execute(s.getFile());
			}
			// Tag set right after starting the load; later matching uses this path, not the
			// finished bitmap.
			next.setTag(s.getFile());
		}
	}

	/**
	 * Steps back one state, wrapping from the first to the last when looping. The loop flag comes
	 * from the action when one is given, otherwise from the model. Child rotation runs backward
	 * (0→2→1→0) to match showPrevious in postExecute('previous').
	 */
	public void previousMultistateState(Action action, boolean dontTrackAnalytics) {
		TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");
		if (this.moveAllowed) {
			this.moveAllowed = false;

			boolean ml = true;
			if (action != null) {
				ml = action.isLoop();
			} else {
				ml = ms.isLoop();
			}
			int i = (Integer) getTag(R.id.currentslide);
			// At the first state without looping the lock is released and nothing changes.
			if (i == 0 && !ml) {
				this.moveAllowed = true;
				return;
			}

			// remove the nested interactives!
			this.clearNestedInteractivities();

			int currentview = (Integer) getTag(R.id.currentview);
			ImageView next = null;
			int nextview = 0;
			// Example: 5 states at index 0 with looping → i becomes 5, so idx is 4.
			if (i == 0) {
				i = this.ms.getStates().size();
			}
			int idx = i - 1;

			this.setTag(R.id.currentslide, idx);
			if (currentview == 0) {
				next = (ImageView) findViewById(R.id.two);
				nextview = 2;
			} else if (currentview == 2) {
				next = (ImageView) findViewById(R.id.one);
				nextview = 1;
			} else {
				next = (ImageView) findViewById(R.id.zero);
				nextview = 0;
			}
			this.setTag(R.id.currentview, nextview);

			State s = this.ms.getStates().get(idx);

			// The full-size asset is used only while fullscreen and when the model allows
			// fullscreen.
			if ((Boolean) this.getTag(R.id.multistatefullscreen)
					&& this.ms.isShowFullscreen()) {
				if (s.getFull().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							next, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "previous");
					task.execute(s.getFull());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							next, 0, this.ms.getW(), this.ms.getH(), true, this, "previous");
					task.execute(s.getFull());
				}
				next.setTag(s.getFull());
			} else {
				if (s.getFile().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							next, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "previous");
					task.execute(s.getFile());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							next, 0, this.ms.getW(), this.ms.getH(), true, this, "previous");
					task.execute(s.getFile());
				}
				next.setTag(s.getFile());
			}
			// Analytics path: the analytics name, or the id when it is empty, then '/' and the
			// state name or index. Example: name '', id 12, state 'intro' → '12/intro'.
			if (!dontTrackAnalytics) {
				Analytics.trackPageView(
						false,
						new String[] {
								"multistate",
								(ms.getAnalyticsName().equals("") ? ms.getId()
										: ms.getAnalyticsName())
										+ "/"
										+ (ms.getStates().get(idx).getName() != null ? ms
												.getStates().get(idx).getName()
												: idx) });
			}
		}
	}

	/**
	 * Advances one state, wrapping to the first when looping. When dontMoveIfOnEnd is false the
	 * index is not incremented, so the current state is reloaded into the next child and flipped
	 * in. Example: 3 states at index 2 with looping → i becomes 3 and wraps to 0. Child rotation
	 * runs forward to match showNext.
	 */
	public void nextMultistateState(Action action, boolean dontMoveIfOnEnd,
			boolean dontTrackAnalytics, boolean disableReLayout) {
		TMLog.ed(MultistateViewFlipper.class, "nextMultistateState");
		if (this.moveAllowed) {
			this.moveAllowed = false;

			boolean ml = true;

			if (action != null) {
				ml = action.isLoop();
			} else {
				ml = this.ms.isLoop();
			}
			int i = (Integer) this.getTag(R.id.currentslide);
			// At the last state without looping the lock is released and nothing changes; this
			// check uses the index before incrementing.
			if ((this.ms.getStates().size() - 1) == i && !ml) {
				this.moveAllowed = true;
				return;
			}

			// remove the nested interactives!
			this.clearNestedInteractivities();

			int currentview = (Integer) this.getTag(R.id.currentview);
			ImageView next = null;
			int nextview = 0;

			if (dontMoveIfOnEnd)
				i = i + 1;

			if (i == this.ms.getStates().size()) {
				i = 0;
			}
			int idx = i;

			if (currentview == 0) {
				next = (ImageView) this.findViewById(R.id.one);
				nextview = 1;
			} else if (currentview == 1) {
				next = (ImageView) this.findViewById(R.id.two);
				nextview = 2;
			} else {
				next = (ImageView) this.findViewById(R.id.zero);
				nextview = 0;
			}
			this.setTag(R.id.currentview, nextview);
			this.setTag(R.id.currentslide, idx);

			State s = this.ms.getStates().get(idx);
			
			if ((Boolean) this.getTag(R.id.multistatefullscreen)
					&& this.ms.isShowFullscreen()) {

				if (s.getFull().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							next, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "next");
					task.execute(s.getFull());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							next, 0, this.ms.getW(), this.ms.getH(), true, this, "next");
					task.execute(s.getFull());
				}
				next.setTag(s.getFull());
			} else {
				if (s.getFile().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							next, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "next");
					task.execute(s.getFile());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							next, 0, this.ms.getW(), this.ms.getH(), true, this, "next");
					task.execute(s.getFile());
				}
				next.setTag(s.getFile());
			}
			// Same analytics path as previousMultistateState, built from the wrapped index.
			if (!dontTrackAnalytics) {
				Analytics.trackPageView(
						false,
						new String[] {
								"multistate",
								(ms.getAnalyticsName().equals("") ? ms.getId()
										: ms.getAnalyticsName())
										+ "/"
										+ (ms.getStates().get(i).getName() != null ? ms
												.getStates().get(i).getName()
												: i) });
			}
		}
	}

	/**
	 * Waits out the transition plus 50ms, then rebuilds and autoplays the nested content of the
	 * newly shown child. The tick interval equals the timer's length, so onTick fires at most once and
	 * does nothing.
	 */
	public void disableViewflipperOnAnimation() {
		TMLog.ed(MultistateViewFlipper.class, "disableViewflipperOnAnimation");
		// Example: transition 600 ms → a 650 ms timer with a 650 ms tick interval.
		long countDownInterval = (long) this.ms.getTransitionDuration() + 50;
		// finish 50 ms after the transition duration
		long millisInFuture = (long) this.ms.getTransitionDuration() + 50;
		CountDownTimer countDownTimer = new CountDownTimer(millisInFuture,
				countDownInterval) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				TMLog.ed(getClass(), "onFinish");
				// Moves are re-enabled here only for multistates that accept user interaction.
				if (ms.isUserInteractionAllowed()) {
					moveAllowed = true;
				}
				
				// Clearing first means the rebuild never stacks a second copy of the nested views
				// in the newly shown child's overlay.
				clearNestedInteractivities();
				checkForNestedContent();
				// autoplay again
				runNestedAutoplay();
			}
		};
		moveAllowed = false;
		countDownTimer.start();
	}

	/**
	 * Recolors the dots of the indicator bar found in this view's parent so only the dot at
	 * currentslide shows the active color. Returns quietly when the view has no parent (the lookup
	 * throws and is caught) or the bar is missing. Each child of the bar is cast to an ImageView
	 * holding a ShapeDrawable, as showMultistateIndicatorBar builds them.
	 */
	public void moveMultistateIndicator(int currentslide) {
		TMLog.ed(MultistateViewFlipper.class, "moveMultistateIndicator");
		if (this.ms.isShowScrollViewIndicator()) {
			String tag = "multistate" + this.getId();
			RelativeLayout holder = (RelativeLayout) this.getParent();
			RelativeLayout tmpholder = null;
			try {
				tmpholder = (RelativeLayout) holder.findViewWithTag(tag);
			} catch (Exception e) {
				return;
			}
			if (tmpholder == null) {
				return;
			}
			for (int i = 0; i < tmpholder.getChildCount(); i++) {
				ImageView iv = (ImageView) tmpholder.getChildAt(i);
				ShapeDrawable drw = (ShapeDrawable) iv.getDrawable();
				if (i == currentslide) {
					drw.getPaint().setColor(Util.getColorFromStringWithOpacity(
							this.ms.getScrollViewIndicatorActiveColor(), 1.0));
					// invalidateSelf makes the drawable redraw with the new paint color.
					drw.invalidateSelf();
				} else {
					drw.getPaint()
							.setColor(Util.getColorFromStringWithOpacity(
									this.ms.getScrollViewIndicatorInactiveColor(),
									1.0));
					drw.invalidateSelf();
				}
			}
		}
	}

	/**
	 * Leaves fullscreen: clears the fullscreen tag and activity flag, locks moves, cancels the
	 * pending autoplay step, reloads the child at index imageview with the state's normal file,
	 * and restores normal size, position, indicator bar and orientation. The reload uses type
	 * 'goFullOrNormal', for which postExecute does no flip but unlocks moves and reschedules
	 * autoplay.
	 */
	public void goToNormaleModeMultistate(TwixlReaderAndroidActivity a,
			RelativeLayout rl, ImageView zero, ImageView one, ImageView two,
			int slideindex, int imageview) {
		TMLog.ed(MultistateViewFlipper.class, "goToNormaleModeMultistate");
		this.setTag(R.id.multistatefullscreen, false);
		a.isMultistateFullscreen = false;

		State s = this.ms.getStates().get(slideindex);
		this.moveAllowed = false;
		this.refresh.removeCallbacks(this.runnable);

		if (imageview == 0) {
			if (s.getFile().endsWith(".pdf")) {
				DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
						zero, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "goFullOrNormal");
				task.execute(s.getFile());
			} else {
				DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
						zero, 0, this.ms.getW(), this.ms.getH(), true, this, "goFullOrNormal");
				task.execute(s.getFile());
			}
		} else {
			if (imageview == 1) {
				if (s.getFile().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							one, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "goFullOrNormal");
					task.execute(s.getFile());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							one, 0, this.ms.getW(), this.ms.getH(), true, this, "goFullOrNormal");
					task.execute(s.getFile());
				}
			} else {
				if (s.getFile().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							two, 0, this.ms.getScaledW(), this.ms.getScaledH(), true, this, "goFullOrNormal");
					task.execute(s.getFile());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							two, 0, this.ms.getW(), this.ms.getH(), true, this, "goFullOrNormal");
					task.execute(s.getFile());
				}
			}
		}

		// Size is truncated here. Example: scale 1.5, width 101 → (int)151.5 = 151.
		int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale
				* this.ms.getX()));
		int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale
				* this.ms.getY()));
		int w = (int) (ReaderApplication.scale * this.ms.getW());
		int h = (int) (ReaderApplication.scale * this.ms.getH());

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
		// Children go back to CENTER_CROP; the fullscreen path had switched them to FIT_CENTER.
		zero.setLayoutParams(rlp);
		zero.setScaleType(ScaleType.CENTER_CROP);

		one.setLayoutParams(rlp);
		one.setScaleType(ScaleType.CENTER_CROP);

		two.setLayoutParams(rlp);
		two.setScaleType(ScaleType.CENTER_CROP);

		rlp = new RelativeLayout.LayoutParams(w, h);
		rlp.setMargins(x, y, 0, 0);
		// Clears the fullscreen background color.
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setLayoutParams(rlp);
		// The indicator bar returns to the bottom edge of the multistate and is brought in front
		// of it.
		if (this.ms.isShowScrollViewIndicator()) {
			String tag = "multistate" + this.getId();
			RelativeLayout rlholder = (RelativeLayout) rl.findViewWithTag(tag);
			RelativeLayout.LayoutParams ms_rlp_holders = new RelativeLayout.LayoutParams(
					w, this.indicatorBarHeight);
			ms_rlp_holders.setMargins(x, y + h - this.indicatorBarHeight, 0, 0);
			if (rlholder != null) {
				rlholder.setLayoutParams(ms_rlp_holders);
				rl.bringChildToFront(rlholder);
			}
		}

		// Counterpart of the rotation lock taken when entering fullscreen.
		Util.resetSensorToOrientation(a);
		
		if (rl != null) {
			// Removes the close overlay that onDoubleTap added under the same tag.
			View closeButton = rl.findViewWithTag(MultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + String.valueOf(this.ms.getId()));
			if (closeButton != null) {
				rl.removeView(closeButton);
			}
		}	
	}

	/**
	 * Scrolls the article's scroll view back to longpageScrollY.
	 */
	private void resetLongpagePosition(TwixlReaderAndroidActivity a) {
		TMLog.ed(MultistateViewFlipper.class, "resetLongpagePosition");
		ScrollView sv = a.getScrollView(ReaderApplication.currentArticle);
		sv.scrollTo(0, this.longpageScrollY);
	}

	/**
	 * Hit-tests a tap against the displayed state's buttons, then movies, then sounds; the first
	 * hit stops further checks and returns true. x and y are compared with scaled element
	 * positions and the play/pause area starts at (0,0), so they must be scaled pixels relative to
	 * the multistate's top-left. Util.tapAreaCheck is passed height before width in every call
	 * here.
	 */
	public boolean tapCheck(int x, int y) {
		// go through all these buttons and compare with the tapcheck.
		boolean isTapped = false;
		int currentview = (Integer) vf.getTag(R.id.currentview);
		String imgsrc = "";
		if (currentview == 0) {
			imgsrc = (String) vf.findViewById(R.id.zero).getTag();
		} else if (currentview == 1) {
			imgsrc = (String) vf.findViewById(R.id.one).getTag();
		} else {
			imgsrc = (String) vf.findViewById(R.id.two).getTag();
		}

		Double scale = ReaderApplication.scale;

		for (State s : ms.getStates()) {
			if (s.getFile().equals(imgsrc) || s.getFull().equals(imgsrc)) {
				for (TMButton b : s.getButtons()) {
					if (!isTapped) {
						// Example: scale 2.0, button at (10, 20) sized 30×40 → area from (20, 40),
						// 60 wide and 80 high.
						isTapped = Util.tapAreaCheck(x, y, b.getX() * scale,
								b.getY() * scale, b.getH() * scale, b.getW()
										* scale);
						if (isTapped) {
							// A button with a normal image has the UIButton tagged with that image
							// name in the current overlay toggled before its actions run.
							if (!b.getNormal().equals("")) {
								RelativeLayout rlcurrentOverlapper = null;
								if (currentview == 0) {
									rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.llzerointeractive);
								} else if (currentview == 1) {
									rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lloneinteractive);
								} else {
									rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lltwointeractive);
								}
								RelativeLayout rl = rlcurrentOverlapper;
								UIButton current = (UIButton) rl
										.findViewWithTag(b.getNormal());
								if (current != null) {
									current.toggle();
								}
							}
							// The activity performs the button's actions, given the state and this
							// multistate's id.
							activity.doActions(b, s, this.ms.getId());
						}
					}
				}

				for (Movie m : s.getMovies()) {
					if (!isTapped) {
						// convert tap hit to movie area
						isTapped = Util.tapAreaCheck(x, y, m.getX() * scale,
								m.getY() * scale, m.getH() * scale,
								m.getW() * scale);
						if (isTapped) {
							int currentMovie = m.getId();
							RelativeLayout rlcurrentOverlapper = null;
							if (currentview == 0) {
								rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.llzerointeractive);
							} else if (currentview == 1) {
								rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lloneinteractive);
							} else {
								rlcurrentOverlapper = (RelativeLayout) findViewById(R.id.lltwointeractive);
							}

	                        // A page or longpage container stops the other movies before the
	                        // tapped one starts; other container types skip this step.
	                        RelativeLayout rl = activity.getInteractiveContainer();
	                        if (rl instanceof PageInteractiveContent) {
	                                ((PageInteractiveContent) rl).stopMovieBecauseSoundStarted(currentMovie);
	                        } else if (rl instanceof LongpageInteractiveContainer) {
	                                ((LongpageInteractiveContainer) rl).stopMovieBecauseSoundStarted(currentMovie);
	                        }

							MovieArea ma = (MovieArea) rlcurrentOverlapper
									.findViewWithTag("movie" + m.getId());
							// now play the right one.
							if (ma != null) {
								ma.startMovie(false);
							}
						}
					}
				}

				for (Sound e : s.getSounds()) {
					if (!isTapped) {
						// convert tap hit to sound area
						isTapped = Util.tapAreaCheck(x, y, e.getX() * scale,
								e.getY() * scale, e.getH() * scale,
								e.getW() * scale);
						if (isTapped) {
							// Sounds hit by a tap start without delay.
							UISound.createAudio(this.activity, e, 0);
						}
					}
				}
			}
		}
		// a tap anywhere on the multistate toggles autoplay
		if (!isTapped) {
			// Only when tap play/pause is enabled. Pausing writes the model's autoplay flag and
			// cancels the pending step; resuming calls runAutoPlay only when no move is in
			// progress.
			if (ms.isTapPlayPause()) { 
				isTapped = Util.tapAreaCheck(x, y, 0, 0, ms.getH()	* scale,ms.getW() * scale);
				if (isTapped) {
					if (this.ms.isAutoPlay()) {
						this.ms.setAutoPlay(false);
						refresh.removeCallbacks(this.runnable);
					} else {
						this.ms.setAutoPlay(true);
						if (moveAllowed) {
							this.runAutoPlay();
						}
					}
				}
			}
		}
		return isTapped;

	}

	/**
	 * Gesture handlers; they read the fields set by attendMultistate.
	 */
	private GestureDetector.SimpleOnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {
		// Stops the scroll view from taking the gesture when fullscreen or when the multistate
		// accepts interaction, and records the start Y. Returning true marks the down event as
		// consumed, so the rest of the gesture is delivered to this view.
		public boolean onDown(MotionEvent event) {
			if (activity != null
					&& (activity.isMultistateFullscreen || ms
							.isUserInteractionAllowed())) {
				ScrollView sv = activity
						.getScrollView(ReaderApplication.currentArticle);
				if (sv != null) {
					sv.requestDisallowInterceptTouchEvent(true);
				}
			}

			startTouchY = event.getY();

			return true;
		}

		// event when double tap occurs
		public boolean onDoubleTap(MotionEvent e) {
			TMLog.ed(getClass(), "onDoubleTap");

			if (!ms.isShowFullscreen()) {
				TMLog.d(getClass(),"No fullscreen allowed");
				return true;
			}

			ScrollView sv = activity
					.getScrollView(ReaderApplication.currentArticle);
			int currentslide = (Integer) vf.getTag(R.id.currentslide);
			int currentview = (Integer) vf.getTag(R.id.currentview);
			ImageView zero = (ImageView) vf.findViewById(R.id.zero);
			ImageView one = (ImageView) vf.findViewById(R.id.one);
			ImageView two = (ImageView) vf.findViewById(R.id.two);

			if ((Boolean) vf.getTag(R.id.multistatefullscreen)) {
				goToNormaleModeMultistate(activity, interactiveContainer, zero, one, two,
						currentslide, currentview);
				return true;
			}

			// prevent double intent when flipping!
			moveAllowed = false;
			// Cancels the pending autoplay step; postExecute('goFullOrNormal') reschedules it when
			// the full asset arrives.
			refresh.removeCallbacks(runnable);

			// go fullscreen
			ProgressHUD
					.showMessage(getResources().getString(R.string.loading),
							getContext());
			// should be working for both discrete en longpage version
			int scrollY = 0;
			// On a long page the fullscreen view is placed at the current scroll offset so it
			// lines up with the visible part of the page.
			if (sv instanceof LongpageScrollview) {
				LongpageScrollview lpsv = (LongpageScrollview) sv;
				scrollY = scrollY + lpsv.getScrollY();
			}

			vf.setTag(R.id.multistatefullscreen, true);
			activity.isMultistateFullscreen = true;
			activity.currentFullscreenVF = vf;

			State s = ms.getStates().get(currentslide);

			double screenWidth = ReaderApplication.width;
			double screenHeight = ReaderApplication.height;

			double mlwidth = ms.getW() * ReaderApplication.scale;
			double mlheight = ms.getH() * ReaderApplication.scale;

			// Scale factor that fits the scaled multistate on screen. Example: screen 1280×800,
			// scaled multistate 640×300 → ratios 2.0 and 2.67 → 2.0, so the full asset is
			// requested at 1280×600.
			double ratiow = screenWidth / mlwidth;
			double ratioh = screenHeight / mlheight;
			// find the smallest ratio diff
			double bestratio = Math.min(ratiow, ratioh);

			int ww = (int) (bestratio * ms.getW()* ReaderApplication.scale);
			int wh = (int) (bestratio * ms.getH() * ReaderApplication.scale);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					(int) screenWidth, (int) screenHeight);
			// Children fill the screen, and FIT_CENTER keeps the asset's aspect ratio inside it.
			zero.setScaleType(ScaleType.FIT_CENTER);
			zero.setLayoutParams(rlp);
			one.setScaleType(ScaleType.FIT_CENTER);
			one.setLayoutParams(rlp);
			two.setScaleType(ScaleType.FIT_CENTER);
			two.setLayoutParams(rlp);

			if (currentview == 0) {
				if (s.getFull().endsWith(".pdf")) {
					DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
							zero, 0, ww, wh, true, vf, "goFullOrNormal");
					task.execute(s.getFull());
				} else {
					DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
							zero, 0, ww, wh, true, vf, "goFullOrNormal");
					task.execute(s.getFull());
				}
			} else {
				if (currentview == 1) {
					if (s.getFull().endsWith(".pdf")) {
						DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
								one, 0, ww, wh, true, vf, "goFullOrNormal");
						task.execute(s.getFull());
					} else {
						DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
								one, 0, ww, wh, true, vf, "goFullOrNormal");
						task.execute(s.getFull());
					}
				} else {
					if (s.getFull().endsWith(".pdf")) {
						DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(
								two, 0, ww, wh, true, vf, "goFullOrNormal");
						task.execute(s.getFull());
					} else {
						DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(
								two, 0, ww, wh, true, vf, "goFullOrNormal");
						task.execute(s.getFull());
					}
				}
			}

			// Orientation stays fixed until goToNormaleModeMultistate resets the sensor.
			Util.lockRotation(activity);
			RelativeLayout.LayoutParams ndrlp = new RelativeLayout.LayoutParams(
					width, height);
			ndrlp.setMargins(0, scrollY, 0, 0);
			vf.setLayoutParams(ndrlp);
			int backgroundColor = Util.getColorFromStringWithOpacity(ms.getFullScreenBackgroundColor(), 1.0f);
			vf.setBackgroundColor(backgroundColor);

			// bring the parent of this vf forward
			interactiveContainer.bringChildToFront(vf);

			int wW = ReaderApplication.width;
			int wH = ReaderApplication.height;

			// fullscreen overlay that closes the fullscreen mode on click
			final ImageView imgview = new CloseableUIView(activity, 0, 0, wW, wH, scrollY);

			// Tagged so goToNormaleModeMultistate can find and remove this overlay by the
			// multistate id.
			imgview.setTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));

			imgview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads slide and child from the tags at click time, since moves may have
						// changed them while fullscreen.
						goToNormaleModeMultistate(activity, interactiveContainer, zero, one, two,
								(Integer) vf.getTag(R.id.currentslide), (Integer) vf.getTag(R.id.currentview));
					}
			});

			// Added after the flipper, so it is drawn above it.
			interactiveContainer.addView(imgview);

			if (ms.isShowScrollViewIndicator()) {
				String tag = "multistate" + vf.getId();
				RelativeLayout rlholder = (RelativeLayout) interactiveContainer
						.findViewWithTag(tag);
				RelativeLayout.LayoutParams ms_rlp_holders = new RelativeLayout.LayoutParams(
						ww, indicatorBarHeight);
				int tmpTop = (int) (ReaderApplication.scale * ((ms.getY() + ms
						.getH())))
						- (int) (ReaderApplication.scale * (indicatorBarHeight));

				// The bar spans the fitted width and sits at the bottom of the screen. Example:
				// height 800, bar 72, scrollY 0 → top margin 728.
				ms_rlp_holders.setMargins(0, tmpTop * 0
						+ (height - indicatorBarHeight) + scrollY, 0, 0);
				rlholder.setLayoutParams(ms_rlp_holders);

				// Brought in front after the overlay was added, so the dots stay visible above it.
				interactiveContainer.bringChildToFront(rlholder);

			}

			return true;
		}

		// Acts only when swiping and moving are both allowed; a fling whose horizontal distance is
		// at least its vertical distance becomes a state change. Always returns true, so the fling
		// counts as consumed.
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			TMLog.ed(getClass(), "onFling");
			if (swipeAllowed && moveAllowed) {
				float diffX = event2.getX() - event1.getX();
				float diffY = event2.getY() - event1.getY();
				if (!(Math.abs(diffX) < Math.abs(diffY))) {
					doHorizontalMove(diffX);
				}
				return true;
			} else {
				return true;
			}
		}

		public boolean onSingleTapConfirmed(MotionEvent event) {
			TMLog.ed(getClass(), "onSingleTapConfirmed ");

			// delegate multistate tap actions to the document here!
			double scale = ReaderApplication.scale;
			// Converts the tap from view coordinates to page coordinates by adding the page offset
			// and the multistate's scaled origin. Example: offsetX 0, tap x 20, ms x 100, scale
			// 1.5 → 170.
			double comparex = (ReaderApplication.offsetX + event.getX())
					+ (ms.getX() * scale);
			double comparey = (ReaderApplication.offsetY + event.getY())
					+ (ms.getY() * scale);

			activity.tapCheck(comparex, comparey);

			return true;
		}
	};

	/**
	 * A left swipe (negative distance) beyond minSwipeDistance moves to the next state with
	 * analytics; a right swipe moves to the previous one. Example: −45 → next; 20 → nothing, as it
	 * is below 30.
	 */
	private void doHorizontalMove(float diffx) {
		TMLog.ed(getClass(), "doHorizontalMove");
		if (diffx < 0) {
			if (-diffx > minSwipeDistance) {
				// swipe to the left
				this.nextMultistateState(null, true, false, true);
			}
		} else if (diffx > minSwipeDistance) {
			// swipe to the right
			this.previousMultistateState(null, false);
		}
	}

	/**
	 * Created in each constructor from mListener; field initializers run before constructor
	 * bodies, so mListener is already set when it is passed.
	 */
	private GestureDetector mDetector;

	/**
	 * Feeds every event to the gesture detector first. When the multistate accepts interaction and
	 * a drag has moved vertically farther than mTouchSlop since onDown, the scroll view may
	 * intercept again, so vertical drags scroll the page. Example: system slop 8 px → threshold 32
	 * px.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");
		boolean consumed = mDetector.onTouchEvent(event);
		if (ms != null && ms.isUserInteractionAllowed()) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float diffy = Math.abs(event.getY() - startTouchY);
				if (diffy > mTouchSlop) {
					if (scrollview != null) {
						scrollview.requestDisallowInterceptTouchEvent(false);
					}
				}
			}
		}

		return consumed;
	}
	
	/**
	 * Stops autoplay, locks moves, empties the displayed child's overlay (the other overlays were
	 * emptied when their children were left) and drops the bitmaps of all three children.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUp");
		this.moveAllowed = false;
		this.refresh.removeCallbacks(this.runnable);
		this.clearNestedInteractivities();

		ImageView zero = (ImageView) vf.findViewById(R.id.zero);
		ImageView one = (ImageView) vf.findViewById(R.id.one);
		ImageView two = (ImageView) vf.findViewById(R.id.two);

		 zero.setImageBitmap(null);
		 one.setImageBitmap(null);
		 two.setImageBitmap(null);
	}
}
