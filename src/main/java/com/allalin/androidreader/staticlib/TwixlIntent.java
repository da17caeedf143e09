package com.allalin.androidreader.staticlib;

import android.content.Context;
import android.content.Intent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;

/**
 * Intent that launches TwixlReaderAndroidActivity in library mode; building one validates the API
 * key and sets shared ReaderApplication state as a side effect.
 */
public class TwixlIntent extends Intent {

    /**
     * Sets up the intent with the provided params, can be used with startActivityForResult or startActivity
     * @param apiKey the encrypted API key, throws a RuntimeException when it is not valid
     * @param subPath the publication path, passed on as "appPath"
     * @param useOldScrubber passed on as "useOldScrubber"
     */
    public TwixlIntent(Context context, String apiKey, String subPath, boolean useOldScrubber){
        super();

        // The context and subPath are stored before the key is checked, so they are set even when
        // the constructor throws.
        ReaderApplication.setAppContext(context);
        ReaderApplication.subPath = subPath;

        TwixlReaderApiKey key = new TwixlReaderApiKey(apiKey, context);

        if(!key.isValid()){
            throw new RuntimeException(key.getError());
        }

        this.setClass(context, TwixlReaderAndroidActivity.class);
        this.putExtra("appPath", subPath);
        this.putExtra("appType", "library");
        // Comes from the decoded key; it stays true unless the key's last field is 0.
        this.putExtra("showNagScreen", key.getShowNagScreen());
        this.putExtra("useOldScrubber", useOldScrubber);

        // Runs only after the key check passes, so an invalid key never reads the plist.
        Util.readPlist(context); // Initialize plist
    }

    /**
     * Use this method to goto a specific articles page number
     * @param identify a string that identifies the article
     * @param page the page number (not the page name!!)
     */
    public void setPageForArticleName(String identify, int page){
        TMLog.ed(this.getClass(), "setPageForArticleName");
        // Page 0 is accepted; only negative numbers are rejected, despite the wording of the
        // message.
        if(page<0){
            throw new NullPointerException("Page must be greater than 0");

        }else{
            putExtra("gotoPage", page);
            putExtra("gotoStringArticle", identify);

            // A string and a numeric article target are mutually exclusive; whichever setter ran
            // last wins.
            if(this.getExtras().containsKey("gotoIntArticle")){
                this.removeExtra("gotoIntArticle");
            }
        }
    }

    /**
     * Use this method to goto a specific articles page number
     * @param identify the article number
     * @param page the page number (not the page name!!)
     */
    public void setPageForArticleNumber(int identify, int page){
        TMLog.ed(this.getClass(), "setPageForArticleNumber");
        if(page<0){
            throw new NullPointerException("Page must be greater than 0");

        }else{
            putExtra("gotoPage", page);
            putExtra("gotoIntArticle", identify);

            // Removes the name-based target so only the numeric one reaches the reader.
            if(this.getExtras().containsKey("gotoStringArticle")){
                this.removeExtra("gotoStringArticle");
            }
        }
    }
}
