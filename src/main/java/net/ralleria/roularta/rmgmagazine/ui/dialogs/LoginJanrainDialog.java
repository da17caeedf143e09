/*
 * Login and logout popup chosen by the saved access token. With a token it shows the stored email
 * and a logout button that clears userInfo and tells the activity. Without one it loads the login
 * page in a web view with a JavaScript bridge. Once login completes it fetches the user info and
 * stores the access flag, license status, first validation error and fetch time in the shared
 * userInfo. On access it reports success to the listener; otherwise it opens the no-access page as
 * a separate web view dialog.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.Date;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.janrain.JanrainAppInterface;
import net.ralleria.roularta.rmgmagazine.janrain.JanrainAuthenticationWebViewClient;
import net.ralleria.roularta.rmgmagazine.janrain.JanrainWebViewConfiguration;
import net.ralleria.roularta.rmgmagazine.janrain.LoginPerformedListener;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginJanrainDialog extends AppCompatDialog implements View.OnClickListener, LoginPerformedListener {

    private ImageView cross_view;
    private WebView webView;
    private View webview_loading;
    private JanrainWebViewConfiguration config;
    private LoginListener listener;
    private HomeActivity parentActivity;

    public LoginJanrainDialog(HomeActivity c, LoginListener l) {
        super(c);

        this.listener = l;
        this.parentActivity = c;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Besides the transparent background, the window resizes when the keyboard opens, so the
        // login page's inputs stay in view.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        GlobalTracker.getInstance().trackOpenScreen("Login-Dialog");

        // The config carries the login and token refresh addresses that are given to the web view
        // client. The login address is also the first page loaded.
        config = new JanrainWebViewConfiguration();
        config.webViewClientLoginUrl = "https://login.example";
        config.webViewClientRefreshUrl = "https://login.example/tokenrefresh.html";

        final HomeActivity h = this.parentActivity;

        // Saved user info is loaded first so the token check below reads what was persisted.
        SharedPreferencesManager.loadUserInfo(h);

        // A non-null, non-empty access token counts as signed in, so the logout layout is shown
        // instead of the login page.
        if (RMGApplication.getInstance().userInfo.accessToken != null && !RMGApplication.getInstance().userInfo.accessToken.equals("")) {
            setContentView(R.layout.logout_janrain_dialog);

            cross_view = findViewById(R.id.dialog_cross);
            cross_view.setOnClickListener(this);

            TextView email = findViewById(R.id.email_text_view);
            try {
                // userInfo.userInfo holds a JSON string. If it fails to parse, the email view
                // keeps its layout text, and a missing email key shows an empty string.
                JSONObject userInfo = new JSONObject(RMGApplication.getInstance().userInfo.userInfo);
                email.setText(JSONUtils.getJsonString(userInfo, "email", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Button logoutBtn = findViewById(R.id.logout_button);

            logoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the stored user info and tells the activity the user is logged out
                    // before closing.
                    RMGApplication.getInstance().userInfo.clear(h);
                    h.onLoginPerformed(false);
                    dismiss();
                }
            });

        } else {
            setContentView(R.layout.login_janrain_dialog);

            cross_view = findViewById(R.id.dialog_cross);
            cross_view.setOnClickListener(this);


            webview_loading = findViewById(R.id.webview_loading);
            // The loading view starts hidden and is handed to the web view client together with
            // the config.
            webview_loading.setVisibility(View.GONE);

            webView = findViewById(R.id.webView);
            webView.setWebViewClient(new JanrainAuthenticationWebViewClient(h, config, webview_loading));

            WebSettings webSettings = webView.getSettings();
            // The login page is given JavaScript and DOM storage.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Page scripts reach the app through the name AndroidHost; the bridge object receives
            // the activity and this dialog.
            webView.addJavascriptInterface(new JanrainAppInterface(h, this), "AndroidHost");

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.loadUrl(config.webViewClientLoginUrl);

        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_cross:
                dismiss();
                break;

        }
    }

    @Override
    public void onLoginPerformed() {
        // Runs once the web login completes. The user info is fetched with this dialog as its
        // listener, so the response is handled by onWebservicePerformed below, and then the login
        // page is closed.
        WebservicesController.getUserInfo(this);
        dismiss();
    }

    @Override
    public void onWebservicePerformed(String response) {

        try {
            final JSONObject responseObject = new JSONObject(response);

            boolean accessGranted = JSONUtils.getJsonBool(responseObject, "accessGranted", false);
            String licenseStatus = JSONUtils.getJsonString(responseObject, "licenseStatus", "");
            // validations defaults to an empty array. Its first string becomes errorCode, so ["X"]
            // gives X; an empty array makes getString(0) throw, and errorCode becomes empty.
            JSONArray validations = JSONUtils.getJsonArray(responseObject, "validations", new JSONArray());
            try {
                String error = validations.getString(0);
                RMGApplication.getInstance().userInfo.errorCode = error;
            } catch (JSONException ex) {
                RMGApplication.getInstance().userInfo.errorCode = "";
            }
            // The result goes into the application-wide userInfo, stamped with the fetch time,
            // before it is saved.
            RMGApplication.getInstance().userInfo.accessGranted = accessGranted;
            RMGApplication.getInstance().userInfo.licenseStatus = licenseStatus;
            RMGApplication.getInstance().userInfo.dateOfFetching = new Date();

            SharedPreferencesManager.saveUserInfo(this.parentActivity);
            // The listener is only notified when the response parses; on a JSON error nothing is
            // reported or saved. A token without access opens the activation page, which
            // restarts the activity when closed.
            if (accessGranted)
                listener.onLoginPerformed(true);
            else
                new JanrainWebViewDialog(parentActivity, new WebserviceConstants().JANRAIN_NO_ACCESS_URL.replace("__ACCESS_TOKEN__", RMGApplication.getInstance().userInfo.accessToken)).show();
            // Closes this dialog in both branches; the no-access page, if opened, is a dialog of
            // its own.
            dismiss();
        } catch (JSONException e) {
            // do nothing
        }

    }

    private LoginJanrainDialog getDialog() {
        return this;
    }
}
