/*
 * A plain RelativeLayout with no behaviour of its own, which ScrollableHorizontalView fills with
 * its background image or tiles.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.widget.RelativeLayout;

public class ScrollableBackgroundContainer extends RelativeLayout {

    // Constructor
    public ScrollableBackgroundContainer(Context context) {
        super(context);
    }


}
