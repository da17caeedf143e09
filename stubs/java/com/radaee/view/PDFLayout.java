// Stand-in for the Radaee PDF SDK (com.radaee.view.PDFLayout): places a Document's pages in a view
// area and draws them plain (white). One page is shown at a time, fitted and centred; with
// Global.def_view 6 in a landscape area, the cover is shown alone and then two-page spreads
// (1-2, 3-4, ...). It reports each new first page shown to its listener.
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.util.ArrayList;
import java.util.List;

public class PDFLayout {

    /** Told when the first page shown changes. */
    public interface LayoutListener {
        void OnPageChanged(int pageno);
    }

    private final Document doc;
    private final LayoutListener listener;
    private final Paint pagePaint = new Paint();
    private int width;
    private int height;
    private int current;
    private int reported = -1;

    public PDFLayout(Document doc, LayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        pagePaint.setColor(Color.WHITE);
    }

    /** Sets the size of the view area, in pixels. */
    public void vResize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The first page shown (zero-based). */
    public int vGetPage() {
        return spreadStart(current);
    }

    /** Shows the page (in spreads, the spread holding it), and reports it if it is new. */
    public void vGotoPage(int pageno) {
        int count = doc.GetPageCount();
        if (count == 0) {
            return;
        }
        current = spreadStart(Math.max(0, Math.min(pageno, count - 1)));
        if (current != reported) {
            reported = current;
            listener.OnPageChanged(current);
        }
    }

    /** Shows the next page or spread; nothing at the end. */
    public void vNextPage() {
        int start = spreadStart(current);
        int next = !isDual() ? start + 1 : start == 0 ? 1 : start + 2;
        if (next < doc.GetPageCount()) {
            vGotoPage(next);
        }
    }

    /** Shows the previous page or spread; nothing at the start. */
    public void vPrevPage() {
        int start = spreadStart(current);
        if (start > 0) {
            vGotoPage(!isDual() ? start - 1 : Math.max(0, start - 2));
        }
    }

    /** The pages shown, left to right, placed in the view area. */
    public List<VPage> vGetShownPages() {
        List<VPage> shown = new ArrayList<>();
        int count = doc.GetPageCount();
        if (count == 0 || width <= 0 || height <= 0) {
            return shown;
        }
        int start = spreadStart(Math.min(current, count - 1));
        int end = isDual() && start > 0 && start + 1 < count ? start + 1 : start;
        float totalWidth = 0;
        float maxHeight = 0;
        for (int i = start; i <= end; i++) {
            totalWidth += doc.GetPageWidth(i);
            maxHeight = Math.max(maxHeight, doc.GetPageHeight(i));
        }
        float scale = Math.min(width / totalWidth, height / maxHeight);
        float left = (width - totalWidth * scale) / 2;
        for (int i = start; i <= end; i++) {
            float top = (height - doc.GetPageHeight(i) * scale) / 2;
            shown.add(new VPage(i, left, top, scale, doc.GetPageWidth(i), doc.GetPageHeight(i)));
            left += doc.GetPageWidth(i) * scale;
        }
        return shown;
    }

    /** The shown page under the view point, or null. */
    public VPage vGetPageAt(float x, float y) {
        for (VPage page : vGetShownPages()) {
            if (page.GetViewRect().contains(x, y)) {
                return page;
            }
        }
        return null;
    }

    /** Draws the page plain. */
    public void vDrawPage(Canvas canvas, VPage page) {
        canvas.drawRect(page.GetViewRect(), pagePaint);
    }

    private boolean isDual() {
        return Global.def_view == 6 && width > height;
    }

    private int spreadStart(int pageno) {
        if (!isDual() || pageno <= 0) {
            return Math.max(pageno, 0);
        }
        return pageno % 2 == 1 ? pageno : pageno - 1;
    }

    /** A shown page: where it sits in the view and how PDF points map onto view pixels. */
    public static class VPage implements ILayoutView.IVPage {

        private final int pageno;
        private final float left;
        private final float top;
        private final float scale;
        private final float pageWidth;
        private final float pageHeight;

        VPage(int pageno, float left, float top, float scale, float pageWidth, float pageHeight) {
            this.pageno = pageno;
            this.left = left;
            this.top = top;
            this.scale = scale;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }

        @Override
        public int GetPageNo() {
            return pageno;
        }

        public RectF GetViewRect() {
            return new RectF(left, top, left + pageWidth * scale, top + pageHeight * scale);
        }

        /** PDF x (points from the left edge) of a view x. */
        public float ToPDFX(float x) {
            return (x - left) / scale;
        }

        /** PDF y (points up from the bottom edge) of a view y. */
        public float ToPDFY(float y) {
            return pageHeight - (y - top) / scale;
        }

        /** The view rectangle of a PDF rectangle {left, top, right, bottom}. */
        public RectF ToViewRect(float[] rect) {
            return new RectF(left + Math.min(rect[0], rect[2]) * scale,
                    top + (pageHeight - Math.max(rect[1], rect[3])) * scale,
                    left + Math.max(rect[0], rect[2]) * scale,
                    top + (pageHeight - Math.min(rect[1], rect[3])) * scale);
        }
    }
}
