/*
 * Fragment that shows the first page of one article as a LongpageScrollview. newInstance stores
 * the article id and a start flag in the arguments bundle, and onCreateView reads them and builds
 * the view. onStart calls processOnStart once when the flag is set; otherwise an outside caller
 * must call it, and only after onCreateView, since it uses longpageScrollview.
 */
package com.allalin.androidreader.UIBase.longpage;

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

public class LongpageFragment extends Fragment {

    public LongpageScrollview longpageScrollview;
    int articleId;
    boolean processOnInstantiateItem;

    public static LongpageFragment newInstance(int articleId, boolean processOnInstantiateItem) {

        LongpageFragment myFragment = new LongpageFragment();

        Bundle args = new Bundle();
        args.putInt("articleId", articleId);
        args.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        myFragment.setArguments(args);

        return myFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout touchHandlerLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
        // Reread from the arguments each time the view is created, so a recreated view starts with
        // the flag set again.
        articleId = getArguments().getInt("articleId");
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        // The article's corrected page list must not be empty, or get(0) throws.
        ArrayList<Page> pages = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(articleId));
        final Page page = pages.get(0);

        // Height example: page height 1000 at scale 1.5 plus offsetY 20 gives 1520.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ReaderApplication.width,
                (int) (Math.round(page.getHeight() * ReaderApplication.scale) + ReaderApplication.offsetY)
        );
        touchHandlerLayout.setLayoutParams(layoutParams);

        longpageScrollview = new LongpageScrollview(getContext(), page);

        touchHandlerLayout.addView(longpageScrollview);

        return touchHandlerLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(processOnInstantiateItem) {
            // Cleared so that later onStart calls neither render again nor restart autoplay.
            processOnInstantiateItem = false;
            processOnStart();
        }
    }

    public void processOnStart() {
        longpageScrollview.render();
        longpageScrollview.runAutoPlay(false);
    }

}
