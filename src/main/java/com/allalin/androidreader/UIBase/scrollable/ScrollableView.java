/*
 * Shows a tall page image or PDF page inside a vertical scroll view by cutting it into horizontal
 * strips two thirds of the screen high and rendering each strip only when scrolling comes near it.
 * The constructor starts a background task that reads the PDF bytes and page size or opens a
 * region decoder. When that task completes on the main thread, it lays out the strip views and
 * renders the first three strips and the remainder strip. onScrollChanged then moves a three-strip
 * window, rendering the next strip above or below as a threshold is crossed. Movies and web
 * viewers sit in an interactive layer over the strips, and a touch listener decides when enclosing
 * views may take a gesture and, with paging on, snaps scrolling by one visible height.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.bitmap.BitmapDecoderWorkerTask;
import com.allalin.androidreader.bitmap.BitmapPdfWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ScrollableView extends ScrollView {
    /**
     * Default decode options, created in onPostExecute and passed to every region-decoder strip
     * task.
     */
    private BitmapFactory.Options bitmapOptions;
    /**
     * Whole PDF file as bytes, read once in the background and handed to each PDF strip task, so
     * all strips render from the same buffer.
     */
    private byte[] data;
    private int imageHeight;
    private int imageWidth;
    private ImageView imageviewlatest;
    /**
     * Screen height of the remainder strip below the last full strip (pageHeight % SPLIT_HEIGHT);
     * zero means no remainder view is created.
     */
    private double latestVerticalHeight;
    private int pageHeight;
    private int pageWidth;
    /**
     * Size of PDF page 0; it stays null when the PDF could not be read, and onPostExecute then
     * builds no strips.
     */
    private PointF pt;
    /**
     * Source-pixel height of the remainder strip, imageHeight % IMAGE_SPLIT_HEIGHT.
     */
    private double latestVerticalImageHeight;
    public ScrollableInteractiveContainer interactiveContainer;
    private BitmapRegionDecoder bitmapDecoder;
    private ScrollableBackgroundContainer backgroundContainer;
    private Scrollable s;
    private TwixlReaderAndroidActivity mActivity;
    /**
     * Loader task; onCancelled compares against this field to tell whether it is still the current
     * loader.
     */
    private AsyncTask<Void, Void, String> asyncBitmapTask;
    /**
     * Number of full strips; incremented once more after the remainder view is added, so from then
     * on it also counts that view, which is not in images.
     */
    private int totalItems;
    /**
     * Source-image pixels that correspond to one SPLIT_HEIGHT strip on screen, used for
     * region-decoder rectangles.
     */
    private int IMAGE_SPLIT_HEIGHT;
    /**
     * Scroll offsets bounding the window: scrolling up past lowImageY or down past highImageY
     * shifts the window by one strip.
     */
    private int lowImageY;
    private int highImageY;
    /**
     * Parallel to imagesRendered: index i is the i-th full strip from the top. A flag is set
     * before its render starts and never cleared, so each strip is requested at most once.
     */
    private List<ImageView> images = new ArrayList();
    private List<Boolean> imagesRendered = new ArrayList();
    /**
     * Slot labels 1 to 3 that rotate as the window moves; they choose the branch in
     * onScrollChanged but not which strip gets rendered.
     */
    private int lowImage = 1;
    private int highImage = 1;
    /**
     * One-based strip numbers at the top and bottom of the three-strip window.
     */
    private int lowImagePosition = 1;
    private int highImagePosition = 1;
    /**
     * On-screen strip height, e.g. a screen height of 1200 gives (int)(1200 * 2.0 / 3.0) = 800.
     */
    private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);
    /**
     * Highest value highImagePosition may reach; equal to the number of full strips.
     */
    private int maxImagePosition;
    private Handler mHandler = new Handler();
    /**
     * Passed unchanged to every PDF strip task; nothing in this class changes it from 0.
     */
    private double opacity = 0;
    private boolean pdfBased = false;
    /**
     * Current paging target as a scroll offset; starts at the scaled content y and moves by one
     * scaled height per accepted swipe.
     */
    private int pagingPos1;
    /**
     * Vertical drag distance above which a move counts as a vertical swipe; taken from the
     * overfling distance.
     */
    private int mTouchSlop;
    private float mLastTouchX;
    private float mLastTouchY;
    private boolean hitBorderTop;
    private boolean hitBorderBottom;
    private ScrollView scrollview;

    public ScrollableView(Context activity, Scrollable scrollable) {
        super(activity);
        TMLog.ed(ScrollableView.class, "scrollableView");

        this.s = scrollable;

        // The suffix test is case-sensitive and decides both how the loader reads the file and
        // which worker task renders the strips.
        if (s.getFile().endsWith(".pdf")) {
            pdfBased = true;
        }

        // The context must be a TwixlReaderAndroidActivity, otherwise this cast throws
        // ClassCastException.
        this.mActivity = (TwixlReaderAndroidActivity) activity;

        /* Setup paging: from the initial content offset, where the page puts the view */
        pagingPos1 = (int) (s.getContentY() * ReaderApplication.scale);
        mTouchSlop = ViewConfiguration.get(activity).getScaledOverflingDistance();
        // The view starts at its top, so dragging down at the start can hand the gesture to the
        // parent.
        hitBorderTop = true;
        hitBorderBottom = false;

        this.backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        // Movies and web viewers go into this layer; it is stacked over backgroundContainer, which
        // receives the strips.
        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        interactiveContainer.setTag("default");


        asyncBitmapTask = new AsyncTask<Void, Void, String>() {

            // Runs off the main thread and only reads file data and dimensions; all strip
            // rendering starts later from onPostExecute.
            protected String doInBackground(Void... params) {
                String f = s.getFile();
                int w = s.getScaledContentW();
                int h = s.getScaledContentH();
                // Path of the downloaded file at the scaled content size; the non-PDF,
                // non-magazine branch below looks it up again using the unscaled content size.
                File outputFile = FileLocator.getPathForUrl(f, ReaderApplication.readeractivity, 0, w, h, true);
                try {
                    if (pdfBased) {
                        if (ReaderApplication.appType == Publication.Type.magazine) {
                            String assetFile = new String("magazine/" + f);
                            InputStream is = ReaderApplication.readeractivity.getResources().getAssets().open(assetFile);
                            // The buffer is sized from available(); when it reports zero, nothing
                            // is loaded, pt stays null and onPostExecute stops early.
                            int size = is.available();
                            if (size > 0) {
                                data = new byte[size];
                                is.read(data);
                                is.close();
                                TMLog.i(ScrollableView.class, "Rendering PDF file: <assets>/" + assetFile);
                                PDFDocument doc = new PDFDocument(data, data.length, "");
                                // Only page 0's size is needed here; the document is released
                                // right away because strip tasks receive the raw bytes, not this
                                // document.
                                pt = doc.getPageSize(0);

                                if (!doc.wasReleased()) {
                                    TMLog.i(ScrollableView.class, "Releasing PDF file:");
                                    doc.release();
                                }
                            }
                        } else if (outputFile.exists()) {
                            // When the downloaded file does not exist, neither branch runs, pt
                            // stays null and the task still returns "OK".
                            data = FileUtils.readFileToByteArray(outputFile);
                            String filePath = outputFile.toString();
                            TMLog.i(ScrollableView.class, "Rendering PDF file: " + filePath);
                            PDFDocument doc = new PDFDocument(data, data.length, "");
                            pt = doc.getPageSize(0);

                            if (!doc.wasReleased()) {
                                TMLog.i(ScrollableView.class, "Releasing PDF file:");
                                doc.release();
                            }
                        }
                    } else {
                        if (ReaderApplication.appType == Publication.Type.magazine) {
                            AssetManager assets = ReaderApplication.getAppContext().getAssets();
                            // Opened as shareable; the decoder is kept in a field and reused by
                            // every strip task until cleanUp or cancellation recycles it.
                            bitmapDecoder = BitmapRegionDecoder.newInstance(assets.open("magazine/" + s.getFile()), true);
                        } else {
                            outputFile = FileLocator.getPathForUrl(s.getFile(), ReaderApplication.readeractivity, 0, (int) s.getContentW(), (int) s.getContentH(), true);
                            bitmapDecoder = BitmapRegionDecoder.newInstance(outputFile.toString(), true);
                        }
                    }
                } catch (Exception e) {
                    // onPostExecute never reads the returned string; it relies on pt or
                    // bitmapDecoder being null instead.
                    TMLog.e(ScrollableView.class, "Failed to read: <assets>/" + f, e);
                    return "NOK";
                }

                return "OK";
            }

            protected void onCancelled(String result) {
                // A later render's task may already hold a new decoder in the field.
                if (bitmapDecoder != null && asyncBitmapTask == this) {
                    bitmapDecoder.recycle();
                }
            }

            // Runs on the main thread, so it can create and attach the strip views.
            protected void onPostExecute(String result) {
                pageWidth = s.getScaledContentW();
                pageHeight = s.getScaledContentH();

                if (pdfBased) {
                    if (pt == null) return;

                    imageWidth = (int) pt.x;
                    imageHeight = (int) pt.y;
                } else {
                    if (bitmapDecoder == null) return;

                    /* Determine region */
                    imageWidth = bitmapDecoder.getWidth();
                    imageHeight = bitmapDecoder.getHeight();
                }

                // Maps strip height to source pixels proportionally, e.g. imageHeight 1500,
                // SPLIT_HEIGHT 800, pageHeight 3000 gives 1500 * 800 / 3000 = 400.
                IMAGE_SPLIT_HEIGHT = (imageHeight * SPLIT_HEIGHT) / pageHeight;

                /* Setup image options */
                bitmapOptions = new BitmapFactory.Options();

                /* Determine segments needed */
                totalItems = pageHeight / SPLIT_HEIGHT;
                // Integer division counts only full strips, e.g. 3000 / 800 = 3; the leftover 600
                // pixels become the remainder view.
                for (int i = 0; i < totalItems; i++) {
                    ImageView imageView = new ImageView(mActivity);
                    imageView.setLayerType(View.LAYER_TYPE_NONE, null);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Each strip is full page width and SPLIT_HEIGHT tall, placed by a top margin
                    // of SPLIT_HEIGHT times its index.
                    RelativeLayout.LayoutParams imageViewlp = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    int spacing = SPLIT_HEIGHT * i;
                    imageViewlp.setMargins(0, spacing, 0, 0);
                    imageView.setLayoutParams(imageViewlp);
                    backgroundContainer.addView(imageView);
                    images.add(imageView);
                    imagesRendered.add(Boolean.FALSE);
                }
                // With the numbers above: 3000 % 800 = 600 screen pixels and 1500 % 400 = 300
                // source pixels, matching the same 2:1 scale.
                latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
                latestVerticalImageHeight = imageHeight % IMAGE_SPLIT_HEIGHT;

                // The window never advances past the last full strip; the remainder view is
                // rendered up front below instead.
                maxImagePosition = totalItems; // Not -1, because latest height may be <> SPLIT_HEIGHT
                // The initial window starts at strip 1, and scrolling past highImageY (one strip
                // down) triggers the first shift.
                lowImageY = 0;
                highImageY = SPLIT_HEIGHT;

                /* Preload */
                if (totalItems > 0) {
                    // Up to three strips are rendered up front, each flagged first so
                    // onScrollChanged will not request it again.
                    imagesRendered.set(0, true);
                    if (pdfBased) {
                        // PDF tasks get the full page size, then the strip's x and y offset on the
                        // page, then the strip's width and height.
                        new BitmapPdfWorkerTask(images.get(0), data, opacity).execute(pageWidth, pageHeight, 0, 0, pageWidth, SPLIT_HEIGHT);
                    } else {
                        // Decoder rectangles end one pixel short of the next strip, e.g. strip 0
                        // with a 400-pixel split covers source rows 0 to 399.
                        new BitmapDecoderWorkerTask(images.get(0), bitmapDecoder, bitmapOptions).execute(0, 0, imageWidth - 1, IMAGE_SPLIT_HEIGHT - 1);
                    }
                }

                if (totalItems > 1) {
                    imagesRendered.set(1, true);
                    if (pdfBased) {
                        new BitmapPdfWorkerTask(images.get(1), data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
                    } else {
                        new BitmapDecoderWorkerTask(images.get(1), bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT, imageWidth - 1, 2 * IMAGE_SPLIT_HEIGHT - 1);
                    }
                    // The window's bottom now sits at strip 2, so the next downward shift requests
                    // images index 2.
                    highImage = 2;
                    highImagePosition = 2;
                }

                if (totalItems > 2) {
                    imagesRendered.set(2, true);
                    if (pdfBased) {
                        new BitmapPdfWorkerTask(images.get(2), data, opacity).execute(pageWidth, pageHeight, 0, 2 * SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
                    } else {
                        new BitmapDecoderWorkerTask(images.get(2), bitmapDecoder, bitmapOptions).execute(0, 2 * IMAGE_SPLIT_HEIGHT, imageWidth - 1, 3 * IMAGE_SPLIT_HEIGHT - 1);
                    }
                    highImage = 3;
                    highImagePosition = 3;
                }

                /* Latest (rest) height */
                if (latestVerticalHeight > 0) {
                    imageviewlatest = new ImageView(mActivity);
                    if (pdfBased) {
                        // The remainder strip starts at totalItems * SPLIT_HEIGHT, e.g. 3 * 800 =
                        // 2400, and is 600 pixels tall.
                        new BitmapPdfWorkerTask(imageviewlatest, data, opacity).execute(pageWidth, pageHeight, 0, totalItems * SPLIT_HEIGHT, pageWidth, (int) latestVerticalHeight);
                    } else {
                        new BitmapDecoderWorkerTask(imageviewlatest, bitmapDecoder, bitmapOptions).execute(0, totalItems * IMAGE_SPLIT_HEIGHT, imageWidth - 1, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight) - 1);
                    }
                    imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams imageViewlplatest = new RelativeLayout.LayoutParams(pageWidth, (int) latestVerticalHeight);
                    imageViewlplatest.setMargins(0, totalItems * SPLIT_HEIGHT, 0, 0);
                    imageviewlatest.setLayoutParams(imageViewlplatest);
                    backgroundContainer.addView(imageviewlatest);

                    // The remainder view is rendered immediately and is not in images, so later
                    // window moves never touch it.
                    totalItems++;
                }
            }
        };
        // Strips are added to backgroundContainer whenever the task completes; the containers
        // below are attached without waiting for it.
        asyncBitmapTask.execute();

        setVerticalScrollBarEnabled(scrollable.isShowScrollbars());
        setHorizontalScrollBarEnabled(scrollable.isShowScrollbars());

            /* First add the content */
        RelativeLayout.LayoutParams layoutp = new RelativeLayout.LayoutParams(scrollable.getScaledContentW(), scrollable.getScaledContentH());
        RelativeLayout container = new RelativeLayout(mActivity);
        container.addView(backgroundContainer, layoutp);
        container.addView(interactiveContainer, layoutp);
        addView(container, layoutp);

            /* Sets the scroller */
        this.setLayoutParams(layoutp);
        float fullScale = s.getFullVisibleScale();
        this.scrollview = mActivity.getScrollView(ReaderApplication.currentArticle);

            /* After layouted */
        checkScrollableContent(mActivity, s, interactiveContainer, fullScale);

        /* Tap listener */
        class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                TMLog.ed(getClass(), "onDown");
                // Asks the view three levels up to stop intercepting, so this view keeps the
                // gesture until the touch listener releases it.
                ScrollableView.this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");

                // Adding getScrollY turns the touch point into content coordinates, so buttons in
                // the interactive layer are hit-tested where they were laid out.
                boolean buttonTapped = mActivity.tapCheckScrollable(s, interactiveContainer, (int) e.getX(), (int) e.getY() + ScrollableView.this.getScrollY());
                if (!buttonTapped) {
                    // Converts the tap to page coordinates by adding the global offset and the
                    // scrollable's scaled position on the page.
                    mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + s.getX() * ReaderApplication.scale, ReaderApplication.offsetY + e.getY() + s.getY() * ReaderApplication.scale);
                }
                return super.onSingleTapConfirmed(e);
            }
        }
        final GestureDetector scrollableTapgestureDetector = new GestureDetector(mActivity, new GestureListener());

        /* OnTouchListener for paging */
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                float x = ev.getX();
                float y = ev.getY();

                // Both distances are measured from the ACTION_DOWN point stored below, so they
                // grow over the whole gesture.
                int yDiff = (int) Math.abs((y - mLastTouchY));
                int xDiff = (int) Math.abs((x - mLastTouchX));

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mLastTouchX = ev.getX();
                        mLastTouchY = ev.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        // Moving sideways more than a third of the visible width lets the ancestor
                        // intercept again, so horizontal swipes can leave this view.
                        if (xDiff > s.getScaledW() / 3) {
                            // Horizontal swiping
                            ScrollableView.this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        if (yDiff > mTouchSlop) {
                            // Vertical swiping
                            if (hitBorderTop && y - mLastTouchY > 0) {
                                // User wants to go upwards, while being on top, so allow interception
                                ScrollableView.this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            } else if (hitBorderBottom && y - mLastTouchY < 0) {
                                // User wants to go downwards, while being on bottom, so allow interception
                                ScrollableView.this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP: {
                        /* regular scrolling or paging */
                        if (s.isEnablePaging()) {
                            if (yDiff > mTouchSlop) {
                                if (y - mLastTouchY < 0) { // going DOWN
                                    if (yDiff < s.getScaledH() / 2) {
                                        // Go back, has not been scrolled through enough
                                        scrollSmooth(0, pagingPos1);
                                    } else {
                                        // Go forward
                                        pagingPos1 = pagingPos1 + s.getScaledH();
                                        scrollSmooth(0, pagingPos1);
                                    }
                                } else if (y - mLastTouchY > 0) { // going UP
                                    if (yDiff < s.getScaledH() / 2) {
                                        // Go back, has not been scrolled through enough
                                        scrollSmooth(0, pagingPos1);
                                    } else {
                                        // Go forward
                                        pagingPos1 = pagingPos1 - s.getScaledH();
                                        scrollSmooth(0, pagingPos1);
                                    }
                                }
                            }
                        }
                    }
                }

                // onDown returns true, so the detector claims the initial down event and this
                // listener keeps receiving the gesture.
                return scrollableTapgestureDetector.onTouchEvent(ev);
            }
        });
    }

    /**
     * Relies on the movie areas added by checkScrollableContent in the constructor, since autoplay
     * looks them up by tag.
     */
    public void runAutoPlay() {
        float scale = s.getFullVisibleScale();
        runScrollableAutoPlay(mActivity, s, interactiveContainer, scale);
    }

    public void stopAutoPlay() {

    }

    /**
     * Posting defers the smooth scroll to a later pass of the main loop, after the current touch
     * event has been handled.
     */
    private void scrollSmooth(final int xx, final int yy) {
        TMLog.ed(getClass(), "scrollBy");
        mHandler.post(new Runnable() {
            public void run() {
                smoothScrollTo(xx, yy);
            }
        });
    }

    /**
     * Adds the movie areas and webviewers
     */
    private void checkScrollableContent(TwixlReaderAndroidActivity mActivity, Scrollable scrollable, RelativeLayout isf, float scale) {
        TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");

        /* Loop movies */
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            Movie movie = scrollable.getMovies().get(i);
            MovieArea movieArea = new MovieArea(getContext(), movie, MovieArea.MovieLayoutType.SCROLLABLE);
            // The "movie" plus id tag is the key that runScrollableAutoPlay and
            // stopMovieBecauseSoundStarted use to find each area.
            movieArea.setTag("movie" + movie.getId());
            isf.addView(movieArea);
        }

        /* Loop webviews */
        for (int i = 0; i < scrollable.getWebviewers().size(); i++) {
            Webviewer webviewer = scrollable.getWebviewers().get(i);
            addWebViewer(mActivity, isf, webviewer);
        }
    }

    private void runScrollableAutoPlay(TwixlReaderAndroidActivity mActivity, Scrollable scrollable, RelativeLayout isf, float scale) {
        TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");

        // Set once something starts; a started movie makes the sound loop skip, so at most one
        // movie or sound autoplays.
        String autoplayed = null;

        /* Loop movies */
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            if (autoplayed == null) {
                Movie movie = scrollable.getMovies().get(i);
                if (movie.isAutoplay()) {
                    MovieArea movieArea = (MovieArea) isf.findViewWithTag("movie" + movie.getId());
                    // Only the first movie flagged for autoplay, in list order, is started.
                    movieArea.startMovie(false);

                    /* Break out of loop */
                    autoplayed = "movie";
                    break;
                }
            }
        }

        /* Start sounds */
        /* Only 1 autoplay sound is played */
        for (int i = 0; i < scrollable.getSounds().size(); i++) {
            if (autoplayed == null) {
                Sound sound = scrollable.getSounds().get(i);
                if (sound.isAuto()) {
                    // The delay is truncated to an int before it is passed on.
                    UISound.createAudio(mActivity, sound, (int)sound.getDelay());

                    /* Break out of loop */
                    autoplayed = "sound";
                    break;
                }
            }
        }
    }

    /**
     * Stops every movie whose id differs from movieId, so the movie with that id keeps playing.
     */
    public void stopMovieBecauseSoundStarted(int movieId) {
        /* Loop movies */
        for (int i = 0; i < s.getMovies().size(); i++) {
            Movie movie = s.getMovies().get(i);
            if (movie.getId() != movieId) {
                MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + movie.getId());
                movieArea.stopMovie();
            }
        }
    }

    private void addWebViewer(TwixlReaderAndroidActivity mActivity, RelativeLayout isf, Webviewer webviewer) {
        TMLog.ed(ScrollableView.class, "addWebViewer");

        // Model coordinates are scaled and rounded, e.g. x 100.4 at scale 2 gives 200.8, rounded
        // to 201.
        int wX = (int) Math.round(webviewer.getX() * ReaderApplication.scale);
        int wY = (int) Math.round(webviewer.getY() * ReaderApplication.scale);
        int w = (int) Math.round(webviewer.getW() * ReaderApplication.scale);
        int h = (int) Math.round(webviewer.getH() * ReaderApplication.scale);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(w, h);
        rp.setMargins(wX, wY, 0, 0);/// LEFT, TOP, RIGHT, BOTTOM

        UIWebview webView = new UIWebview(mActivity, webviewer, isf, mActivity.mCustomViewContainer);
        isf.addView(webView.getLayout(), rp);

        // Reports the viewer's URL to the activity as an "assetLoad" message once the viewer is
        // attached.
        mActivity.sendMessageBack("assetLoad", webviewer.getUrl());
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        /* Verify top and bottom */
        if (t <= 0) {
            // Top border reached
            hitBorderTop = true;

            mLastTouchY = t;
        } else if (t >= s.getScaledContentH() - s.getScaledH()) {
            // Bottom border reached
            hitBorderBottom = true;

            mLastTouchY = t;
        } else {
            // Neither bottom nor top reached
            hitBorderTop = false;
            hitBorderBottom = false;
        }

        // An unchanged offset (t equal to oldt) falls into the downward branch.
        if ((t - oldt) < 0) {
            // Scrolling up (top)
            if (lowImagePosition > 1 && t < lowImageY) {
                if (highImage == 1) {
                    // Add low, this image is not rendered
                    if (!imagesRendered.get(lowImagePosition - 2)) {
                        imagesRendered.set(lowImagePosition - 2, true);
                        ImageView imageView = images.get(lowImagePosition - 2);
                        if (pdfBased) {
                            new BitmapPdfWorkerTask(imageView, data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
                        } else {
                            new BitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
                        }
                    }
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY = lowImageY - SPLIT_HEIGHT;
                    highImageY = highImageY - SPLIT_HEIGHT;
                } else if (highImage == 2) {
                    // Add low, this image is not rendered
                    if (!imagesRendered.get(lowImagePosition - 2)) {
                        imagesRendered.set(lowImagePosition - 2, true);
                        ImageView imageView = images.get(lowImagePosition - 2);
                        if (pdfBased) {
                            new BitmapPdfWorkerTask(imageView, data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
                        } else {
                            new BitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
                        }
                    }
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY = lowImageY - SPLIT_HEIGHT;
                    highImageY = highImageY - SPLIT_HEIGHT;
                } else if (highImage == 3) {
                    // Add low, this image is not rendered
                    if (!imagesRendered.get(lowImagePosition - 2)) {
                        imagesRendered.set(lowImagePosition - 2, true);
                        ImageView imageView = images.get(lowImagePosition - 2);
                        if (pdfBased) {
                            new BitmapPdfWorkerTask(imageView, data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
                        } else {
                            new BitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
                        }
                    }
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY = lowImageY - SPLIT_HEIGHT;
                    highImageY = highImageY - SPLIT_HEIGHT;
                }
            }
        } else {
            // Scrolling down (bottom)
            if (maxImagePosition > highImagePosition && t > highImageY) {

                if (lowImage == 1) {
                    // Add high, this image is not rendered
                    if (!imagesRendered.get(highImagePosition)) {
                        imagesRendered.set(highImagePosition, true);
                        ImageView ImageView2 = images.get(highImagePosition);
                        if (pdfBased) {
                            new BitmapPdfWorkerTask(ImageView2, data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (highImagePosition), pageWidth, SPLIT_HEIGHT);
                        } else {
                            new BitmapDecoderWorkerTask(ImageView2, bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1);
                        }
                    }
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY = lowImageY + SPLIT_HEIGHT;
                    highImageY = highImageY + SPLIT_HEIGHT;
                } else if (lowImage == 2) {
                    // Add high, this image is not rendered
                    if (!imagesRendered.get(highImagePosition)) {
                        imagesRendered.set(highImagePosition, true);
                        ImageView ImageView2 = images.get(highImagePosition);
                        if (pdfBased) {
                            new BitmapPdfWorkerTask(ImageView2, data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (highImagePosition), pageWidth, SPLIT_HEIGHT);
                        } else {
                            new BitmapDecoderWorkerTask(ImageView2, bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1);
                        }
                    }
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY = lowImageY + SPLIT_HEIGHT;
                    highImageY = highImageY + SPLIT_HEIGHT;
                } else if (lowImage == 3) {
                    // Add high, this image is not rendered
                    if (!imagesRendered.get(highImagePosition)) {
                        imagesRendered.set(highImagePosition, true);
                        ImageView ImageView2 = images.get(highImagePosition);
                        if (pdfBased) {
                            new BitmapPdfWorkerTask(ImageView2, data, opacity).execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (highImagePosition), pageWidth, SPLIT_HEIGHT);
                        } else {
                            new BitmapDecoderWorkerTask(ImageView2, bitmapDecoder, bitmapOptions).execute(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1);
                        }
                    }
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY = lowImageY + SPLIT_HEIGHT;
                    highImageY = highImageY + SPLIT_HEIGHT;
                }
            }
        }
    }

    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        // Posted, so the jump happens after pending layout has run and the content has its final
        // height.
        post(new Runnable() {
            public void run() {
                fullScroll(FOCUS_UP);
            }
        });
    }

    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        post(new Runnable() {
            public void run() {
                fullScroll(FOCUS_DOWN);
            }
        });
    }

    /**
     * Clears the strip bitmaps, cancels the loader task, recycles the decoder and cleans up the
     * interactive layer; strips rendered earlier are cleared, not re-requested.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup");
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) != null) images.get(i).setImageBitmap(null);
        }

        if (imageviewlatest != null) {
            imageviewlatest.setImageBitmap(null);
        }

        if (asyncBitmapTask != null) {
            // Cancelling an unfinished loader makes its onCancelled recycle the decoder when it is
            // still the current task; a finished task is not affected.
            asyncBitmapTask.cancel(true);
        }
        if (bitmapDecoder != null) {
            bitmapDecoder.recycle();
        }

        if (interactiveContainer != null) {
            interactiveContainer.cleanup();
        }

        // Detaching the touch listener stops paging and tap handling for any events delivered
        // after cleanup.
        setOnTouchListener(null);
        // Only requests a garbage collection; the runtime decides whether and when one runs.
        System.gc();
    }
}
