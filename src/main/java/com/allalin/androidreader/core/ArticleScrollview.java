/*
 * Shows an article's pages as a vertical stack of screen-high slots inside a ScrollView and moves
 * between them one page at a time. init builds a thumbnail ImageView, a PageImageView and a
 * PageInteractiveContent for each page, all in one RelativeLayout, and index i of the three lists
 * belongs to page i. activeItem is the current page and its scroll offset is activeItem *
 * itemHeight. next, previous, gotoPage, first and last change activeItem, render the target page,
 * and on load snap to it and release pages no longer next to it. A touch swipe changes activeItem
 * and smooth-scrolls, after which onScrollChanged reports the change through the page-changed
 * listener, which is this view itself unless replaced.
 */
package com.allalin.androidreader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * The view is its own gesture, touch and page-change listener, all wired in the constructor.
 */
public class ArticleScrollview extends ScrollView implements GestureDetector.OnGestureListener, View.OnTouchListener, TwixlPageChangedListener {

    private TwixlReaderAndroidActivity activity;
    public boolean mScrollEnabled;

    /**
     * Divisor of itemHeight giving the drag distance that turns a page: with 1920 px pages, 1920 /
     * 15 = 128 px.
     */
    private int SWIPE_PAGE_ON_FACTOR = 15;

    /**
     * The last valid page index is maxItem - 1, which next and last rely on.
     */
    private int maxItem = 0;              // should be = pages.size()
    private int activeItem = 0;
    /**
     * Page shown before a gotoPage, first or last jump; their load callbacks use it to release
     * that page and its neighbours.
     */
    private int previousActiveItem = 0;
    /**
     * Raw screen Y of the first MOVE of a drag, compared with later MOVE and UP positions to get
     * the direction and length of the drag.
     */
    private float prevScrollY = 0;
    /**
     * True until the first MOVE of a gesture records prevScrollY; reset on UP and whenever the
     * gesture detector consumes an event.
     */
    private boolean start = true;

    /**
     * Every scroll target is activeItem * itemHeight, so this must equal the height of one page
     * slot built in init.
     */
    private int itemHeight = 0;           // height of active item, should equal screen height in snapToActiveItem();

    // PAGE FIELDS
    private ArrayList<PageImageView> pageImageViews = new ArrayList<>();
    private ArrayList<ImageView> pageThumbImageViews = new ArrayList<>();

    private ArrayList<PageInteractiveContent> pageInteractiveContents = new ArrayList<>();
    private ArrayList<Page> articlePages = new ArrayList<>();
    /**
     * Set once the neighbour above or below the current page has been pre-rendered, so that
     * repeated MOVE events render it only once; cleared on every page change.
     */
    private boolean previousPageRendered = false;
    private boolean nextPageRendered = false;

    // =============
    // PAGE TYPES
    // =============
    public String DEFAULT_PAGE_TYPE = "default";    // normal page
    // =============

    // =============
    // controls
    // =============
    private GestureDetector gestureDetector;

    // scroll to correct position once layout has happened
    private int desiredScrollY = -1;
    /**
     * Applies desiredScrollY on the next layout; created and registered at most once per view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener gol;
    
    // listener
    TwixlPageChangedListener pageChangedListener;


    //==============
    // MAIN METHODS
    //==============

    public ArticleScrollview(TwixlReaderAndroidActivity context, int articleIndex, ArrayList<Page> pages, double articleHeight, boolean enableScroller) {
        super(context);
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
        setSmoothScrollingEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        maxItem = pages.size();
        itemHeight = (int)articleHeight;

        gestureDetector = new GestureDetector(context, this);

        setOnTouchListener(this);

        // A single-page article always gets scrolling enabled; with more pages the publication
        // setting decides.
        if (pages.size() > 1) {
            this.mScrollEnabled = enableScroller;
        } else {
            this.mScrollEnabled = true;
        }

        this.activity = context;

        this.articlePages = pages;
        this.articleIndex = articleIndex;
        // Page changes from swipes come back to onPageChanged in this class unless another
        // listener is set later.
        setPageChangedListener(this);

        // init needs activity, articlePages and articleIndex, so it runs after they are assigned.
        init();
    }

    private int articleIndex;

    /**
     * Scroller Initilalization
     */
     public void init() {
         TMLog.ed(getClass(), "init");
        int w = ReaderApplication.width;
        int h = ReaderApplication.height;

        this.setTag(articleIndex);

        pagesContainerLayout = new RelativeLayout(activity);
        // One screen wide and pages × screen height tall: 5 pages on a 1920 px screen give a 9600
        // px container.
        pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(w, articlePages.size() * h));
        pagesContainerLayout.setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0));

        // Taken before the loop so the first page's views have a BELOW anchor that no sibling
        // carries, which places them at the top of the container.
        int prevImageViewId = ViewUtil.getNextViewId();
        int prevInteractiveViewId = ViewUtil.getNextViewId();

        for (int i = 0; i < articlePages.size(); i++) {

            ImageView pageThumbImageView = new ImageView(this.activity);

            if (ReaderApplication.readeractivity.properties != null) {
                String bgcolor = ReaderApplication.readeractivity.properties.getScrollerBackground();
                pageThumbImageView.setBackgroundColor(Util.getColorFromStringWithOpacity(bgcolor, 1.0));
            }

            // ================
            // pages
            // ================
            PageImageView pageImageView = new PageImageView(activity, articlePages.get(i));
            pageImageView.setLayerType(View.LAYER_TYPE_NONE, null); 
            int thisImageViewId = ViewUtil.getNextViewId();
            int thisInteractiveViewId = ViewUtil.getNextViewId();
            pageImageView.setId(thisImageViewId);
            // The tag holds the page index.
            pageImageView.setTag(i);

            // ==============
            // layouts
            // ==============
            int offsetX = (int) Math.round(ReaderApplication.offsetX);
            int offsetY = (int) Math.round(ReaderApplication.offsetY);
            // Page size inside its slot: a 1080 × 1920 screen with offsets 20 and 40 gives 1040 ×
            // 1840, centred by equal margins.
            int pageW = w - (offsetX * 2);
            int pageH = h - (offsetY * 2);

            // PAGE THUMB LAYOUTS
            RelativeLayout.LayoutParams pageThumbImageViewParams = new RelativeLayout.LayoutParams(pageW, pageH);
            // Each slot sits below the previous page's image view. The top margin, bottom margin
            // and height add up to h, so page i starts at i * h, which matches the snap offsets.
            pageThumbImageViewParams.addRule(RelativeLayout.BELOW, prevImageViewId);
            pageThumbImageViewParams.setMargins(offsetX, offsetY, offsetX, offsetY);
            pageThumbImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pageThumbImageViews.add(pageThumbImageView);
            pageThumbImageView.setLayoutParams(pageThumbImageViewParams);
            pagesContainerLayout.addView(pageThumbImageView, pageThumbImageViewParams);

            // PAGE LAYOUTS
            pageImageViews.add(pageImageView);
            // Shares the thumbnail's params and is added after it, so it is drawn over the
            // thumbnail in the same place.
            pageImageView.setLayoutParams(pageThumbImageViewParams);
            pagesContainerLayout.addView(pageImageView, pageThumbImageViewParams);

            // ================
            //  interactive container
            // ================
            PageInteractiveContent interactiveView = new PageInteractiveContent(this.activity, articlePages.get(i), articleIndex, i);
            interactiveView.setId(thisInteractiveViewId);

            // random color, computed but not applied
            int alpha = 255;
            Random rand = new Random();
            int R = rand.nextInt(256);
            int G = rand.nextInt(256);
            int B = rand.nextInt(256);
            Color.argb(alpha, R, G, B);

            interactiveView.setTag(DEFAULT_PAGE_TYPE);

            // INTERACTIVE CONTENT LAYOUTS
            pageInteractiveContents.add(interactiveView);

            RelativeLayout.LayoutParams interactiveViewParams = new RelativeLayout.LayoutParams(pageW, pageH);
            interactiveViewParams.setMargins(offsetX, offsetY, offsetX, offsetY);
            // Interactive views chain below each other with the same size and margins, so each one
            // overlays its own page. Because they are added last in each slot, they are drawn on
            // top.
            interactiveViewParams.addRule(RelativeLayout.BELOW, prevInteractiveViewId);
            interactiveViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            interactiveView.setLayoutParams(interactiveViewParams);
            pagesContainerLayout.addView(interactiveView, interactiveViewParams);

			// Advance the anchors so the next page's views stack under this page.
			prevImageViewId = thisImageViewId;
            prevInteractiveViewId = thisInteractiveViewId;
        }
        // The container is the ScrollView's only child.
        this.addView(pagesContainerLayout);
    }

    @Override
    public void onPageChanged(int newPage) {
        // Reached from scrollFinished after a swipe lands on a new page. History gets the article
        // index and the 1-based page: article 3, index 0 gives "3/1". The new page is rendered,
        // and both neighbours, which may have been pre-rendered during the drag, are released;
        // out-of-range indexes are ignored by cleanUp.
        TMLog.ed(getClass(), "onPageChanged");
        this.activity.stopCurrentAudio();
        this.activity.startAutoPlay(false);

        String aoString = articleIndex + "/" + String.valueOf(newPage + 1);
        activity.addHistory(aoString);
        this.renderPage(newPage, null);
        this.cleanUp(newPage - 1);
        this.cleanUp(newPage + 1);
        nextPageRendered = false;
        previousPageRendered = false;

        ReaderApplication.readeractivity.sendMessageBack("go_to_page", null);
    }

    
    /**
     * activeItem must be a valid page index here, since there is no bounds check.
     */
    public RelativeLayout getCurrentInteractiveContainer(){
        return pageInteractiveContents.get(activeItem);
    }

    /**
     * preRender page
     */
    public void renderPage(int pageIdx, PageImageView.ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "renderPage");
        // Out-of-range indexes are ignored, so callers can pass activeItem ± 1 freely.
        if (pageIdx < 0 || pageIdx >= pageImageViews.size()) {
            return;
        }
        // page image
        PageImageView pageImageView = pageImageViews.get(pageIdx);
        if (pageImageView != null){

            // for PDF pages, show the thumbnail first
            Page page = articlePages.get(pageIdx);
            if (page.getFull().endsWith(".pdf")) {
                int pdfPage = Integer.parseInt(page.getNumber());
                // The thumbnail name comes from the full file name: "a_full.pdf" with page number
                // 4 gives "a_thumb4.jpg". It is shown only if that file already exists, before the
                // full page renders. A non-numeric page number makes parseInt throw.
                String thumbfile = page.getFull().replace("_full.pdf", "_thumb" + pdfPage + ".jpg");
                File thumbpath = FileLocator.getPathForUrl(thumbfile, ReaderApplication.readeractivity, 1, 1, 1, false);
                if (thumbpath.exists()) {
                    Bitmap thumb = BitmapFactory.decodeFile(thumbpath.getAbsolutePath());
                    pageThumbImageViews.get(pageIdx).setImageBitmap(thumb);
                }
            }

            // render the actual page
            pageImageView.render(articleLoadingListener);
        }

        // render interactive content
        PageInteractiveContent subview = pageInteractiveContents.get(pageIdx);
        // The interactive layer is rendered only once until cleanUp; the loading listener goes
        // only to the page image view.
        if (!subview.contentLoaded) {
            subview.render();
        }

    }

    /**
     * Start autoplay on the current page
     *
     */
    public void runAutoPlay(boolean isNext) {
        if (activeItem >= 0 && activeItem < pageInteractiveContents.size()) {
            pageInteractiveContents.get(activeItem).runAutoPlay(isNext);
        }
    }

   
    /**
     * Jumps without animation and leaves busyScrolling unset, so no page-changed callback follows.
     * ScrollView clamps scrollTo to its child's laid-out height, so before layout getScrollY falls
     * short of the target. The target is then kept in desiredScrollY and applied on the next
     * global layout.
     */
    public void movetoPage(int newPage) {
        activeItem = newPage;
        TMLog.ed(getClass(), "movetoPage");
        int end = activeItem * itemHeight;
        nextPageRendered = false;
        previousPageRendered = false;
        scrollTo(0, end);     

        desiredScrollY = -1;
        if (getScrollY() != end) {
            desiredScrollY = end;

            // register the listener only once
            if (gol == null) {
                gol = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // -1 means no pending target, so later layouts just reapply the current
                        // offset.
                        int tm = (desiredScrollY == -1 ? getScrollY() : desiredScrollY);
                        desiredScrollY = -1;
                        scrollTo(0, tm);
                    }
                };
                getViewTreeObserver().addOnGlobalLayoutListener(gol);
            }
        }
    }

    /**
     * Go to specific page
     */
    public void gotoPage(int inItem, boolean addHistory) {
        // A jump to the current page does nothing. Audio stops and history is recorded only when
        // addHistory is set.
        TMLog.ed(getClass(), "gotoPage");
        if (inItem == activeItem) {
            return;
        }
        activity.stopCurrentAudio();
        previousActiveItem = activeItem;
        activeItem = inItem;
        // render article with loading listener
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            @Override
            public void articleLoaded() {
                // article loaded
                snapToActiveItem(false);
                activity.startAutoPlay(false);
                // After the load, only pages more than one step from the new page are released.
                // Going from 2 to 6 releases pages 2, 1 and 3; going from 5 to 6 releases only
                // page 4.
                if (previousActiveItem != activeItem && previousActiveItem != activeItem + 1 && previousActiveItem != activeItem - 1) {
                    cleanUp(previousActiveItem);
                }
                if (previousActiveItem - 1 != activeItem && previousActiveItem - 1 != activeItem + 1 && previousActiveItem - 1 != activeItem - 1) {
                    cleanUp(previousActiveItem - 1);
                }
                if (previousActiveItem + 1 != activeItem && previousActiveItem + 1 != activeItem + 1 && previousActiveItem + 1 != activeItem - 1) {
                    cleanUp(previousActiveItem + 1);
                }
                nextPageRendered = false;
                previousPageRendered = false;
            }
        };
        if (addHistory) {
            String aoString = articleIndex + "/" + String.valueOf(activeItem + 1);
            activity.addHistory(aoString);
        }
        renderPage(activeItem, articleLoadingListener);
    }

    
    public void renderPrevious() {
        // Runs at most once per current page during a drag, and only when a previous page exists.
        if (previousPageRendered) {
            return;
        }
        if (activeItem > 0) {
            previousPageRendered = true;
            renderPage(activeItem - 1, null);
        }
    }

    

    public void renderNext() {
        // Same as renderPrevious, for the page below the current one.
        if (nextPageRendered) {
            return;
        }
        if (activeItem < articlePages.size() - 1) {
            nextPageRendered = true;
            renderPage(activeItem + 1, null);
        }
    }

    /**
     * Previous Page
     *
     * @param updateAlbum whether to go to the previous article when on the first page
     */
    public void previous(boolean updateAlbum) {
        // Audio stops even at the boundary. On the first page it can open the previous article at
        // page 0 through the activity, but this view stays where it is.
        TMLog.ed(getClass(), "previous");
        activity.stopCurrentAudio();
        if (activeItem == 0) {
            if (updateAlbum) {
                int ari = ReaderApplication.currentArticle - 1;
                if (ari >= 0) {
                    activity.doArticleAndPageLink(ari, 0, true);
                }
            }
            return;
        }
        activeItem--;
        // render article with loading listener
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            @Override
            public void articleLoaded() {
                // article loaded
                snapToActiveItem(false);
                activity.startAutoPlay(false);

                // The new page is activeItem, so the two pages after it are released: stepping
                // from 4 to 3 releases pages 4 and 5.
                cleanUp(activeItem + 1);
                cleanUp(activeItem + 2);

                nextPageRendered = false;
                previousPageRendered = false;
            }
        };

        String aoString = articleIndex + "/" + String.valueOf(activeItem + 1);
        activity.addHistory(aoString);
        renderPage(activeItem, articleLoadingListener);
    }

    

    /**
     * Next Page
     * 
     * @param updateAlbum whether to go to the next article when on the last page
     */
    public void next(boolean updateAlbum) {
        TMLog.ed(getClass(), "next");
        activity.stopCurrentAudio();
        // On the last page it can open the next article at page 0, but only if one exists by the
        // activity's item count.
        if (activeItem == maxItem - 1) {
            if (updateAlbum) {
                int ari = ReaderApplication.currentArticle + 1;
                if (ari < activity.getTotalItems()) {
                    activity.doArticleAndPageLink(ari, 0, true);
                }
            }
            return;
        }
        activeItem++;
        // render article with loading listener
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            @Override
            public void articleLoaded() {
                // article loaded
                snapToActiveItem(false);
                activity.startAutoPlay(false);
                // Stepping from 3 to 4 releases pages 3 and 2, which keeps only the new page and
                // the page after it.
                cleanUp(activeItem - 1);
                cleanUp(activeItem - 2);
                nextPageRendered = false;
                previousPageRendered = false;
            }
        };
        String aoString = articleIndex + "/" + String.valueOf(activeItem + 1);
        activity.addHistory(aoString);
        renderPage(activeItem, articleLoadingListener);
    }

    
    /**
     * Go to first page
     */
    public void first() {
        // Unlike next, previous and gotoPage, this neither stops audio nor records history.
        TMLog.ed(getClass(), "first");
        previousActiveItem = activeItem;
        activeItem = 0;
        // render article with loading listener
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            @Override
            public void articleLoaded() {
                // article loaded
                snapToActiveItem(false);
                activity.startAutoPlay(false);
                // Only pages other than 0 and 1 are released: from 5 it releases pages 5, 4 and 6;
                // from 1 it releases only page 2.
                if (previousActiveItem != activeItem && previousActiveItem != activeItem + 1) {
                    cleanUp(previousActiveItem);
                }
                if (previousActiveItem - 1 != activeItem && previousActiveItem - 1 != activeItem + 1) {
                    cleanUp(previousActiveItem - 1);
                }
                if (previousActiveItem + 1 != activeItem && previousActiveItem + 1 != activeItem + 1) {
                    cleanUp(previousActiveItem + 1);
                }
                nextPageRendered = false;
                previousPageRendered = false;
            }
        };
        renderPage(activeItem, articleLoadingListener);
    }

    /**
     * Go to last page
     */
    public void last() {
        TMLog.ed(getClass(), "last");
        previousActiveItem = activeItem;
        activeItem = maxItem - 1;
        // render article with loading listener
        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {

            @Override
            public void articleLoaded() {
                // article loaded
                snapToActiveItem(false);
                activity.startAutoPlay(false);
                // Keeps the last two pages: with 10 pages, coming from 8 releases only page 7;
                // from 3 it releases pages 3, 2 and 4.
                if (previousActiveItem != activeItem && previousActiveItem != activeItem - 1) {
                    cleanUp(previousActiveItem);
                }
                if (previousActiveItem - 1 != activeItem && previousActiveItem - 1 != activeItem - 1) {
                    cleanUp(previousActiveItem - 1);
                }
                if (previousActiveItem + 1 != activeItem && previousActiveItem + 1 != activeItem - 1) {
                    cleanUp(previousActiveItem + 1);
                }
                nextPageRendered = false;
                previousPageRendered = false;
            }
        };
        renderPage(activeItem, articleLoadingListener);
    }

    /**
     * Scroll To Top
     */
    public void scrollToTop() {
        // Resets the position without rendering, history or the page-changed callback.
        this.scrollTo(0, 0);
        activeItem = 0;
    }

    /**
     * Clean up Article
     */
    public void cleanUp() {
        // Releases every page: thumbnails are cleared, page images reset and interactive layers
        // cleaned, so a later renderPage loads them again.
        TMLog.ed(getClass(), "cleanUP");
        for (ImageView thumb : pageThumbImageViews) {
            thumb.setImageBitmap(null);
        }
        for (PageImageView pageImageView : pageImageViews) {
            pageImageView.reset();
        }

        for (PageInteractiveContent pageInteractiveContent : pageInteractiveContents) {
            pageInteractiveContent.cleanUp();
        }
        nextPageRendered = false;
        previousPageRendered = false;
    }

    /**
     * Cleanout specific page
     */
    private void cleanUp(int pageIdx) {
        // Indexes outside the page range are ignored, which lets callers pass neighbours of the
        // first or last page.
        TMLog.ed(getClass(), "cleanUp");
        if (pageIdx < pageThumbImageViews.size() && pageIdx >= 0 && pageThumbImageViews.get(pageIdx) != null) {
            pageThumbImageViews.get(pageIdx).setImageBitmap(null);
        }
        if (pageIdx < pageImageViews.size() && pageIdx >= 0 && pageImageViews.get(pageIdx) != null) {
            pageImageViews.get(pageIdx).reset();
        }

        if (pageIdx < pageInteractiveContents.size() && pageIdx >= 0 && pageInteractiveContents.get(pageIdx) != null) {
            pageInteractiveContents.get(pageIdx).cleanUp();
        }
    }

    /**
     * Stop Autoplay
     */
    public void stopAutoPlay() {
        // Does nothing when activeItem is out of range.
        if (activeItem < pageInteractiveContents.size() && activeItem >= 0) {
            if (pageInteractiveContents.get(activeItem) != null) {
                pageInteractiveContents.get(activeItem).stopAutoPlay();
            }
        }
    }

    //==============
    // event methods
    //==============

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        TMLog.ed(getClass(), "onTouch");

        // The current page is re-read from ReaderApplication on every event and stored as
        // previousItem, so scrollFinished can tell whether the swipe changed page.
        activeItem = ReaderApplication.getCurrentPagePosition();
        ReaderApplication.previousItem = activeItem;

         // feed event to our own gesture detector for tap events
        if( gestureDetector.onTouchEvent(event) ) {
            start = true;
            return true;
        } else if (!mScrollEnabled) { 
            return true;
        }

        // Unless the UP branch overrides it, this result is returned; false lets the ScrollView's
        // own touch handling follow the finger.
        Boolean retVal = gestureDetector.onTouchEvent(event);
        int y = (int) event.getRawY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            // pre-render the neighbouring page in the scroll direction
            if (start) {
                prevScrollY = y;
                start = false;
            } else {
                // Positive when the finger has moved up, that is toward the next page.
                float distanceScroller = prevScrollY - y;
                if (distanceScroller > 0) {
                    renderNext();
                } else {
                    renderPrevious();
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            break;
        case MotionEvent.ACTION_UP:
            start = true;
            // With itemHeight 1920 the threshold is 128 px: a 200 px upward drag from the first
            // MOVE position turns the page, while 100 px snaps back. Returning true consumes UP,
            // so snapToActiveItem alone sets the final position.
            int swipeLength = this.itemHeight / SWIPE_PAGE_ON_FACTOR;
            if (prevScrollY - y > swipeLength && activeItem < maxItem - 1) {
                activeItem++; 
            } else if (y - prevScrollY > swipeLength && activeItem > 0) {
                activeItem--; 
            }
            snapToActiveItem(true);
            retVal = true;
            break;
        }

        return retVal;
    }

    protected void snapToActiveItem(boolean smooth) {
        // Saves the page in articlemap under the current article. Only the smooth path sets
        // busyScrolling, so only swipes lead on to scrollFinished and onPageChanged; the
        // programmatic navigation methods handle history and release in their own load callbacks.
        TMLog.ed(getClass(), "snapToActiveItem");
        int end = activeItem * itemHeight;
        ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);

        if (smooth) {
            smoothScrollTo(0, end);
            busyScrolling = true;
        } else {
            scrollTo(0, end);
        }
    }

    private boolean busyScrolling;

    /**
     * Fires the listener only when the swipe ended on a page other than the one recorded at touch
     * time.
     */
    private void scrollFinished() {
        TMLog.ed(getClass(), "scrollFinished");
        // a bit ugly, but used whenever the scroll is finished.
        if (activeItem != ReaderApplication.previousItem && pageChangedListener != null) {
            pageChangedListener.onPageChanged(activeItem);
        }
    }

    

    /**
     * These return false, so the detector reports only taps as consumed and leaves drags to
     * onTouch and the ScrollView.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        TMLog.ed(getClass(), "onFling");
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        TMLog.ed(getClass(), "onDown");
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        TMLog.ed(getClass(), "onScroll");
        return false;
    }

    /**
     * Keep track of scrolling
     */
    @Override
    protected void onScrollChanged(int pt, int pl, int opt, int opl) {
        // The second parameter is the new vertical offset. A smooth snap counts as finished when
        // that offset lands on a page boundary: with itemHeight 1920, an offset of 3840 ends the
        // snap on page 2.
        TMLog.ed(getClass(), "onScrollChanged");
        if (pl % itemHeight == 0 && busyScrolling) {
            busyScrolling = false;
            scrollFinished();
        }
    }

    /**
     * Handles a single tap on the screen.
     *
     * This is not handled as part of onTouch since we wish to pass this event further if we are dealing with a child (= interactive) view
     */
    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        TMLog.ed(getClass(), "onSingleTapUp");

        // The page is saved before the activity checks the tap coordinates. Returning true makes
        // the detector report the tap as consumed, so onTouch returns right away.
        ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);

        // let the activity check the tap position
        activity.tapCheck(ev.getX(), ev.getY());

        return true;
    }

    

    /**
     * Replaces the listener set to this view in the constructor.
     */
    public void setPageChangedListener(TwixlPageChangedListener listener) {
        pageChangedListener = listener;
    }

    
    private RelativeLayout pagesContainerLayout;

    @Override
    public void onLongPress(MotionEvent e) {}
    @Override
        public void onShowPress(MotionEvent e) {}
}
