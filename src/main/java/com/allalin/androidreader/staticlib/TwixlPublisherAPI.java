package com.allalin.androidreader.staticlib;

import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

/**
 * Static entry points that act on the reader activity held in ReaderApplication.
 */
public class TwixlPublisherAPI {

    public static final String VERSION = "5.3";
    public static final String BUILD = "26297";


    /**
     * Adds a custom view to the current visible page
     * @param view the view to add
     */
    public static void addCustomView(View view){
        TMLog.ed(TwixlPublisherAPI.class, "addCustomView");

        // readeractivity must already be set; only the container is null-checked here.
        RelativeLayout interactiveContainer = ReaderApplication.readeractivity.getInteractiveContainer();
        if (interactiveContainer != null) {
            // The view needs RelativeLayout.LayoutParams set before the call, or the cast fails.
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            // Pages are stacked vertically, so the margin is shifted by one screen height per
            // page; e.g. height 1024 on page 2 adds 2048.
            lp.topMargin += (ReaderApplication.height * ReaderApplication.getCurrentPagePosition());
            interactiveContainer.addView(view);
        }
    }

    /**
     * Closes the reader activity. If the parameter is true the application is reset first.
     */
    public static void stopPublication(boolean cleanup){
        TMLog.ed(TwixlPublisherAPI.class, "stopPublication");

        // Reset runs before finish so the activity closes against cleared state.
        if(cleanup)
            ReaderApplication.reset();

        if(ReaderApplication.readeractivity!=null)
            ReaderApplication.readeractivity.finish();
    }
}
