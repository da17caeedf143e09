/*
 * Exercises PublicationXmlHandler, the SAX content handler that builds Article, Page and element
 * models from publication XML. A helper parses a stream the way the parsing task does, with a
 * handler built on an activity that was never set up. The tests cover the sample publication on
 * disk and analytics names read during a full reader launch. They also check that title and URL do
 * not carry over between articles, and that a truncated document ends in SAXException.
 */
package com.allalin.androidreader.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TMButton;

import com.allalin.androidreader.FileLocator;
import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class PublicationXmlHandlerTest {

    /** Parses as PublicationParsingTask does. */
    private PublicationXmlHandler parse(InputStream xml) throws Exception {
        // SAXParserFactory.newInstance returns whatever factory the run configures, so element
        // names reach the handler in the form the configured parser reports.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // The activity is only built, never created or started; constructing the handler needs no
        // more than that.
        PublicationXmlHandler handler = new PublicationXmlHandler(
                Robolectric.buildActivity(TwixlReaderAndroidActivity.class).get());
        reader.setContentHandler(handler);
        reader.parse(new InputSource(xml));
        // The handler keeps what it parsed, and callers read the result through its getters after
        // parse returns.
        return handler;
    }

    @Test
    public void samplePublicationParsesIntoArticlesPagesAndElements() throws Exception {
        // the publication's files where the reader looks for them (its states are checked on disk)
        FileLocator.reset();
        // The whole sample folder is copied into the external files dir because the parse checks
        // the state images on disk.
        FileUtils.copyDirectory(new File("samples/publication"), RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        PublicationXmlHandler handler = parse(new FileInputStream("samples/publication/publication.xml"));
        ArrayList<Article> articles = handler.getArticle();
        assertEquals(2, articles.size());
        assertEquals("article-one", articles.get(0).getName());
        assertEquals(2, articles.get(0).getPortraitPages().size());
        assertEquals(1, articles.get(1).getPortraitPages().size());
        // Settings are parsed alongside the articles; the sample declares portrait only.
        assertTrue(handler.getPublicationSettings().isValidPublication());
        assertEquals("portrait", handler.getPublicationSettings().getBothOrientations());

        Page first = articles.get(0).getPortraitPages().get(0);
        assertEquals("pages/article-one_1_full.png", first.getFull());
        // The first page has one multistate with two states.
        assertEquals(1, first.getMultistates().size());
        assertEquals(2, first.getMultistates().get(0).getStates().size());
        // Actions from every button on the first page are pooled, so the test does not depend on
        // button order. Both the web address and the webresource link to the PDF must be among
        // them.
        List<String> urls = new ArrayList<>();
        for (TMButton button : first.getButtons())
            for (Action action : button.getActions())
                urls.add(action.getUrl());
        assertTrue(urls.toString(), urls.contains("http://127.0.0.1:8080/sample.html"));
        assertTrue(urls.toString(), urls.contains("webresource://sample.pdf"));
    }

    /** A one-page portrait article with the given title, tagline and URL elements. */
    private static String article(String name, String texts) {
        // Builds a minimal one-page article: a 768 x 1024 page with one full image. The texts go
        // inside portrait, ahead of pages, where title, tagline and articleURL are read.
        return "<article><name>" + name + "</name><portrait>" + texts + "<pages count=\"1\">"
                + "<page number=\"1\" width=\"768\" height=\"1024\"><full>pages/a_full.png</full></page>"
                + "</pages></portrait></article>";
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // with the other tests that open the reader
    public void analyticsNameIsReadOnScrollablesSoundsAndImageSequences() throws Exception {
        // Opening the reader parses the publication into the static articles list that is read
        // below.
        ReaderTestSupport.openReader(new File("src/test/resources/publications/multistate"));
        ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;
        // Articles 1, 2 and 3 each carry one kind of element on their first portrait page: a
        // scrollable, an image sequence and a sound.
        assertEquals("tall-one", articles.get(1).getPortraitPages().get(0).getScrollables().get(0).getAnalyticsName());
        assertEquals("spinner", articles.get(2).getPortraitPages().get(0).getImagessequences().get(0).getAnalyticsName());
        assertEquals("jingle", articles.get(3).getPortraitPages().get(0).getSounds().get(0).getAnalyticsName());
    }

    @Test
    public void anArticleWithoutTitleOrUrlHasNotThePreviousOnes() throws Exception {
        // Article a sets title, tagline and URL, while article b sets none, so any value left over
        // from a would show up on b's page.
        ArrayList<Article> articles = parse(new ByteArrayInputStream(("<publication orientations=\"portrait\" layout=\"1024x768\">"
                + article("a", "<title>A</title><tagline>First</tagline><articleURL>http://127.0.0.1/a</articleURL>")
                + article("b", "") + "</publication>").getBytes(StandardCharsets.UTF_8))).getArticle();
        assertEquals("A", articles.get(0).getPortraitPages().get(0).getTitle());
        Page second = articles.get(1).getPortraitPages().get(0);
        // The result must be null, not A, because the second article never had a title.
        assertEquals(null, second.getTitle());
        assertEquals(null, second.getArticleUrlString());
    }

    @Test
    public void brokenPublicationTakesTheErrorPath() throws Exception {
        try {
            // The input breaks off inside a closing tag, so the parser throws SAXException and the
            // handler's result is never returned.
            parse(new ByteArrayInputStream("<publication><article><name>x</name></publ".getBytes(StandardCharsets.UTF_8)));
            fail("a broken publication must not parse");
        } catch (SAXException expected) {
            // PublicationParsingTask turns this into its "error while parsing" screen
        }
    }
}
