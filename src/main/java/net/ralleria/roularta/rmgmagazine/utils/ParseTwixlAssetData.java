/*
 * Reads asset XML files with a pull parser. One method takes two attributes from the root magazine
 * element; the other walks the whole document and builds a HotSpot for each hotspot element,
 * filled from the child tags that follow it. Both log parse and I/O errors and return what they
 * have so far, so a broken file gives null attributes or a partial hotspot list.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.HotSpotCategory;
import net.ralleria.roularta.rmgmagazine.models.SelligentData;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseTwixlAssetData {


	/**
	 * If the first element is magazine, in any case, its universeId and LP attributes are read,
	 * each null when absent; any other first element leaves both null.
	 */
	public static SelligentData parseAssetsForSelligentData(FileInputStream fileInputStream) {

		String universeId = null;
		String lp = null;

		try {
			// get a pull parser instance
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(fileInputStream, "UTF-8");
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag;
				switch (eventType) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("magazine")) {
							universeId = parser.getAttributeValue(null, "universeId");
							lp = parser.getAttributeValue(null, "LP");
						}
						// only the first start tag is examined
						eventType = XmlPullParser.END_DOCUMENT;
						break;
				}
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.nextToken();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new SelligentData(universeId, lp);
	}


	// get all the hotspots from an asset XML stream
	public static ArrayList<HotSpot> getHotSpotsFromAsset(FileInputStream fileInputStream) {

		ArrayList<HotSpot> hotSPotList = new ArrayList<HotSpot>();


		int eventType;
		String tag;
		// State carried between events: the open hotspot, the page number from the latest page tag
		// (0 before any), and the category list being collected.
		HotSpot thisHotSpot = null;
		int thisPage = 0;
		ArrayList<HotSpotCategory> thisHotSpotCategoyList = null;

		try {
			// get a pull parser instance
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(fileInputStream, "UTF-8");
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("page")) {
							// The page number is copied into each hotspot as it opens, so a
							// hotspot takes the page of its enclosing page element. A missing or
							// non-numeric num throws NumberFormatException, which the catch
							// clauses here do not cover.
							thisPage = Integer.valueOf(parser.getAttributeValue(null, "num"));
						} else if (tag.equalsIgnoreCase("hotspot")) { // each hotspot of the page is its own
							thisHotSpot = new HotSpot();
							thisHotSpot.setPage(thisPage);
						} else if (tag.equalsIgnoreCase("range")) {
							// range, action, titel, onderwerp, rubriek and tijdsduur_lezen are
							// expected inside a hotspot element, after thisHotSpot has been set.
							thisHotSpot.setX(Float.valueOf(parser.getAttributeValue(null, "x")));
							thisHotSpot.setY(Float.valueOf(parser.getAttributeValue(null, "y")));
							thisHotSpot.setWidth(Float.valueOf(parser.getAttributeValue(null, "width")));
							thisHotSpot.setHeight(Float.valueOf(parser.getAttributeValue(null, "height")));
						} else if (tag.equalsIgnoreCase("action")) {
							thisHotSpot.setActionType(parser.getAttributeValue(null, "type"));
							// nextText returns the element text and leaves the parser on its end
							// tag, so these end tags never reach the END_TAG case.
							thisHotSpot.setTarget(parser.nextText());
						} else if (tag.equalsIgnoreCase("titel")) {
							thisHotSpot.setTitle(parser.nextText());
						} else if (tag.equalsIgnoreCase("onderwerp")) {
							thisHotSpot.setSubject(parser.nextText());
						} else if (tag.equalsIgnoreCase("rubriek")) {
							thisHotSpot.setRubriek(parser.nextText());
						} else if (tag.equalsIgnoreCase("categorisaties")) {
							thisHotSpotCategoyList = new ArrayList<HotSpotCategory>();
						} else if (tag.equalsIgnoreCase("categorisatie")) {
							HotSpotCategory newHotSpotCategoy = new HotSpotCategory(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "label"));
							thisHotSpotCategoyList.add(newHotSpotCategoy);
						} else if (tag.equalsIgnoreCase("tijdsduur_lezen")) {
							try {
								// A read time that is not an integer after trimming, such as 5
								// min, is logged and left unset rather than ending the parse.
								thisHotSpot.setReadTime(Integer.valueOf(parser.nextText().trim()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("hotspot")) { // add the finished hotspot
							hotSPotList.add(thisHotSpot);
						} else if (tag.equalsIgnoreCase("categorisaties")) { // set the list of categories
							// The list is attached only when categorisaties closes, after every
							// categorisatie inside it has been added.
							thisHotSpot.setCategories(thisHotSpotCategoyList);
						}
						break;
				}
				eventType = parser.nextToken();
			}


		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return hotSPotList;

	}


}
