/*
 * Runs the reader's standalone start under Robolectric. ReaderTestSupport first delivers the
 * publication zip. LandingActivity is then built and settled so its extraction finishes, and
 * followStart moves on to whichever activity the landing screen starts. The first test checks the
 * extracted publication.xml, the full progress bar and the reader's static position in
 * ReaderApplication, then prints and saves what the screen shows. The second test damages the zip
 * on disk and expects the error screen. It then restores the original bytes and expects a new
 * landing screen to extract again and reach the reader.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allalin.androidreader.model.Article;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The reader's own start: the publication comes as an OBB zip, LandingActivity unzips it with
 * progress, then the reader opens on the first article. Also the README's start command: it prints
 * what the screen shows and saves target/reader-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandaloneStartTest {

    @Test
    public void obbIsUnzippedAndTheReaderOpensOnTheFirstArticle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderTestSupport.deliverObb(app);

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // settle lets the extraction and its progress updates finish before the bar is read, so
        // 100 is the value left when copying is done.
        ReaderTestSupport.settle();
        assertEquals(100, ((android.widget.ProgressBar) landing.findViewById(R.id.copybar)).getProgress());
        assertTrue(new File(app.getExternalFilesDir(null), "publication.xml").exists());

        TwixlReaderAndroidActivity reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class).get();
        ReaderTestSupport.settle();
        // currentArticle is a static index into the static articles list, so this reads the state
        // the reader activity has just set; page position 0 is the first page.
        Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);
        assertEquals("article-one", article.getName());
        assertEquals(0, ReaderApplication.getCurrentPagePosition());

        // Indexes are printed one-based, so article index 0 shows as "article 1" and position 0 as
        // "page 1"; the page count comes from Util.getCorrectPages, not from the article directly.
        System.out.println("Screen: " + reader.getTitle() + " | article " + (ReaderApplication.currentArticle + 1)
                + " of " + TwixlReaderAndroidActivity.articles.size() + ": " + article.getTitle()
                + " | page " + (ReaderApplication.getCurrentPagePosition() + 1) + " of " + Util.getCorrectPages(article).size());
        ReaderTestSupport.screenshot(reader, new File("target/reader-start.png"));
    }

    @Test
    public void obbWhoseExtractionFailsShowsTheErrorPageAndIsExtractedAgainOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File obb = ReaderTestSupport.deliverObb(app);
        // whole keeps the undamaged bytes so the second start can be given a good zip again.
        byte[] whole = Files.readAllBytes(obb.toPath());
        // publication.xml's stored bytes damaged: the zip opens, its extraction fails
        byte[] damaged = whole.clone();
        int header;
        // The try-with-resources closes the zip before the damaged bytes are written over the same
        // file.
        try (ZipFile zip = new ZipFile(obb)) {
            header = (int) zip.getFileHeader("publication.xml").getOffsetLocalHeader();
        }
        // A ZIP local header is 30 fixed bytes followed by the file name (its length at offset 26)
        // and the extra field (its length at offset 28), so the stored data starts after both;
        // with the header at 0, the 15-character name and no extra field, data is 0 + 30 + 15 + 0
        // = 45.
        int data = header + 30 + (damaged[header + 26] & 0xff) + (damaged[header + 28] & 0xff);
        // XOR with 0x5a changes every one of the first eight stored bytes, so decompressing or
        // checking the entry fails while the central directory still reads.
        for (int i = data; i < data + 8; i++)
            damaged[i] ^= 0x5a;
        Files.write(obb.toPath(), damaged);

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        ReaderTestSupport.followStart(landing, ErrorActivity.class);

        // Restoring the original bytes and building a new LandingActivity checks that the failed
        // attempt did not stop a later one; the file check after the reader opens shows this
        // second start extracted it.
        Files.write(obb.toPath(), whole);
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class);
        assertTrue(new File(app.getExternalFilesDir(null), "publication.xml").exists());
    }
}
