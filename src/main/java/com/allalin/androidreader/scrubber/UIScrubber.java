/*
 * Shows a horizontal strip of article thumbnails that slides up from the bottom and follows the
 * reader's current page. setScrubberItems must run first: it keeps the full article list, whose
 * indices are page numbers, and a filtered list of articles flagged to appear, and builds the
 * adapter over the filtered list. pageChanged maps a page to the nearest shown article at or
 * before it, then scrolls to it and highlights it. A tapped thumbnail comes back through
 * articleSelected, which maps it back to a page and asks the activity to go there. Showing the
 * strip starts a timer that hides it again; each touch restarts the timer.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Properties;

import java.util.ArrayList;

public class UIScrubber extends RecyclerView implements UIScrubberAdapter.ScrubberClickListener {

    /**
     * Never reassigned here. pageChanged skips scrolling when visibleIndexForPage returns this
     * value, which happens when no shown article lies at or before the page.
     */
    private int CURRENT_ACTIVE_INDEX = -1;

    private LinearLayoutManager layoutManager;
    private UIScrubberAdapter adapter;

    private int scrubberHeight;
    private boolean isVisible;

    private int ANIMATION_DURATION = 250;

    private ArrayList<Article> allArticles = new ArrayList<>();
    private ArrayList<Article> visibleArticles = new ArrayList<>();

    private TwixlReaderAndroidActivity activity;

    /**
     * Auto-hide delay in milliseconds, because it is passed to postDelayed.
     */
    private int scrubberTimout = Properties.DEFAULT_SCRUBBER_TIMEOUT;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * hideScrubber runs on that thread.
     */
    private Handler autoHideHandler = new Handler();

    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideScrubber();
        }
    };

    public UIScrubber(Context context) {
        super(context);
        this.init(context);
    }

    public UIScrubber(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init(context);
    }

    public UIScrubber(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.init(context);
    }

    private void init(Context context) {
        TMLog.ed(getClass(), "init");

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        this.setLayoutManager(layoutManager);

        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        this.setItemAnimator(defaultItemAnimator);

        scrubberHeight = context.getResources().getDimensionPixelSize(R.dimen.scrubberHeight);
    }

    public void setScrubberItems(TwixlReaderAndroidActivity activity, ArrayList<Article> items) {
        TMLog.ed(getClass(), "setScrubberItems");

        this.activity = activity;

        // Built before the fields are replaced, so the adapter and the fields get the same
        // filtered list.
        ArrayList<Article> visibleArticles = new ArrayList<>();
        for (Article item : items) {
            if (item.isShowInScrubber())
                visibleArticles.add(item);
        }

        // Stored as given, not copied, so its indices must keep matching page numbers for
        // visibleIndexForPage and articleSelected.
        this.allArticles = items;
        this.visibleArticles = visibleArticles;

        // Each call builds a new adapter, and this view becomes its click listener.
        adapter = new UIScrubberAdapter(activity, visibleArticles, this);
        this.setAdapter(this.adapter);
    }

    public void pageChanged(int newPageNumber) {
        TMLog.ed(getClass(), "pageChanged");

        // Page changes that arrive before setScrubberItems are ignored.
        if (adapter == null)
            return;

        int visibleIndex = visibleIndexForPage(newPageNumber);
        if (visibleIndex != CURRENT_ACTIVE_INDEX)
            scrollToScrubberItem(visibleIndex);
    }

    private void scrollToScrubberItem(int visibleIndex) {
        TMLog.ed(getClass(), "scrollToScrubberItem");

        // Scrolls to one item before the target and clamps at 0, so the active thumbnail sits
        // second from the left. Index 5 puts item 4 at the left edge, and index 0 stays at 0.
        int to = visibleIndex - 1;
        to = to > 0 ? to : 0;
        layoutManager.scrollToPositionWithOffset(to, 0);
        adapter.setActiveIndex(visibleIndex);
        // Rebinds every cell so each greyscale filter matches the new active index.
        adapter.notifyDataSetChanged();
    }

    private int visibleIndexForPage(int pageNumber) {
        TMLog.ed(getClass(), "visibleIndexForPage");

        Article currentArticle;
        // Walks back from the page to the nearest shown article. If only articles 0 and 3 are
        // shown, page 4 finds article 3, which is visible index 1. pageNumber must be below
        // allArticles.size() or get throws.
        for (int i = pageNumber; i >= 0; i--) {
            currentArticle = allArticles.get(i);
            if (currentArticle.isShowInScrubber()) {
                return visibleArticles.indexOf(currentArticle);
            }
        }

        return CURRENT_ACTIVE_INDEX;
    }

    @Override
    public void articleSelected(int index) {
        TMLog.ed(getClass(), "articleSelected");

        scrollToScrubberItem(index);
        // index is the adapter position, so it addresses visibleArticles. indexOf turns it back
        // into a page number in allArticles.
        Article selectedArticle = visibleArticles.get(index);
        int articlePageNumber = allArticles.indexOf(selectedArticle);
        activity.doArticleAndPageLink(articlePageNumber, 0, true);
    }

    public void toggleScrubber() {
        TMLog.ed(getClass(), "toggleScrubber");

        TMLog.i(getClass(), "Toggle " + isVisible);
        // isVisible starts false, so the first toggle shows the strip.
        if (isVisible) {
            hideScrubber();
        } else
            showScrubber();
    }

    public void showScrubber() {
        TMLog.ed(getClass(), "showScrubber");

        isVisible = true;
        doAnimation(false);
        resetAutoHideHandler();
    }

    public void hideScrubber() {
        TMLog.ed(getClass(), "hideScrubber");

        isVisible = false;
        doAnimation(true);
        // Cancels any pending hide. When the timer itself calls this, there is nothing left to
        // remove.
        removeAutoHideCallback();
    }

    private void doAnimation(final boolean hide) {
        TMLog.ed(getClass(), "doAnimation");

        Animation animation = getAnimation(hide);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Makes the view visible at the start so a strip that was GONE can be drawn while
                // it slides in.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation moves only the drawing, so a hidden strip is set to GONE at
                // the end to stop it from taking space and touches.
                setVisibility(hide ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(animation);
    }

    private Animation getAnimation(boolean hide) {
        TMLog.ed(getClass(), "getAnimation");

        if (hide) {
            // Hiding slides down by the strip's own height. Showing starts that far down and ends
            // in place.
            return new TranslateAnimation(0, 0, 0, scrubberHeight);
        } else
            return new TranslateAnimation(0, 0, scrubberHeight, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TMLog.ed(getClass(), "onTouchEvent");

        // Any touch restarts the countdown. The event still goes to RecyclerView so scrolling and
        // clicks keep working.
        resetAutoHideHandler();
        return super.onTouchEvent(event);
    }

    private void resetAutoHideHandler() {
        TMLog.ed(getClass(), "resetAutoHideHandler");

        // Removes the old callback before posting so that only one hide is ever pending.
        removeAutoHideCallback();
        autoHideHandler.postDelayed(autoHideRunnable, scrubberTimout);
    }

    private void removeAutoHideCallback() {
        TMLog.ed(getClass(), "removeAutoHideCallback");

        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    public void setTimeout(Double timeout) {
        TMLog.ed(getClass(), "setTimeout");
        // Rounds to whole milliseconds, so 2500.6 becomes 2501. A null timeout throws when it is
        // unboxed.
        this.scrubberTimout = (int) Math.round(timeout);
    }
}
