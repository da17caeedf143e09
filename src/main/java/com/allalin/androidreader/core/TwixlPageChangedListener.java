/*
 * Callback interface that receives the new page number when the current page changes.
 */
package com.allalin.androidreader.core;

public interface TwixlPageChangedListener {
    public void onPageChanged(int page);
}
