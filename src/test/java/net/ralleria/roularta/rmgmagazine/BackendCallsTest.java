/*
 * Calls WebservicesController directly, with no screen involved, against the backend the Backend
 * rule starts, and compares each result with the data that backend serves. TemporaryFolder
 * supplies a writable copy of the backend data for the test that edits a setting and restarts the
 * server on that copy. The last test saves two publication dates and their finished-download
 * markers, stops the server, and only then launches HomeActivity, so the kiosk can show nothing
 * but what was saved.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.GridView;
import android.widget.TextView;

import net.ralleria.roularta.rmgmagazine.models.AppBlok;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.ExtraContent;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewObject;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.VersioningUtils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import standin.backend.BackendServer;

/**
 * The backend calls no screen makes (what's new, splash ad, version block, extra tabs, tracking
 * method) give the stand-in's data; with the stand-in down the kiosk lists the saved dates.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test and ignores a missing folder. It stops the dates saved by the
        // kiosk test from being read by later tests in the same JVM.
        FileUtils.deleteQuietly(new File(Constants.CACHE_FOLDER_NAME));
    }

    @Test
    public void whatsNewGivesTheStatusAndEveryMessage() {
        WhatsNewObject whatsNew = WebservicesController.getWhatsNewInfo();
        assertEquals(1, whatsNew.getStatusCode());
        // The backend lists two messages; index 1 is the second, checked field by field.
        assertEquals(2, whatsNew.getMessages().size());
        assertEquals("20240111000002", whatsNew.getMessages().get(1).getCode());
        assertEquals("https://www.newsgroup.example/whatsnew/2.html", whatsNew.getMessages().get(1).getUrl());
        assertEquals(2, whatsNew.getMessages().get(1).getWhatsNew());
    }

    @Test
    public void splashAdvertisementIsTheAdsHtml() throws Exception {
        String html = FileUtils.readFileToString(
                new File(BackendServer.DEFAULT_DATA, "ads/sl_levif_tablet-android_-android.splash.html"), StandardCharsets.UTF_8);
        assertEquals(html, WebservicesController.getSplashAdvertisement(app));
    }

    @Test
    public void versioningBlockTellsWhetherThisVersionNeedsAnUpdate() {
        AppBlok block = WebservicesController.getVersioningBlock(app);
        assertEquals("4.1.6", block.getVersion());
        assertEquals("Une nouvelle version de l'application est disponible.", block.getMessage());
        assertEquals("https://play.google.com/store/apps/details?id=net.ralleria.roularta.rmgmagazine", block.getUrl());
        // Each call compares the installed version with the block's 4.1.6. Here 4.1.5 is older,
        // and the shorter 4.1 counts as older too. An equal version needs no update, and neither
        // does 4.1.10, which shows the parts are compared as numbers: as text, 4.1.10 would sort
        // before 4.1.6.
        assertTrue(VersioningUtils.needsUpdate("4.1.5", block.getVersion()));
        assertTrue(VersioningUtils.needsUpdate("4.1", block.getVersion()));
        assertFalse(VersioningUtils.needsUpdate("4.1.6", block.getVersion()));
        assertFalse(VersioningUtils.needsUpdate("4.1.10", block.getVersion()));
    }

    @Test
    public void extraTabsGiveEachTabsFields() {
        ArrayList<ExtraContent> tabs = WebservicesController.getExtraTabs(app);
        assertEquals(2, tabs.size());
        ExtraContent podcast = tabs.get(1);
        assertEquals(1, podcast.getCode());
        assertEquals("Podcasts", podcast.getLabel());
        assertEquals("https://www.newsgroup.example/tabs/podcast.html", podcast.getUrl());
        // Only the end of the logo path is compared, as its prefix may carry the backend's
        // address.
        assertTrue(podcast.getLogo().endsWith("/files/img/tab-podcast.png"));
        assertEquals(2, podcast.getPriority());
    }

    @Test
    public void trackingMethodNewMeansFirebaseOnly() throws Exception {
        File data = folder.newFolder("backend-data");
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA), data);
        File settings = new File(data, "settings.properties");
        // Edits only the copy. If the file no longer reads apprap.LV=old, replace changes nothing
        // and the assertion below fails.
        FileUtils.writeStringToFile(settings, FileUtils.readFileToString(settings, StandardCharsets.UTF_8)
                .replace("apprap.LV=old", "apprap.LV=new"), StandardCharsets.UTF_8);
        // Stops the first server and serves the edited copy; the backend setting now holds the new
        // server's address.
        backend.restart(data);

        // Comparing with Boolean.TRUE also fails on a null result, not only on false.
        assertEquals(Boolean.TRUE, WebservicesController.isOnlyTrackFirebase());
    }

    @Test
    public void standInDownTheKioskListsTheSavedDates() throws Exception {
        // two issues downloaded earlier: their dates saved and their download finished
        ArrayList<PublicationDate> dates = WebservicesController.getCovers(app);
        // subList(0, 2) needs at least two dates from the backend and throws otherwise.
        for (PublicationDate date : dates.subList(0, 2)) {
            SavePublicationDate.savePublicationDateAsJson(date, app);
            String key = date.getPublicationList().get(0).getPublicationKey();
            // The marker goes into the magazine folder of each date's first publication.
            // FileUtils.touch creates the file and any missing folders.
            FileUtils.touch(new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(key), ".end_download.txt"));
        }
        // With the server stopped, the launch below cannot fetch covers, so the kiosk has to use
        // the saved dates.
        backend.server.stop();
        HomeActivity home = AppTestSupport.launch().get();

        // logged out, the first tile is the subscribe tile, then the saved dates
        GridView kiosk = home.findViewById(R.id.kiosk_gridView);
        // Three tiles: the subscribe tile plus the two saved dates.
        assertEquals(3, kiosk.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Position i + 1 skips the subscribe tile at 0, so saved date i must show the date of
            // its first publication.
            TextView date = kiosk.getAdapter().getView(i + 1, null, kiosk).findViewById(R.id.grid_date);
            assertEquals(dates.get(i).getPublicationList().get(0).getDate(), date.getText().toString());
        }
    }
}
