/*
 * Counts app launches in the "apprater" preferences and shows a three-button rating dialog, built
 * in code, once both a launch count and a minimum age since the first launch are reached.
 * app_launched runs on each start and hands its pending editor to showRateDialog, so the
 * "dontshowagain" flag set by the last button lands in the preferences app_launched checks first.
 * APP_TITLE and APP_PNAME are static state set by both methods and read later by the store button.
 */
package com.allalin.androidreader.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;

public class AppRater {
  private static String APP_TITLE = "";
  private static String APP_PNAME = "";// Package
                                       // Name

  private static int DAYS_UNTIL_PROMPT = 10;// Min number of days
  private static int LAUNCHES_UNTIL_PROMPT = 15;// Min number of launches

  public static void app_launched(Context mContext) {
    SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    if (prefs.getBoolean("dontshowagain", false)) {
      return;
    }

    APP_TITLE = mContext.getResources().getString(R.string.app_name);
    APP_PNAME = mContext.getPackageName();

    SharedPreferences.Editor editor = prefs.edit();

    // Increment launch counter
    long launch_count = prefs.getLong("launch_count", 0) + 1;
    editor.putLong("launch_count", launch_count);

    // Get date of first launch

    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // A stored 0 means no first launch was recorded yet, so the current time starts the waiting
    // period.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    // Wait at least n days before opening
    if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
      // The delay is computed in int milliseconds: 10 days is 864,000,000, within int range, while
      // more than 24 days would pass Integer.MAX_VALUE.
      if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
        // Counters are never reset, so once both limits are met the dialog appears on each launch
        // until the last button sets the flag.
        showRateDialog(mContext, editor);
      }
    }

    // show() returns at once, so the counters are committed right away; the last button commits
    // this same editor again later.
    editor.commit();
  }

  public static void showRateDialog(final Context mContext,
      final SharedPreferences.Editor editor) {
    APP_TITLE = mContext.getResources().getString(R.string.app_name);
    APP_PNAME = mContext.getPackageName();
    final Dialog dialog = new Dialog(mContext);
    // Both placeholders are replaced with the app title.
    dialog.setTitle(mContext.getResources().getString(R.string.rateMessageTitle).replaceAll("%%APP_TITLE%%", APP_TITLE).replaceAll("%%APPNAME%%", APP_TITLE));

    LinearLayout ll = new LinearLayout(mContext);
    ll.setOrientation(LinearLayout.VERTICAL);

    TextView tv = new TextView(mContext);
    tv.setText(mContext.getResources().getString(R.string.rateAppMessage).replaceAll("%%APP_TITLE%%", APP_TITLE).replaceAll("%%APPNAME%%", APP_TITLE));
    tv.setWidth(240);
    tv.setPadding(4, 0, 4, 10);
    ll.addView(tv);

    Button b1 = new Button(mContext);
    b1.setText(mContext.getResources().getString(R.string.rateButton));
    b1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          // The store link carries the package name; if no app handles it the exception is
          // swallowed and the dialog still closes.
          mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
        } catch (ActivityNotFoundException e) {
          // No installed app can open the store link.
        }
        dialog.dismiss();
      }
    });
    ll.addView(b1);

    Button b2 = new Button(mContext);
    b2.setText(mContext.getResources().getString(R.string.rateRemindMe));
    b2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    ll.addView(b2);

    Button b3 = new Button(mContext);
    b3.setText(mContext.getResources().getString(R.string.rateCancel));
    b3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // editor may be null when a caller shows the dialog directly, and then this button only
        // closes it.
        if (editor != null) {
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }
        dialog.dismiss();
      }
    });
    ll.addView(b3);

    dialog.setContentView(ll);
    dialog.show();
  }

}
