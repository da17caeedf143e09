/*
 * Shows one modal progress dialog with a message and a grey-tinted spinner, and closes it again
 * when dismiss is called. The static field keeps only the most recently created dialog, so dismiss
 * closes that one and no earlier one. Failures while building, showing, tinting or dismissing are
 * logged and never thrown to the caller.
 */
package com.allalin.androidreader.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.widget.ProgressBar;

import com.allalin.androidreader.extra.TMLog;

public final class ProgressHUD {
    private static ProgressDialog progressDialog;

    @SuppressLint("InlinedApi")
    public static void showMessage(String message, final Context context) {
        try {
            // Opaque mid-grey in ARGB; MULTIPLY mode darkens the spinner's own colours by it
            // rather than replacing them.
            final int progressColor = 0xff888888;

            progressDialog = new ProgressDialog(context, dialogTheme());
            progressDialog.setMessage(message);
            // The back button cannot close the dialog, so it stays up until dismiss() is called.
            progressDialog.setCancelable(false);
            // The tint is applied in onShow because the dialog's progress view only exists once
            // the dialog has built its content on show.
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        // If the framework progress view is missing, the null result fails on the
                        // next call and the inner catch logs it without affecting the shown
                        // dialog.
                        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
                        progressBar.getIndeterminateDrawable().setColorFilter(
                                new PorterDuffColorFilter(
                                        progressColor, PorterDuff.Mode.MULTIPLY));
                    } catch (Exception e) {
                        TMLog.e(getClass(), e);
                    }
                }
            });
            progressDialog.show();
        } catch (Exception e) {
            TMLog.e(ProgressHUD.class, e);
        }
    }

    public static void dismiss() {
        try {
            // The field is still null if showMessage was never called or failed before assigning
            // it.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            TMLog.e(ProgressHUD.class, e);
        }
    }

    @SuppressLint("InlinedApi")
    private static int dialogTheme() {
        // API 21 and newer get the Material light dialog theme; older devices fall back to Holo
        // light.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? android.R.style.Theme_Material_Light_Dialog_MinWidth
                : AlertDialog.THEME_HOLO_LIGHT;
    }
}
