/*
 * Holds a scrollable's interactive views and, in cleanup, releases what they hold before detaching
 * them. Image bitmaps are cleared, multistate flippers run their own cleanUp, and webviews found
 * along one fixed nesting path under a FrameLayout child are unloaded. Children of any other type
 * are simply removed.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.UIWebview;

public class ScrollableInteractiveContainer extends RelativeLayout {

    public ScrollableInteractiveContainer(Context context) {
        super(context);
    }

    /**
     * Only direct children are checked as ImageView or MultistateViewFlipper. The webview search
     * follows one path only: FrameLayout, then FrameLayout, LinearLayout, FrameLayout and
     * UIWebview. The loop removes nothing itself, so indices stay valid until removeAllViews at
     * the end.
     */
    public void cleanup() {
        for (int i = 0; i < getChildCount(); i++) {
            View v1 = getChildAt(i);

            if (v1 instanceof ImageView) {
                ((ImageView) v1).setImageBitmap(null);

            } else if (v1 instanceof MultistateViewFlipper) {

                // This branch is tested before the FrameLayout one, so a flipper that is also a
                // FrameLayout gets its cleanUp instead of the webview walk.
                MultistateViewFlipper mvf = (MultistateViewFlipper) v1;
                mvf.cleanUp();

            } else if (v1 instanceof FrameLayout) {

                FrameLayout fl = (FrameLayout) v1;
                for (int j = 0; j < fl.getChildCount(); j++) {
                    View v2 = fl.getChildAt(j);

                    if (v2 instanceof FrameLayout) {
                        FrameLayout fl2 = (FrameLayout) v2;
                        for (int k = 0; k < fl2.getChildCount(); k++) {
                            View v3 = fl2.getChildAt(k);

                            if (v3 instanceof LinearLayout) {
                                LinearLayout ll = (LinearLayout) v3;
                                for (int l = 0; l < ll.getChildCount(); l++) {
                                    View v4 = ll.getChildAt(l);

                                    if (v4 instanceof FrameLayout) {
                                        FrameLayout fl3 = (FrameLayout) v4;

                                        for (int m = 0; m < fl3.getChildCount(); m++) {
                                            View v5 = fl3.getChildAt(m);

                                            if (v5 instanceof UIWebview) {
                                                ((UIWebview) v5).unloadWebview();
                                            }
                                        }

                                    }

                                }
                            }

                        }

                    }
                }
            }
        }
        removeAllViews();
    }

}
