// Stand-in for the PDF SDK (com.epapyrus.plugpdf): holder of the viewer's display options, page
// layout and fit.
package com.epapyrus.plugpdf.core.viewer;

public final class BasePlugPDFDisplay {

    private BasePlugPDFDisplay() {
    }

    /** How pages are laid out: one at a time, or two side by side (a spread). */
    public enum PageDisplayMode {
        HORIZONTAL,
        BILATERAL_HORIZONTAL
    }

    /** How a page is fitted in the view. */
    public enum FitType {
        MINIMUM
    }
}
