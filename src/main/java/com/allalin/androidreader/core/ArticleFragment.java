/*
 * Hosts one article as a fragment. The factory stores the article id, the starting page index and
 * a start-up flag in the argument bundle, and onCreateView reads them back and builds a
 * screen-sized ArticleScrollview holding that article's pages. If the flag is set, onStart then
 * renders the starting page, scrolls to it and starts its autoplay.
 */
package com.allalin.androidreader.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class ArticleFragment extends Fragment {

    public ArticleScrollview articleScrollview;
    int articleId;
    int initialPageIdx;
    /**
     * Cleared before the call so that repeated onStart calls on the same view run processOnStart
     * at most once; onCreateView reloads it from the arguments.
     */
    boolean processOnInstantiateItem;

    /**
     * Values travel in the arguments Bundle so they are still there when the system recreates the
     * fragment; articleId indexes TwixlReaderAndroidActivity.articles.
     */
    public static ArticleFragment newInstance(int articleId, boolean processOnInstantiateItem, int initialPageIdx) {
        ArticleFragment pageFragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt("articleId", articleId);
        args.putInt("initialPageIdx", initialPageIdx);
        args.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
        articleId = getArguments().getInt("articleId");
        initialPageIdx = getArguments().getInt("initialPageIdx");
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        ArrayList<Page> pages = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(articleId));
        // Root and scroll view are one screen high; the scroll view stacks the pages inside it, so
        // every page has its own full-screen slot.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ReaderApplication.width, ReaderApplication.height);
        rootView.setLayoutParams(params);
        // The screen height becomes the scroll view's page height, so every scroll offset is a
        // page index times the screen height.
        articleScrollview = new ArticleScrollview(((TwixlReaderAndroidActivity)getActivity()), articleId, pages, ReaderApplication.height, TwixlReaderAndroidActivity.publicationsettings.isScrollEnabled());
        rootView.addView(articleScrollview, params);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(processOnInstantiateItem){
            processOnInstantiateItem = false;
            processOnStart(initialPageIdx);
        }
    }

    /**
     * The page is rendered before it is scrolled to and before its autoplay starts. This needs
     * onCreateView to have run first, since articleScrollview is null until then.
     */
    public void processOnStart(int initialPageIdx) {
        articleScrollview.renderPage(initialPageIdx, null);
        articleScrollview.movetoPage(initialPageIdx);
        articleScrollview.runAutoPlay(false);
    }

}
