// Stand-in for the Radaee PDF SDK (com.radaee.view.ILayoutView): a view that shows a Document,
// the listener it reports to, and the handle of a page it shows.
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

public interface ILayoutView {

    /** Shows the document and reports to the listener. */
    void PDFOpen(Document doc, PDFLayoutListener listener);

    Document PDFGetDoc();

    /** A page as shown in the view. */
    interface IVPage {
        /** Zero-based page number. */
        int GetPageNo();
    }

    /** What the view reports. Page numbers are zero-based. */
    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        /** The first page shown changed. */
        void OnPDFPageChanged(int pageno);

        /** A link annotation was tapped. */
        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);

        /** A tap hit no annotation. */
        void OnPDFBlankTapped();

        boolean OnPDFDoubleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        void OnPDFSearchFinished(boolean found);

        /** A page was drawn on the canvas. */
        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);

        void OnPDFPageRendered(IVPage vpage);
    }
}
