/*
 * Web view dialog that, whenever it is dismissed, asks the webservice for the user's current info.
 * It writes the access flag, license status and fetch time into the application-wide userInfo,
 * saves that to shared preferences and restarts the home activity.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.os.Bundle;

import java.util.Date;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.janrain.LoginPerformedListener;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.json.JSONException;
import org.json.JSONObject;

public class JanrainWebViewDialog extends WebViewDialog {

    public JanrainWebViewDialog(HomeActivity ctx, String url) {
        super(ctx, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void dismiss() {
        // The request is issued before super.dismiss(). The callback still uses this dialog's
        // context and parentActivity, and that field must be a HomeActivity for the cast below.
        WebservicesController.getUserInfo(new LoginPerformedListener() {
            @Override
            public void onLoginPerformed() {
                // nothing to do
            }
            @Override
            public void onWebservicePerformed(String response) {
                try {
                    final JSONObject responseObject = new JSONObject(response);

                    // Missing keys fall back to false and an empty status, so an incomplete
                    // response is recorded as no access.
                    boolean accessGranted = JSONUtils.getJsonBool(responseObject, "accessGranted", false);
                    String licenseStatus = JSONUtils.getJsonString(responseObject, "licenseStatus", "");
                    RMGApplication.getInstance().userInfo.accessGranted = accessGranted;
                    RMGApplication.getInstance().userInfo.licenseStatus = licenseStatus;
                    RMGApplication.getInstance().userInfo.dateOfFetching = new Date();
                    SharedPreferencesManager.saveUserInfo(getContext());

                    ((HomeActivity) parentActivity).restartActivity();
                } catch (JSONException e) {
                    // On a response that is not valid JSON, nothing is stored and the activity is
                    // not restarted.
                    e.printStackTrace();
                }
            }
        });
        // Closes the window once the request has been issued.
        super.dismiss();
    }
}
