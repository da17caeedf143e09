/*
 * Reads an edition's asset.xml and builds per-page entries with their hotspots and linked resource
 * collections. It also fetches an interstitial advertisement feed and draws each hotspot as an
 * annotation on a PDF view. drawAnnotationInPDFReader is the entry point: in the background it
 * first calls parseAssetForAnnotation, then setAnnotationInPDF, and finally runs a callback on the
 * UI thread. parseAssetForAnnotation makes two separate passes over the same file, one for pages
 * and one for collections. It then joins them through each page's collection references, and joins
 * interstitial collections to the downloaded ads by id prefix. The parsed results are kept in
 * instance fields, so setAnnotationInPDF and getAssetsEntries only have data after parsing has
 * run.
 */
package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ralleria.roularta.rmgmagazine.models.Collection;
import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.HotSpotCategory;
import net.ralleria.roularta.rmgmagazine.models.Image;
import net.ralleria.roularta.rmgmagazine.models.InterstitialEntry;
import net.ralleria.roularta.rmgmagazine.models.PdfAssetsEntry;
import net.ralleria.roularta.rmgmagazine.ui.views.CustomPDFLayoutView;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PdfDrawAnnotation {

    /**
     * Full path of the asset.xml file, built from the directory given to drawAnnotationInPDFReader
     * and read by parseAssetForAnnotation.
     */
    private String asset;
    private String path;
    /**
     * Stays null until parseAssetForAnnotation finds the asset file; setAnnotationInPDF and
     * getAssetsEntries return early or return null until then.
     */
    private ArrayList<PdfAssetsEntry> assetsEntries;
    /**
     * Ads downloaded from the first page's publiML URL; stays null when no such URL is present.
     */
    private ArrayList<InterstitialEntry> interstitialEntries;
    private String pdfMerged;

    /**
     * Single streaming pass that turns each page element into a PdfAssetsEntry; XML or read errors
     * are printed and the pages completed so far are returned.
     */
    public static ArrayList<PdfAssetsEntry> parseAssetsEntry(FileInputStream in) {
        int event;
        ArrayList<PdfAssetsEntry> aEntries = new ArrayList<>();

        XmlPullParserFactory pullParserFactory;
        try {

            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(in, "UTF-8");
            event = parser.getEventType();

            HotSpot hotspot = null;
            ArrayList<HotSpot> hotspots = null;
            ArrayList<HotSpotCategory> categories = null;
            ArrayList<String> collectionRef = null;

            // Magazine-level attributes are held here and copied into every page entry when its
            // page tag opens, so the magazine element must come before its pages.
            String editionCode = "";
            String pdfMergedEntry = "";
            String pdfMerged = "";
            String universeId = "";
            String pagLp = "";
            float pdfWidth = 0;
            float pdfHeight = 0;
            PdfAssetsEntry pdfEntry = null;

            // nextToken also reports comments, whitespace and other token types; those have no
            // case in the switch and are skipped.
            while (event != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:


                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equalsIgnoreCase("magazine")) {
                            editionCode = parser.getAttributeValue(null, "editionCode");
                            // Float.valueOf throws on a missing attribute, and that exception is
                            // not caught by the handlers below.
                            pdfWidth = Float.valueOf(parser.getAttributeValue(null, "width"));
                            pdfHeight = Float.valueOf(parser.getAttributeValue(null, "height"));
                            pdfMergedEntry = parser.getAttributeValue(null, "name");
                            pdfMerged = parser.getAttributeValue(null, "publiML");
                            universeId = parser.getAttributeValue(null, "universeId");
                            pagLp = parser.getAttributeValue(null, "LP");

                        } else if (name.equalsIgnoreCase("page")) {
                            hotspots = new ArrayList<>();
                            collectionRef = new ArrayList<>();
                            pdfEntry = new PdfAssetsEntry();

                            pdfEntry.setName(pdfMergedEntry);
                            pdfEntry.setEditionCode(editionCode);
                            pdfEntry.setWidth(pdfWidth);
                            pdfEntry.setHeight(pdfHeight);
                            pdfEntry.setPubliML(pdfMerged);
                            pdfEntry.setNum(Integer.valueOf(parser.getAttributeValue(null, "num")));
                            pdfEntry.setUniverseId(universeId);
                            pdfEntry.setLP(pagLp);
                            hotspot = null;

                        } else if (name.equalsIgnoreCase("hotspot")) {
                            hotspot = new HotSpot();
                        } else if (name.equalsIgnoreCase("range")) {
                            // Range, action and the text child tags all write into the most
                            // recently opened hotspot.
                            hotspot.setX(Float.valueOf(parser.getAttributeValue(null, "x")));
                            hotspot.setY(Float.valueOf(parser.getAttributeValue(null, "y")));
                            hotspot.setWidth(Float.valueOf(parser.getAttributeValue(null, "width")));
                            hotspot.setHeight(Float.valueOf(parser.getAttributeValue(null, "height")));

                        } else if (name.equalsIgnoreCase("action")) {
                            hotspot.setActionType(parser.getAttributeValue(null, "type"));
                            // nextText reads the element's text and moves the parser onto its end
                            // tag.
                            hotspot.setTarget(parser.nextText());

                        } else if (name.equalsIgnoreCase("titel")) {
                            hotspot.setTitle(parser.nextText());

                        } else if (name.equalsIgnoreCase("onderwerp")) {
                            hotspot.setSubject(parser.nextText());

                        } else if (name.equalsIgnoreCase("rubriek")) {
                            hotspot.setRubriek(parser.nextText());

                        } else if (name.equalsIgnoreCase("categorisaties")) {
                            categories = new ArrayList<>();

                        } else if (name.equalsIgnoreCase("categorisatie")) {
                            HotSpotCategory hCategory = new HotSpotCategory(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "label"));
                            categories.add(hCategory);

                        } else if (name.equalsIgnoreCase("tijdsduur_lezen")) {
                            // A non-numeric read time is printed and skipped, so the hotspot keeps
                            // its default read time and parsing continues.
                            try {
                                hotspot.setReadTime(Integer.valueOf(parser.nextText().trim()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        } else if (name.equalsIgnoreCase("collection")) {
                            // Only references that carry a ref attribute are kept; a page may list
                            // the same ref more than once.
                            if (parser.getAttributeValue(null, "ref") != null)
                                collectionRef.add(parser.getAttributeValue(null, "ref"));

                        } else if (name.equalsIgnoreCase("collection_summary")) {
                            if (parser.getAttributeValue(null, "label") != null) {
                                pdfEntry.setCollectionSummaryLabel(parser.getAttributeValue(null, "label"));
                                pdfEntry.setCollectionSummaryUrl(parser.getAttributeValue(null, "url"));
                            }
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        // A hotspot is added to the page only when its end tag is reached, so it
                        // is added complete.
                        if (name.equalsIgnoreCase("hotspot")) {
                            hotspots.add(hotspot);

                        } else if (name.equalsIgnoreCase("categorisaties")) {
                            // The category list is attached when categorisaties closes, after all
                            // categorisatie children have been added to it.
                            hotspot.setCategories(categories);
                        } else if (name.equalsIgnoreCase("page")) {

                            // Sorting uses HotSpot's own compareTo, so the order handed to the
                            // drawing step depends on that method.
                            Collections.sort(hotspots, new Comparator<HotSpot>() {
                                @Override
                                public int compare(HotSpot lhs, HotSpot rhs) {
                                    return lhs.compareTo(rhs);
                                }
                            });

                            pdfEntry.setHotspots(hotspots);
                            pdfEntry.setCollectionsRef(collectionRef);

                            aEntries.add(pdfEntry);
                        }
                        break;
                }
                event = parser.nextToken();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return aEntries;
    }

    /**
     * Second pass over asset.xml that collects collection elements nested inside resources;
     * collection, label, asset and byline tags outside resources are ignored.
     */
    public static ArrayList<Collection> parseAssetsCollection(FileInputStream in) {
        int event;
        boolean insideResources = false;
        boolean insideImage = false;
        Collection collection = null;
        Image image = null;
        ArrayList<Image> images = null;
        ArrayList<Collection> assetCollection = new ArrayList<>();

        XmlPullParserFactory pullParserFactory;
        try {

            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(in, "UTF-8");
            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("resources")) {
                            insideResources = true;

                        } else if (name.equalsIgnoreCase("collection") && insideResources) {
                            collection = new Collection();
                            collection.setId(parser.getAttributeValue(null, "id"));
                            collection.setType(parser.getAttributeValue(null, "type"));
                            // Image collections gather one Image per asset; every other type takes
                            // its size, source and thumbnail from its asset attributes.
                            if (collection.getType().equalsIgnoreCase("image")) {
                                insideImage = true;
                                images = new ArrayList<>();
                            } else
                                insideImage = false;

                        } else if (name.equalsIgnoreCase("label") && insideResources) {
                            collection.setLabel(parser.nextText());

                        } else if (name.equalsIgnoreCase("asset") && insideResources) {
                            if (insideImage) {
                                image = new Image();
                                image.setSrc(parser.getAttributeValue(null, "src"));
                                image.setThumb(parser.getAttributeValue(null, "thumb"));

                                // The collection's own src and thumb are overwritten by each
                                // asset, so an image collection ends up with the values of its
                                // last asset.
                                collection.setSrc(parser.getAttributeValue(null, "src"));
                                collection.setThumb(parser.getAttributeValue(null, "thumb"));
                            } else {
                                collection.setSrc(parser.getAttributeValue(null, "src"));
                                collection.setWidth(Float.valueOf(parser.getAttributeValue(null, "width")));
                                collection.setHeight(Float.valueOf(parser.getAttributeValue(null, "height")));
                                collection.setSize(Float.valueOf(parser.getAttributeValue(null, "size")));
                                collection.setThumb(parser.getAttributeValue(null, "thumb"));
                                collection.setLargeImage(parser.getAttributeValue(null, "largeImage"));
                            }
                        } else if (name.equalsIgnoreCase("byline") && insideResources) {
                            // A byline belongs to the current image in image collections and to
                            // the collection itself otherwise.
                            if (insideImage)
                                image.setByline(parser.nextText());
                            else
                                collection.setByline(parser.nextText());
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:

                        name = parser.getName();
                        if (name.equalsIgnoreCase("collection") && insideResources) {
                            // The image list is attached only for image collections; the flag is
                            // then cleared so a following non-image collection starts clean.
                            if (insideImage) {
                                collection.setListImage(images);
                                insideImage = false;
                            }
                            assetCollection.add(collection);

                        } else if (name.equalsIgnoreCase("resources")) {
                            insideResources = false;
                        } else if (name.equalsIgnoreCase("asset") && insideImage) {
                            // Images are added when the asset closes, after any byline inside it
                            // has been set.
                            images.add(image);
                        }
                        break;
                }
                event = parser.nextToken();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return assetCollection;
    }

    /**
     * Parses the ad feed into entries with id, html content and advertisement text. A null stream
     * yields an empty list, and the stream is closed whatever happens.
     */
    public static ArrayList<InterstitialEntry> parseInterstitial(InputStream in) throws IOException {
        int event;
        boolean insideAdvertisement = false;
        InterstitialEntry interstitialEntry = null;
        ArrayList<InterstitialEntry> interstitialEntries = new ArrayList<>();

        XmlPullParserFactory pullParserFactory;
        try {
            if (in != null) {
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(in, "UTF-8");
                event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equalsIgnoreCase("advertisement")) {
                                interstitialEntry = new InterstitialEntry();
                                insideAdvertisement = true;
                            } else {
                                if (name.equalsIgnoreCase("id"))
                                    interstitialEntry.setId(parser.nextText());
                                else if (name.equalsIgnoreCase("html_content"))
                                    interstitialEntry.setHtmlContent(parser.nextText());
                                insideAdvertisement = false;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            if (insideAdvertisement) {
                                interstitialEntry.setAdvertisement(parser.getText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if (name.equalsIgnoreCase("advertisement")) {
                                interstitialEntries.add(interstitialEntry);
                                insideAdvertisement = false;
                            }
                            break;
                    }

                    // next, unlike nextToken, merges adjacent text and skips comments, so the TEXT
                    // case sees whole text chunks.
                    event = parser.next();
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in!=null){
                // Closing here can itself throw IOException, which is why the method declares it.
                in.close();
            }
        }
        return interstitialEntries;
    }

    public ArrayList<PdfAssetsEntry> getAssetsEntries() {
        return assetsEntries;
    }

    /**
     * Parses and draws off the UI thread, then runs onDrawn on the UI thread.
     */
    public void drawAnnotationInPDFReader(CustomPDFLayoutView customPDFLayoutView, String fileDir, final Runnable onDrawn) {
        try {
            path = fileDir;

            asset = fileDir + "/asset.xml";
            // Parsing and adding annotations run in doInBackground, which runs off the UI thread,
            // and onPostExecute then runs on the UI thread.
            new AsyncTask<CustomPDFLayoutView, Void, Void>() {

                @Override
                protected Void doInBackground(CustomPDFLayoutView... params) {
                    Log.d("PERF-DEBUG", "PdfDrawAnnotation start parse annot at: " + System.currentTimeMillis());
                    parseAssetForAnnotation();
                    Log.d("PERF-DEBUG", "PdfDrawAnnotation start set annot at: " + System.currentTimeMillis());
                    setAnnotationInPDF(params[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    onDrawn.run();
                }
            }.execute(customPDFLayoutView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a GET connection with a 15-second connect timeout and a 10-second read timeout. Any
     * failure is printed and turned into null, which parseInterstitial treats as an empty feed.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        try {
            URL url = new URL(urlString);
            Log.i("url", "url :" + urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            return conn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills assetsEntries from the file, then sets on each entry the collections it references and
     * any interstitial content that matches them.
     */
    public void parseAssetForAnnotation() {
        ArrayList<Collection> assetsCollection = null;
        File fXmlFile = new File(asset);
        Log.d("ESEL", fXmlFile.getAbsolutePath());
        try {
            if (fXmlFile.exists()) {
                // Each parse gets its own FileInputStream, because the first pass reads its stream
                // to the end.
                assetsEntries = parseAssetsEntry(new FileInputStream(fXmlFile));
                Utils.debugLog("ESEL assetsEntries");
                Utils.debugLog(assetsEntries.toString());

                assetsCollection = parseAssetsCollection(new FileInputStream(fXmlFile));

                Utils.debugLog("ESEL collections");

                try {
                    Utils.debugLog(assetsCollection.toString());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                // Every entry copies its publiML from the magazine element, so the first entry's
                // value stands for the whole edition.
                if (assetsEntries!=null&&assetsEntries.size() >= 1 && assetsEntries.get(0).getPubliML() != null) {
                    Log.i("interstitial", "url:" + assetsEntries.get(0).getPubliML());
                    interstitialEntries = parseInterstitial(downloadUrl(assetsEntries.get(0).getPubliML()));
                }
                Utils.debugLog("ESEL interstitialEntries");
                if (interstitialEntries != null)
                    Utils.debugLog(interstitialEntries.toString());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetsEntries != null) {
            for (PdfAssetsEntry pdfEntry : assetsEntries) {
                ArrayList<Collection> temp_collections = new ArrayList<>();

                // Each reference is compared to every collection id, ignoring case. A reference
                // listed twice therefore adds the matching collection twice, and a reference with
                // no match adds nothing.
                for (String collectionsRef : pdfEntry.getCollectionsRef()) {
                    for (Collection collection : assetsCollection) {
                        if (collection.getId().equalsIgnoreCase(collectionsRef)) {
                            temp_collections.add(collection);

                            if (collection.getType().equalsIgnoreCase("interstitial") &&
                                    interstitialEntries != null) {
                                for (InterstitialEntry interstitialEntry : interstitialEntries) {
                                    // Interstitial collections and ads are matched on the first
                                    // six characters of their ids, so both ids need at least six
                                    // characters. When several ads match, the last one's html
                                    // content wins.
                                    if(collection.getId().substring(0,6).
                                            equalsIgnoreCase(interstitialEntry.getId().substring(0,6))){
                                        pdfEntry.setInterData(interstitialEntry.getHtmlContent());
                                        pdfEntry.setShowInterstial(true);
                                    }
                                }
                            }
                        }
                    }
                }
                // Each entry receives a new list, even when empty, so later readers of
                // getCollections see a list rather than stale data.
                pdfEntry.setCollections(temp_collections);
            }
        }
        Utils.debugLog("ESEL END OF ENTRY HOTSPOT");
        if (assetsEntries != null)
            Utils.debugLog(assetsEntries.toString());
    }

    /**
     * Adds one annotation per hotspot on every parsed page, using the page number from its entry.
     */
    private void setAnnotationInPDF(CustomPDFLayoutView customPDFLayoutView) {
        // Nothing to draw when no asset file was parsed
        if (assetsEntries == null)
            return;
        for (PdfAssetsEntry assetsEntry : assetsEntries) {

            for (HotSpot hotspot : assetsEntry.getHotspots()) {
                // The rectangle is grown by 5 units on each side, and top is y plus height, so y
                // is measured upward from the page's bottom edge.
                float left = hotspot.getX() - 5;
                float top = hotspot.getHeight() + hotspot.getY() + 5;
                float right = hotspot.getWidth() + hotspot.getX() + 5;
                float botom = hotspot.getY() - 5;

                // Only left and bottom are clamped at 0. For example, x=10, y=3, width=100,
                // height=20 gives left 5, top 28, right 115, and bottom -2 clamped to 0.
                left = (left < 0) ? 0 : hotspot.getX() - 5;
                botom = (botom < 0) ? 0 : hotspot.getY() - 5;

                // The array order passed to addAnnot is left, top, right, bottom.
                float ms[] = new float[4];
                ms[0] = left;
                ms[1] = top;
                ms[2] = right;
                ms[3] = botom;
                // The annotation payload is the action type and target joined by three pipes. The
                // final flag is true only for email, url and go_to_page actions and false for
                // every other type.
                if (hotspot.getActionType().equals("email") || hotspot.getActionType().equals("url") || hotspot.getActionType().equals("go_to_page"))
                    customPDFLayoutView.addAnnot(ms, hotspot.getActionType() + "|||" + hotspot.getTarget(), assetsEntry.getNum(), true);
                else
                    customPDFLayoutView.addAnnot(ms, hotspot.getActionType() + "|||" + hotspot.getTarget(), assetsEntry.getNum(), false);
            }
        }
    }
}
