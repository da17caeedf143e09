/*
 * Turns reader link URLs into in-app actions. The URL is lowercased, then matched against a fixed
 * set of exact action URLs, and then against URL schemes that carry a parameter. The result is
 * true when the link was consumed. Navigation steps from the shared
 * `ReaderApplication.currentArticle` index and follows the publication's reading style. Page moves
 * act on whichever scroll view the activity holds at that index.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.util.Locale;

public class TpLinkUtil
{
    /**
     * Returns false without acting when the activity, its pager or the URL is null. Otherwise
     * exact action URLs are tried before scheme-based ones, so an exact match always wins.
     * Lowercasing uses `Locale.ENGLISH` so matching does not depend on the device locale; it also
     * means any parameter, such as a search term, arrives lowercased.
     */
    public static boolean tpLinkDetect(TwixlReaderAndroidActivity tmActivity, String url)
    {
        TMLog.ed(TpLinkUtil.class, "tpLinkDetect");
        boolean found = false;
        if (tmActivity != null && tmActivity.myPager != null && url != null) {
            url = url.toLowerCase(Locale.ENGLISH);
            found = detectSpecificAction(tmActivity, url);
            if (!found) found = detectParameterActions(tmActivity, url);
        }
        return found;

    }

    private static boolean detectSpecificAction(final TwixlReaderAndroidActivity tmActivity, String url) {
        TMLog.ed(TpLinkUtil.class, "detectSpecificAction");
        // Fetched once before the switch and used only by the page cases; the article and toolbar
        // cases ignore it.
        ScrollView currentPage = getScrollView(tmActivity); // get current page
        switch(url){
            case "tp-next-article://show":
                // Any reading style other than "left-to-right" reverses article order. For
                // example, with current article 3 in a right-to-left publication, "next" opens
                // article 2. At index 0 nothing moves.
                if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")){
                    int next = ReaderApplication.currentArticle + 1;
                    if(next < tmActivity.getTotalItems()) {
                       tmActivity.doArticleAndPageLink(next, 0, true);
                    }
                } else {
                    int next = ReaderApplication.currentArticle - 1;
                    if(next >= 0) {
                        tmActivity.doArticleAndPageLink(next, 0, true);
                    }
                }
                // Returns true even when the index is at a boundary and nothing moved, so the link
                // still counts as handled and is not passed on.
                return true;
            case "tp-previous-article://show":
                if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")){
                    int previous = ReaderApplication.currentArticle - 1;
                    if(previous >= 0) {
                        tmActivity.doArticleAndPageLink(previous, 0, true);
                    }
                } else {
                    int previous = ReaderApplication.currentArticle + 1;
                    if(previous < tmActivity.getTotalItems()) {
                        tmActivity.doArticleAndPageLink(previous, 0, true);
                    }
                }
                return true;
            case "tp-first-article://show":
                if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")){
                    tmActivity.doArticleAndPageLink(0, 0, true);
                } else {
                    // Mirrors the next/previous logic: in a reversed reading style the "first"
                    // article is the highest index.
                    tmActivity.doArticleAndPageLink(tmActivity.getTotalItems() - 1, 0, true);
                }
                return true;
            case "tp-last-article://show":
                if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")){
                    tmActivity.doArticleAndPageLink(tmActivity.getTotalItems() - 1, 0, true); // send to last screen
                } else {
                    tmActivity.doArticleAndPageLink(0, 0, true); // send to first screen
                }
                return true;
            case "tp-next-page://show":
                // fall-through
            case "goto_next_page":
                // An `ArticleScrollview` steps through the pages inside its article. A
                // `LongpageScrollview` is one continuous scroll, so "next page" moves to the next
                // article index, without regard to reading style.
                if (currentPage instanceof ArticleScrollview) getPage(tmActivity).next(true);
                if (currentPage instanceof LongpageScrollview) {
                    int next = ReaderApplication.currentArticle + 1;
                    if(next < tmActivity.getTotalItems()) {
                        tmActivity.doArticleAndPageLink(next, 0, true);
                    }
                }
                return true;
            case "tp-previous-page://show":
                // fall-through
            case "goto_previous_page":
                // Same split as next page: within-article paging for article views, and the
                // previous index (if 0 or above) for long pages.
                if (currentPage instanceof ArticleScrollview) getPage(tmActivity).previous(true);
                if (currentPage instanceof LongpageScrollview) {
                    int prev = ReaderApplication.currentArticle - 1;
                    if(prev >= 0) {
                        tmActivity.doArticleAndPageLink(prev, 0, true);
                    }
                }
                return true;
            case "tp-first-page://show":
                // fall-through
            case "goto_first_page":
                // For a long page, first and last page mean scrolling to the top or bottom of the
                // single view.
                if (currentPage instanceof ArticleScrollview) getPage(tmActivity).first();
                if (currentPage instanceof LongpageScrollview) ((LongpageScrollview) currentPage).scrollToTop();
                return true;
            case "tp-last-page://show":
                // fall-through
            case "goto_last_page":
                if (currentPage instanceof ArticleScrollview) getPage(tmActivity).last();
                if (currentPage instanceof LongpageScrollview) ((LongpageScrollview) currentPage).scrollToBottom();
                return true;
            // Same effect as the first-page case; kept as a separate link name.
            case "tp-article-top://show":
                if (currentPage instanceof ArticleScrollview) getPage(tmActivity).first();
                if (currentPage instanceof LongpageScrollview) ((LongpageScrollview) currentPage).scrollToTop();
                return true;
            case "tp-article-bottom://show":
                if (currentPage instanceof ArticleScrollview) getPage(tmActivity).last();
                if (currentPage instanceof LongpageScrollview) ((LongpageScrollview) currentPage).scrollToBottom();
                return true;
            case "tp-toolbar://toggle":
                tmActivity.topbarToggle();
                return true;
            case "tp-toolbar://hide":
                tmActivity.topbarHideEverything();
                return true;
            case "tp-toolbar://show":
                tmActivity.topbarShow();
                return true;
            case "tp-toc://show":
                tmActivity.topbarShowTOC();
                return true;
            case "tp-bookmarks://show":
                tmActivity.topbarShowBookmarks();
                return true;
            case "tp-store://show":
                // Closing the activity for the store link happens only for these three app types.
                // For any other type this returns false, and the scheme step in
                // `detectParameterActions` does not match "tp-store" either, so the link ends up
                // unhandled.
                if (ReaderApplication.appType == Publication.Type.kiosk || ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.library) {
                    if (tmActivity != null) tmActivity.finish();
                    return true;
                }
                return false;
            case "tp-background-music://pause":
                UIBackgroundMusic.pauseMusic();
                return true;
            case "tp-background-music://resume":
                UIBackgroundMusic.resumeMusic();
                return true;
            case "tp-bookmark://add":
                tmActivity.topbarAddBookmark();
                return true;
            case "tp-bookmark://remove":
                tmActivity.topbarRemoveBookmark();
                return true;
            case "tp-history://back":
                tmActivity.goBack();
                return true;


        }

        // A link with the tp-appstore-rating scheme asks the user to rate the app
        try {
            // Reached only when no exact URL matched. Any URL with this scheme opens the rating
            // dialog, whatever follows the scheme. A parse failure is logged and the method
            // returns false.
            Uri uri = Uri.parse(url);
            if (uri != null && uri.getScheme() != null) {
                if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                    AppRater.showRateDialog(tmActivity, null);
                    return true;
                }
            }
        } catch (Exception e) {
            TMLog.e(TpLinkUtil.class, e);
        }



        return false;
    }

    private static boolean detectParameterActions(final TwixlReaderAndroidActivity tmActivity, String url) {
        TMLog.ed(TpLinkUtil.class, "detectParameterActions");
        Uri uri = Uri.parse(url);
        if (uri != null && uri.getScheme() != null) {
            switch (uri.getScheme()) {
                case "tp-pagelink":
                    // fall-through
                case "navto":
                    tmActivity.checkForTpPagelink(url);
                    return true;
                case "tp-search":
                    tmActivity.topbarShowSearch(uri.getHost());
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the view the activity holds for the current article index; the caller checks its
     * type before acting on it.
     */
    private static ScrollView getScrollView(final TwixlReaderAndroidActivity tmActivity)
    {
        TMLog.ed(TpLinkUtil.class, "getScrollView");
        return tmActivity.getItemAt(ReaderApplication.currentArticle);
    }

    /**
     * Casts without checking; the only callers sit behind an `instanceof ArticleScrollview` test
     * on the same index.
     */
    private static ArticleScrollview getPage(final TwixlReaderAndroidActivity tmActivity)
    {
        TMLog.ed(TpLinkUtil.class, "getPage");
        return (ArticleScrollview) tmActivity.getItemAt(ReaderApplication.currentArticle);
    }
}
