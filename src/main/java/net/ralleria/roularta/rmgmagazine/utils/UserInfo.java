/*
 * Holds the signed-in user's session tokens, licence state and fetch time as public mutable
 * fields; clear() nulls them in memory and then removes the saved copy through
 * SharedPreferencesManager.clearUserInfo.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import java.util.Date;

public class UserInfo {
    public String accessToken;
    public String refreshToken;
    public String expiresIn;
    public String userInfo;
    public String policyCheckInfo;
    public boolean accessGranted;
    public String licenseStatus;
    public Date dateOfFetching;
    public String errorCode;

    public UserInfo() {}

    public void clear(Context context) {
        accessToken = null;
        refreshToken = null;
        expiresIn = null;
        userInfo = null;
        policyCheckInfo = null;
        accessGranted = false;
        licenseStatus = null;
        dateOfFetching = null;
        errorCode = null;
        SharedPreferencesManager.clearUserInfo(context);
    }
}
