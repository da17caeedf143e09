/*
 * Supplies the `ViewPager` with one fragment per article, picking a long-page or paged-article
 * fragment from the type of the article's first page. A caller sets `initialArticleName` and
 * `initialPageIdx` to mark where reading should open, and the matching fragment is told so when it
 * is created or reattached. Live fragments are tracked by position so callers can reach them until
 * they are destroyed.
 */
package com.allalin.androidreader.viewpager;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageFragment;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.ArticleFragment;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

    public ArrayList<Article> articles;
    TwixlReaderAndroidActivity activity;
    FragmentManager fm;
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    /**
     * Passed to every `ArticleFragment` this adapter creates, not only to the initial one.
     */
    public int initialPageIdx;
    public String initialArticleName;

    // Constructor for MyPagerAdapter
    public MyPagerAdapter(FragmentManager fm, TwixlReaderAndroidActivity activity, ArrayList<Article> articles) {
        super(fm);
        this.articles = articles;
        this.activity = activity;
        this.fm = fm;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return articles.size();
    }

    // Returns the fragment for the provided page
    @Override
    public Fragment getItem(int position) {
        Article article = articles.get(position);
        final boolean isInitialArticle;
        // The name is cleared on the first match, so at most one newly created fragment is flagged
        // as the initial article.
        if(!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName())) {
            isInitialArticle = true;
            initialArticleName = "";
        } else {
            isInitialArticle = false;
        }

        // An article with no pages from `Util.getCorrectPages` yields null instead of a fragment.
        ArrayList<Page> correctPages = Util.getCorrectPages(article);
        if(correctPages.size() > 0) {
            final Page page0 = correctPages.get(0);
            if(page0.isLongPage())
                return LongpageFragment.newInstance(position, isInitialArticle);
            else
                return ArticleFragment.newInstance(position, isInitialArticle, initialPageIdx);
        }

        return null;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every item as gone makes the `ViewPager` rebuild all fragments on
        // `notifyDataSetChanged`, so edits to `articles` take effect.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        Article article = articles.get(position);
        // `super.instantiateItem` calls `getItem` for a new fragment, and `getItem` clears the
        // name on a match. So this branch fires only when the fragment at this position already
        // existed.
        if(!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName())) {
            if(fragment instanceof ArticleFragment)
                ((ArticleFragment) fragment).processOnStart(this.initialPageIdx);
            else if(fragment instanceof LongpageFragment)
                ((LongpageFragment) fragment).processOnStart();
        }
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Kept in step with `instantiateItem`, so `getRegisteredFragment` returns null for
        // positions without a live fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

}
