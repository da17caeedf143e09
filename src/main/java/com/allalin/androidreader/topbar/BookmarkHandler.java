/*
 * Keeps a list of bookmarks, each a JSON object with an article and a page number. The list is
 * stored as one JSON array string in the PublicationDb shared preferences, under a key built from
 * the package name and ReaderApplication.subPath. The constructor loads the stored array.
 * addBookmark and removeBookmark change the in-memory array and then write it back at once with a
 * synchronous commit. If the static update_found flag is set when an instance loads, the stored
 * bookmarks for that key are wiped and the flag is reset, so only the first instance to load after
 * it is set does the clearing.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.StringUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHandler {
	
	public static final String DB_NAME = "PublicationDb";

	private Context mContext;
	private SharedPreferences settings;
	/**
	 * Searched linearly by findBookmark; it stays an empty array when nothing is stored.
	 */
	JSONArray mBookmarks = new JSONArray();
	public static boolean update_found;
	
	public BookmarkHandler(Context context) {
		this.mContext = context;
		initJsonDb();
	}

	/**
	 * Loads and parses the bookmarks stored in the shared preferences
	 */
	private void initJsonDb(){
		TMLog.ed(getClass(), "initJsonDb");
		settings 	= mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		try {
			parseBookmarks();
			
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
	}
	
	private void parseBookmarks() throws JSONException {
		TMLog.ed(getClass(), "parseBookmarks");
		// Clearing happens before the read, so the read that follows sees the empty string and the
		// list starts empty.
		if(update_found) {
			update_found = false;
			clearBookmarks();
		}
		
		String data = settings.getString(getTablename(), "");
		// An empty stored string, whether the key is missing or was emptied by clearBookmarks,
		// leaves mBookmarks as the empty array; malformed stored JSON throws, is logged by
		// initJsonDb, and also leaves it empty.
		if(!data.equalsIgnoreCase("")){
			this.mBookmarks = new JSONArray(data);
		}
	}
	
	/**
	 * add bookmark, then save to db
	 */
	public void addBookmark(int article, int page) {
		// Duplicates are not checked, so adding the same article and page twice stores two
		// entries; removeBookmark then deletes only the first match.
		TMLog.ed(getClass(), "addBookmark");
		try {
			JSONObject data = new JSONObject();
			data.put("article", article);
			data.put("page", page);
			this.mBookmarks.put(data);
		} catch (org.json.JSONException e) {
			TMLog.e(getClass(), e);
		}
		saveToDb();
	}
	
	public void removeBookmark(int article, int page) {
		TMLog.ed(getClass(), "removeBookmark");
		int index = this.findBookmark(article, page);
		if(index != -1){
			// JsonHelper.remove returns a new array without the entry at index.
			this.mBookmarks = JsonHelper.remove(index, this.mBookmarks);
		}
		// The array is saved even when no matching bookmark was found.
		saveToDb();
	}

	/**
	 * true if a bookmark exists for the given article and page
	 */
	public boolean isBookmark(int article, int page) {
		TMLog.ed(getClass(), "isBookmark");
		return (findBookmark(article, page) != -1);
	}

	/**
	 * search for bookmark and return index from jsonarray, -1 if not found
	 */
	private int findBookmark(int article, int page) {
		TMLog.ed(getClass(), "findBookmark");
		try {
			// The search key is built as a JSONObject so jsonObjectMatch can compare it with
			// stored entries field by field; a stored entry without article or page makes getInt
			// throw, which jsonObjectMatch logs and treats as no match.
			JSONObject search = new JSONObject();
			search.put("article", article);
			search.put("page", page);
			for(int i=0;i<this.mBookmarks.length();i++){
				JSONObject o = (JSONObject) this.mBookmarks.get(i);
				if(this.jsonObjectMatch(search, o)){
					return i;
				}
			}
			return -1;
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
		return -1;
	}
	
	private boolean jsonObjectMatch(JSONObject o1, JSONObject o2){
		TMLog.ed(getClass(), "jsonObjectMatch");
		try {
			int article1 = o1.getInt("article");
			int page1 = o1.getInt("page");
			int article2 = o2.getInt("article");
			int page2 = o2.getInt("page");
			return (article1 == article2 && page1 == page2);
		} catch (JSONException e) {
			TMLog.e(getClass(), e);
		}
		return false;
	}

	private void saveToDb(){
		TMLog.ed(getClass(), "saveToDb");
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(getTablename(), this.mBookmarks.toString());
		// commit writes synchronously, so the data is stored when the method returns.
		ed.commit();
	}
	
	private String getTablename(){
		TMLog.ed(getClass(), "getTablename");
		// Each value of subPath gets its own key, e.g. package com.example with a cleaned subPath
		// of mags/a gives com.example/mags/a, assuming File.separator is "/".
		return mContext.getPackageName() + File.separator + StringUtil.removeHiddenInfo(ReaderApplication.subPath);
	}
	
	public void clearBookmarks() {
		TMLog.ed(getClass(), "clearBookmarks");
		// Both the stored value and mBookmarks in this instance are cleared.
		this.mBookmarks = new JSONArray();
		// An empty string is stored rather than the key being removed; parseBookmarks treats empty
		// as no bookmarks.
		SharedPreferences.Editor ed = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE).edit();
		ed.putString(getTablename(), "");
		ed.commit();
	}
}
