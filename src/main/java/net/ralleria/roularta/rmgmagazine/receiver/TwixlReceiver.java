/*
 * Turns reader callbacks from TwixlPublisherReceiver into tracking calls for the publication held
 * in RMGApplication.currentTwixlPublication. Article and page changes work out a page number from
 * the article name and filter hotspots for that page. They load hotspots and tracker data lazily
 * from the publication's twixl/asset.xml and cache them on the instance. Both change paths send
 * read tracking and cancel pending delayed reads. An article change can also start a new delayed
 * read when its page holds exactly one open_article hotspot with a read time.
 */
package net.ralleria.roularta.rmgmagazine.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.staticlib.TwixlPublisherReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.SelligentData;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.tracking.SelligentTracker;
import net.ralleria.roularta.rmgmagazine.tracking.TrackingHelper;
import net.ralleria.roularta.rmgmagazine.utils.FileNameFactory;
import net.ralleria.roularta.rmgmagazine.utils.ParseTwixlAssetData;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class TwixlReceiver extends TwixlPublisherReceiver {

    private static final String TAG = "TwixlPublisherReceiver";

    private SelligentTracker selligentTracker;
    /**
     * A cache of the hotspots parsed from asset.xml. While empty, every article or page change
     * calls loadData again.
     */
    private ArrayList<HotSpot> hotSpots;
    /**
     * Stays null until loadData parses it. A null value also triggers a reload on the next change.
     */
    private SelligentData selligentData;
    private boolean delayedReadOngoing;

    public TwixlReceiver() {
        selligentTracker = RMGApplication.getInstance().getTwixlTracker();
        hotSpots = new ArrayList<>();
        selligentData = null;
        delayedReadOngoing = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches to the callbacks below. Its IndexOutOfBoundsException is
        // caught and only logged, so a publication with no articles does not crash the receiver.
        try {
            super.onReceive(context, intent);
        } catch (IndexOutOfBoundsException e) {
            TMLog.e(this.getClass(), "Size of articles is 0");
        }
    }

    @Override
    public void publicationLoaded(Context context, Article article, Page page, Boolean aBoolean) {
        Log.d(TAG, "publicationLoaded");
    }

    @Override
    public ArrayList<View> onArticleChange(Context context, Article article, Page page, Boolean aBoolean) {
        // Delayed reads still pending from the previous article are cancelled first, so only the
        // article now shown can finish one.
        selligentTracker.cancelDelayedRead();
        FirebaseController.getInstance().cancelDelayedRead();
        if (RMGApplication.currentTwixlPublication != null && RMGApplication.currentTwixlPublication.getPublicationKey() != null) {
            Log.d(TAG, "onArticleChange");
            GlobalTracker.getInstance().trackReadTwixlArticle(RMGApplication.currentTwixlPublication.getPublicationKey(), article.getName());
            // page.getNumber() is parsed as an int for both the tracked page and the file name, so
            // a non-numeric page number throws here.
            GlobalTracker.getInstance().trackReadTwixlPage(context, RMGApplication.currentTwixlPublication.getPublicationKey(), article.getName(), Integer.parseInt(page.getNumber()), FileNameFactory.getFileName(RMGApplication.currentTwixlPublication.getPublicationKey(), RMGApplication.currentTwixlPublication.getNr(), Integer.parseInt(page.getNumber())));

            // Send Selligent tracking
            String pageName = article.getName();
            // Article names are expected as "prefix-NNN...", where the three digits after the
            // first dash are a zero-based page index, so "story-004" gives page 5. A shorter part
            // throws; a non-numeric part skips the Selligent tracking.
            String[] parts = pageName.split("-");
            if (parts.length > 1) {
                String pageNumberString = parts[1].substring(0, 3);
                int articlePageNumber;
                try {
                    articlePageNumber = Integer.parseInt(pageNumberString) + 1;
                } catch (NumberFormatException e) {
                    return null;
                }
                // Get twixl assets
                // Each time article changes, extract hotspots with specific page number
                // from asset.xml
                if (hotSpots.isEmpty() || selligentData == null) {
                    // loadData swallows its errors, so a missing or unreadable asset.xml leaves
                    // the caches unset and is retried on every change.
                    loadData();
                }
                // Keeps only the hotspots whose page equals the parsed number. For "story-004",
                // that means the hotspots on page 5.
                ArrayList<HotSpot> specificPageHotspots = new ArrayList<>();
                for (HotSpot hSpot : hotSpots) {
                    if (hSpot.getPage() == articlePageNumber) {
                        specificPageHotspots.add(hSpot);
                    }
                }
                // If there is only 1 hotspot located on this specific page and it's the opening article hotspot
                // One hot spot on the page && it has a reading time && hotspot is of type open_article
                if (selligentData != null && !specificPageHotspots.isEmpty() && specificPageHotspots.size() == 1
                        && specificPageHotspots.get(0).getReadTime() > 0
                        && specificPageHotspots.get(0).getActionType().equals("open_article")) {
                    // "SOL" is used on phones and "TOL" on all other devices.
                    String pubType = Utils.isPhone(context) ? "SOL" : "TOL";
                    // selligentData is checked above, since asset.xml may parse hotspots but not
                    // the Selligent data.
                    selligentTracker.trackDelayedRead(context, selligentData.getLp(), selligentData.getUniverseId(), RMGApplication.currentTwixlPublication, pubType, specificPageHotspots.get(0));
                }
                String pubType = Utils.isPhone(context) ? "SOL" : "TOL";
                // The "view" and "read" events are both sent on every parsed article change with
                // the same page and hotspots, whether or not a delayed read was started.
                TrackingHelper.trackRead(context, "view", pubType, RMGApplication.currentTwixlPublication, articlePageNumber, specificPageHotspots);
                TrackingHelper.trackRead(context, "read", pubType, RMGApplication.currentTwixlPublication, articlePageNumber, specificPageHotspots);
            }
        }
        // Returns null on every path, so this receiver adds no extra views to the page.
        return null;
    }

    @Override
    public ArrayList<View> onPageChange(Context context, Article article, Page page, Boolean aBoolean) {
        Log.d(TAG, "onPageChange");
        // Like onArticleChange, page tracking is skipped when no publication is open.
        if (RMGApplication.currentTwixlPublication != null) {
            GlobalTracker.getInstance().trackReadTwixlPage(context, RMGApplication.currentTwixlPublication.getPublicationKey(), article.getName(), Integer.parseInt(page.getNumber()), FileNameFactory.getFileName(RMGApplication.currentTwixlPublication.getPublicationKey(), RMGApplication.currentTwixlPublication.getNr(), Integer.parseInt(page.getNumber())));
        }

        // Send tracking
        String pageName = article.getName();
        // The escaped dash splits exactly as "-" does in onArticleChange, so both methods derive
        // the same page number from a name.
        String[] parts = pageName.split("\\-");
        if (RMGApplication.currentTwixlPublication != null && parts.length > 1) {
            String pageNumberString = parts[1].substring(0, 3);
            int pageNumber;
            try {
                pageNumber = Integer.parseInt(pageNumberString) + 1;
            } catch (NumberFormatException e) {
                // A non-numeric part sends no page tracking; pending delayed reads still end.
                selligentTracker.cancelDelayedRead();
                FirebaseController.getInstance().cancelDelayedRead();
                return null;
            }
            // Get twixl assets
            // Each time page changes, extract hotspots with specific page number
            // from asset.xml
            if (hotSpots.isEmpty() || selligentData == null) {
                loadData();
            }
            ArrayList<HotSpot> specificPageHotspots = new ArrayList<>();
            for (HotSpot hSpot : hotSpots) {
                if (hSpot.getPage() == pageNumber) {
                    specificPageHotspots.add(hSpot);
                }
            }
            String pubType = Utils.isPhone(context) ? "SOL" : "TOL";
            // Unlike onArticleChange, a page change sends only "view_twixl_page" and never starts
            // a delayed read.
            TrackingHelper.trackRead(context, "view_twixl_page", pubType, RMGApplication.currentTwixlPublication, pageNumber, specificPageHotspots);
        }

        // Cancel pending delayed reads
        selligentTracker.cancelDelayedRead();
        // Runs after the tracking on every page change, even with no open publication or with a
        // name that has no dash.
        FirebaseController.getInstance().cancelDelayedRead();

        return null;
    }

    @Override
    public void assetDidLoad(Context context, String linkName, Article article, Page page, Boolean aBoolean) {
        Log.d(TAG, "assetDidLoad");
        // All three must be present, since the tracking call reads the publication key, the
        // article name and the page number.
        if (RMGApplication.currentTwixlPublication != null && article != null && page != null) {
            // Track the loaded asset
            GlobalTracker.getInstance().trackReadTwixlAsset(RMGApplication.currentTwixlPublication.getPublicationKey(), article.getName(), page.getNumber(), linkName);
        }
    }

    // Load data object
    private void loadData() {
        try {
            // The path comes from the publication key, so a null currentTwixlPublication throws
            // here and is caught below. The file is opened twice because each parser reads its own
            // stream.
            File assetFile = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(RMGApplication.currentTwixlPublication.getPublicationKey()) + "twixl/asset.xml");
            selligentData = ParseTwixlAssetData.parseAssetsForSelligentData(new FileInputStream(assetFile));
            // If this parse fails after the one above succeeded, selligentData is already set
            // while hotSpots keeps its earlier value.
            hotSpots = ParseTwixlAssetData.getHotSpotsFromAsset(new FileInputStream(assetFile));
        } catch (Exception e) {
            // asset.xml could not be loaded, do nothing
        }
    }
}
