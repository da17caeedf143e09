package com.allalin.androidreader.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TMButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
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
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        PublicationXmlHandler handler = new PublicationXmlHandler(
                Robolectric.buildActivity(TwixlReaderAndroidActivity.class).get());
        reader.setContentHandler(handler);
        reader.parse(new InputSource(xml));
        return handler;
    }

    @Test
    public void samplePublicationParsesIntoArticlesPagesAndElements() throws Exception {
        PublicationXmlHandler handler = parse(new FileInputStream("samples/publication/publication.xml"));
        ArrayList<Article> articles = handler.getArticle();
        assertEquals(2, articles.size());
        assertEquals("article-one", articles.get(0).getName());
        assertEquals(2, articles.get(0).getPortraitPages().size());
        assertEquals(1, articles.get(1).getPortraitPages().size());
        assertTrue(handler.getPublicationSettings().isValidPublication());
        assertEquals("portrait", handler.getPublicationSettings().getBothOrientations());

        Page first = articles.get(0).getPortraitPages().get(0);
        assertEquals("pages/article-one_1_full.png", first.getFull());
        assertEquals(1, first.getMultistates().size());
        assertEquals(2, first.getMultistates().get(0).getStates().size());
        List<String> urls = new ArrayList<>();
        for (TMButton button : first.getButtons())
            for (Action action : button.getActions())
                urls.add(action.getUrl());
        assertTrue(urls.toString(), urls.contains("http://127.0.0.1:8080/sample.html"));
        assertTrue(urls.toString(), urls.contains("webresource://sample.pdf"));
    }

    @Test
    public void brokenPublicationTakesTheErrorPath() throws Exception {
        try {
            parse(new ByteArrayInputStream("<publication><article><name>x</name></publ".getBytes(StandardCharsets.UTF_8)));
            fail("a broken publication must not parse");
        } catch (SAXException expected) {
            // PublicationParsingTask turns this into its "error while parsing" screen
        }
    }
}
