/*
 * Turns reader broadcasts into calls on a subclass's four abstract callbacks. onReceive reads the
 * action, the article index and the page index from the intent extras. For non-toolbar actions it
 * looks up the matching Article in the reader activity's static article list, and the portrait or
 * landscape Page within it. onMessageReceived then picks the callback by action name. For page and
 * article changes, any views the subclass returns are placed on the visible page through
 * TwixlPublisherAPI.addCustomView.
 */
package com.allalin.androidreader.staticlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

abstract public class TwixlPublisherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ){
        TMLog.ed(this.getClass(), "onReceive");

        // A missing "page" or "article" extra reads as 0 from the Bundle, so such a broadcast
        // resolves to the first article and page.
        String action = intent.getExtras().getString("action");
        int page_pos = intent.getExtras().getInt("page");
        int art_pos = intent.getExtras().getInt("article");

        // Toolbar actions skip the article and page lookup and pass null for the asset path,
        // article and page.
        if(action.startsWith("toolbar")){
            onMessageReceived(context, action, null, null, null, false);

        }else{
            Boolean isPortrait = intent.getExtras().getBoolean("isPortrait");

            Article article;
            Page page;

            // Only the article index is range-checked. When it is out of range the broadcast is
            // logged and no callback runs.
            if(TwixlReaderAndroidActivity.articles.size()<=art_pos){
                TMLog.e(this.getClass(), "Size of articles is smaller than "+art_pos);

            }else{
                article = TwixlReaderAndroidActivity.articles.get(art_pos);

                // The orientation flag decides which page list the page index selects from,
                // because portrait and landscape pages are held separately per article.
                if(isPortrait){
                    page 	= article.getPortraitPages().get(page_pos);

                }else{
                    page 	= article.getLandscapePages().get(page_pos);
                }

                this.onMessageReceived(context, action, intent.getExtras().getString("assetPath"), article, page, isPortrait);
            }
        }
    }

    /**
     * Called when an event has been received.
     * @param action go_to_page - When page flipped
     * @param action gotoArticleError - When article for identifier not found
     * @param action go_to_article - When article selected
     * @param action load_application- When publication loading
     * @param action assetLoad- When asset is loaded
     */
    private void onMessageReceived(Context context, String action, String assetPath, Article article, Page page, Boolean isPortrait) {
        TMLog.ed(this.getClass(), "onMessageReceived");

        // All action names are compared ignoring case. The blocks below are independent ifs, but
        // one action string can match at most one of them.
        if(action.equalsIgnoreCase("go_to_page") || action.equalsIgnoreCase("go_to_article")){
            ArrayList<View> views;

            if(action.equalsIgnoreCase("go_to_page")){
                views = onPageChange(context, article, page, isPortrait);

            }else{
                views = onArticleChange(context, article, page, isPortrait);
            }

            // A null list means the subclass adds nothing. Each returned view must already carry
            // RelativeLayout params, since addCustomView casts them and shifts the top margin down
            // by one page height per page position.
            if(views != null){
                for(View v: views){
                    TwixlPublisherAPI.addCustomView(v);
                }
            }
        }

        if(action.equalsIgnoreCase("gotoArticleError")){
            Toast.makeText(context, "Article you requested doesn't exist.", Toast.LENGTH_SHORT).show();
        }

        if(action.equalsIgnoreCase("assetLoad")){
            assetDidLoad(context, assetPath, article, page, isPortrait);
        }

        if(action.equalsIgnoreCase("load_application")){
            publicationLoaded(context, article, page, isPortrait);
        }
    }

    /**
     * Runs for "load_application".
     */
    abstract public void publicationLoaded(Context context, Article article, Page page, Boolean isPortrait);

    /**
     * Runs for "go_to_article". The returned views are added to the current page.
     */
    abstract public ArrayList<View> onArticleChange(Context context, Article article, Page page, Boolean isPortrait);

    /**
     * Runs for "go_to_page". The returned views are added the same way as for an article change.
     */
    abstract public ArrayList<View> onPageChange(Context context, Article currentArticle, Page page, Boolean isPortrait);

    /**
     * Runs for "assetLoad", with the asset path taken from the broadcast's "assetPath" extra.
     */
    abstract public void assetDidLoad(Context context, String assetPath, Article currentArticle, Page page, Boolean isPortrait);
}
