package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.bitmap.DrawableLoadImageFromPdfWorkerTask;
import com.allalin.androidreader.bitmap.DrawableLoadImageWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

/**
 * Scrollable that scrolls in both directions and zooms its content with a pinch. Like its siblings
 * it holds a background layer with the rendered PDF or image and an interactive layer with movies
 * and webviewers, both sized to the scaled content. The content is scaled around its top left
 * corner and this view is scrolled over it.
 */
public class ScrollableZoomView extends FrameLayout {

    // The content can be zoomed in up to this many times its initial size
    private static final float MAX_ZOOM = 4f;

    //outlets
    private TwixlReaderAndroidActivity mActivity;
    private ScrollableBackgroundContainer backgroundContainer;
    public ScrollableInteractiveContainer interactiveContainer;
    private RelativeLayout contentContainer;
    private ImageView ivBackground;

    // properties
    private Scrollable scrollable;
    private AsyncTask<String, Void, ?> asyncBitmapTask;
    private OverScroller scroller;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private float zoom = 1f;
    private float minZoom;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    // True while the current gesture belongs to a child (a webview or movie control)
    private boolean childTouched;

    public ScrollableZoomView(Context context, Scrollable scrollable) {
        super(context);
        TMLog.ed(ScrollableZoomView.class, "scrollableZoomView");

        this.scrollable = scrollable;
        mActivity = (TwixlReaderAndroidActivity) context;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);

        // Create Layouts
        backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        interactiveContainer.setTag("default");

        // Add Content
        addContentToScrollable();
        checkScrollableContent();

        // Both layers share the scaled content size, the interactive one on top
        int contentW = scrollable.getScaledContentW();
        int contentH = scrollable.getScaledContentH();
        contentContainer = new RelativeLayout(mActivity);
        contentContainer.addView(backgroundContainer, new RelativeLayout.LayoutParams(contentW, contentH));
        contentContainer.addView(interactiveContainer, new RelativeLayout.LayoutParams(contentW, contentH));
        // Pivot at the top left, so scaling grows the content right and down. The scroll maths
        // relies on this: content point = (scroll + screen) / zoom.
        contentContainer.setPivotX(0);
        contentContainer.setPivotY(0);
        addView(contentContainer, new FrameLayout.LayoutParams(contentW, contentH));

        // The callers add this view without layout params, so the frame is set here
        RelativeLayout.LayoutParams framelp = new RelativeLayout.LayoutParams(scrollable.getScaledW(), scrollable.getScaledH());
        framelp.setMargins(scrollable.getScaledX(), scrollable.getScaledY(), 0, 0);
        setLayoutParams(framelp);

        // Enable / Disable scrollbars
        setVerticalScrollBarEnabled(scrollable.isShowScrollbars());
        setHorizontalScrollBarEnabled(scrollable.isShowScrollbars());

        // Smallest zoom shows the whole content in the frame, but never enlarges it
        float fit = Math.min((float) scrollable.getScaledW() / Math.max(1, contentW), (float) scrollable.getScaledH() / Math.max(1, contentH));
        minZoom = Math.min(1f, fit);

        // Start at the initial content offset, as the callers do for the siblings after layout
        scrollToClamped((int) (scrollable.getContentX() * ReaderApplication.scale), (int) (scrollable.getContentY() * ReaderApplication.scale));

        gestureDetector = new GestureDetector(mActivity, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(mActivity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A gesture that started on a child is left to that child.
                if (childTouched) {
                    return false;
                }
                // Keep the content point under the fingers in place while zooming
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // The point is taken with the old zoom, before zoom changes. Example: scroll 100,
                // focus 50, zoom 1 gives point 150. At zoom 2 the new scroll is 150 * 2 - 50 =
                // 250, and point 150 stays under the focus.
                float pointX = (getScrollX() + focusX) / zoom;
                float pointY = (getScrollY() + focusY) / zoom;
                // The zoom stays between minZoom and MAX_ZOOM however far the pinch goes.
                zoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                contentContainer.setScaleX(zoom);
                contentContainer.setScaleY(zoom);
                scrollToClamped(Math.round(pointX * zoom - focusX), Math.round(pointY * zoom - focusY));
                return true;
            }
        });
    }

    //Tap, drag and fling the Scrollable
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            TMLog.ed(getClass(), "onDown");
            // A new touch stops a running fling, so the content stops under the finger.
            scroller.forceFinished(true);

            // Make sure the parent will not get the touch action
            disallowParentIntercept(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (childTouched) {
                return false;
            }
            // distanceX/Y is the move since the previous event, positive when the finger moves
            // left or up. This makes it a direct scroll delta.
            int dx = Math.round(distanceX);
            int dy = Math.round(distanceY);
            int oldX = getScrollX();
            int oldY = getScrollY();
            scrollToClamped(oldX + dx, oldY + dy);

            // A one finger drag that hits a border along its main direction goes back to the
            // parent, so page swiping still works
            boolean blocked = Math.abs(dx) > Math.abs(dy) ? getScrollX() == oldX : (dy != 0 && getScrollY() == oldY);
            // Only a one finger drag is released. A pinch or a second finger keeps the parent out.
            if (blocked && e2.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
                disallowParentIntercept(false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (childTouched) {
                return false;
            }
            // The velocities are negated because the scroll offset moves against the finger. The
            // bounds hold the fling inside the content at the current zoom.
            scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY), 0, maxScrollX(), 0, maxScrollY());
            // The invalidate makes computeScroll run and advance the fling.
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TMLog.ed(getClass(), "onSingleTapConfirmed");
            if (childTouched) {
                return false;
            }

            // The scrollable checks work in unzoomed content coordinates; the page check gets
            // the tap in screen space, like the siblings do
            int contentX = (int) ((e.getX() + getScrollX()) / zoom);
            int contentY = (int) ((e.getY() + getScrollY()) / zoom);
            if (!mActivity.tapCheckScrollable(scrollable, interactiveContainer, contentX, contentY)) {
                // Screen position is the page offset plus the frame's scaled position plus the tap
                // inside the frame. Scroll and zoom do not enter into it.
                mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + (scrollable.getX() * ReaderApplication.scale), ReaderApplication.offsetY + e.getY() + (scrollable.getY() * ReaderApplication.scale));
            }
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean down = ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        if (down) {
            // The down point is the reference for the slop check in onInterceptTouchEvent.
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (down) {
            // This view itself is not clickable, so a handled down means a child took it
            childTouched = handled;
        }

        // The detectors see every event, so a drag taken over from a child continues smoothly
        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // Always true, so this view keeps getting every event of the gesture.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children keep their taps; pinches and drags beyond the slop are taken over
        boolean dragged = ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop);
        // Returning true sends the children ACTION_CANCEL. Clearing childTouched lets the
        // detectors act on the rest of the gesture.
        if (dragged || ev.getPointerCount() > 1) {
            childTouched = false;
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        // Fling animation
        if (scroller.computeScrollOffset()) {
            // The fling bounds were set at fling start; clamping again keeps each step within the
            // current limits.
            scrollToClamped(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    private void scrollToClamped(int x, int y) {
        // Example: x = -20 becomes 0; x = 900 with maxScrollX 800 becomes 800.
        scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    private int maxScrollX() {
        // Example: content 800 wide at zoom 1.5 in a 400 wide frame gives 1200 - 400 = 800.
        // Content no wider than the frame gives 0, so it cannot scroll.
        return Math.max(0, Math.round(scrollable.getScaledContentW() * zoom) - scrollable.getScaledW());
    }

    private int maxScrollY() {
        return Math.max(0, Math.round(scrollable.getScaledContentH() * zoom) - scrollable.getScaledH());
    }

    // Like the siblings, the request goes to the ancestor three levels up
    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        // Two more steps from the direct parent reach the third ancestor. The walk stops at null
        // when the view is not attached that deep.
        for (int i = 0; i < 2 && parent != null; i++) {
            parent = parent.getParent();
        }
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Loads the background into one ImageView of the scaled content size: a PDF renders its first
     * page, other files are decoded as images. Both load off the UI thread.
     */
    private void addContentToScrollable() {
        TMLog.ed(ScrollableZoomView.class, "addContentToScrollable");

        ivBackground = new ImageView(mActivity);
        // FIT_XY stretches the bitmap to the scaled content size. The image is decoded at the
        // unscaled content size and stretched, while the PDF is rendered at the scaled size.
        ivBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        backgroundContainer.addView(ivBackground, new RelativeLayout.LayoutParams(scrollable.getScaledContentW(), scrollable.getScaledContentH()));

        if (scrollable.getFile().endsWith(".pdf")) {
            asyncBitmapTask = new DrawableLoadImageFromPdfWorkerTask(ivBackground, 0, scrollable.getScaledContentW(), scrollable.getScaledContentH(), true);
        } else {
            asyncBitmapTask = new DrawableLoadImageWorkerTask(ivBackground, 0, scrollable.getContentW(), scrollable.getContentH(), true);
        }
        asyncBitmapTask.execute(scrollable.getFile());
    }

    /**
     * Adds every movie, tagged "movie<id>" for later lookup, and every webviewer to the
     * interactive layer.
     */
    private void checkScrollableContent() {
        TMLog.ed(ScrollableZoomView.class, "checkScrollableContent");

        for (Movie movie : scrollable.getMovies()) {
            MovieArea movieArea = new MovieArea(mActivity, movie, MovieArea.MovieLayoutType.SCROLLABLE);
            // runAutoPlay and stopMovieBecauseSoundStarted find the movies by this tag.
            movieArea.setTag("movie" + movie.getId());
            interactiveContainer.addView(movieArea);
        }

        for (Webviewer webviewer : scrollable.getWebviewers()) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewer.getScaledW(), webviewer.getScaledH());
            lp.setMargins(webviewer.getScaledX(), webviewer.getScaledY(), 0, 0);
            interactiveContainer.addView(new UIWebview(mActivity, webviewer, interactiveContainer, mActivity.mCustomViewContainer).getLayout(), lp);
            mActivity.sendMessageBack("assetLoad", webviewer.getUrl());
        }
    }

    /**
     * Starts the first autoplay movie, or when there is none the first autoplay sound.
     */
    public void runAutoPlay() {
        TMLog.ed(ScrollableZoomView.class, "runAutoPlay");

        for (Movie movie : scrollable.getMovies()) {
            if (movie.isAutoplay()) {
                ((MovieArea) interactiveContainer.findViewWithTag("movie" + movie.getId())).startMovie(false);
                return;
            }
        }

        for (Sound sound : scrollable.getSounds()) {
            if (sound.isAuto()) {
                // The delay is truncated to whole units by the int cast.
                UISound.createAudio(mActivity, sound, (int) sound.getDelay());
                return;
            }
        }
    }

    public void stopAutoPlay() {
        // Nothing to stop
    }

    /**
     * Stops every movie in this scrollable except the one with the given id.
     */
    public void stopMovieBecauseSoundStarted(int movieId) {
        for (Movie movie : scrollable.getMovies()) {
            MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + movie.getId());
            // findViewWithTag returns null when no view carries the tag, and such movies are
            // skipped.
            if (movie.getId() != movieId && movieArea != null) {
                movieArea.stopMovie();
            }
        }
    }

    // Destroy ---
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup");

        scroller.forceFinished(true);
        if (asyncBitmapTask != null) {
            // cancel(true) may interrupt the worker thread. A null field marks the task as
            // released.
            asyncBitmapTask.cancel(true);
            asyncBitmapTask = null;
        }

        // Release the background bitmap and the interactive content
        ivBackground.setImageDrawable(null);
        interactiveContainer.cleanup();

        removeAllViews();
        System.gc();
    }

}
