package net.ralleria.roularta.rmgmagazine.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.ILayoutView;
import com.radaee.view.PDFLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows an opened PDF document a page (or, in landscape, a spread) at a time. A horizontal swipe
 * turns the page, a tap on a link annotation is reported with OnPDFAnnotTapped and any other tap
 * with OnPDFBlankTapped; each new first page shown is reported with OnPDFPageChanged.
 */
public class CustomPDFLayoutView extends View implements ILayoutView, PDFLayout.LayoutListener {

    private Document doc;
    private PDFLayoutListener listener;
    private PDFLayout layout;
    /** Rectangles of the links shown as visible, by zero-based page. */
    private final Map<Integer, List<float[]>> visibleLinks = new ConcurrentHashMap<>();
    private final Paint linkPaint = new Paint();
    private final GestureDetector gestures;

    public CustomPDFLayoutView(Context context) {
        this(context, null);
    }

    public CustomPDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector reports the later tap or fling of a gesture only if its down is
                // claimed here.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly horizontal fling turns the page; a steeper one, or any fling
                // before PDFOpen, is left to View's default handling.
                if (layout == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative velocity) goes forward, a rightward one goes back.
                if (velocityX < 0) {
                    layout.vNextPage();
                } else {
                    layout.vPrevPage();
                }
                invalidate();
                return true;
            }
        });
    }

    @Override
    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        // Links of the previous document would otherwise be drawn over the new document's pages.
        visibleLinks.clear();
        layout = new PDFLayout(doc, this);
        // Before the first layout the size is 0x0; onSizeChanged passes the real size later.
        layout.vResize(getWidth(), getHeight());
        invalidate();
    }

    @Override
    public Document PDFGetDoc() {
        return doc;
    }

    /** The page layout of the open document; null before PDFOpen. */
    public PDFLayout getLayout() {
        return layout;
    }

    /** Reports the page to the listener as the new current page. */
    @Override
    public void OnPageChanged(int pageno) {
        if (listener != null) {
            listener.OnPDFPageChanged(pageno);
        }
    }

    /**
     * Adds a link annotation opening uri on a page. The rectangle is {left, top, right, bottom} in
     * PDF points (y up from the bottom edge) and pageNum is one-based. A visible link is filled
     * with the colour of Global.setAnnotTransparency; the others are only tappable. May be called
     * from any thread.
     */
    public void addAnnot(float[] rect, String uri, int pageNum, boolean visible) {
        // doc must have been set by PDFOpen. GetPage is zero-based, hence pageNum - 1;
        // visibleLinks uses the same zero-based key that onDraw looks up with GetPageNo.
        Page page = doc.GetPage(pageNum - 1);
        // A link the page does not accept is neither stored nor drawn.
        if (page == null || !page.AddAnnotURI(rect, uri)) {
            return;
        }
        if (visible) {
            List<float[]> links = visibleLinks.get(pageNum - 1);
            if (links == null) {
                // Copy-on-write so that onDraw can iterate the list while another thread adds to
                // it.
                links = new CopyOnWriteArrayList<>();
                visibleLinks.put(pageNum - 1, links);
            }
            // Cloned so that later changes to the caller's array do not move the drawn rectangle.
            links.add(rect.clone());
            // postInvalidate rather than invalidate, because this may run off the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (layout != null) {
            layout.vResize(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cleared first, so the area outside the pages, and the whole view before PDFOpen, shows
        // the reader colour.
        canvas.drawColor(Global.readerViewBgColor);
        if (layout == null) {
            return;
        }
        // Read on every draw, so a new transparency shows on the next frame.
        linkPaint.setColor(Global.getAnnotTransparency());
        for (PDFLayout.VPage page : layout.vGetShownPages()) {
            layout.vDrawPage(canvas, page);
            List<float[]> links = visibleLinks.get(page.GetPageNo());
            if (links != null) {
                for (float[] rect : links) {
                    // Drawn after the page itself and converted from PDF points to view
                    // coordinates.
                    canvas.drawRect(page.ToViewRect(rect), linkPaint);
                }
            }
            if (listener != null) {
                // Called after the page and its links, so the listener draws on top of both.
                listener.OnPDFPageDisplayed(canvas, page);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume go to View's default handling.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void onTap(float x, float y) {
        // With no listener there is nothing to report, so the hit test is skipped.
        if (listener == null) {
            return;
        }
        PDFLayout.VPage vpage = layout == null ? null : layout.vGetPageAt(x, y);
        Page.Annotation annot = null;
        if (vpage != null) {
            // The tap is converted to the PDF coordinates of the page under it before the hit
            // test.
            annot = doc.GetPage(vpage.GetPageNo()).GetAnnotFromPoint(vpage.ToPDFX(x), vpage.ToPDFY(y));
        }
        // A tap outside every page, or on a spot with no annotation, counts as blank.
        if (annot != null) {
            listener.OnPDFAnnotTapped(vpage.GetPageNo(), annot);
        } else {
            listener.OnPDFBlankTapped();
        }
    }
}
