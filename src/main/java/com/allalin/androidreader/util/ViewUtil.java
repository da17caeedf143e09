package com.allalin.androidreader.util;

import com.allalin.androidreader.extra.TMLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utilities related to Views
 */
public class ViewUtil {
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int getNextViewId() {
        return generatePreJellyBeanViewId();
    }

    /**
     * Lock-free increment: the loop retries until no other thread has changed the counter between
     * get and compareAndSet. It returns the value before the increment, starting at 1.
     */
    private static int generatePreJellyBeanViewId(){
        TMLog.ed(ViewUtil.class, "generatePreJellyBeanViewId");
        int result, newValue;
        do {
            result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            newValue = result + 1;
            // For example, 0x00FFFFFF is returned once, and the next call returns 1.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0
        } while(!sNextGeneratedId.compareAndSet(result, newValue));
        return result;
    }
}
