/*
 * Turns a rubriek's list of applications into RecyclerView rows, one application per row. Each row
 * reuses a generic item layout, hides its title and separator, and fills its cover container with
 * one freshly inflated cover showing the app's description and a bordered image loaded by Picasso.
 * Tapping a cover records a tracking event and then opens the app's URL through an ACTION_VIEW
 * intent, showing a toast when no activity can handle it. The list is read from the rubriek on
 * every bind and count, so a changed list needs an adapter notification to stay consistent.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsApplication;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsRubriek;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class MoreAboutPhoneAdapter extends RecyclerView.Adapter<MoreAboutPhoneAdapter.ViewHolder> {
    private MoreAboutUsRubriek moreAboutUsRubriek;
    private Activity activity;

    public MoreAboutPhoneAdapter(MoreAboutUsRubriek moreAboutUsRubriek, Activity activity) {
        this.moreAboutUsRubriek = moreAboutUsRubriek;
        this.activity = activity;
    }

    @Override
    public MoreAboutPhoneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.more_layout_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MoreAboutPhoneAdapter.ViewHolder holder, int position) {

        // The shared row layout has a title and separator that this adapter never uses, so they
        // are hidden on every bind.
        holder.rubriekTitle.setVisibility(View.GONE);
        holder.separatorLine.setVisibility(View.GONE);

        // A recycled holder still holds the cover from its previous position, so the container is
        // cleared first to keep exactly one cover per row.
        holder.coverLayout.removeAllViews();
        final MoreAboutUsApplication app = moreAboutUsRubriek.getAppList().get(position);
        // Inflated without a parent, so the layout attributes on the XML root are dropped and the
        // container's default params apply once it is added below.
        View view = LayoutInflater.from(activity).inflate(R.layout.more_cover_item, null);
        ImageView coverImage = view.findViewById(R.id.cover);
        TextView coverTitle = view.findViewById(R.id.cover_title);
        coverTitle.setText(app.getOmschrijving());

        // The image arrives asynchronously after bind returns; the border transformation gets a
        // width of 1 and the R.color.black resource id.
        Picasso.get().load(app.getCover()).transform(new BitmapBorderTransformation(1,R.color.black)).into(coverImage);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking runs before the intent is tried, so the event is recorded even when no
                // browser is found.
                GlobalTracker.getInstance().trackOpenMoreAboutUsMagazine(app.getOmschrijving());


                    // startActivity throws ActivityNotFoundException when nothing handles the
                    // parsed URL; that case shows a toast instead of crashing.
                    try {
                        Intent browserIntent = new
                                Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl()));
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException anf) {
                        Utils.showCustomToast(activity, activity.getResources().getString(R.string.browser_not_found));
                    }


            }
        });

        holder.coverLayout.addView(view);

    }

    @Override
    public int getItemCount() {
        return moreAboutUsRubriek.getAppList().size();
    }



    /**
     * The child views are looked up once when the holder is created, so later binds avoid repeated
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView rubriekTitle;
        private LinearLayout coverLayout;
        public View separatorLine;

        public ViewHolder(View itemView) {
            super(itemView);

            rubriekTitle = itemView.findViewById(R.id.rubriek_title);
            coverLayout = itemView.findViewById(R.id.cover_list_layout);
            separatorLine = itemView.findViewById(R.id.separator_line);

            this.rootView = itemView;

        }
    }

}
