/*
 * Checks the app's tracking paths end to end under Robolectric. It drives reader swipes in
 * CustomTwixlReaderAndroidActivity, GlobalTracker's calls for opened issues and PDF pages, and the
 * calls of getTwixlTracker(). Results are read from pending Google Analytics hits,
 * FirebaseAnalytics log lines and the requests the backend rule records. setUp dispatches leftover
 * analytics hits and clears TrackingStatusController's singleton, so each test gets a new one.
 * tearDown resets the reader's static state. Failure tests stop the server so calls queue in
 * SharedPreferencesManager, then check they are resent at the next launch against a new server, or
 * kept when the resend fails.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.ArticleScrollview;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.CustomTagProvider;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.tracking.TrackingStatusController;
import net.ralleria.roularta.rmgmagazine.ui.activities.CustomTwixlReaderAndroidActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.backend.BackendServer;

/**
 * Tracking: the reader's events (TwixlReceiver), the trackers' fan-out to Google Analytics, the
 * data warehouse and Firebase, Selligent and the Tag Manager tags, each against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Before
    public void setUp() throws Exception {
        RMGApplication.getInstance().setDeviceConnected(true);
        // Dispatched before each test so hits queued earlier are not read by gaHits as this
        // test's.
        GoogleAnalytics.getInstance(app).dispatchLocalHits();
        // Nulling the static instance makes the next getInstance build a new controller, which
        // matters after a restart with different backend settings.
        ReflectionHelpers.setStaticField(TrackingStatusController.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        // The reader keeps its position, file locations and articles in statics, so they are reset
        // to keep one test's reader from leaking into the next.
        ReaderApplication.reset();
        FileLocator.reset();
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
    }

    private String received(String part) {
        for (String request : backend.server.receivedRequests())
            if (request.contains(part))
                return request;
        throw new AssertionError("the stand-in did not get " + part + ": " + backend.server.receivedRequests());
    }

    private String gaHits() {
        StringBuilder hits = new StringBuilder();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getPendingHits())
            hits.append(hit).append('\n');
        return hits.toString();
    }

    private String firebaseEvents() {
        StringBuilder events = new StringBuilder();
        // Firebase events are read from the log lines ShadowLog captured under the
        // FirebaseAnalytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.append(item.msg).append('\n');
        return events.toString();
    }

    private Publication newestIssue() {
        // The first cover date's first publication; the tests expect its key to be the newest
        // issue's.
        return WebservicesController.getCovers(app).get(0).getPublicationList().get(0);
    }



    /**
     * Opens the newest issue's interactive layout as TwixlIntent would after its key check (which
     * refuses here): the layout where the download puts it, the reader's state and extras.
     */
    private CustomTwixlReaderAndroidActivity openInteractiveLayout(String assetXml) throws Exception {
        Publication publication = newestIssue();
        assertEquals("LV20240112", publication.getPublicationKey());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // subPath is relative and FileLocator.getAppStoragePath resolves it; the layout is copied
        // from the stub data to where the download would put it, and asset.xml is replaced by the
        // test's own.
        String subPath = ".LV/pdf/" + publication.getPublicationKey() + "/TWIXL_LAYOUT/twixl";
        File layout = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(publication.getPublicationKey()), "twixl");
        FileUtils.copyDirectory(new File("stubs/backend-data/issues/LV20240112/tablet"), layout);
        FileUtils.writeStringToFile(new File(layout, "asset.xml"), assetXml, StandardCharsets.UTF_8);
        File readerFolder = FileLocator.getAppStoragePath(app, subPath);
        // If the reader resolves to another folder, the layout is copied there too so both paths
        // hold the same files.
        if (!readerFolder.equals(layout))
            FileUtils.copyDirectory(layout, readerFolder);

        // The reader's static context, path, current publication and key are set and its plist
        // read before the activity is built, as TwixlIntent would do.
        ReaderApplication.setAppContext(app);
        ReaderApplication.subPath = subPath;
        RMGApplication.currentTwixlPublication = publication;
        CustomTwixlReaderAndroidActivity.setPublicationkey(publication.getPublicationKey());
        Util.readPlist(app);
        Intent intent = new Intent(app, CustomTwixlReaderAndroidActivity.class)
                .putExtra("appPath", subPath).putExtra("appType", "library")
                .putExtra("showNagScreen", false).putExtra("useOldScrubber", false);
        CustomTwixlReaderAndroidActivity reader = Robolectric.buildActivity(CustomTwixlReaderAndroidActivity.class, intent).setup().get();
        AppTestSupport.settle();
        return reader;
    }

    @Test
    public void readerPageAndArticleChangesAreTrackedAndADelayedReadIsScheduled() throws Exception {
        // Page 1 holds one hotspot for a1001 with category 11000000 and a reading time, and page 2
        // holds two hotspots; these ids and titles come back in tracked labels such as "a1002_Les
        // vins".
        CustomTwixlReaderAndroidActivity reader = openInteractiveLayout(""
                + "<magazine editionCode=\"LV\" universeId=\"LEVIF\" LP=\"LVAPP\">"
                + "<page num=\"1\"><hotspot><range x=\"64\" y=\"448\" width=\"640\" height=\"96\"/>"
                + "<action type=\"open_article\">a1001</action><titel>Le budget</titel>"
                + "<categorisaties><categorisatie id=\"11000000\" label=\"Politique\"/></categorisaties>"
                + "<tijdsduur_lezen>5</tijdsduur_lezen></hotspot></page>"
                + "<page num=\"2\"><hotspot><range x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>"
                + "<action type=\"open_article\">a1002</action><titel>Les vins</titel></hotspot>"
                + "<hotspot><range x=\"0\" y=\"20\" width=\"10\" height=\"10\"/>"
                + "<action type=\"open_article\">a1003</action><titel>Le sport</titel></hotspot></page>"
                + "</magazine>");

        // a swipe up turns the page; the scroll view's listener is told when the scroll ends on the
        // page's edge, which this host's window (no status bar taken off) never reaches: told here
        AppTestSupport.drag(reader.getScrollView(0), 160, 400, 160, 100);
        ((ArticleScrollview) reader.getScrollView(0)).onPageChanged(1);
        AppTestSupport.settle();
        assertTrue(gaHits(), gaHits().contains("el=story-000 2"));

        // Dragging the pager from x 300 to 20 moves to the next article, which brings hits for
        // story-001 and for both hotspots on page 2 plus a READ-SOL call whose asset starts with
        // the issue key.
        AppTestSupport.drag(reader.findViewById(com.allalin.androidreader.R.id.myviewpager), 300, 200, 20, 200);
        assertTrue(gaHits(), gaHits().contains("el=story-001"));
        assertTrue(gaHits(), gaHits().contains("a1002_Les vins") && gaHits().contains("a1003_Le sport"));
        received("actie=READ-SOL&asset=LV20240112_");

        AppTestSupport.drag(reader.findViewById(com.allalin.androidreader.R.id.myviewpager), 20, 200, 300, 200);
        // After dragging back, advancing the main looper by five seconds fires the delayed read, a
        // track request carrying READART and page 1's category 11000000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppTestSupport.settle();
        String read = received("/siteeuwest.slgnt.eu/track");
        assertTrue(read, read.contains("READART _") && read.contains("\"value\":\"11000000\""));
    }

    @Test
    public void anOpenedIssueIsTrackedInGaTheDataWarehouseAndFirebase() {
        // One trackOpenPdf call fans out to three places: a GA hit, a data warehouse GET with
        // delayed=false and a Firebase EditionOpen event.
        GlobalTracker.getInstance().trackOpenPdf(app, newestIssue(), "20240112", "LVAPP", "LEVIF");
        AppTestSupport.settle();

        assertTrue(gaHits(), gaHits().contains("ec=Open Publication, ea=PDF, el=LV20240112"));
        assertTrue(received("actie=OPEN_EDI_PDF&asset=LV20240112&delayed=false").startsWith("GET"));
        assertTrue(firebaseEvents(), firebaseEvents().contains("event EditionOpen"));
    }

    @Test
    public void whenTheBackendSaysFirebaseOnlyGaAndTheDataWarehouseGetNothing() throws Exception {
        File data = new File("target/backend-firebase-only");
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA), data);
        // The copied data gets a settings.properties holding only this line, which per the test
        // name makes the backend allow Firebase only; restart serves the new data.
        FileUtils.writeStringToFile(new File(data, "settings.properties"), "apprap.LV=new\n", StandardCharsets.UTF_8);
        backend.restart(data);

        GlobalTracker.getInstance().trackOpenPdf(app, newestIssue(), "20240112", "LVAPP", "LEVIF");
        AppTestSupport.settle();

        // Both GA and the server's request log must stay empty while Firebase still gets the
        // event.
        assertEquals("", gaHits());
        assertTrue(backend.server.receivedRequests().isEmpty());
        assertTrue(firebaseEvents(), firebaseEvents().contains("event EditionOpen"));
    }

    @Test
    public void callsThatFailAreQueuedAndResentWhenTheAppStarts() throws Exception {
        Publication issue = newestIssue();
        // With the server stopped both calls fail, and each is queued exactly once, one per queue.
        backend.server.stop();
        GlobalTracker.getInstance().trackReadPdfPage(app, "LV20240112", 3, "p3.pdf");
        RMGApplication.getInstance().getTwixlTracker().trackOpen(app, "LVAPP", "LEVIF", issue, "PDF");
        AppTestSupport.settle();
        assertEquals(1, SharedPreferencesManager.getDataWarehouseUrls(app).size());
        assertEquals(1, SharedPreferencesManager.getFailedSelligentCalls(app).size());

        // The new server is assigned to the rule so received() reads its log; the launch resends
        // the page call with delayed=true and the open call through bulktrack, after which both
        // queues are empty.
        backend.server = AppTestSupport.startBackend();
        AppTestSupport.launch();

        assertTrue(received("actie=READ-PDF&asset=LV20240112_p3.pdf&delayed=true").startsWith("GET"));
        assertTrue(received("/siteeuwest.slgnt.eu/bulktrack").contains("OPENEDITION_Le Vif_PDF_"));
        assertTrue(SharedPreferencesManager.getDataWarehouseUrls(app).isEmpty());
        assertTrue(SharedPreferencesManager.getFailedSelligentCalls(app).isEmpty());
    }

    @Test
    public void aQueuedCallKeepsANameThatHoldsFalse() {
        backend.server.stop();
        GlobalTracker.getInstance().trackReadPdfPage(app, "LV20240112", 3, "false-start.pdf");
        AppTestSupport.settle();
        // The queued URL is matched by substring, so the page name containing "false" and the
        // delayed flag must both be kept unchanged.
        String queued = SharedPreferencesManager.getDataWarehouseUrls(app).get(0);
        assertTrue(queued, queued.contains("&asset=LV20240112_false-start.pdf&delayed=true"));
    }

    @Test
    public void queuedSelligentCallsStayWhenTheirResendFails() throws Exception {
        Publication issue = newestIssue();
        backend.server.stop();
        RMGApplication.getInstance().getTwixlTracker().trackOpen(app, "LVAPP", "LEVIF", issue, "PDF");
        AppTestSupport.settle();
        // The resend runs while the server is still down, so the one queued call must remain.
        RMGApplication.getInstance().getTwixlTracker().sendBulkRequest(app);
        AppTestSupport.settle();
        assertEquals(1, SharedPreferencesManager.getFailedSelligentCalls(app).size());
    }

    @Test
    public void selligentKeepsTheProfileItGetsAndTagManagerTagsPostWithIt() throws Exception {
        RMGApplication.getInstance().getTwixlTracker().trackOpen(app, "LVAPP", "LEVIF", newestIssue(), "PDF");
        AppTestSupport.settle();
        assertTrue(received("/siteeuwest.slgnt.eu/track").contains("OPENEDITION_Le Vif_PDF_"));
        assertTrue(SharedPreferencesManager.getFailedSelligentCalls(app).isEmpty());
        String profileId = SharedPreferencesManager.getSelligentProfileId(app);
        // A successful track leaves the returned profile stored, and it equals "P" followed by the
        // separately stored profile id.
        assertEquals("P" + profileId, SharedPreferencesManager.getSelligentProfile(app));

        // Tag Manager runs a custom tag by its class name with the tag's parameters
        CustomTagProvider tag = (CustomTagProvider) Class.forName(
                "net.ralleria.roularta.rmgmagazine.tracking.functioncalls.GoogleTagSelligentReadTracker").newInstance();
        Bundle iptc = new Bundle();
        iptc.putString("iptc_11000000", "Politique");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("LP", "LVAPP");
        parameters.put("universeID", "LEVIF");
        parameters.put("magazineName", "Le Vif");
        parameters.put("publicationKey", "LV20240112");
        parameters.put("typeName", "sol");
        parameters.put("iptc", iptc);
        tag.execute(parameters);
        AppTestSupport.settle();

        // The tag's call is the last one recorded; it must carry READART with typeName shown as
        // SOL, the category label as value and the profile id stored earlier.
        String read = backend.server.receivedRequests().get(backend.server.receivedRequests().size() - 1);
        assertTrue(read, read.contains("READART _Le Vif_SOL_20240112") && read.contains("\"value\":\"Politique\""));
        assertTrue(read, read.contains("\"profileId\":\"" + profileId + "\""));
    }
}
