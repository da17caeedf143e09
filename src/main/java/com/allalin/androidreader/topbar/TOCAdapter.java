/*
 * Builds the rows of the table-of-contents list from TocElement items and reacts to taps on them.
 * The adapter keeps a source article list and a displayed element list. getCount and getView read
 * only the displayed list, which the filter replaces either with every element of the articles or
 * with one element per detail page whose text contains the search string. Tapping a row passes its
 * element to the TocListener. Tapping a row's bookmark icon toggles the bookmark through the
 * BookmarkHandler and asks the activity to refresh its top bar. Each row view carries a ViewHolder
 * as its tag, so recycled rows and both click paths can reach the bound element.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.TocElement;

import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * @brief The TOCAdapter generates the list that is shown in the TOC.
 *
 */
public class TOCAdapter extends ArrayAdapter<TocElement> implements View.OnClickListener, Filterable {

    /**
     * TocListener receives the selection events of the adapter.
     */
    public static interface TocListener {
        /**
         * Called from onClick with the element bound to the tapped row.
         */
        public void onJsonArticleSelected(TocElement obj);
    }

    /**
     * Source articles that the filter searches; the displayed list is derived from these.
     */
    ArrayList<JsonArticle> tocarticles = new ArrayList<JsonArticle>();
    /**
     * Elements actually shown; getCount and getView index into this list, and publishResults
     * replaces it.
     */
    ArrayList<TocElement> tocarticles_filtered = new ArrayList<TocElement>();

    TwixlReaderAndroidActivity activity;
    TocListener listener;
    private BookmarkHandler bookmarkhandler;

    /**
     * Controls whether each row shows its bookmark icon; only the five-argument constructor turns
     * it on.
     */
    boolean showBookmarks = false;

    public TOCAdapter(final TwixlReaderAndroidActivity activity, final ArrayList<JsonArticle> tocarticles,
                      final TocListener listener, final BookmarkHandler bookmarkhandler) {
        super(activity, 0);
        this.activity = activity;
        this.tocarticles = tocarticles;

        // The initial displayed list holds every element of the given articles, the same list an
        // empty filter produces.
        this.tocarticles_filtered = TocElement.listFromArticles(this.tocarticles);
        this.listener = listener;
        this.bookmarkhandler = bookmarkhandler;
        this.showBookmarks = false;
    }

    /**
     * Takes a ready-made element list and shows bookmark icons. The trailing boolean is not read
     * and only tells this signature apart from the other constructor. The article list is not set
     * here, so it stays the empty list created at its declaration.
     */
    public TOCAdapter(final TwixlReaderAndroidActivity activity,
                      final ArrayList<TocElement> tocarticles,
                      final TocListener listener, final BookmarkHandler bookmarkhandler, boolean dummy) {
        super(activity, 0);
        this.activity = activity;
        this.tocarticles_filtered = tocarticles;
        this.listener = listener;
        this.bookmarkhandler = bookmarkhandler;
        this.showBookmarks = true;
    }

    @Override
    public int getCount() {
        return this.tocarticles_filtered.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        TMLog.ed(getClass(), "getView");
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view; the click listeners and the
        // ViewHolder tag are attached once here and stay with the view through recycling.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.toccell, null);

            // Row taps reach onClick, which tells them apart from bookmark taps by view id.
            convertView.setOnClickListener(this);

            holder = new ViewHolder();

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTocName);
            holder.tvSubtitle = (TextView) convertView.findViewById(R.id.tvTocSubtitle);
            holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.ivTocThumbnail);
            holder.ivBookmark = (ImageView) convertView.findViewById(R.id.ivBookmarkCell);

            holder.ivBookmark.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (showBookmarks == false) {
            holder.ivBookmark.setVisibility(View.GONE);
        } else {
            holder.ivBookmark.setVisibility(View.VISIBLE);
        }

        final TocElement obj = this.tocarticles_filtered.get(position);
        // The bookmark state is read from the handler on every bind and cached in the holder,
        // where onClick later toggles it.
        holder.isBookmarked = this.bookmarkhandler.isBookmark(obj.getArticleNumber(), obj.getPageNumber());
        holder.ivBookmark.setImageDrawable(this.activity.getResources().getDrawable(
                holder.isBookmarked ? R.drawable.topbar_bookmark : R.drawable.topbar_unchecked_bookmark));
        // The icon's tag is the same holder as the row's tag, so onClick can reach the element
        // from either view.
        holder.ivBookmark.setTag(holder);
        holder.element = obj;

        // Set title text
        holder.tvTitle.setText(obj.getTitle());

        // Set subtitle text
        this.setSubtitle(holder, obj);

        final Drawable thumbImage = obj.getThumbImage();
        if (thumbImage != null) {
            holder.ivThumbnail.setImageDrawable(thumbImage);
        }

        return convertView;
    }

    private void setSubtitle(final ViewHolder holder, final TocElement obj) {
        TMLog.ed(getClass(), "setSubtitle");
        String subTitleText = "";
        holder.tvSubtitle.setVisibility(View.VISIBLE);
        final String onepageText = this.activity.getResources().getString(R.string.onepage);

        // A page number of -1 shows the element's tagline. Any other value shows the localized
        // onepage string, a space, and then the value of getHumanPageNumber.
        if (obj.getPageNumber() == -1) {
            subTitleText = obj.getTagline();
            holder.tvSubtitle.setText(subTitleText);
        } else {
            subTitleText = onepageText + " " + obj.getHumanPageNumber();
            holder.tvSubtitle.setText(subTitleText);
        }
    }

    @Override
    public void onClick(final View v) {
        TMLog.ed(getClass(), "onClick");
        // The bookmark icon is checked first by id; any other view whose tag is a ViewHolder is
        // treated as a row tap.
        if (v.getId() == R.id.ivBookmarkCell) {

            final ImageView iv = (ImageView) v;
            final ViewHolder holder = (ViewHolder) v.getTag();
            final boolean isBookmarked = holder.isBookmarked;

            final int an = holder.element.getArticleNumber();
            final int startPageNumber = holder.element.getPageNumber();
            // The holder flag, the icon and the handler are updated together, so the next bind and
            // the next tap agree with the stored bookmark.
            if (isBookmarked) {
                ((ViewHolder) v.getTag()).isBookmarked = false;
                iv.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));
                this.bookmarkhandler.removeBookmark(an, startPageNumber);
            } else {
                ((ViewHolder) v.getTag()).isBookmarked = true;
                iv.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.topbar_bookmark));
                this.bookmarkhandler.addBookmark(an, startPageNumber);
            }

            // Runs after the handler change so the top bar reflects the new bookmark state.
            this.activity.topbarShowIsBookmarked();

        }
        else if (v.getTag() != null && v.getTag().getClass() == ViewHolder.class) {
            final TocElement obj = ((ViewHolder) v.getTag()).element;
            TMLog.d(getClass(), "TOC. " + obj.getHumanPageNumber());
            this.listener.onJsonArticleSelected(obj);
        }
    }

    /**
     * Filtering is asynchronous: results arrive later through publishResults, not when this method
     * returns.
     */
    public void filter(final String filterString) {
        this.getFilter().filter(filterString);
    }

    @Override
    public Filter getFilter() {
        TMLog.ed(getClass(), "getFilter");
        // A new Filter is created on every call, so each filter request uses its own instance.
        final Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                final FilterResults fResults = new FilterResults();
                // Matching is a case-insensitive substring test over the text of every detail
                // page, lowercased with the English locale. For example, the constraint "Sea"
                // matches a page whose text is "Seaside", because "sea" is contained in "seaside".
                // Each matching page adds its own element, so one article can appear several
                // times.
                if (constraint != null && constraint.toString().length() > 0) {
                    final String lowerConstraint = constraint.toString().toLowerCase(Locale.ENGLISH);
                    // A new list is filled here on the filter thread, and publishResults assigns
                    // it to the adapter.
                    final ArrayList<TocElement> filtered = new ArrayList<TocElement>();
                    for (int k = 0; k < TOCAdapter.this.tocarticles.size(); k++) {
                        final JsonArticle currentArticle = TOCAdapter.this.tocarticles.get(k);
                        ArrayList<JsonOrientationPage> detailPagesInArticle = currentArticle.getPages().getDetailPages();
                        for (int j = 0; j < detailPagesInArticle.size(); j++) {
                            final JsonOrientationPage currentPage = detailPagesInArticle.get(j);
                            final String pageText = currentPage.getText();
                            if (pageText.toLowerCase(Locale.ENGLISH).contains(lowerConstraint)) {
                                filtered.add(new TocElement(currentPage, currentArticle));
                            }
                        }
                    }

                    fResults.values = filtered;
                    fResults.count = filtered.size();
                }
                else {
                    fResults.values = TocElement.listFromArticles(TOCAdapter.this.tocarticles);
                    fResults.count = TOCAdapter.this.tocarticles.size();
                }
                return fResults;
            }

            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
                TMLog.ed(getClass(), "publishResults");
                // Android runs publishResults on the UI thread, so swapping the list and notifying
                // here keeps getView from seeing a list that is still being built.
                TOCAdapter.this.tocarticles_filtered = (ArrayList<TocElement>) results.values;
                TOCAdapter.this.notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * ViewHolder is used to save the components in a toccell so we won't make
     * new references every time the list goes up or down.
     */
    static class ViewHolder {
        TextView tvTitle;
        TextView tvSubtitle;
        ImageView ivThumbnail;
        TocElement element;
        ImageView ivBookmark;
        boolean isBookmarked;
    }
}
