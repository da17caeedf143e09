// Stand-in for the PDF SDK (com.epapyrus.plugpdf): a simple document viewer. openFile reads the
// page structure with PDFDocument, the load result reaches the ReaderListener through a post on
// the main thread, the current page index is kept and changed by goToPage, and pages are drawn
// plain (the view fills white). Taps and long presses are passed on to the ReaderListener; a tap
// on a web link of the shown page (the page fitted whole and centred) first goes to the
// AnnotEventListener's onTapUp as an AnnotLink.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;

public class ReaderView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestures;

    private PDFDocument document;
    private int pageIdx;
    private BasePlugPDFDisplay.FitType fitType = BasePlugPDFDisplay.FitType.MINIMUM;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
    private ReaderListener readerListener;
    private AnnotEventListener annotEventListener;

    public ReaderView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                AnnotLink link = linkAt(e.getX(), e.getY());
                if (link != null && annotEventListener != null) {
                    annotEventListener.onTapUp(link);
                }
                if (readerListener != null) {
                    readerListener.onSingleTapUp(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (readerListener != null) {
                    readerListener.onDoubleTapUp(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (readerListener != null) {
                    readerListener.onLongPress(e);
                }
            }
        });
    }

    /**
     * Opens the document and keeps its page structure. The result is posted to the main thread,
     * so a listener set right after this call still receives onLoadFinish. Any previously opened
     * document is released; the page index is kept if the new document has that page.
     */
    public void openFile(String path, String password) {
        releaseDocument();
        DocumentState.OPEN state;
        try {
            document = new PDFDocument(path, password);
            state = DocumentState.OPEN.SUCCESS;
        } catch (PlugPDFException e) {
            document = null;
            state = DocumentState.OPEN.ERROR;
        }
        if (pageIdx >= getPageCount()) {
            pageIdx = 0;
        }
        final DocumentState.OPEN result = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    readerListener.onLoadFinish(result);
                }
            }
        });
        invalidate();
    }

    /**
     * Shows the given zero-based page. An index outside the open document is ignored. A change of
     * page is reported to the listener at once through onGoToPage(new, previous).
     */
    public void goToPage(int idx) {
        if (idx < 0 || idx >= getPageCount() || idx == pageIdx) {
            return;
        }
        int last = pageIdx;
        pageIdx = idx;
        invalidate();
        if (readerListener != null) {
            readerListener.onGoToPage(pageIdx, last);
        }
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    public void setFitType(BasePlugPDFDisplay.FitType type) {
        fitType = type;
    }

    /** Keeps the mode; it is not reported back through onChangeDisplayMode. */
    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
    }

    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    /** Closes the document and drops pending notifications. */
    public void clear() {
        mainHandler.removeCallbacksAndMessages(null);
        releaseDocument();
        pageIdx = 0;
        invalidate();
    }

    /** The link under a view point, with the shown page fitted whole and centred; null if none. */
    private AnnotLink linkAt(float x, float y) {
        if (document == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        PointF size = document.getPageSize(pageIdx);
        float scale = Math.min(getWidth() / size.x, getHeight() / size.y);
        float left = (getWidth() - size.x * scale) / 2;
        float top = (getHeight() - size.y * scale) / 2;
        return document.getLinkAt(pageIdx, (x - left) / scale, size.y - (y - top) / scale);
    }

    private void releaseDocument() {
        if (document != null && !document.wasReleased()) {
            document.release();
        }
        document = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document != null) {
            canvas.drawColor(Color.WHITE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
