/*
 * Plain RelativeLayout subclass that only passes its context to the superclass.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.widget.RelativeLayout;

public class LongpageBackgroundContainer extends RelativeLayout {

    public LongpageBackgroundContainer(Context context) {
        super(context);
    }
}
