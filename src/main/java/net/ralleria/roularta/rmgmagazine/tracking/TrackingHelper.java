/*
 * Picks out the hotspots whose action type is "open_article", gathers their IPTC bundles, and
 * sends tracking events chosen by the tracking type. READ sends one delayed read, and only when
 * some qualifying hotspot has a non-zero read time. VIEW, VIEW_ARTICLE and VIEW_TWIXL_PAGE send
 * one event per qualifying hotspot. A VIEW whose source is "PDF" also sends a PDF page view,
 * whether or not any hotspot qualified. Issue numbers go out zero-padded to three digits.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.Publication;

public class TrackingHelper {

    /**
     * These values are compared against trackingType with equals and in the switch below, so
     * callers must pass exactly these strings.
     */
    public static final String VIEW = "view";
    public static final String READ = "read";
    public static final String VIEW_TWIXL_PAGE = "view_twixl_page";
    public static final String VIEW_ARTICLE = "view_article";

    /**
     * The page is used only by the VIEW event and by the PDF page view. A null or empty hotspot
     * list skips all hotspot events but can still reach the PDF view at the end.
     */
    public static void trackRead(Context context, String trackingType, String source, Publication aMagazine, int page, ArrayList<HotSpot> hotspots) {
        ArrayList<HotSpot> tmpTrackingGoogleHotSpots = new ArrayList<>();
        if (hotspots != null && !hotspots.isEmpty()) {
            for (HotSpot trackingGoogleHotspot : hotspots) {
                if (trackingGoogleHotspot != null && trackingGoogleHotspot.getActionType().equals("open_article")) {
                    tmpTrackingGoogleHotSpots.add(trackingGoogleHotspot);
                }
            }
        }
        // only hotspots that open an article get the extra tracking
        if (!tmpTrackingGoogleHotSpots.isEmpty()) {
            ArrayList<Bundle> tmpBundleIptcCodes = new ArrayList<>();
            // -1 means no qualifying hotspot had a read time. When several do, the last non-zero
            // value in list order wins: read times 0, 30, 12 give 12.
            int seconds = -1;

            for (HotSpot trackingHotspot : tmpTrackingGoogleHotSpots) {
                if (trackingHotspot != null) {
                    // Each qualifying hotspot adds its bundle here, so every event below carries
                    // the bundles of all qualifying hotspots, not only the one it is sent for.
                    tmpBundleIptcCodes.add(trackingHotspot.getIPTCCodes());
                    if (trackingHotspot.getReadTime() != 0) {
                        seconds = trackingHotspot.getReadTime();
                    }
                }
            }
            String publicationDate = aMagazine.getPublicationDate();
            if (trackingType.equals(READ)) {
                // A READ where every read time is 0 sends nothing.
                if (seconds != -1) {
                    //delayed tracking
                    FirebaseController.getInstance().trackDelayedRead(seconds, new ArrayList<String>(), tmpBundleIptcCodes, aMagazine.getPublicationKey(),
                            String.format("%03d", aMagazine.getNr()), publicationDate, tmpTrackingGoogleHotSpots, source);
                }
            } else {
                // A tracking type that matches no case falls through the switch silently and sends
                // nothing for that hotspot.
                for (HotSpot trackingGoogleHotspot : tmpTrackingGoogleHotSpots) {
                    switch (trackingType) {
                        case VIEW:
                            // String.format("%03d", 7) gives "007", and 42 gives "042". A number
                            // of 1000 or more keeps all its digits.
                            GlobalTracker.getInstance().trackView(new ArrayList<String>(), tmpBundleIptcCodes, String.format("%03d", aMagazine.getNr()),
                                    publicationDate, source, aMagazine.getPublicationKey(), String.format("%03d", page), trackingGoogleHotspot.getTarget(), trackingGoogleHotspot.getTitle());
                            break;
                        case VIEW_ARTICLE:
                            GlobalTracker.getInstance().trackViewArticle(context, new ArrayList<String>(), tmpBundleIptcCodes, String.format("%03d", aMagazine.getNr()),
                                    publicationDate, source, aMagazine.getPublicationKey(), trackingGoogleHotspot.getTarget(), trackingGoogleHotspot.getTitle());
                            break;
                        case VIEW_TWIXL_PAGE:
                            FirebaseController.getInstance().articleAction("ArticleView", new ArrayList<String>(), tmpBundleIptcCodes, aMagazine.getPublicationKey(),
                                    String.format("%03d", aMagazine.getNr()), publicationDate, trackingGoogleHotspot.getTarget(), trackingGoogleHotspot.getTitle(), source);
                            break;
                    }
                }
            }
        }

        // This runs after, and apart from, the hotspot events. A VIEW from "PDF" with two article
        // hotspots therefore sends two view events plus one PDF view.
        if (trackingType.equals(VIEW) && source.equals("PDF")) {
            FirebaseController.getInstance().pdfView(page, aMagazine.getPublicationKey(), String.format("%03d", aMagazine.getNr()), aMagazine.getPublicationDate(), source);
        }
    }

}
