/*
 * Login form for a subscription number, zip code and house number. If the user is already logged
 * in, it shows the saved values read-only and its button logs out. A login sends the three values
 * to the triplet login webservice with this dialog as the listener. The result comes back in
 * onLoginPerformed(boolean), which stores the values on success, shows a toast, passes the result
 * to the outer listener and closes. Logging out empties the saved values and reports false to the
 * same listener.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class LoginTripletDialog extends AppCompatDialog implements View.OnClickListener, LoginListener {


    private EditText subscriptionEditText, zipCodeEditText, houseNumberEditText;
    private Button loginButton;
    private ImageView crossView;
    private MaterialProgressBar loadingView;

    private LoginListener listener;
    private HomeActivity parentActivity;

    public LoginTripletDialog(HomeActivity c, LoginListener l) {
        super(c);

        this.listener = l;
        this.parentActivity = c;

        // Window setup happens in the constructor: a transparent background, and resizing for the
        // keyboard so the three fields stay visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalTracker.getInstance().trackOpenScreen("Login-Dialog");
        setContentView(R.layout.login_triplet_dialog);

        final HomeActivity h = this.parentActivity;

        crossView = findViewById(R.id.dialog_cross);

        subscriptionEditText = findViewById(R.id.subscription_number_edit);
        zipCodeEditText = findViewById(R.id.zip_code_edit);
        houseNumberEditText = findViewById(R.id.house_number_edit);
        loginButton = findViewById(R.id.login_button);
        loadingView = findViewById(R.id.login_loading);

        crossView.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Saved user info is loaded before isLoggedIn is checked.
        SharedPreferencesManager.loadUserInfo(h);

        // When logged in, the saved values fill the form and the button label becomes the logout
        // text.
        if (Utils.Login.isLoggedIn(h)) {
            String subNum = SharedPreferencesManager.getSubscriptionNumber(h);
            String zip = SharedPreferencesManager.getZipCode(h);
            String house = SharedPreferencesManager.getHouseNumber(h);

            subscriptionEditText.setText(subNum);
            zipCodeEditText.setText(zip);
            houseNumberEditText.setText(house);

            loginButton.setText(h.getResources().getString(R.string.logout));

            // Removing focus and clickability keeps the saved values from being edited while they
            // are shown.
            subscriptionEditText.setFocusable(false);
            subscriptionEditText.setClickable(false);
            zipCodeEditText.setFocusable(false);
            zipCodeEditText.setClickable(false);
            houseNumberEditText.setFocusable(false);
            houseNumberEditText.setClickable(false);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_cross:
                dismiss();
                break;
            case R.id.login_button:
                // The action is chosen by checking isLoggedIn again at click time, not by reading
                // the button's label.
                if (Utils.Login.isLoggedIn(parentActivity)) {
                    logout();
                } else {
                    login();
                }
                break;
        }
    }

    private void logout() {

        // Logout only empties the three saved fields; isLoggedIn is expected to read them.
        SharedPreferencesManager.setSubscriptionNumber(parentActivity, "");
        SharedPreferencesManager.setZipCode(parentActivity, "");
        SharedPreferencesManager.setHouseNumber(parentActivity, "");
        // The outer listener learns of the logout before the dialog closes.
        this.listener.onLoginPerformed(false);

        dismiss();
    }

    private void login() {
        // The spinner stays visible until onLoginPerformed hides it. loginError is reset so a
        // message from an earlier attempt cannot be shown for this one.
        loadingView.setVisibility(View.VISIBLE);
        RMGApplication.getInstance().loginError = "";
        // The raw field text is sent as typed; nothing is trimmed or checked here, so empty fields
        // go out as empty strings.
        WebservicesController.getTripletLogin(this, subscriptionEditText.getText().toString(), zipCodeEditText.getText().toString(), houseNumberEditText.getText().toString());
    }

    @Override
    public void onLoginPerformed(boolean success) {
        loadingView.setVisibility(View.GONE);

        // Only a successful login stores the typed values, so a failed attempt keeps whatever was
        // saved before.
        if (success) {
            SharedPreferencesManager.setSubscriptionNumber(parentActivity, subscriptionEditText.getText().toString());
            SharedPreferencesManager.setZipCode(parentActivity, zipCodeEditText.getText().toString());
            SharedPreferencesManager.setHouseNumber(parentActivity, houseNumberEditText.getText().toString());
            Utils.showCustomToast(parentActivity, parentActivity.getResources().getString(R.string.login_success));
        } else {
            // An empty loginError shows the generic failure text; otherwise that error message
            // itself is shown.
            if (RMGApplication.getInstance().loginError.equals("")) {
                Utils.showCustomToast(parentActivity, parentActivity.getString(R.string.login_fail));
            } else {
                Utils.showCustomToast(parentActivity, RMGApplication.getInstance().loginError);
            }
        }
        // The result is passed on to the outer listener in both cases, and then the dialog closes.
        this.listener.onLoginPerformed(success);
        dismiss();
    }
}
