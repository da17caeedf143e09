/*
 * Shows a popup for one publication date: the first publication's date and cover, the names of all
 * its publications, and three actions. Picasso loads the cover in the background and hides the
 * loading view whichever way the load ends. Each action records the press through GlobalTracker.
 * It then hands off to a login dialog, a full-screen subscription page or the parent activity's
 * purchase method, and closes this dialog. The parent activity serves as context, as purchase
 * target and as the login listener for the login dialogs.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class HomeScreenDialog extends AppCompatDialog implements View.OnClickListener {


    /**
     * Kept as a HomeActivity rather than a plain context because the actions call its purchase
     * method and pass it on as the login listener.
     */
    private HomeActivity parent;
    private PublicationDate publicationDate;
    private TextView abonnee, abonneren, nummerKopen;
    private ImageView crossView, coverView;
    private TextView dateTextView, publicationsTextView;

    public HomeScreenDialog(HomeActivity ctx, PublicationDate publication) {
        super(ctx);
        this.parent = ctx;
        this.publicationDate = publication;

        // A transparent window background means only the layout's own background is drawn around
        // the dialog content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_read_dialog);

        nummerKopen = findViewById(R.id.nummer_kopen);
        abonnee = findViewById(R.id.abonnee);
        abonneren = findViewById(R.id.abonneren);
        dateTextView = findViewById(R.id.dateTextView);
        publicationsTextView = findViewById(R.id.publicationsTextView);
        coverView = findViewById(R.id.dialog_cover);
        crossView = findViewById(R.id.dialog_cross);
        final View loadingView = findViewById(R.id.dialog_cover_loading);
        crossView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDialog() reaches the outer dialog, since inside this anonymous listener
                // "this" refers to the listener itself.
                getDialog().dismiss();
            }
        });

        abonnee.setOnClickListener(this);
        abonneren.setOnClickListener(this);
        nummerKopen.setOnClickListener(this);

        // Date, cover, key and price all come from the first publication, so the list must hold at
        // least one entry; get(0) throws IndexOutOfBoundsException on an empty list.
        dateTextView.setText(publicationDate.getPublicationList().get(0).getDate());
        String publications = "";
        // Every magazine name gets its own line, including the last, so names A and B give A, a
        // line break, B and a final line break.
        for (Publication pub: publicationDate.getPublicationList()) {
            publications += pub.getMagazineName() + "\n";
        }

        publicationsTextView.setText(publications);

        // The cover gets a border of width 1 through BitmapBorderTransformation. Both callbacks
        // hide the loading view, so it never stays over a cover that failed to load.
        Picasso.get().load(publicationDate.getPublicationList().get(0).getCover()).transform(new BitmapBorderTransformation(1, R.color.black)).into(coverView, new Callback() {
            @Override
            public void onSuccess() {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                loadingView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.abonnee:
                GlobalTracker.getInstance().trackAlreadySubscribedPressed();
                // The kind of login dialog depends on Utils.Login.isTripletClone(). The parent is
                // passed as both activity and listener so the login result reaches it after this
                // dialog is gone.
                if (Utils.Login.isTripletClone()) {
                    new LoginTripletDialog(this.parent, this.parent).show();
                } else {
                    new LoginJanrainDialog(this.parent, this.parent).show();
                }
                dismiss();
                break;
            case R.id.abonneren:
                GlobalTracker.getInstance().trackBuySubscriptionPressed();
                // The subscription purchase is tracked against the first publication's key, with
                // the date's price converted by Double.valueOf.
                GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), true);
                WebViewDialog dialog = new WebViewDialog(this.parent, new WebserviceConstants().SUBSCRIPTION_URL);
                // show the subscription page full screen
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // The current window attributes are copied and widened to fill the parent. They
                // are applied only after show(), once the dialog's window is displayed.
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.show();
                dialog.getWindow().setAttributes(params);
                dismiss();
                break;
            case R.id.nummer_kopen:
                // Purchase and tracking both use the first publication's key in lower case, so a
                // key ABC is sent as abc. Tracking after dismiss() works because it only reads
                // publicationDate.
                this.parent.purchase(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase(), false);
                dismiss();
                GlobalTracker.getInstance().trackBuySingleEditionPressed(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase(), publicationDate.getPublicationList().get(0).getPrice(), "magazine");
                break;
        }

    }

    private HomeScreenDialog getDialog() {
        return this;
    }

}
