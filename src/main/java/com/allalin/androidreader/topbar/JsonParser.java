/*
 * Reads the current publication's JSON description and turns it into JsonArticle objects. parse
 * derives the file name from TwixlReaderAndroidActivity.publicationFilename and opens it from the
 * app assets under magazine/ for magazine apps, or from the path FileLocator resolves otherwise.
 * It reads the file as UTF-8 text and hands the top-level array to parsePublicationJson, which
 * builds each article's landscape and portrait pages through parseOrientation and parseDetailPage.
 * parse must run first because it creates the JsonHelper those parsers use. jsonFound is set to
 * false only when reading or parsing throws; a missing file returns null without changing it.
 */
package com.allalin.androidreader.topbar;

import android.content.res.AssetManager;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;
import com.allalin.androidreader.model.Publication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	JsonHelper jsonHelper;
	
	public JsonParser(){
		
	}
	
	public ArrayList<JsonArticle> parse(){
		TMLog.ed(getClass(), "parse");
		jsonHelper = new JsonHelper();
		InputStream json = null;
		try {
			String jsonFile = getJsonFilename();
			if ( ReaderApplication.appType == Publication.Type.magazine ) { // check if app is clientapk or from the marketplace
				
					final AssetManager assets = ReaderApplication.getAppContext().getAssets();
		    		try{
			            // A missing asset returns null before jsonFound is touched.
			            json = assets.open("magazine/" + jsonFile);
			    	} catch ( IOException e ) {
						return null;
			    	} 
			} else {// check allalin marketplace structure
				
				File jsonPath = FileLocator.getPathForUrl(jsonFile, ReaderApplication.readeractivity, 0, 0, 0, false);
	        // An absent file also returns null without changing jsonFound.
	        if (jsonPath == null || !jsonPath.exists()) {
	            return null;
	        }
	            json = new FileInputStream(FileLocator.getPathForUrl(jsonFile, ReaderApplication.readeractivity, 0, 0, 0, false)); 
			}
			
			BufferedReader r = new BufferedReader(new InputStreamReader(json, "UTF-8"), 8);
			StringBuilder total = new StringBuilder();
			String line;
		
			while ((line = r.readLine()) != null) {
			    // Lines are rejoined with '\n' so the whole text is parsed in one piece.
			    total.append(line).append('\n');
			}
			json.close();
			// The file must hold a top-level JSON array; an object or invalid text throws and sets
			// jsonFound to false.
			JSONArray objs = new JSONArray(total.toString());
	        // jsonFound is set to true on success and false on failure.
	        TwixlReaderAndroidActivity.jsonFound = true;
			return parsePublicationJson(objs);
		} catch (Exception e) {
			TwixlReaderAndroidActivity.jsonFound = false;
			TMLog.e(getClass(), "Error parsing json " + e.toString());
		}
		return null;
	}

	public static String getJsonFilename(){
		TMLog.ed(JsonParser.class, "getJsonFilename");
        String myFile = TwixlReaderAndroidActivity.publicationFilename;  // get resourcename from current opened publication
        if(myFile==null) return null;
        // Every "xml" in the name is replaced, not just the extension; e.g. lib-issue5.xml becomes
        // lib-issue5.json and then issue5.json, the part after the last hyphen, and a name without
        // a hyphen is kept whole.
        String newStr = myFile.replace("xml", "json");
        String[] parts = newStr.split("-");
        return parts[parts.length-1];
	}
	
	
	/**
	 * Parse json string to model
	 */
	@SuppressWarnings("boxing")
	private ArrayList<JsonArticle> parsePublicationJson(JSONArray array){
		TMLog.ed(getClass(), "parsePublicationJson");
		ArrayList<JsonArticle> articles = new ArrayList<JsonArticle>();
		try {

	        // getJSONObject throws for an element that is not an object, which ends the loop; the
	        // catch sits outside the loop, so the articles parsed so far are still returned.
	        for(int i=0;i<array.length();i++){
	        	JsonArticle article = new JsonArticle();
	        	JSONObject obj = array.getJSONObject(i);
	        	
	        	if(obj != null){
		        	// Missing text fields become empty strings, and a missing showInScrubber
		        	// becomes false.
		        	article.setShowInScrubber(jsonHelper.getBool(obj, "showInScrubber", false));
		        	article.setAuthor(jsonHelper.getString(obj, "author"));
		        	article.setDescription(jsonHelper.getString(obj, "description"));
		        	article.setName(jsonHelper.getString(obj, "name"));
		        
		        	// An orientation absent from the JSON leaves that article's pages for it
		        	// unset.
		        	if(obj.has("landscape")){
		        		JsonPage ipages = parseOrientation(obj, "landscape");
		        		article.setLandPages(ipages);
		        	}
		        	
		        	if(obj.has("portrait")){
		        		JsonPage ipages = parseOrientation(obj, "portrait");
		        		article.setPortPages(ipages);
		        	}
		            articles.add(article);
	        	}
	        }
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
		return articles;
	}
	
	private JsonPage parseOrientation(JSONObject obj, String orientation) throws JSONException{
		TMLog.ed(getClass(), "parseOrientation");
		JSONObject or = obj.getJSONObject(orientation);
    	JsonPage nPages = new JsonPage();
    	// title is required: getString throws if it is missing, and the exception reaches
    	// parsePublicationJson and ends the parse there, while tagline is optional.
    	nPages.setTitle(or.getString("title"));
    	if(or.has("tagline")){
    		nPages.setTagline(or.getString("tagline"));
    	}else{
    		nPages.setTagline("");
    	}
    	
    	ArrayList<JsonOrientationPage> pages = parseDetailPage(or);
    	nPages.setDetailPages(pages);
    	return nPages;
	}
	
	private ArrayList<JsonOrientationPage> parseDetailPage(JSONObject or) throws JSONException{
		TMLog.ed(getClass(), "parseDetailPage");
		// pages is required too; a missing array throws in the same way as a missing title.
		JSONArray arr = or.getJSONArray("pages");
		ArrayList<JsonOrientationPage> pages = new ArrayList<JsonOrientationPage>();
    	for(int a=0;a<arr.length(); a++){
    		JSONObject pagdata = arr.getJSONObject(a);
    		JsonOrientationPage page = new JsonOrientationPage();
    		page.setThumb(jsonHelper.getString(pagdata, "thumb"));
    		page.setText(jsonHelper.getString(pagdata, "textContents"));
    		// E.g. number 1 becomes index 0, and a missing number gives 0 from getInt and so -1.
    		page.setPageNumber(jsonHelper.getInt(pagdata, "number") - 1); // json page numbers are 1-based
    		pages.add(page);
    	}
    	return pages;
	}
}
