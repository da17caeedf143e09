/*
 * Robolectric tests that open a downloaded issue on a portrait tablet screen and check the PDF
 * reader, the article text view and the photo gallery through their views, dialogs, popups and
 * started intents. Before each test, setUp clears PdfReader's static instance, launches the home
 * screen, looks up the publication and writes the issue's files into its magazine directory. Each
 * test then drives the screens with the helpers openPdf, tap, goToPageByStrip and
 * openArticleOfPage2. Every helper calls AppTestSupport.settle after an action, so work the action
 * posted has run before anything is asserted. State outlives a single screen in the static
 * PdfReader instance, the files on disk and the saved bookmark.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.allalin.androidreader.ReaderTestSupport;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.ArticleCoverDetailActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.ArticleDetailGalleryActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.PdfActivity;
import net.ralleria.roularta.rmgmagazine.ui.reader.PdfReader;
import net.ralleria.roularta.rmgmagazine.ui.views.CustomPDFLayoutView;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.backend.BackendServer;

/**
 * Reading a downloaded issue on a tablet: the PDF (PdfActivity), an article's text
 * (ArticleCoverDetailActivity) and its photo gallery. Reading starts behind the PDF merger's
 * licence check: the issue's files are placed as the download leaves them, with the merged PDF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class ReadingTest {
    /**
     * The one issue key used everywhere: it looks up the publication, names the magazine directory
     * and keys the saved bookmark.
     */
    static final String KEY = "LV20240112";
    /**
     * JUnit applies this rule around each test method on a fresh test instance, so no test sees
     * another test's rule state.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    /**
     * Both fields are set again in setUp for every test and are shared by the helpers below.
     */
    private HomeActivity home;
    private Publication publication;

    @Before
    public void setUp() throws Exception {
        // the reader observers are process-wide: a new one for this test's application
        Field instance = PdfReader.class.getDeclaredField("instance");
        // getDeclaredField also finds non-public fields, but setAccessible is needed before the
        // reflective write can go through.
        instance.setAccessible(true);
        // Writing null to the static field drops the reader instance an earlier test in the same
        // process left behind, along with the activity and publication set on it.
        instance.set(null, null);
        // Home is launched first because the publication is looked up through it, and the files
        // are placed after that, before any test opens the reader.
        home = AppTestSupport.launch().get();
        publication = AppTestSupport.publication(home, KEY);
        placeDownloadedMagazine();
    }

    /** The magazine layout as the download and the merger leave it: the zips' files and pdfmerged.pdf. */
    private void placeDownloadedMagazine() throws Exception {
        // copyDirectory creates the target directory when it does not exist, so the magazine path
        // need not be made first.
        File dir = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(KEY));
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA, "issues/" + KEY + "/magazine"), dir);
        // The text is a minimal PDF: object 1 is the catalog, and object 2 is the page tree
        // listing objects 3 and 4 as its two pages.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n");
        // Pages 3 and 4 each get a 595 by 842 point MediaBox (A4). Two pages match the two
        // thumbnails the strip must show.
        for (int page = 3; page <= 4; page++)
            pdf.append(page).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        // ISO_8859_1 writes each character as exactly one byte.
        FileUtils.writeStringToFile(new File(dir, "pdfmerged.pdf"), pdf.toString(), StandardCharsets.ISO_8859_1);
        // The empty marker file is created last, after the merged PDF is already in place.
        Utils.createEmptyFile(new File(dir, ".end_download.txt"));
    }

    /** As DownloadMagazineLayout.launchReader: the PDF reader observer opens the issue. */
    private PdfActivity openPdf() {
        // The activity and the publication are set on the reader instance before the observers are
        // notified.
        PdfReader.getInstance().setActivity(home);
        PdfReader.getInstance().setPublication(publication);
        RMGApplication.getInstance().getPDFReaderObservable().setToChanged();
        RMGApplication.getInstance().getPDFReaderObservable().notifyObservers();
        // followStart can only find PdfActivity after this first settle has let the notification's
        // work start it. The second settle lets the new activity finish laying out its pages.
        AppTestSupport.settle();
        PdfActivity pdf = ReaderTestSupport.followStart(home, PdfActivity.class).get();
        AppTestSupport.settle();
        return pdf;
    }

    private static int shownPage(PdfActivity pdf) {
        // vGetPage is 0-based, so 0 means the first page and 1 the second.
        return ((CustomPDFLayoutView) pdf.findViewById(R.id.view)).getLayout().vGetPage();
    }

    /** Taps the middle of a PDF rectangle {left, top, right, bottom} (points) on the page shown. */
    private static void tap(PdfActivity pdf, float[] rect) {
        CustomPDFLayoutView view = pdf.findViewById(R.id.view);
        // ToViewRect maps PDF points on the first shown page into view pixels. In PDF space y
        // grows upward, so top is the larger value. For {40, 100, 290, 60} the tap lands at the
        // point (165, 80).
        RectF r = view.getLayout().vGetShownPages().get(0).ToViewRect(rect);
        ReaderTestSupport.tap(view, r.centerX(), r.centerY());
        AppTestSupport.settle();
    }

    /** Goes to a page (0-based) through the page strip, as the user does. */
    private static void goToPageByStrip(PdfActivity pdf, int page) {
        // Opening the strip and settling first lets the RecyclerView bind its holders. Without
        // that, findViewHolderForAdapterPosition would find nothing.
        pdf.findViewById(R.id.pagina_up).performClick();
        AppTestSupport.settle();
        RecyclerView strip = pdf.findViewById(R.id.listviewPdfIndex);
        // The adapter position equals the 0-based page, so position 1 is page 2.
        strip.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.item_layout).performClick();
        AppTestSupport.settle();
    }

    /** Opens the article of page 2 with the PDF's text button. */
    private ActivityController<ArticleCoverDetailActivity> openArticleOfPage2() {
        PdfActivity pdf = openPdf();
        goToPageByStrip(pdf, 1);
        // Leaving page 1 shows its interstitial dialog, and it must be dismissed before the text
        // button is clicked.
        ShadowDialog.getLatestDialog().dismiss(); // the interstitial
        pdf.findViewById(R.id.action_text).performClick();
        ActivityController<ArticleCoverDetailActivity> article = ReaderTestSupport.followStart(pdf, ArticleCoverDetailActivity.class);
        AppTestSupport.settle();
        return article;
    }

    @Test
    public void readIssueAsPdf() {
        PdfActivity pdf = openPdf();
        assertEquals("Le Vif", ((Toolbar) pdf.findViewById(R.id.pdfToolbar)).getTitle().toString());
        // The first open starts on page 0 because no bookmark has been saved yet.
        assertEquals(0, shownPage(pdf));

        // page 1: a url hotspot opens the page in a web dialog
        tap(pdf, new float[]{40, 100, 290, 60});
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview_dialog_webview);
        // A url hotspot loads its address with loadUrl, which is why getLastLoadedUrl is read.
        assertEquals("https://www.newsgroup.example/sample.html", shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // page strip: thumbnails from JPG/, a tap on the second goes to page 2
        RecyclerView strip = pdf.findViewById(R.id.listviewPdfIndex);
        // Two thumbnails match the two pages of the merged PDF.
        assertEquals(2, strip.getAdapter().getItemCount());
        goToPageByStrip(pdf, 1);
        assertEquals(1, shownPage(pdf));
        // Choosing a page hides the strip again.
        assertEquals(View.GONE, strip.getVisibility());

        // the interstitial of page 1 (publiML feed) shows on leaving it
        WebView ad = ShadowDialog.getLatestDialog().findViewById(R.id.webview_dialog_webview);
        // The interstitial is loaded as HTML data with a base URL, not from a URL, so its data is
        // checked.
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Abonnez-vous"));
        ShadowDialog.getLatestDialog().dismiss();

        // extra content of page 2
        TextView more = pdf.findViewById(R.id.action_more_content_right);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("VIDEO", more.getText().toString());
        more.performClick();
        web = ShadowDialog.getLatestDialog().findViewById(R.id.webview_dialog_webview);
        assertEquals("https://www.newsgroup.example/video.html", shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // bookmark page 2
        pdf.findViewById(R.id.action_bookmark).performClick();
        // The bookmark holds the 0-based index of the page shown, here 1 for page 2.
        assertEquals(1, SharedPreferencesManager.getMagazineBookmark(pdf, KEY));

        // mail hotspot
        tap(pdf, new float[]{300, 100, 550, 60});
        // getNextStartedActivity takes the started intent off the queue, so each one is read only
        // once. Mail goes through a chooser whose EXTRA_INTENT wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("redaction@newsgroup.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // go-to-page hotspot back to page 1
        tap(pdf, new float[]{40, 100, 290, 60});
        assertEquals(0, shownPage(pdf));

        // contents popup from content.xml: the second article goes to its page
        pdf.findViewById(R.id.action_inhoud).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView contents = popup.getContentView().findViewById(R.id.inhoud_container);
        // Rows alternate between section and article, so position 3 is the second article.
        assertEquals(4, contents.getAdapter().getCount()); // two sections, each with its article
        // The popup's item click jumps to that article's page, 0-based page 1.
        contents.performItemClick(null, 3, 3);
        AppTestSupport.settle();
        assertEquals(1, shownPage(pdf));

        // open-article hotspot on page 2
        tap(pdf, new float[]{40, 720, 555, 500});
        Intent article = shadowOf(pdf).getNextStartedActivity();
        assertEquals(ArticleCoverDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a1002", article.getStringExtra("article"));
        // The page extra is 1-based, so page 2 here is index 1 in shownPage.
        assertEquals(2, article.getIntExtra("page", -1));

        // reopened, the issue shows its bookmarked page
        pdf.finish();
        PdfActivity again = openPdf();
        assertEquals(1, shownPage(again));
    }

    @Test
    public void readArticleText() {
        ActivityController<ArticleCoverDetailActivity> controller = openArticleOfPage2();
        ArticleCoverDetailActivity article = controller.get();
        // Page 2's text button opens article a1002. Its title, date, photo count and image come
        // from that issue's files.
        assertEquals("Bruxelles revoit sa mobilité", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("12/01/2024", ((TextView) article.findViewById(R.id.txtDate)).getText().toString());
        assertEquals("2 photos", ((TextView) article.findViewById(R.id.txtNumberImage)).getText().toString());
        assertEquals(View.VISIBLE, article.findViewById(R.id.imgDetail).getVisibility());
        // The body text is read from the first child of the frame.
        TextView body = (TextView) ((ViewGroup) article.findViewById(R.id.frame_webview)).getChildAt(0);
        assertTrue(body.getText().toString().startsWith("Les nouveaux plans de circulation entrent en vigueur."));

        // text size: 2 sp steps from 16, kept within 8..36
        for (int i = 0; i < 12; i++)
            article.findViewById(R.id.btn_inc).performClick();
        // Twelve steps of 2 from 16 would reach 40, so 36 shows the upper cap, which is reached
        // after ten steps.
        assertEquals(36f, body.getTextSize(), 0.01f);
        for (int i = 0; i < 16; i++)
            article.findViewById(R.id.btn_dec).performClick();
        // Sixteen steps of 2 down from 36 would reach 4, so 8 shows the lower cap.
        assertEquals(8f, body.getTextSize(), 0.01f);

        // night, then day
        article.findViewById(R.id.btn_bg).performClick();
        // The background button toggles: the first click switches to black with white text, and
        // the second click restores white.
        assertEquals(Color.BLACK, ((ColorDrawable) article.findViewById(R.id.frmDetail).getBackground()).getColor());
        assertEquals(Color.WHITE, body.getCurrentTextColor());
        article.findViewById(R.id.btn_bg).performClick();
        assertEquals(Color.WHITE, ((ColorDrawable) article.findViewById(R.id.frmDetail).getBackground()).getColor());

        // share: Facebook hidden (no key), mail with the cover, Twitter
        assertEquals(View.GONE, article.findViewById(R.id.fb_share_button).getVisibility());
        article.findViewById(R.id.mail_share_button).performClick();
        // Like the PDF's mail hotspot, mail goes through a chooser whose EXTRA_INTENT holds the
        // send intent with subject, text and cover stream.
        Intent mail = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lu dans Le Vif du 12-01-2024", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Bruxelles revoit sa mobilité"));
        // The cover is shared through a content URI whose authority is the package name plus
        // ".provider".
        assertEquals(article.getPackageName() + ".provider", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        article.findViewById(R.id.twitter_share_button).performClick();
        Intent tweet = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lu dans Le Vif du 12-01-2024"));
        assertEquals("be.appsolution.levif.tablet.provider", ((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // turning the device keeps the article shown
        article = controller.recreate().get();
        assertEquals("Bruxelles revoit sa mobilité", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void browseArticleGallery() {
        ArticleCoverDetailActivity article = openArticleOfPage2().get();
        article.findViewById(R.id.imgDetail).performClick();
        ArticleDetailGalleryActivity gallery = ReaderTestSupport.followStart(article, ArticleDetailGalleryActivity.class).get();
        AppTestSupport.settle();
        TextView counter = gallery.findViewById(R.id.galery_pictures_counter);
        // The counter is 1-based, and on the first picture the left arrow is invisible.
        assertEquals("1/2", counter.getText().toString());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.go_to_left).getVisibility());

        gallery.findViewById(R.id.go_to_right).performClick();
        AppTestSupport.settle();
        // On the last of the two pictures the right arrow turns invisible and the left one
        // visible.
        assertEquals("2/2", counter.getText().toString());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.go_to_left).getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.go_to_right).getVisibility());

        // a tap shows the pictures full screen: no logo, arrows or captions
        ViewPager pager = gallery.findViewById(R.id.pager);
        ReaderTestSupport.tap(pager, 100, 100);
        // Idling the main looper for one second runs work the tap posted with a delay, before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.settle();
        assertEquals(View.GONE, gallery.findViewById(R.id.logo).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.go_to_right).getVisibility());
        // Full screen changes only the decorations: the pager stays on the second picture, index
        // 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.txtDes).getVisibility());
    }

    @Test
    public void turningAnArticleOfAnIssueWhoseContentsListNoArticleKeepsTheScreen() throws Exception {
        File contents = new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(KEY), "content.xml");
        // Rewriting content.xml leaves one section with no articles, so article a1001 cannot be
        // found in the contents list.
        FileUtils.writeStringToFile(contents, "<inhoudsweergave editie_code=\"LV\"><rubriek naam=\"Actualité\" niveau=\"1\"></rubriek></inhoudsweergave>", StandardCharsets.UTF_8);
        // as the open-article hotspot of page 1 starts it
        Intent intent = new Intent(home, ArticleCoverDetailActivity.class)
                .putExtra("publication", publication).putExtra("page", 1).putExtra("article", "a1001");
        // The activity is built directly with the extras the page 1 hotspot would put in its
        // intent.
        ActivityController<ArticleCoverDetailActivity> controller = Robolectric.buildActivity(ArticleCoverDetailActivity.class, intent).setup();
        assertEquals("Le budget fédéral en débat", ((TextView) controller.get().findViewById(R.id.txtTitle)).getText().toString());
        // After recreate the activity must still show and not be finishing.
        assertFalse(controller.recreate().get().isFinishing());
    }

    @Test
    public void swipingAnArticleShowsTheNextOne() {
        ArticleCoverDetailActivity article = Robolectric.buildActivity(ArticleCoverDetailActivity.class, new Intent(home, ArticleCoverDetailActivity.class)
                .putExtra("publication", publication).putExtra("page", 1).putExtra("article", "a1001")).setup().get();
        // The swipe runs right to left, from x 600 to x 100 at y 400, and moves from a1001 to the
        // next article, a1002.
        ReaderTestSupport.swipe(article.getWindow().getDecorView(), 600, 400, 100, 400);
        AppTestSupport.settle();
        assertEquals("Bruxelles revoit sa mobilité", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void articleOfAnIssueWithoutContentsListOpens() {
        // delete's result is not checked. The test only needs content.xml to be absent before the
        // activity is built.
        new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(KEY), "content.xml").delete();
        ArticleCoverDetailActivity article = Robolectric.buildActivity(ArticleCoverDetailActivity.class, new Intent(home, ArticleCoverDetailActivity.class)
                .putExtra("publication", publication).putExtra("page", 1).putExtra("article", "a1001")).setup().get();
        assertEquals("Le budget fédéral en débat", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
    }
}
