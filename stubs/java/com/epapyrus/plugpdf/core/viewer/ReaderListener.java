// Stand-in for the PDF SDK (com.epapyrus.plugpdf): callbacks from a ReaderView about loading,
// page changes and touches.
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {

    void onLoadFinish(DocumentState.OPEN state);

    /** pageIdx is the page now shown, lastPageIdx the one shown before (both zero-based). */
    void onGoToPage(int pageIdx, int lastPageIdx);

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageOffset);

    void onChangeZoom(double zoom);

    void onSingleTapUp(MotionEvent event);

    void onDoubleTapUp(MotionEvent event);

    void onLongPress(MotionEvent event);

    void onScroll(int x, int y);

    void onSearchFinish(boolean found);
}
