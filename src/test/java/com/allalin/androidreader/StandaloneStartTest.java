package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allalin.androidreader.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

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
        // Delivered before LandingActivity is built, since it unzips on start.
        ReaderTestSupport.deliverObb(app);

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        // 100 means the unzip ran to the end.
        assertEquals(100, ((android.widget.ProgressBar) landing.findViewById(R.id.copybar)).getProgress());
        // publication.xml in the external files folder shows the publication was unzipped there.
        assertTrue(new File(app.getExternalFilesDir(null), "publication.xml").exists());

        TwixlReaderAndroidActivity reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class).get();
        ReaderTestSupport.settle();
        // currentArticle is an index into the static articles list.
        Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);
        assertEquals("article-one", article.getName());
        assertEquals(0, ReaderApplication.getCurrentPagePosition());

        // Positions are zero-based, so 1 is added for the printed line.
        System.out.println("Screen: " + reader.getTitle() + " | article " + (ReaderApplication.currentArticle + 1)
                + " of " + TwixlReaderAndroidActivity.articles.size() + ": " + article.getTitle()
                + " | page " + (ReaderApplication.getCurrentPagePosition() + 1) + " of " + Util.getCorrectPages(article).size());
        // Relative, so it lands in target under the folder the tests run in.
        ReaderTestSupport.screenshot(reader, new File("target/reader-start.png"));
    }
}
