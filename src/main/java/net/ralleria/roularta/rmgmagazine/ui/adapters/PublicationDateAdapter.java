/*
 * Shows a kiosk grid of publication dates and turns each one into a tile: a cover, a name, a date
 * and a price button whose action depends on access. The constructor captures the login state, the
 * network state and the bought SKUs once. getView uses those to rewrite each item's price to "0"
 * (readable), null (not available) or leaves it as a paid price, then wires clicks. A free tile
 * swaps the grid to a PublicationAdapter, a paid tile starts a purchase, and a subscribe tile
 * opens a web view. setupDeleteCross lets the user remove downloaded content and asks the fragment
 * to reload.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class PublicationDateAdapter extends ArrayAdapter<PublicationDate> {
    /**
     * Compared with the "RESPONSE_CODE" int in the bought bundle; only this value lets the bought
     * list be read.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Host fragment; its activity is cast to HomeActivity and to BaseActivity, so it must be
     * attached to such an activity when the adapter is built and when tiles are clicked.
     */
    private KioskFragment parentFragment;

    /**
     * Captured once in the constructor, so a later change in connectivity or login has no effect
     * until a new adapter is built.
     */
    private boolean isDeviceConnected;
    private boolean hasAccess;
    /**
     * Set when the subscribe tile is drawn and never cleared in this class, so it stays true for
     * the rest of this adapter's life.
     */
    private boolean kioskSubscribe = false;

    private ListenerAdapterTabletMagazine listenerAdapterTabletMagazine;

    /**
     * Lowercased publication keys compared against lowercased SKUs in getView; empty when the
     * bought bundle is missing or its response code is not OK.
     */
    private ArrayList<String> boughtSkus;
    private ArrayList<PublicationDate> publicationDates;

    /**
     * parentFragment must be assigned before getBoughtSkus runs, because that method reads the
     * fragment's activity.
     */
    public PublicationDateAdapter(@NonNull Context context, @NonNull ArrayList<PublicationDate> objects, KioskFragment parentFragment, ListenerAdapterTabletMagazine listenerAdapterTabletMagazine) {
        super(context, 0, objects);

        this.parentFragment = parentFragment;
        this.listenerAdapterTabletMagazine = listenerAdapterTabletMagazine;

        boughtSkus = getBoughtSkus();
        publicationDates = objects;

        // Together with hasAccess this decides whether position 0 becomes a subscribe tile.
        isDeviceConnected = RMGApplication.getInstance().isDeviceConnected();
        hasAccess = Utils.Login.isLoggedIn(context);
    }

    /**
     * The price set here is stored on the PublicationDate item itself, so later calls and other
     * code see the rewritten value.
     */
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        PublicationDate publicationDate;
        int index = 0;
        // Logged out and online: position 0 draws item 1 as the subscribe tile (index 1), and
        // positions from 1 on draw their own items. In every other case each position draws its
        // own item.
        if (!hasAccess && isDeviceConnected) {
            if (position == 0) {
                publicationDate = getItem(1);
                kioskSubscribe = true;
                index = 1;
            }
            else {
                publicationDate = getItem(position);
            }
        }
        else {
            publicationDate = getItem(position);
        }

        // The first publication's key, lowercased, serves as the SKU for ownership checks, so the
        // publication list must hold at least one entry here.
        String sku = publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase();

        // Logged in, bought or already downloaded all mean the item can be opened, which is shown
        // as price "0".
        if (hasAccess || boughtSkus.contains(sku) || Utils.Publication.isPublicationofPublicationDateDownloaded(publicationDate)) {
            publicationDate.setPrice("0");
        }
        // Undoes a "0" left from an earlier pass or from the data when none of the access reasons
        // hold. Example: logged out, SKU "abc" not bought and not downloaded, price "0", so the
        // price becomes null and the tile shows "not available". A price of "4.99" is kept and
        // shown as a paid tile.
        if (!hasAccess && publicationDate.getPrice() != null && publicationDate.getPrice().equals("0") && !boughtSkus.contains(sku) && !Utils.Publication.isPublicationofPublicationDateDownloaded(publicationDate)) {
            publicationDate.setPrice(null);
        }

        View listItemView;

        // The grid is looked up from the parent so that a free-tile click can replace its adapter.
        final GridView gridView = parent.findViewById(R.id.kiosk_gridView);

        // While kioskSubscribe is true, every tile is inflated fresh. A recycled view may carry
        // the subscribe tile's hidden name, border and listeners, or another price's button text
        // and background, so it is reused only for a tile with the same price.
        if (!kioskSubscribe) {
            if (convertView == null || !Objects.equals(convertView.getTag(), publicationDate.getPrice())) {
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_magazine, parent, false);
            }
            else {
                listItemView = convertView;
            }
        }
        else {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_magazine, parent, false);
        }

        // The loading view stays visible until a cover is set; it is hidden only on a Picasso
        // callback or after a local file decodes.
        final View coverViewLoading = listItemView.findViewById(R.id.grid_cover_loading);
        ImageView coverView = listItemView.findViewById(R.id.grid_cover);
        TextView nameView = listItemView.findViewById(R.id.grid_name);
        TextView dateView = listItemView.findViewById(R.id.grid_date);
        LinearLayout gridlayout = listItemView.findViewById(R.id.kiosk_grid_item);
        final Button priceButton = listItemView.findViewById(R.id.grid_lees_nu);
        final ImageView deleteCross = listItemView.findViewById(R.id.delete_content_cross);

        // The subscribe tile gets no delete cross setup, so the cross keeps whatever state the
        // inflated layout gives it.
        if (index == 0) {
            setupDeleteCross(deleteCross, publicationDate);
        }

        Publication publication = null;

        if (!publicationDate.getPublicationList().isEmpty()) {
            publication = publicationDate.getPublicationList().get(0);

            // No local path means the cover is fetched from its URL with a one-pixel black border.
            // Success and error both hide the loader, so a failed download does not leave the
            // spinner running.
            if (publication.getLocalPathToCover() == null) {
                Picasso.get().load(publication.getCover()).transform(new BitmapBorderTransformation(1, R.color.black)).fit().centerInside().into(coverView, new Callback() {
                    @Override
                    public void onSuccess() {
                        coverViewLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        coverViewLoading.setVisibility(View.GONE);
                    }
                });
            }
            else {
                File coverFile = new File(publication.getLocalPathToCover());
                // If the stored path no longer points to a file, nothing is drawn and the loading
                // view remains.
                if (coverFile.exists()) {
                    Bitmap coverBitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
                    coverView.setImageBitmap(coverBitmap);
                    coverViewLoading.setVisibility(View.GONE);
                }
            }
        }

        if (index == 0) {
            nameView.setText(publicationDate.getPublicationList().get(0).getMagazineName());
            dateView.setText(publicationDate.getPublicationList().get(0).getDate());

            // Three states come out of the price rewrite above: "0" opens the issue, any other
            // non-null value can be bought, and null is shown as unavailable.
            if (publicationDate.getPrice() != null) {
                if (publicationDate.getPrice().equals("0")) {
                    // Add OnClickListener to priceButton for free publications
                    priceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PublicationAdapter publicationAdapter = new PublicationAdapter(getContext(), publicationDate, publicationDate.getPublicationList(), parentFragment.getActivity(), parentFragment, listenerAdapterTabletMagazine);
                            // Replaces this adapter on the grid, so the kiosk now lists this
                            // date's publications instead of the dates.
                            gridView.setAdapter(publicationAdapter);
                            // Set showedPublicationDate in main-application
                            RMGApplication.getInstance().showedPublicationDate = publicationDate;
                            // These application-wide flags record that the date list is no longer
                            // on screen and that the extra editions view is not active.
                            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
                            RMGApplication.getInstance().inExtraEditions = false;
                            // Show download_all_button
                            parentFragment.homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
                        }
                    });
                    // The whole tile does the same as the button, so either tap opens the
                    // publication list.
                    gridlayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PublicationAdapter publicationAdapter = new PublicationAdapter(getContext(), publicationDate, publicationDate.getPublicationList(), parentFragment.getActivity(), parentFragment, listenerAdapterTabletMagazine);
                            gridView.setAdapter(publicationAdapter);
                            // Set showedPublicationDate in main-application
                            RMGApplication.getInstance().showedPublicationDate = publicationDate;
                            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
                            RMGApplication.getInstance().inExtraEditions = false;
                            // Show download_all_button
                            parentFragment.homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    // The price string is shown as-is with a euro sign, e.g. "4.99" becomes "4.99
                    // €".
                    priceButton.setText(publicationDate.getPrice() + " \u20ac");
                    priceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The purchase uses the same lowercased key that was checked against
                            // the bought SKUs.
                            String productID = publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase();
                            ((BaseActivity)parentFragment.getActivity()).purchase(productID, false);

                            // Parses the price string for tracking; a price that is not a decimal
                            // number makes Double.valueOf throw here. The false flag separates
                            // single-issue buys from subscribe clicks.
                            GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), false);
                        }
                    });
                    gridlayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String productID = publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase();
                            ((BaseActivity)parentFragment.getActivity()).purchase(productID, false);

                            GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), false);
                        }
                    });
                }
            }
            else {
                // The red background is set only in this branch. Because recycling matches views
                // by price, a null-price view is reused only for another null-price tile.
                priceButton.setText(getContext().getResources().getString(R.string.not_available));
                priceButton.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_light_red_rectangle));
                // Clears listeners that a recycled view could still hold, so an unavailable tile
                // does nothing when tapped.
                priceButton.setOnClickListener(null);
                gridlayout.setOnClickListener(null);
            }
        }
        else {
            // The subscribe tile shows only the date line, filled with a subscription prompt.
            nameView.setVisibility(View.GONE);
            // The subscribe_to string must contain a format placeholder for the literal to be
            // inserted.
            dateView.setText(String.format(getContext().getResources().getString(R.string.subscribe_to), "levif"));

            gridlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on each tap, pointed at the subscription URL.
                    WebViewDialog webViewDialog = new WebViewDialog(parentFragment.getActivity(), new WebserviceConstants().SUBSCRIPTION_URL);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(webViewDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                    // The full-size attributes are applied after show(), so they replace the
                    // window size set when the dialog appears.
                    webViewDialog.show();
                    webViewDialog.getWindow().setAttributes(lp);

                    // The price here belongs to item 1, the item drawn under the subscribe tile.
                    // Tracking is skipped when it is null, which avoids parsing a null value.
                    if (publicationDate.getPrice() != null)
                        GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), true);
                }
            });

            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewDialog webViewDialog = new WebViewDialog(parentFragment.getActivity(), new WebserviceConstants().SUBSCRIPTION_URL);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(webViewDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                    webViewDialog.show();
                    webViewDialog.getWindow().setAttributes(lp);

                    if (publicationDate.getPrice() != null)
                        GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), true);
                }
            });

            priceButton.setText(getContext().getResources().getString(R.string.subscribe));
            // The black border marks the subscribe tile. Because kioskSubscribe forces fresh
            // inflation, this border is not carried into reused views.
            gridlayout.setBackground(getContext().getResources().getDrawable(R.drawable.black_border));
        }

        // The price is stored as the tag so the recycling check can reuse this view only for a
        // tile with the same price.
        listItemView.setTag(publicationDate.getPrice());
        return listItemView;
    }

    /**
     * The cross is visible only when at least one publication of the date has a tablet or magazine
     * version on the device. Confirming the dialog removes that content.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupDeleteCross(final ImageView crossDelete, final PublicationDate publicationDate) {
        boolean isPublicationDateDownLoaded = false;
        for (Publication publication : publicationDate.getPublicationList()) {
            if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) || Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
                isPublicationDateDownLoaded = true;
                break;
            }
        }

        // The image is set on every call because getView reuses views.
        crossDelete.setImageBitmap(Utils.getCloseImage(getContext()));
        if (isPublicationDateDownLoaded)
            crossDelete.setVisibility(View.VISIBLE);
        else
            crossDelete.setVisibility(View.GONE);

        crossDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(parentFragment.getActivity(), R.style.MyDialogTheme).create();
                alertDialog.setMessage(parentFragment.getResources().getString(R.string.confirm_delete));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, parentFragment.getResources().getString(R.string.no_non_nee), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, parentFragment.getResources().getString(R.string.yes_oui_ja), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only publications that are present get their files and bookmarks
                        // removed. Absent ones are skipped, so a partly downloaded date is
                        // handled.
                        for (Publication publication : publicationDate.getPublicationList()) {
                            if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) || Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
                                // Deletion runs in the background with a "deleting" message, so
                                // the files may still exist when the steps below run.
                                Utils.Publication.deletePublicationCoverAsyncTask(publication.getPublicationKey(),
                                        parentFragment.getResources().getString(R.string.deleting));

                                // Remove bookmarks in SharedPreferences
                                SharedPreferencesManager.deleteTwixlBookmark(parentFragment.getContext(), publication.getPublicationKey());
                                SharedPreferencesManager.deleteMagazineBookmark(parentFragment.getContext(), publication.getPublicationKey());
                            }
                        }
                        alertDialog.dismiss();
                        crossDelete.setVisibility(View.GONE);

                        // Drops the date from the saved JSON before the reload, so the reloaded
                        // list no longer treats it as stored.
                        SavePublicationDate.deletePublicationDateFromJson(publicationDate);
                        // Has the fragment rebuild its adapter, which redraws every tile with
                        // fresh prices and cross visibility.
                        parentFragment.reloadAdapter();
                        GlobalTracker.getInstance().trackDeletePublicationPressed();
                    }
                });
                alertDialog.show();
            }
        });

    }

    /**
     * Reads the bought bundle from the host HomeActivity. A missing bundle or a response code
     * other than BILLING_RESPONSE_RESULT_OK yields an empty list, so no SKU counts as bought.
     */
    private ArrayList<String> getBoughtSkus() {
        Bundle bundleBought = ((HomeActivity)parentFragment.getActivity()).getBoughtBundle();
        int response;

        if (bundleBought != null) {
            response = bundleBought.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // Returns the list stored under "INAPP_PURCHASE_ITEM_LIST" as it is; getView
                // compares its entries against lowercased keys.
                return bundleBought.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            }
            else {
                return new ArrayList<>();
            }
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns this same instance and adds no state.
     */
    public PublicationDateAdapter getAdapter() {
        return this;
    }
}
