package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.CustomTwixlReaderAndroidActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.reader.TwixlReader;
import net.ralleria.roularta.rmgmagazine.utils.ParseTwixlAssetData;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import standin.backend.BackendServer;

/**
 * Reading an issue in the interactive (tablet) layout: the reader's API key check, and behind it
 * the reader on the layout as the download leaves it, with its top bar and bookmark.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port") // the sample layout is portrait only
public class InteractiveLayoutTest {
    static final String KEY = "LV20240105";
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private HomeActivity home;
    private Publication publication;

    @Before
    public void setUp() throws Exception {
        // the reader observer and the reader's own state are process-wide
        Field instance = TwixlReader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReaderApplication.reset();
        FileLocator.reset();
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        RMGApplication.currentTwixlPublication = null;
        home = AppTestSupport.launch().get();
        publication = AppTestSupport.publication(home, KEY);
    }

    @Test
    public void theReaderRefusesTheEmptyApiKeyAndSaysWhy() throws Exception {
        // the tablet layout on disk, as a finished download leaves it
        File dir = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(KEY));
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA, "issues/" + KEY + "/tablet"), new File(dir, "twixl"));
        Utils.createEmptyFile(new File(dir, ".end_download.txt"));
        TwixlReader.getInstance().setActivity(home);
        TwixlReader.getInstance().setPublication(publication);
        RMGApplication.getInstance().getTwixlReaderObservable().setToChanged();
        RMGApplication.getInstance().getTwixlReaderObservable().notifyObservers();
        AppTestSupport.settle();
        assertEquals("API key is missing or empty (10000)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void readTheTabletLayoutAndBookmarkAPage() throws Exception {
        // the tablet layout as the download leaves it
        File dir = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(KEY));
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA, "issues/" + KEY + "/tablet"), new File(dir, "twixl"));
        Utils.createEmptyFile(new File(dir, ".end_download.txt"));
        Utils.createEmptyFile(new File(dir, ".end_extraction.txt"));

        // behind the key check: what TwixlIntent sets and puts
        RMGApplication.currentTwixlPublication = publication;
        CustomTwixlReaderAndroidActivity.setPublicationkey(KEY);
        Intent intent = new Intent(home, CustomTwixlReaderAndroidActivity.class)
                .putExtra("appPath", ".LV/pdf/" + KEY + "/TWIXL_LAYOUT/twixl")
                .putExtra("appType", "library")
                .putExtra("showNagScreen", false)
                .putExtra("useOldScrubber", true);
        CustomTwixlReaderAndroidActivity reader = Robolectric.buildActivity(CustomTwixlReaderAndroidActivity.class, intent).setup().get();
        AppTestSupport.settle();
        assertFalse(reader.isFinishing());
        assertEquals(2, TwixlReaderAndroidActivity.articles.size());
        assertEquals("story-000", TwixlReaderAndroidActivity.articles.get(0).getName());

        // turn to page 2, tap: the scrubber and the app's top bar show; bookmark the page
        View page = reader.getScrollView(0);
        AppTestSupport.drag(page, 160, 400, 160, 100);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
        AppTestSupport.drag(page, 10, 350, 10, 350); // a tap
        assertEquals(View.VISIBLE, reader.findViewById(R.id.topbar).getVisibility());
        reader.findViewById(R.id.toolbar_bookmark).performClick();
        assertEquals(0, SharedPreferencesManager.getTwixlBookmarkArticle(reader, KEY));
        assertEquals(1, SharedPreferencesManager.getTwixlBookmarkPage(reader, KEY));

        // back in the kiosk, the tile shows the bookmark
        reader.finish();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_kiosk, 0);
        AppTestSupport.settle();
        GridView grid = home.findViewById(R.id.kiosk_gridView);
        tileOf(grid, "05/01/2024").findViewById(R.id.kiosk_grid_item).performClick();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, tileOf(grid, "05/01/2024").findViewById(R.id.grid_bookmark).getVisibility());
    }

    /** Read tracking in this layout (TwixlReceiver) takes the hotspots of a page from asset.xml. */
    @Test
    public void theAssetFileGivesEveryHotspotWithItsPage() throws Exception {
        ArrayList<HotSpot> hotspots = ParseTwixlAssetData.getHotSpotsFromAsset(
                new FileInputStream(new File(BackendServer.DEFAULT_DATA, "issues/LV20240112/magazine/asset.xml")));
        assertEquals(5, hotspots.size());
        assertEquals("a1001", hotspots.get(0).getTarget());
        assertEquals(1, hotspots.get(1).getPage());
        assertEquals("https://www.newsgroup.example/sample.html", hotspots.get(1).getTarget());
        assertEquals(2, hotspots.get(4).getPage());
        assertEquals("redaction@newsgroup.example", hotspots.get(4).getTarget());
    }

    private static View tileOf(GridView grid, String date) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (date.equals(((TextView) grid.getChildAt(i).findViewById(R.id.grid_date)).getText().toString()))
                return grid.getChildAt(i);
        throw new AssertionError("no kiosk tile of " + date);
    }

}
