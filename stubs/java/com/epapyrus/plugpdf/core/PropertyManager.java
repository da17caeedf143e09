// Stand-in for the PDF SDK (com.epapyrus.plugpdf): viewer settings. The values are only kept;
// the plain stand-in viewer does not zoom, space or pair pages.
package com.epapyrus.plugpdf.core;

public final class PropertyManager {

    static double maximumZoomLevel = 1.0;
    static int pageGap;
    static boolean useBilateralCoverDisplay;
    static double previewQualityCoef = 1.0;

    private PropertyManager() {
    }

    public static void setMaximumZoomLevel(double level) {
        maximumZoomLevel = level;
    }

    public static void setPageGap(int gap) {
        pageGap = gap;
    }

    public static void setUseBilateralCoverDisplay(boolean use) {
        useBilateralCoverDisplay = use;
    }

    public static void setPreviewQualityCoef(double coef) {
        previewQualityCoef = coef;
    }
}
