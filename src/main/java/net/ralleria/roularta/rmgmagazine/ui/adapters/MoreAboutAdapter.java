/*
 * Lists the sections of a more-about-us model in a RecyclerView, one row per section. Each row
 * shows the section name and a set of app covers built on bind. Every app gets an inflated cover
 * view whose image Picasso loads with a border. Clicking a cover records a tracking event and
 * opens the app's url in a browser.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUs;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsApplication;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsRubriek;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class MoreAboutAdapter extends RecyclerView.Adapter<MoreAboutAdapter.ViewHolder> {

    private MoreAboutUs moreAboutUs;
	private Activity activity;

    public MoreAboutAdapter(MoreAboutUs moreAboutUs, Activity activity) {
        this.moreAboutUs = moreAboutUs;
	    this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View contactView = inflater.inflate(R.layout.more_layout_item, parent, false);

        return new ViewHolder(contactView);
    }

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		viewHolder.rubriekTitle.setText(moreAboutUs.getMoreAboutUsRubriekList()
                                                   .get(position)
                                                   .getName());
		// Holders are recycled, so covers from the previously bound section are cleared before
		// this section's apps are added.
		viewHolder.coverLayout.removeAllViews();
		for (final MoreAboutUsApplication App : moreAboutUs.getMoreAboutUsRubriekList()
                .get(position)
				.getAppList()) {
			// Each cover is inflated without a parent and added to coverLayout at the end of the
			// loop, so a section with many apps inflates that many views on every bind.
			View coverView = LayoutInflater.from(activity)
					.inflate(R.layout.more_cover_item, null);
			ImageView coverImage = (ImageView) coverView.findViewById(R.id.cover);
			TextView coverTitle = (TextView) coverView.findViewById(R.id.cover_title);
			// Picasso loads the cover url asynchronously into the image view, applying
			// BitmapBorderTransformation with arguments 1 and the black colour resource.
			Picasso.get()
					.load(App.getCover())
					.transform(new BitmapBorderTransformation(1, R.color.black))
					.into(coverImage);

			coverTitle.setText(App.getOmschrijving());
			coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				    // The event is recorded before the browser is started, so it is logged even
				    // when no app can open the url.
				    GlobalTracker.getInstance().trackOpenMoreAboutUsMagazine(App.getOmschrijving());

					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(App.getUrl()));
						activity.startActivity(browserIntent);
					} catch (ActivityNotFoundException anfe) {
						Utils.showCustomToast(activity,
								activity.getResources().getString(R.string.browser_not_found));
					}
				}
			});
			viewHolder.coverLayout.addView(coverView);
		}
	}

    @Override
    public int getItemCount() {
        // One row per section; the number of apps inside a section does not affect the count.
        return moreAboutUs.getMoreAboutUsRubriekList()
                .size();
    }

    /**
     * Caches the section title and cover container so onBindViewHolder need not look them up
     * again; rootView keeps the whole row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView rubriekTitle;
	    private LinearLayout coverLayout;
	    public View rootView;

        public ViewHolder(View itemView) {
            super(itemView);

            rubriekTitle = (TextView) itemView.findViewById(R.id.rubriek_title);
            coverLayout = (LinearLayout) itemView.findViewById(R.id.cover_list_layout);
	        this.rootView = itemView;
        }
    }
}
