/*
 * Helper methods for org.json data. The instance getters read a key from a JSONObject and return a
 * default (an empty string, 0, or the caller's value) when the key is absent or its value cannot
 * be converted, so callers never handle JSONException. remove and asList rebuild arrays through
 * lists of JSONObjects. convertToHorizontalOnly flattens multi-page articles into one single-page
 * article per page. It reads the orientation setting ("both", "landscape" or "portrait") from
 * TwixlReaderAndroidActivity.publicationsettings to choose page counts and which orientations to
 * fill.
 */
package com.allalin.androidreader.topbar;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
	
	public String getString(JSONObject obj, String key){
		try {
			if(obj.has(key)){
				return obj.getString(key);
			}
		} catch (org.json.JSONException e) {
			TMLog.e(getClass(), e);
		}
		return "";
	}
	
	/**
	 * Returns 0 both for a missing key and for an unconvertible value, so callers cannot tell
	 * either apart from a stored 0.
	 */
	public int getInt(JSONObject obj, String key){
		try {
			if(obj.has(key)){
				return obj.getInt(key);
			}
		} catch (org.json.JSONException e) {
			TMLog.e(getClass(), e);
		}
		return 0;
	}
	
	/**
	 * Unlike getString and getInt, a conversion error here is not logged.
	 */
	public boolean getBool(JSONObject obj, String key, boolean defaultval){
		try {
			if(obj.has(key)){
				return obj.getBoolean(key);
			}
		} catch (org.json.JSONException e) {}
		return defaultval;
	}
	
	/**
	 * Goes through asList, so any element that is not a JSONObject is dropped as well, and index
	 * counts positions in that filtered list; e.g. [{a},{b},{c}] with index 1 gives [{a},{c}]. An
	 * index outside the list throws IndexOutOfBoundsException.
	 */
	public static JSONArray remove(int index, JSONArray jarray) {
        List<JSONObject> list = asList(jarray);
        // index is a primitive int, so this removes by position rather than by object.
        list.remove(index);
        JSONArray jr = new JSONArray();          
        for(JSONObject obj : list)
        	jr.put(obj);
        return jr;
	}

	public static List<JSONObject> asList(JSONArray jsonArray) {
        int len = jsonArray.length();  
        List<JSONObject> result = new ArrayList<JSONObject>(len);  

        for (int i = 0; i < len; i++) {  
            // optJSONObject gives null for entries that are not objects, and those are skipped.
            JSONObject obj = jsonArray.optJSONObject(i);  
            if (obj == null) {  
                continue;  
            }  
            result.add(obj);  
        }  
        return result; 
	}
	
	public static ArrayList<JsonArticle> convertToHorizontalOnly(ArrayList<JsonArticle> articles){
		TMLog.ed(JsonHelper.class, "convertToHorizontalOnly");
		ArrayList<JsonArticle> horizontalOnly = new ArrayList<JsonArticle>();
        String landportr = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();
		for(JsonArticle article : articles){
			// With both orientations an article gets one entry per page of its longer orientation.
			int count = landportr.equals("both") ? Math.max(article.getLand_Pages().getDetailPages().size(), article.getPort_Pages().getDetailPages().size()) : article.getPageCount();
			// E.g. under "both", an article with 3 landscape and 2 portrait pages yields 3
			// entries, and the third has no portrait pages set.
			for(int i=0;i<count;i++){ // add pages in horizontal only view ( same as landscape view)
				JsonArticle newArticle = new JsonArticle();
				newArticle.setAuthor(article.getAuthor());
				newArticle.setDescription(article.getDescription());
				// Only the first entry made from each source article is shown in the scrubber.
				boolean show_in_scrubber = (i==0);
				newArticle.setShowInScrubber(show_in_scrubber);
				
				newArticle.setName(article.getName());
				// Numbering restarts at 0 for every source article, so this is the page index
				// within that article, not a global position.
				newArticle.setArticleNumber(i);

                // The size check covers an orientation that has fewer pages than count.
                if ((landportr.equals("both") || landportr.equals("landscape")) && i < article.getLand_Pages().getDetailPages().size()) {
                    JsonOrientationPage page = article.getLand_Pages().get(i);
                    String title = article.getLand_Pages().getTitle();
                    String tagline = article.getLand_Pages().getTagline();
                    // A non-empty article-level title or tagline overrides the orientation's own.
                    if (!article.getTitle().isEmpty())
                        title = article.getTitle();
                    if (!article.getTagLine().isEmpty())
                        tagline = article.getTagLine();
                    // Each new article holds a single page, so that page is numbered 0.
                    page.setPageNumber(0);
                    JsonPage nPages = new JsonPage(page
                            , title
                            , tagline
                            , article.getArticleUrlString());
                    newArticle.setLandPages(nPages);
                }
                // Portrait pages are filled the same way as landscape pages, with the same title
                // and tagline rules.
                if ((landportr.equals("both") || landportr.equals("portrait")) && i < article.getPort_Pages().getDetailPages().size()) {
                    JsonOrientationPage page = article.getPort_Pages().get(i);
                    String title = article.getPort_Pages().getTitle();
                    String tagline = article.getPort_Pages().getTagline();
                    if (!article.getTitle().isEmpty())
                        title = article.getTitle();
                    if (!article.getTagLine().isEmpty())
                        tagline = article.getTagLine();
                    page.setPageNumber(0);
                    JsonPage nPages = new JsonPage(page
                                                , title
                                                , tagline
                                                , article.getArticleUrlString());
                    newArticle.setPortPages(nPages);
                }
				
				horizontalOnly.add(newArticle);
			}
		}
		return horizontalOnly;
	}
}
