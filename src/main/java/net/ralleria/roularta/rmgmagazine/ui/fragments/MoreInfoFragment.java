/*
 * Builds an information screen that sets a download prompt and fills a list of groups loaded
 * through WebservicesController.getMoreInfoContent. onCreateView inflates the layout, then calls
 * setupRecyclerView, which clears any earlier content before rebuilding it, so it can be called
 * again. Non-phone devices get one horizontal list for all groups. Phones get a stacked title,
 * divider and horizontal list for each group. A screen-open event is tracked whenever the fragment
 * is reported visible.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUs;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsRubriek;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.adapters.MoreAboutAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.MoreAboutPhoneAdapter;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class MoreInfoFragment extends Fragment {

    private RecyclerView rubriekRecycler;
    private ScrollView rubrieksScrollView;
    private LinearLayout rubrieksContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_fragment, container, false);

        rubriekRecycler = view.findViewById(R.id.rubriek_recycler);

        rubrieksContainer = view.findViewById(R.id.more_about_phone_recyclers_container);

        TextView moreAboutDownloadText = view.findViewById(R.id.more_about_download_text);
        // The resolved colour is an int, and it is concatenated into the font attribute as that
        // int value. Only the first word takes the colour; the rest of the sentence keeps the
        // TextView's own colour.
        String downloadText = "<font color='" + ContextCompat.getColor(view.getContext(), R.color.colorPrimary) +
                "'>" + getResources().getString(R.string.download) + "</font>" + " " + getResources().getString(R.string.download_other_apps);

        // The overload with flags exists only from API 24. Older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            moreAboutDownloadText.setText(Html.fromHtml(downloadText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            moreAboutDownloadText.setText(Html.fromHtml(downloadText));
        }

        setupRecyclerView();
        return view;
    }

    public void setupRecyclerView() {
        // Clearing the adapter and removing the container's children lets repeated calls rebuild
        // without duplicating rows. The null checks cover a call made before onCreateView has
        // bound the views.
        if (rubriekRecycler != null) { rubriekRecycler.setAdapter(null); }
        if (rubrieksContainer != null) {rubrieksContainer.removeAllViews(); }
        // A detached fragment has no activity, so nothing is loaded and the views stay cleared.
        if (this.getActivity() != null) {
            MoreAboutUs moreAboutUs = WebservicesController.getMoreInfoContent(getActivity());

            final float scale = getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding. At density 1.5, 15dp gives 15*1.5+0.5 = 23.0,
            // so 23px. At density 2, 10dp gives 20.5, so 20px.
            int padding_10dp = (int) (10 * scale + 0.5f);
            int padding_15dp = (int) (15 * scale + 0.5f);

            // This is the divider height. At density 0.75 it gives 1.25, so 1px.
            int height = (int) (1 * scale + 0.5f);

            // The phone layout is also used when rubriekRecycler is null, even on larger screens.
            if (!Utils.isPhone(getActivity()) && rubriekRecycler != null) {
                rubriekRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                // With no content, the recycler keeps the null adapter set above and shows
                // nothing.
                if (moreAboutUs != null) {
                    MoreAboutAdapter moreAboutAdapter = new MoreAboutAdapter(moreAboutUs, getActivity());
                    rubriekRecycler.setAdapter(moreAboutAdapter);
                }
            } else {
                if (rubriekRecycler != null) { rubriekRecycler.setVisibility(View.GONE); }
                if (rubrieksContainer != null) {
                    rubrieksContainer.setVisibility(View.VISIBLE);
                    if (moreAboutUs != null) {
                        for (MoreAboutUsRubriek rublieksInFagmentMore :moreAboutUs.getMoreAboutUsRubriekList()) {

                            TextView titel = new TextView(getContext());
                            titel.setTextColor(getResources().getColor(R.color.black));
                            titel.setText(rublieksInFagmentMore.getName());
                            titel.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                            titel.setPadding(padding_10dp, padding_15dp, 0, 0);

                            rubrieksContainer.addView(titel);

                            View line = new View(getContext());
                            line.setMinimumHeight(height);
                            line.setBackgroundColor(Color.parseColor("#56000000"));
                            line.setPadding(padding_10dp, padding_15dp, 0, 0);

                            rubrieksContainer.addView(line);

                            // This local shadows the field, so each group gets its own new list in
                            // the container and the field keeps the view from the layout.
                            RecyclerView rubriekRecycler = new RecyclerView(getContext());
                            rubriekRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                            MoreAboutPhoneAdapter moreAboutAdapter = new MoreAboutPhoneAdapter(rublieksInFagmentMore, getActivity());
                            rubriekRecycler.setAdapter(moreAboutAdapter);
                            rubrieksContainer.addView(rubriekRecycler);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tracking fires on every change to visible, so it can fire again each time the page comes
        // back into view.
        if(isVisibleToUser){
            GlobalTracker.getInstance().trackOpenScreen("More-info-page");
        }
    }
}
