/*
 * Binds each shown article to a thumbnail cell. Each cell shows the article's title in one shared
 * label color and its thumbnail loaded from local files, with a border. Only the cell at
 * activeIndex keeps its colors, and the others are drawn in greyscale. UIScrubber sets activeIndex
 * and then calls notifyDataSetChanged. Taps report the cell's position back through
 * ScrubberClickListener.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Properties;

import java.io.File;
import java.util.ArrayList;

public class UIScrubberAdapter extends RecyclerView.Adapter<UIScrubberAdapter.ScrubberViewHolder> {

    /**
     * One Properties instance, created in the constructor and passed to every view holder.
     */
    private Properties properties;
    private Context context;
    /**
     * Computed once. Each thumbnail path is appended to it in onBindViewHolder.
     */
    private File imageBasePath;

    private int titleTextcolor;

    private ArrayList<Article> articles = new ArrayList<>();
    private ScrubberClickListener clickListener;

    /**
     * Starts at 0, so the first thumbnail is in color before any page change.
     */
    private int activeIndex = 0;

    public UIScrubberAdapter(Context context, ArrayList<Article> items, ScrubberClickListener listener) {
        this.properties = new Properties();

        this.context = context;
        this.articles = items;
        clickListener = listener;
        imageBasePath = FileLocator.getPathForUrl("", ReaderApplication.readeractivity,
                0, 0, 0, false);

        // Computed once at full opacity and used for every title, active or not.
        titleTextcolor = Util.getColorFromStringWithOpacity(properties.getScrubberActivePageLabelColor(), 1.0);
    }

    @Override
    public ScrubberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TMLog.ed(getClass(), "onCreateViewHolder");

        LayoutInflater inflater = LayoutInflater.from(context);
        View scrubberView = inflater.inflate(R.layout.scrubber_item_cell, parent, false);

        return new ScrubberViewHolder(scrubberView, properties);
    }

    @Override
    public void onBindViewHolder(final ScrubberViewHolder holder, final int position) {
        TMLog.ed(getClass(), "onBindViewHolder");

        final Article article = articles.get(position);
        holder.configureTitleView(holder, article);

        String thumbAbsolutePath = article.getOrientationAwarePage().getThumb();
        // The thumb path is appended to the base directory after a separator, so it is treated as
        // relative to that directory.
        String uri = "file:///" + imageBasePath.toString() + File.separator + thumbAbsolutePath;
        // Chooses the border color by position only: even positions get the active color and odd
        // positions the inactive color, whatever activeIndex is.
        boolean showingRighPage = position % 2 == 0;
        holder.loadImage(uri, showingRighPage);

        holder.setActive(position == activeIndex);

        // The listener is replaced on every bind and captures this bind's position. This is why
        // the adapter positions must match visibleArticles indices.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.articleSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    /**
     * Non-static so configureTitleView can read the adapter's titleTextcolor.
     */
    public class ScrubberViewHolder extends RecyclerView.ViewHolder {
        private UIScrubberImage imageView;
        private TextView title;
        private Properties properties;

        public ScrubberViewHolder(View itemView, Properties properties) {
            super(itemView);

            this.properties = properties;

            imageView = itemView.findViewById(R.id.scrubber_thumb_image);
            // Clears any bitmap from the layout until loadImage fills the cell.
            imageView.setImageBitmap(null);

            title = itemView.findViewById(R.id.scrubber_thumb_title);
        }

        public void configureTitleView(ScrubberViewHolder holder, Article article) {
            TMLog.ed(getClass(), "configureTitleView");

            holder.title.setTextColor(titleTextcolor);
            holder.title.setText(article.getOrientationAwarePage().getTitle());
        }

        public void loadImage(String uri, boolean showingRightPage) {
            TMLog.ed(getClass(), "loadImage");

            // Sizes the view before the image loads. The border width is the larger of the two
            // configured widths, so active 2 and inactive 3 give 3 and every cell ends up the same
            // size.
            imageView.adjustLayoutParams(properties);
            ImageLoader.getInstance().displayImage(uri, imageView);
            String borderColor = (showingRightPage ? properties.getScrubberActivePageBorderColor() : properties.getScrubberInactivePageBorderColor());
            int color = Util.getColorFromStringWithOpacity(borderColor, 1.0);
            int width = properties.getScrubberActivePageBorderWidth() > properties.getScrubberInactivePageBorderWidth() ? (int) properties.getScrubberActivePageBorderWidth() : (int) properties.getScrubberInactivePageBorderWidth();
            imageView.setBorderAndDimension(width, color);
        }

        public void setActive(boolean isActive) {
            TMLog.ed(getClass(), "setActive");

            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 1 keeps the original colors, and 0 turns the thumbnail greyscale.
            matrix.setSaturation((float) (isActive ? 1 : 0));
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imageView.setColorFilter(filter);
        }
    }

    /**
     * Implemented by UIScrubber. index is a position in the shown-article list, not a page number.
     */
    public interface ScrubberClickListener {
        void articleSelected(int index);
    }
}
