/*
 * A `ViewPager` of articles where swiping can be switched off, plus jump methods that move by the
 * shared `ReaderApplication.currentArticle` index. Article count comes from the linked activity,
 * so `linkActivity` must be called before next or last. Jumps swap in an instant scroller and then
 * restore the normal speed.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class TMViewPager extends ViewPager
{
    /**
     * Defaults to false, so swiping stays off until `setPagingEnabled(true)` is called.
     */
    private boolean enabled;
    private TwixlReaderAndroidActivity activity;

    public TMViewPager( Context context )
    {
        super( context );
    }

    public TMViewPager( Context context,AttributeSet attrs )
    {
        super( context,attrs );
    }

    /**
     * Touch events are only handled when paging is enabled
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        TMLog.ed(getClass(), "onTouchEvent");
        TMLog.ed(getClass(), "Action:" + event.getAction());
        // When disabled, returning false leaves the touch unconsumed and the pager does not move.
        if ( this.enabled ) {
            return super.onTouchEvent( event );
        }

        return false;
    }

    /**
     * Link view to activity
     * @param activity
     */
    public void linkActivity(TwixlReaderAndroidActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        TMLog.ed(getClass(), "onInterceptTouchEvent");

        // Only allow swiping to switch between pages when paging is enabled
        try {
            // An exception thrown by the base intercept is caught and the event is not
            // intercepted.
            if (this.enabled) {
                return super.onInterceptTouchEvent(event);
            }
        } catch (Exception e) {
        }

        return false;
    }


    /**
     * Enable or disable swipe
     * @param enabled
     */
    public void setPagingEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }


    public void next()
    {
        TMLog.ed(getClass(), "next");
        // With 5 articles and current index 4, nothing happens; the last valid index is 4.
        if(ReaderApplication.currentArticle < getTotalItems() - 1)
            setActiveItem( ReaderApplication.currentArticle + 1);
    }

    public void previous()
    {
        TMLog.ed(getClass(), "previous");
        if(ReaderApplication.currentArticle != 0)
            setActiveItem( ReaderApplication.currentArticle - 1);
    }

    public void first()
    {
        TMLog.ed(getClass(), "first");
        if(ReaderApplication.currentArticle != 0)
            setActiveItem(0);
    }

    public void last()
    {
        TMLog.ed(getClass(), "last");
        if(ReaderApplication.currentArticle != getTotalItems() - 1)
            setActiveItem( getTotalItems() - 1);
    }

    private void setActiveItem(int item)
    {
        TMLog.ed(getClass(), "setActiveItem");
        // Installs a zero-duration scroller so the jump is instant, then sets the duration to 250
        // ms so later swipes animate normally.
        ViewPagerScroller scroller = new ViewPagerScroller(getContext());
        scroller.setInstantSpeed(this);
        setCurrentItem( item );
        scroller.setDefaultSpeed(this);
    }

    /**
     * Throws if `linkActivity` has not been called, because `activity` is still null.
     */
    private int getTotalItems()
    {
        return activity.getTotalItems();
    }
}
