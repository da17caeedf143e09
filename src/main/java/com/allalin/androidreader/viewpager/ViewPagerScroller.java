/*
 * A `Scroller` that ignores the duration it is asked for and always uses its own fixed duration.
 * `setViewPagerSpeed` puts this instance into `ViewPager`'s private `mScroller` field by
 * reflection, so every later page scroll of that pager uses the fixed duration.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {
	/**
	 * Used until `setFixedDuration` replaces it.
	 */
	private int mDuration = 5000;

	public ViewPagerScroller(Context context) {
		super(context);
	}

	public void setFixedDuration(int time) {
		mDuration = time;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		TMLog.ed(getClass(), "startScroll");
		// Ignore received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		TMLog.ed(getClass(), "startScroll fixed");
		// Ignore received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

    public void setInstantSpeed(ViewPager vp) {
        setViewPagerSpeed(0, vp);
    }

    public void setDefaultSpeed(ViewPager vp) {
        setViewPagerSpeed(250, vp); // default speed
    }

    /**
     * Each call replaces the pager's scroller with this instance. If the reflective access fails,
     * the error is logged and the pager keeps its current scroller.
     */
    public void setViewPagerSpeed(int duration, ViewPager vp) {
        TMLog.ed(getClass(), "setViewPagerSpeed");
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            this.setFixedDuration(duration);
            mScroller.set(vp, this);
        } catch (Exception e) {
            TMLog.e(getClass(), "Exception while setting viewpager speed");
        }
    }
}
