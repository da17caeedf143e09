/*
 * Drives issue downloads from the kiosk from start to finish. setUp stores a subscription number,
 * clears the static download state and the reader singletons, launches HomeActivity, switches to
 * the kiosk page and opens the first date tile, keeping that date's PublicationAdapter. Each test
 * then taps a tile, the read dialog, the download-all button or a delete cross. awaitDownloads
 * waits on the shared download executor, and shownWhileRunning replays the queued main-thread
 * updates one at a time so every progress text in between can be recorded. The cancel tests hook
 * the application's status observable to park the worker at its first report while cancel is
 * tapped.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.ArticleCoverDetailActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.PdfActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.reader.PdfReader;
import net.ralleria.roularta.rmgmagazine.ui.reader.TwixlReader;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Downloading issues from the kiosk (logged in with a subscription number) against the backend
 * stand-in, on a phone: the newest date (12/01/2024) holds LV20240112 (magazine and smartphone
 * layouts, so its tile opens the read dialog) and WE20240112 (magazine layout only, so its tile
 * downloads at once).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    private HomeActivity home;
    private PublicationAdapter publications;

    @Before
    public void setUp() throws Exception {
        // Stored before the launch below so the setting is in place when the screens start.
        SharedPreferencesManager.setSubscriptionNumber(RuntimeEnvironment.getApplication(), "100200300");
        // The app's data folder, the download pools and the readers are static: fresh for each test.
        Utils.deleteRecursive(new File(Constants.CACHE_FOLDER_NAME));
        DownloadGlobal.poolOfDownloadPublicationMagazine.clear();
        DownloadGlobal.poolOfDownloadPublicationTablet.clear();
        // Sets each reader class's private static field instance back to null; renaming that field
        // makes getDeclaredField throw here.
        for (Class<?> reader : new Class<?>[]{PdfReader.class, TwixlReader.class}) {
            Field instance = reader.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        home = AppTestSupport.launch().get();
        home.setViewPagerPage(HomeFragmentPagerAdapter.KIOSK_FRAG);
        // The settle lets the kiosk fragment build its view before it is looked up below.
        AppTestSupport.settle();
        KioskFragment kiosk = (KioskFragment) home.fragmentPagerAdapter.fragments.get(HomeFragmentPagerAdapter.KIOSK_FRAG);
        GridView grid = kiosk.getView().findViewById(R.id.kiosk_gridView);
        // Builds a fresh view for position 0 and clicks it, which opens the first date.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.kiosk_grid_item).performClick();
        AppTestSupport.settle();
        // The adapter is read only after the settle, since the cast expects the grid to list that
        // date's issues by then.
        publications = (PublicationAdapter) grid.getAdapter();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting here keeps a download thread from outliving the test and writing into the folder
        // the next setUp has just cleared.
        awaitDownloads();
    }

    @Test
    public void magazineLayoutFromTheTile() throws Exception {
        View tile = tile("WE20240112");
        TextView progress = tile.findViewById(R.id.grid_cover_progress_bar_message_magazine);
        tile.findViewById(R.id.kiosk_grid_item).performClick();
        // This waits only for the worker threads. The UI updates they posted stay queued on the
        // main looper until shownWhileRunning runs them, which is what lets each step's text be
        // seen.
        awaitDownloads();

        List<String> shown = shownWhileRunning(progress);
        // The first text must hold exactly two digits, as in Magazine : 42%; a report such as
        // Magazine : 7% would fail.
        assertTrue(shown.toString(), shown.get(0).matches("Magazine : \\d\\d%"));
        // containsAll ignores order, so it only checks that both extraction steps and the
        // preparation step were shown at some point.
        assertTrue(shown.toString(), shown.containsAll(List.of("Extraction 1/2", "Extraction 2/2", "Préparation…")));
        assertEquals(View.GONE, tile.findViewById(R.id.magazine_download_container).getVisibility());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.delete_content_cross).getVisibility());

        // Unpacked from the decrypted zips; the page PDFs went to the merger, whose PlugPDF
        // licence is refused: no merged file, and the failed merge is not marked done, so the
        // page PDFs and zips stay for the next try.
        File magazine = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash("WE20240112"));
        assertTrue(new File(magazine, "content.xml").exists() && new File(magazine, "JPG/WEW2_001.jpg").exists());
        assertFalse(new File(magazine, ".end_fusion.txt").exists());
        assertTrue(new File(magazine, "PDF").exists() && new File(magazine, "1.zip").exists());
        assertFalse(new File(magazine, "pdfmerged.pdf").exists() || new File(magazine, "pdfmerged.PDF").exists());
        // In the saved date, WE20240112 sits at index 1 of the publication list.
        assertEquals("WE20240112", savedDate("20240112").getPublicationList().get(1).getPublicationKey());

        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        // new File drops the trailing slash of the path helper's result, so the extra must be the
        // folder path without it.
        assertEquals(magazine.getPath(), reader.getStringExtra("path"));
        // The reader gets the same password the backend derives for this key's zips.
        assertEquals(BackendServer.zipPassword("WE20240112"), reader.getStringExtra("pdfPassword"));
    }

    @Test
    public void tabletLayoutFromTheReadDialog() throws Exception {
        View tile = tile("LV20240112");
        tile.findViewById(R.id.kiosk_grid_item).performClick();
        AppTestSupport.settle();
        // The latest dialog is the read dialog the tile click opened during the settle.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.read_publication_tablet_layout).performClick();
        awaitDownloads();

        List<String> shown = shownWhileRunning(dialog.findViewById(R.id.read_dialog_tablet_progress_bar_message));
        // The first entry is the text after the first main-thread task, so the percentage must
        // follow an initial En cours…. This case reports Extraction without step counts.
        assertTrue(shown.toString(), shown.get(0).equals("En cours…") && shown.get(1).matches("Smartphone : \\d\\d%"));
        assertTrue(shown.toString(), shown.contains("Extraction"));
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, tile.findViewById(R.id.tablet_download_container).getVisibility());

        File tablet = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash("LV20240112"));
        assertTrue(new File(tablet, "twixl/publication.xml").exists());
        // After extraction the zip no longer exists.
        assertFalse(new File(tablet, "twixl.zip").exists());
        assertEquals("LV20240112", savedDate("20240112").getPublicationList().get(0).getPublicationKey());
        // The interactive reader's API-key check refuses the empty key and says why.
        assertEquals("API key is missing or empty (10000)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleMailOfADownloadedIssueAttachesItsCover() throws Exception {
        tile("LV20240112").findViewById(R.id.kiosk_grid_item).performClick();
        AppTestSupport.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.read_publication_magazine_layout).performClick();
        awaitDownloads();
        // Passing null only runs the queued updates without recording any text.
        shownWhileRunning(null);
        // as the PDF reader's text button starts the article screen
        Intent article = new Intent(home, ArticleCoverDetailActivity.class).putExtra("page", 2).putExtra("article", "a1002")
                .putExtra("publication", shadowOf(home).getNextStartedActivity().<Publication>getParcelableExtra("publication"));
        ArticleCoverDetailActivity screen = Robolectric.buildActivity(ArticleCoverDetailActivity.class, article).setup().get();
        screen.findViewById(R.id.mail_share_button).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, and the
        // attachment's URI is read from that inner intent.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Bitmap attached = BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        Bitmap cover = BitmapFactory.decodeFile(new File(BackendServer.DEFAULT_DATA, "issues/LV20240112/cover.png").getPath());
        assertEquals(cover.getWidth() + "x" + cover.getHeight(), attached.getWidth() + "x" + attached.getHeight());
        // The mask keeps the upper four bits of each colour channel and drops alpha, so small
        // re-encoding changes pass. For example, 0xFF8A3C17 & 0xF0F0F0 gives 0x803010.
        assertEquals(cover.getPixel(24, 32) & 0xF0F0F0, attached.getPixel(24, 32) & 0xF0F0F0);
    }

    @Test
    public void cancelARunningMagazineDownloadOnTheTile() throws Exception {
        View tile = tile("WE20240112");
        TextView progress = tile.findViewById(R.id.grid_cover_progress_bar_message_magazine);
        // The hook must be in place before the click so that the first report is caught.
        CountDownLatch tapped = holdFirstProgressReport();
        tile.findViewById(R.id.kiosk_grid_item).performClick();
        // By now the worker is parked inside the observer and its first progress text is on
        // screen.
        awaitHeld();
        assertTrue(progress.getText().toString().startsWith("Magazine : "));
        View cancel = tile.findViewById(R.id.cancel_action_magazine);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // Releasing the worker only after the cancel tap means it resumes with the cancel already
        // recorded; counting down first would let the download run on.
        tapped.countDown();
        awaitDownloads();

        assertTrue(shownWhileRunning(progress).contains("Téléchargement annulé"));
        // Running the main clock two seconds on lets delayed tasks run, such as hiding the
        // progress container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, tile.findViewById(R.id.magazine_download_container).getVisibility());
        assertFalse(DownloadGlobal.isThereCurrentDownloadOfPublication(null, "WE20240112"));
        assertFalse(new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash("WE20240112")).exists());
        // A cancelled download opens no reader.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cancelARunningTabletDownloadInTheReadDialog() throws Exception {
        tile("LV20240112").findViewById(R.id.kiosk_grid_item).performClick();
        AppTestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CountDownLatch tapped = holdFirstProgressReport();
        dialog.findViewById(R.id.read_publication_tablet_layout).performClick();
        awaitHeld();
        dialog.findViewById(R.id.cancel_action_tablet).performClick();
        tapped.countDown();
        awaitDownloads();

        assertTrue(shownWhileRunning(dialog.findViewById(R.id.read_dialog_tablet_progress_bar_message)).contains("Téléchargement annulé"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertFalse(new File(Utils.Publication.getPublicationTabletPathWithEndedSlash("LV20240112")).exists());
        // No toast appears, whereas a finished tablet download reaches the reader's key check,
        // which shows one.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAllOfTheDate() throws Exception {
        View all = home.findViewById(R.id.download_all_button);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        awaitDownloads();
        shownWhileRunning(null);

        // LV20240112 gets both layouts and WE20240112 the magazine layout only, matching what each
        // offers.
        assertTrue(Utils.Publication.magazineVersionIsPresent("LV20240112"));
        assertTrue(Utils.Publication.tabletVersionIsPresent("LV20240112"));
        assertTrue(Utils.Publication.magazineVersionIsPresent("WE20240112"));
        for (String key : new String[]{"LV20240112", "WE20240112"}) {
            assertEquals(key, View.GONE, tile(key).findViewById(R.id.magazine_download_container).getVisibility());
            assertEquals(key, View.GONE, tile(key).findViewById(R.id.tablet_download_container).getVisibility());
        }
        // Both publications of the date end up in the saved JSON.
        assertEquals(2, savedDate("20240112").getPublicationList().size());
    }

    @Test
    public void deleteADownloadedIssueAfterConfirming() throws Exception {
        View tile = tile("WE20240112");
        tile.findViewById(R.id.kiosk_grid_item).performClick();
        awaitDownloads();
        shownWhileRunning(null);
        View cross = tile.findViewById(R.id.delete_content_cross);

        cross.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.confirm_delete), shadowOf(confirm).getMessage().toString());
        // The negative button leaves the issue's files in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Utils.Publication.magazineVersionIsPresent("WE20240112"));

        cross.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> shown = shownWhileRunning(tile.findViewById(R.id.grid_cover_progress_bar_message_tablet));
        assertTrue(shown.toString(), shown.contains("Suppression…"));
        assertFalse(new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash("WE20240112")).exists());
        // After deletion the cross is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, cross.getVisibility());
        // Only the other publication remains in the saved date.
        assertEquals(1, savedDate("20240112").getPublicationList().size());
    }

    @Test
    public void magazineLeftExtractedWithoutItsPageFolderStillFinishes() throws Exception {
        File magazine = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash("WE20240112"));
        // Recreates a folder left after download and extraction, with markers only and no page
        // folder or zips.
        magazine.mkdirs();
        Utils.createEmptyFile(magazine, ".end_download.txt");
        Utils.createEmptyFile(magazine, ".end_extraction.txt");
        View tile = tile("WE20240112");
        tile.findViewById(R.id.kiosk_grid_item).performClick();
        awaitDownloads();
        shownWhileRunning(null);

        // The run ends and leaves no download registered even so. No fusion marker is written, and
        // the progress container is hidden.
        assertFalse(DownloadGlobal.isThereCurrentDownloadOfPublication(null, "WE20240112"));
        assertFalse(new File(magazine, ".end_fusion.txt").exists());
        assertEquals(View.GONE, tile.findViewById(R.id.magazine_download_container).getVisibility());
    }

    private CountDownLatch reported;

    /**
     * Holds the download thread at its first progress report until the returned latch is opened
     * (the user has tapped cancel by then).
     */
    private CountDownLatch holdFirstProgressReport() {
        // reported is kept in a field so that awaitHeld can wait on it after this method returns.
        CountDownLatch tapped = new CountDownLatch(1);
        reported = new CountDownLatch(1);
        // The observer runs on the thread that sends the status, so blocking in it parks the
        // download worker.
        RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver((observable, status) -> {
            // Only an exact Téléchargement message, and only the first one, is held. After that,
            // reported is at zero and later calls pass straight through.
            if ("Téléchargement".equals(((RMGApplication.PublicationItemStatusObservable.StatusPublication) status).message)
                    && reported.getCount() > 0) {
                reported.countDown();
                try {
                    // This waits without a time limit, so every caller must count tapped down, or
                    // the worker stays parked.
                    tapped.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        return tapped;
    }

    /** Waits for the held report, then shows what it posted. */
    private void awaitHeld() throws InterruptedException {
        // This fails if no download reported within 20 seconds.
        assertTrue(reported.await(20, TimeUnit.SECONDS));
        // Runs the main-thread tasks queued so far, so the held report's text is shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tile(String publicationKey) {
        // Searches the adapter linearly by key and returns the view it holds at the same index.
        for (int i = 0; i < publications.getCount(); i++)
            if (publications.getItem(i).getPublicationKey().equals(publicationKey))
                return publications.getAdapterViews().get(i);
        throw new AssertionError("no tile for " + publicationKey);
    }

    private static PublicationDate savedDate(String date) {
        // Reads the saved JSON again on each call, with dates written as yyyyMMdd, for example
        // 20240112.
        for (PublicationDate saved : SavePublicationDate.readFromJson())
            if (saved.getDate().equals(date))
                return saved;
        throw new AssertionError("not saved: " + date);
    }

    /** Waits until the download pool has run everything submitted to it. */
    private static void awaitDownloads() throws InterruptedException {
        ThreadPoolExecutor pool = DownloadThreadPoolController.getThreadPoolExecutor();
        long end = System.currentTimeMillis() + 30_000;
        // This loops while fewer tasks are completed than were submitted, for example 2 of 3. Both
        // counts are approximate by the executor's contract, so the check polls every 20 ms until
        // they meet.
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
            // Gives up after 30 seconds so that a stuck download fails the test instead of hanging
            // it.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("downloads still running");
            Thread.sleep(20);
        }
    }

    /**
     * Runs the status updates the downloads posted to the main thread one by one, and returns the
     * texts the given view showed in turn.
     */
    private static List<String> shownWhileRunning(TextView text) {
        List<String> shown = new ArrayList<>();
        // Runs one main-looper task at a time until none is left.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // After each task, the text is recorded only when it differs from the last entry.
            // Repeated texts are therefore kept once per change, and the first entry is the text
            // after the first task.
            if (text != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text.getText().toString())))
                shown.add(text.getText().toString());
        }
        return shown;
    }
}
