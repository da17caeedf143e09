/*
 * Starts the app with AppTestSupport.launch against the backend rule, waits for images to load,
 * then reads the home tab's cover image, contents list and row of small covers. The issue it
 * reports is found the same way the tab finds it. It prints a one-line summary and writes two
 * screenshots, one before and one after tapping the contents label. The assertions come last, so
 * the printout and both screenshots exist even when a check fails.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allalin.androidreader.ReaderTestSupport;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start: the app as the launcher starts it (RMGApplication, then HomeActivity) against
 * the backend stand-in. Prints what the home tab shows and saves it as target/app-start.png, and
 * with its contents list open as target/app-start-contents.png.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStartTest {
    /**
     * JUnit applies this rule around each test method, so its backend is in place before the
     * launch.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Test
    public void startShowsTheNewestIssueOnTheHomeTab() throws Exception {
        HomeActivity home = AppTestSupport.launch().get();
        // The cover drawable is read below and asserted at the end, so image loading has to finish
        // first.
        AppTestSupport.settleImages();
        // The home tab is the fragment at index HOME_FRAG in the pager adapter's list; getView
        // stays null until that fragment has created its view.
        View tab = home.fragmentPagerAdapter.fragments.get(HomeFragmentPagerAdapter.HOME_FRAG).getView();
        ImageView cover = tab.findViewById(R.id.imageCover);
        ListView contents = tab.findViewById(R.id.inhoud_container);
        LinearLayout covers = tab.findViewById(R.id.cover_layout);
        // the issue the home tab shows: the same look-up as the tab's own
        Publication shown = WebservicesController.getCovers(home).get(0).getPublicationList()
                .get(RMGApplication.getInstance().currentMagazinePosition);
        // The cover counts as shown when its ImageView holds a drawable; the two counts come from
        // the contents adapter and from the child views of the cover strip.
        System.out.println("Home: " + shown.getMagazineName() + " " + shown.getDate() + " (" + shown.getPublicationKey() + ")"
                + " | cover " + shown.getCover() + (cover.getDrawable() != null ? " (shown)" : " (not shown)")
                + " | " + contents.getAdapter().getCount() + " contents entries"
                + " | " + covers.getChildCount() + " small covers");
        File png = new File("target/app-start.png");
        ReaderTestSupport.screenshot(home, png);
        // The second screenshot captures the tab after this click has taken effect, with the
        // contents list open.
        tab.findViewById(R.id.inhoud_textview).performClick();
        AppTestSupport.settle();
        ReaderTestSupport.screenshot(home, new File("target/app-start-contents.png"));
        System.out.println("Screenshots: " + png.getAbsolutePath() + ", target/app-start-contents.png (contents open)");

        // File.length returns 0 for a missing file, so a screenshot that was never written also
        // fails the last check.
        assertNotNull(cover.getDrawable());
        assertTrue(contents.getVisibility() == View.VISIBLE && contents.getAdapter().getCount() > 0);
        assertTrue(png.length() > 0);
    }
}
