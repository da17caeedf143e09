/*
 * Tests JsonParser, which reads the table-of-contents JSON into JsonArticle objects and returns
 * null when the file is absent. Before each test, setup fills the static reader fields the parser
 * runs with: a built activity, the publication file name, portrait, and a reset FileLocator.
 */
package com.allalin.androidreader.topbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.JsonArticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
    private File root;

    @Before
    public void setUp() {
        // Each test gets a fresh, unstarted activity in the static field, and the external files
        // dir used as root is taken from it.
        ReaderApplication.readeractivity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).get();
        FileLocator.reset();
        TwixlReaderAndroidActivity.publicationFilename = "publication.xml";
        TwixlReaderAndroidActivity.isPortrait = true;
        root = ReaderApplication.readeractivity.getExternalFilesDir(null);
    }

    @Test
    public void tocJsonIsReadIntoArticles() throws Exception {
        // parse takes no arguments, so it must locate publication.json from the static state set
        // in setUp. The file is therefore copied into that activity's files dir.
        Files.copy(new File("samples/publication/publication.json").toPath(), new File(root, "publication.json").toPath());
        ArrayList<JsonArticle> articles = new JsonParser().parse();
        assertEquals(2, articles.size());
        assertEquals("Article One", articles.get(0).getTitle());
        assertEquals(2, articles.get(0).getPageCount());
        assertEquals("Single page", articles.get(1).getTagLine());
    }

    @Test
    public void missingTocGivesNoArticles() {
        // With no JSON on disk, the result is null rather than an empty list.
        assertNull(new JsonParser().parse());
    }
}
