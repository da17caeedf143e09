/*
 * Builds a horizontally scrolling page element from a Scrollable model. It has a background layer
 * that shows an image or the first page of a PDF, and an interactive layer on top that holds the
 * element's movies and webviewers. The constructor creates both containers, starts loading the
 * background off the UI thread, sizes everything to the scaled content size and wires up touch
 * handling. Loaded backgrounds are posted back to the UI thread, either as one ImageView or as a
 * grid of tiles built by superglue. Autoplay media start only when runAutoPlay is called, and
 * cleanUp cancels pending PDF work and detaches the views.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ScrollableHorizontalView extends HorizontalScrollView {

    //outlets
    private TwixlReaderAndroidActivity mActivity;
    /**
     * Lower layer. It receives the background ImageView or tiles once loading finishes, and
     * cleanUp walks it to drop bitmaps.
     */
    private ScrollableBackgroundContainer backgroundContainer;
    /**
     * Upper layer, added after the background so it draws on top. It holds movies and webviewers
     * and is the layer searched by tag when movies are started or stopped.
     */
    public ScrollableInteractiveContainer interactiveContainer;

    // properties
    private Scrollable scrollable;
    /**
     * Created with the constructing thread's Looper; scrollSmooth posts its scroll through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Set only for PDF backgrounds, so that cleanUp can cancel the render if the view is torn down
     * first.
     */
    private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;

    /**
     * Y of the most recent ACTION_DOWN; each later event measures its vertical travel from here,
     * not from the previous move.
     */
    private float mLastTouchY;
    /**
     * Threshold in pixels taken from the device's scaled overfling distance; a vertical drag
     * beyond four times this value hands the gesture back to the parent.
     */
    private int mTouchSlop;

    /**
     * Requires context to be a TwixlReaderAndroidActivity, since the cast throws otherwise.
     * Content loading starts before layout, but its results reach backgroundContainer only later
     * through runOnUiThread, so both containers must exist before addContentToScrollable is
     * called.
     */
    public ScrollableHorizontalView(Context context, Scrollable scrollable) {
        super(context);
        TMLog.ed(ScrollableHorizontalView.class, "scrollableView");

        this.scrollable = scrollable;
        mActivity = (TwixlReaderAndroidActivity) context;

        mTouchSlop = ViewConfiguration.get(context).getScaledOverflingDistance();

        // Create Layouts
        backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        // The tag lets findViewWithTag locate this container.
        interactiveContainer.setTag("default");

        // Add Content
        addContentToScrollable();

        // Enable / Disable scrollbars
        setVerticalScrollBarEnabled(this.scrollable.isShowScrollbars());
        setHorizontalScrollBarEnabled(this.scrollable.isShowScrollbars());

        // Set sizes and position
        RelativeLayout Scrollableview = new RelativeLayout(mActivity);
        // A single params object of the scaled content size is shared by both layers, their
        // wrapper and this view, so all four get the same width and height. The two layers overlap
        // at the top-left corner.
        RelativeLayout.LayoutParams Scrollableviewlp = new RelativeLayout.LayoutParams(scrollable.getScaledContentW(), scrollable.getScaledContentH());
        Scrollableview.addView(backgroundContainer, Scrollableviewlp);
        Scrollableview.addView(interactiveContainer, Scrollableviewlp);

        addView(Scrollableview, Scrollableviewlp);
        setLayoutParams(Scrollableviewlp);

        // Calculate final scale for all elements within this scrollable (scale background, interaction, webviewers & movies)
        final float scrollableAll = scrollable.getFullVisibleScale();

        // Run content checks
        checkScrollableContent(mActivity, scrollable, interactiveContainer, scrollableAll);

        //Tap The Scrollable
        class GestureListener  extends GestureDetector.SimpleOnGestureListener {

            /**
             * Its true result becomes the touch listener's return value for ACTION_DOWN, marking
             * the down event as consumed.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                TMLog.ed(getClass(), "onDown");

                // Make sure the parent will not get the touch action
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);

                return true;
            }

            /**
             * Fires only after the detector rules out a double tap. The point first goes to
             * tapCheckScrollable in content space, touch plus scroll offset, so x=50 with
             * scrollX=400 becomes 450. If that returns false, tapCheck gets page space instead:
             * offset plus touch plus the scrollable's origin times scale. For example, 20 + 50 +
             * 100 × 1.5 gives 220, with no scroll offset added.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");

                //calculate touched X
                if (!mActivity.tapCheckScrollable(scrollable, interactiveContainer, (int) e.getX() + getScrollX(), (int) e.getY() + getScrollY())) {
                    mActivity.tapCheck(ReaderApplication.offsetX+e.getX()+(scrollable.getX()*ReaderApplication.scale), ReaderApplication.offsetY+e.getY()+(scrollable.getY()*ReaderApplication.scale));
                }


                return super.onSingleTapConfirmed(e);
            }

        }
        final GestureDetector gd = new GestureDetector(mActivity, new GestureListener());

        // Let the parent take over on large vertical drags
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Computed against the last ACTION_DOWN, so on a move it is the total vertical
                // travel of the current gesture.
                int deltaY = (int) Math.abs(e.getY() - mLastTouchY);


                switch (e.getAction()) {

                    // Get the current Y
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchY = e.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Example: with a slop of 12 px, vertical travel beyond 48 px lets the
                        // ancestor intercept again and take over the rest of the gesture.
                        if (deltaY > (mTouchSlop * 4)) {
                            //Make sure parent can/will get the touch event
                            getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        break;

                }

                // When the detector returns false, as it does for moves with the default onScroll,
                // the listener reports the event as not consumed, so HorizontalScrollView's own
                // onTouchEvent still handles it.
                return gd.onTouchEvent(e);
            }
        });


    }

    /**
     * Picks the loader by file name. Names ending in lower-case .pdf render page 0 in an
     * AsyncTask; anything else is decoded as an image on a plain Thread. Both build a bitmap at
     * the scaled content size, then choose between a single ImageView and tiles. On any failure
     * nothing is added and the background stays empty.
     */
    private void addContentToScrollable() {
        TMLog.ed(ScrollableZoomView.class, "addContentToScrollable");

        // PDF
        if (scrollable.getFile().endsWith(".pdf")) {

            // The AsyncTask keeps rendering off the UI thread and hands its result to
            // onPostExecute; the reference is stored so cleanUp can cancel it.
            asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    final String filename = scrollable.getFile();
                    int maxWidth = scrollable.getScaledContentW();
                    int maxHeight = scrollable.getScaledContentH();

                    // Local path of the PDF
                    File thumbnail = FileLocator.getPathForUrl(filename, ReaderApplication.readeractivity, 0, maxWidth, maxHeight, false);

                    Bitmap bitmap = null;
                    try {
                        // Magazine builds read the PDF from the assets folder magazine/ instead of
                        // the cache.
                        if (ReaderApplication.appType == Publication.Type.magazine) {
                            String path = new String("magazine/" + filename);
                            InputStream stream = ReaderApplication.readeractivity.getResources().getAssets().open(path);

                            // The whole asset is read into one buffer sized by available(); a size
                            // of zero skips rendering and leaves bitmap null.
                            int size = stream.available();
                            if (size > 0) {
                                byte[] buffer = new byte[size];
                                stream.read(buffer);
                                stream.close();


                                TMLog.i(ScrollableZoomView.class, "Rendering PDF file: " + "<assets>/" + path);

                                // ARGB_8888 uses four bytes per pixel, so a 2000 by 3000 content
                                // area needs about 24 MB before any tiling.
                                bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

                                PDFDocument document = new PDFDocument(buffer, size, "");
                                // Draws page 0 to fill the whole bitmap; the document is released
                                // right afterwards, so only the bitmap outlives this block.
                                document.drawPage(0, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0.0);
                                if (!document.wasReleased()) {
                                    TMLog.i(ScrollableZoomView.class, "Releasing PDF file: " + "<assets>/" + path);
                                    document.release();
                                }
                            }

                        } else {
                            if (thumbnail.exists()) {
                                byte[] buffer = FileUtils.readFileToByteArray(thumbnail);

                                TMLog.i(ScrollableZoomView.class, "Rendering PDF file: " + thumbnail.toString());

                                bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

                                PDFDocument document = new PDFDocument(buffer, buffer.length, "");
                                document.drawPage(0, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0.0);
                                if (!document.wasReleased()) {
                                    TMLog.i(ScrollableZoomView.class, "Releasing PDF file: " + thumbnail.toString());
                                    document.release();
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a missing asset or file, is only logged; the
                        // resulting null bitmap makes onPostExecute add nothing.
                        TMLog.e(ScrollableZoomView.class, "Failed to read: " + "<assets>/" + filename, e);
                    }

                    return bitmap;
                }

                // Runs on the UI thread after doInBackground; a null bitmap means there is no
                // background.
                @Override
                protected void onPostExecute(Bitmap bitmap) {

                    // Put final image into background
                    if (bitmap != null) {

                        // Calculate final scale for all elements within this scrollable (scale background, interaction, webviewers & movies)
                        final float scrollableAll = scrollable.getFullVisibleScale();

                        final int maxSize = 2048;
                        final int width = scrollable.getScaledContentW();
                        final int height = scrollable.getScaledContentH();
                        // A single ImageView is used when both sides are at most 2048 px. For
                        // example, 1500 by 2500 exceeds the limit on height and is tiled by
                        // superglue instead.
                        if (width <= maxSize && height <= maxSize) {

                            // Tiny size? Load directly
                            final RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(width, height);
                            lp_ivBackground.setMargins(0, 0, 0, 0);

                            final ImageView ivbackground = new ImageView(mActivity);
                            ivbackground.setLayerType(View.LAYER_TYPE_NONE, null);
                            ivbackground.setImageBitmap(bitmap);
                            mActivity.runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    backgroundContainer.addView(ivbackground, lp_ivBackground);
                                }
                            }));

                        } else {

                            // Set size and position
                            RelativeLayout.LayoutParams lptest = new RelativeLayout.LayoutParams(width, height);
                            lptest.setMargins(0, 0, 0, 0); //left,top,right,bottom
                            final RelativeLayout imageholder = new RelativeLayout(mActivity);
                            imageholder.setLayoutParams(lptest);

                            // Slice the bitmap into smaller pieces
                            final ArrayList<View> bigviews = superglue(mActivity, bitmap, scrollable, scrollableAll);
                            mActivity.runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < bigviews.size(); i++) {
                                        backgroundContainer.addView(bigviews.get(i));
                                    }
                                }
                            }));

                        }

                    }




                }
            }.execute();

            // JPEG, JPG, PNG
        } else {

            // ** Use a separate thread to load the background **
            Thread backgroundAsyncTask = new Thread() {

                // Runs on a worker thread, so every view it creates is attached to
                // backgroundContainer through runOnUiThread.
                @Override
                public void run() {

                    // Calculate final scale for all elements within this scrollable (scale background, interaction, webviewers & movies)
                    final float scrollableAll = scrollable.getFullVisibleScale();

                    // Load the image
                    Bitmap source = null;
                    try {
                        InputStream str = null;

                        if (ReaderApplication.appType == Publication.Type.magazine) {

                            String path = new String("magazine/" + scrollable.getFile());
                            str = ReaderApplication.getAppContext().getAssets().open(path);

                        } else {

                            // **From cache**
                            final File imageFromCache = FileLocator.getPathForUrl(scrollable.getFile(), mActivity, 0, (int) scrollable.getContentW(), (int) scrollable.getContentH(), true);
                            str = new FileInputStream(imageFromCache);
                        }

                        // Options
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        options.inMutable = true;

                        try {
                            source = BitmapFactory.decodeStream(str, null, options);
                        } finally {
                            // Closed in finally so the stream is released even when decoding
                            // throws.
                            str.close();
                        }

                    } catch (IOException e) {
                        TMLog.e(getClass(), e);
                    }

                    // decodeStream returns null for data it cannot decode, and an IOException also
                    // leaves source null; in either case no background is added.
                    if (source == null) {
                        return;
                    }

                    // Re-scale the image to the size of the canvas element
                    final int maxSize = 2048;
                    final int width = scrollable.getScaledContentW();
                    final int height = scrollable.getScaledContentH();

                    //Create Bitmap for current resolution
                    source = Bitmap.createScaledBitmap(source, width, height, true);

                    if (width <= maxSize && height <= maxSize) {

                        // Tiny size? Load directly
                        final RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(width, height);
                        lp_ivBackground.setMargins(0, 0, 0, 0);

                        final ImageView ivbackground = new ImageView(mActivity);
                        ivbackground.setLayerType(View.LAYER_TYPE_NONE, null);
                        ivbackground.setImageBitmap(source);
                        mActivity.runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                backgroundContainer.addView(ivbackground, lp_ivBackground);
                            }
                        }));

                    } else {

                        // Set size and position
                        RelativeLayout.LayoutParams lptest = new RelativeLayout.LayoutParams(width, height);
                        lptest.setMargins(0, 0, 0, 0); //left,top,right,bottom
                        final RelativeLayout imageholder = new RelativeLayout(mActivity);
                        imageholder.setLayoutParams(lptest);

                        // Slice the bitmap into smaller pieces
                        final ArrayList<View> bigviews = superglue(mActivity, source, scrollable, scrollableAll);
                        mActivity.runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < bigviews.size(); i++) {
                                    backgroundContainer.addView(bigviews.get(i));
                                }
                            }
                        }));

                    }


                }
            };
            backgroundAsyncTask.start();

        }


    }

    /**
     * Cuts source into a grid of 1000 px tiles derived from the scaled content size, with the last
     * row and column taking the remainder. It returns one ImageView per tile, positioned by
     * margins scaled by sc. Example: width 2500 and height 1000 give 3 columns (remainder 500) and
     * 1 full row, with tiles 1000, 1000 and 500 wide. With sc 0.5, the third tile sits at left
     * 1000 and measures 250 by 500.
     */
    private ArrayList<View> superglue(TwixlReaderAndroidActivity activity, Bitmap source, Scrollable androidscrollable, final float sc) {
        TMLog.ed(ScrollableZoomView.class, "superglue");

        final int ptoCut = 1000; //slice the picture in smaller pieces

        int lastTileWidth = (androidscrollable.getScaledContentW() % ptoCut);
        int lastTileHeight = (androidscrollable.getScaledContentH() % ptoCut);

        int amountofptosX;
        // When the size divides evenly the remainder is 0, so no extra partial tile is added and
        // the last tile gets the full 1000 px.
        if (lastTileWidth == 0) {
            amountofptosX = (androidscrollable.getScaledContentW() / ptoCut); //not add 1 if devides perfectly
            lastTileWidth = ptoCut;
        } else {
            amountofptosX = (androidscrollable.getScaledContentW() / ptoCut) + 1; //add 1 for the one whats not filled
        }

        int amountofptosY;
        if (lastTileHeight == 0) {
            amountofptosY = (androidscrollable.getScaledContentH() / ptoCut); //not add 1 if devides perfectly
            lastTileHeight = ptoCut;
        } else {
            amountofptosY = (androidscrollable.getScaledContentH() / ptoCut) + 1;
        }

        // Create -> Put -> Cut
        Bitmap[][] cutbitmap = new Bitmap[amountofptosX][amountofptosY];
        for (int ix = 0; ix < amountofptosX; ix++) { //widht PTO -1 (because we start with 0) -> WIDTH

            for (int iy = 0; iy < amountofptosY; iy++) { //height PTO -1 (because also here we start with 0)

                // The last column uses lastTileWidth and the last row uses lastTileHeight; the
                // corner tile needs both.
                if (ix == (amountofptosX - 1) && iy == (amountofptosY - 1)) {  //final of both // plus -1 cause we start counting with 0
                    cutbitmap[ix][iy] = Bitmap.createBitmap(source, ix * ptoCut, iy * ptoCut, lastTileWidth, lastTileHeight);

                } else if (ix == (amountofptosX - 1)) {   //final on X // plus -1 cause we start counting with 0

                    cutbitmap[ix][iy] = Bitmap.createBitmap(source, ix * ptoCut, iy * ptoCut, lastTileWidth, ptoCut);

                } else if (iy == (amountofptosY - 1)) { // final on Y // plus -1 cause we start counting with 0

                    cutbitmap[ix][iy] = Bitmap.createBitmap(source, ix * ptoCut, iy * ptoCut, ptoCut, lastTileHeight);

                } else {

                    cutbitmap[ix][iy] = Bitmap.createBitmap(source, ix * ptoCut, iy * ptoCut, ptoCut, ptoCut);
                }

            }

        }


        //go screendensity
        ArrayList<View> totalarray = new ArrayList<View>();
        //Add to a arraylist
        for (int i = 0; i < amountofptosX; i++) { //X LEFT to RIGHT
            for (int n = 0; n < amountofptosY; n++) {//Y TOP TO DOWN
                if (cutbitmap[i][n] != null) {
                    ImageView physio = new ImageView(activity);
                    physio.setLayerType(View.LAYER_TYPE_NONE, null);
                    physio.setImageBitmap(cutbitmap[i][n]);
                    // Size and position both scale by sc, so the tiles keep their relative layout.
                    // A tile's left edge is column × 1000 × sc and its size is its pixel size ×
                    // sc, each rounded.
                    RelativeLayout.LayoutParams lp_ivPhysio = new RelativeLayout.LayoutParams(Math.round(cutbitmap[i][n].getWidth() * sc), Math.round(cutbitmap[i][n].getHeight() * sc));
                    lp_ivPhysio.setMargins(Math.round((i * ptoCut) * sc), Math.round((n * ptoCut) * sc), 0, 0); //left,top,right,bottom
                    physio.setLayoutParams(lp_ivPhysio);
                    totalarray.add(physio);
                }

            }
        }

        return totalarray;

    }

    /**
     * Starts autoplay media among views the constructor already added; the constructor itself does
     * not call this.
     */
    public void runAutoPlay() {

        // Calculate final scale for all elements within this scrollable (scale background, interaction, webviewers & movies)
        final float scrollableAll = scrollable.getFullVisibleScale();

        // Run AutoPlay check
        runScrollableAutoPlay(mActivity, scrollable, interactiveContainer, scrollableAll);
    }

    public void stopAutoPlay() {
        // Nothing to stop
    }

    private void scrollSmooth(final int x, final int y) {
        TMLog.ed(getClass(), "scrollBy");

        // Post the scroll to the handler
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ScrollableHorizontalView.this.smoothScrollTo(x, y);
            }
        });
    }

    /**
     * Adds one MovieArea per movie, tagged "movie" plus its id, and one webviewer per Webviewer.
     * runScrollableAutoPlay and stopMovieBecauseSoundStarted find movies again by that tag, and
     * findViewWithTag returns only the first view carrying a given tag.
     */
    private void checkScrollableContent(final TwixlReaderAndroidActivity activity, final Scrollable scrollable, final RelativeLayout layer, final float sc) {
        TMLog.ed(ScrollableHorizontalView.class, "checkScrollableAutoplay");

        //Add all Movies
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            Movie thismovie = scrollable.getMovies().get(i);
            MovieArea aaMovie = new MovieArea(getContext(), thismovie, MovieArea.MovieLayoutType.SCROLLABLE);
            aaMovie.setTag("movie" + thismovie.getId());
            layer.addView(aaMovie);
        }

        //Add all Webviewers
        for (int i = 0; i < scrollable.getWebviewers().size(); i++) {
            addWebViewer(activity, layer, scrollable.getWebviewers().get(i));
        }

    }

    /**
     * Starts at most one item: the first autoplay movie or, if no movie autoplays, the first
     * autoplay sound. The found flag skips all later iterations, so with movies A (no), B (yes), C
     * (yes) and an autoplay sound, only B starts.
     */
    private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout layer, float sc) {
        TMLog.ed(ScrollableHorizontalView.class, "checkScrollableAutoplay");

        boolean found = false;

        //Movies
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            if (found)
                continue;

            Movie thismovie = scrollable.getMovies().get(i);
            if (thismovie.isAutoplay()) {

                // start the Movie (find it)
                MovieArea aaMovie = (MovieArea) layer.findViewWithTag("movie" + thismovie.getId());
                // Relies on the tag set in checkScrollableContent; the movie must be inside this
                // layer for the lookup to find it.
                aaMovie.startMovie(false);

                found = true;

            }
        }

        //Sounds
        for (int i = 0; i < scrollable.getSounds().size(); i++) {
            if (found)
                continue;

            Sound thissound = scrollable.getSounds().get(i);
            if (thissound.isAuto()) {

                // start the Sound (use delay)
                UISound.createAudio(activity, thissound, (int) thissound.getDelay());
                found = true;

            }
        }

    }

    /**
     * Stops every movie in this scrollable whose id differs from movieid; an id that matches none
     * of them stops them all. Each lookup relies on the "movie" plus id tag set in
     * checkScrollableContent.
     */
    public void stopMovieBecauseSoundStarted(int movieid) {

        int exceptWithID = movieid;

        //Movies
        for (int i = 0; i < scrollable.getMovies().size(); i++) {

            Movie thismovie = scrollable.getMovies().get(i);
            if (thismovie.getId() != exceptWithID) {

                // stop the movie
                MovieArea aaMovie = (MovieArea) interactiveContainer.findViewWithTag("movie" + thismovie.getId());
                aaMovie.stopMovie();

            }

        }

    }
    
    /**
     * Scales the webviewer's frame by ReaderApplication.scale and rounds it; with scale 1.5, x 100
     * and w 301 give left 150 and width 452. The UIWebview's layout goes into the given layer,
     * then the activity is sent an assetLoad message with the URL.
     */
    private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout layer, Webviewer webviewer) {
        TMLog.ed(ScrollableHorizontalView.class, "addWebViewer");

        // Scale the webviewer frame
        int left = (int) Math.round(ReaderApplication.scale * webviewer.getX());
        int top = (int) Math.round(ReaderApplication.scale * webviewer.getY());
        int width = (int) Math.round(ReaderApplication.scale * webviewer.getW());
        int height = (int) Math.round(ReaderApplication.scale * webviewer.getH());

        // set layout parameters
        RelativeLayout.LayoutParams lp_wv = new RelativeLayout.LayoutParams(width, height);
        lp_wv.setMargins(left, top, 0, 0);

        // Add webview to the layer
        layer.addView(new UIWebview(activity, webviewer, layer, activity.mCustomViewContainer).getLayout(), lp_wv);
        activity.sendMessageBack("assetLoad", webviewer.getUrl());

    }

    // Method for scrollcontent, scroll to top of the scrollable
    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        // Posted to the view's message queue, so the scroll runs on the UI thread after work
        // already queued there.
        post(new Runnable() {
            @Override
            public void run() {
                ScrollableHorizontalView.this.fullScroll(View.FOCUS_UP);
            }
        });
    }

    // Method for scrollcontent, scroll to bottom of the scrollable
    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        post(new Runnable() {
            @Override
            public void run() {
                ScrollableHorizontalView.this.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    // Destroy ---
    public void cleanUp() {
        // Cancels a running PDF render and clears the bitmaps of ImageViews nested inside
        // RelativeLayout children of backgroundContainer. It then detaches all children and the
        // touch listener.
        TMLog.ed(getClass(), "cleanup");

        // Stop processing -> PDF
        if (scrollable.getFile().endsWith(".pdf")) {
            if (asyncBitmapTask != null) {
                // cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips
                // onPostExecute, so no PDF background is added after this point.
                asyncBitmapTask.cancel(true);
                asyncBitmapTask = null;
            }
        }

        // Release image bitmaps held in the backgroundcontainer
        for (int i = 0; i < backgroundContainer.getChildCount(); i++) {
            View v1 = backgroundContainer.getChildAt(i);
            if (v1 instanceof RelativeLayout) {

                RelativeLayout rl = (RelativeLayout) v1;
                for (int r = 0; r < rl.getChildCount(); r++) {
                    View v2 = rl.getChildAt(r);

                    if (v2 instanceof ImageView) {
                        ((ImageView) v2).setImageBitmap(null);
                    }
                }
            }
        }

        // Detaches the wrapper that holds both containers; interactiveContainer's own cleanup is
        // not called from here.
        removeAllViews();
        removeAllViewsInLayout();
        setOnTouchListener(null);
        System.gc();
    }

}
