/*
 * Wraps the ImageSequenceView for one sequence in a RelativeLayout that it fills completely, so
 * this layout is the first of the ancestors that the view's touch handler reaches.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

public class UIImageSequence extends RelativeLayout
{
    public UIImageSequence(TwixlReaderAndroidActivity readeractivity, ImageSequence imageSequence)
    {
	    super(readeractivity);
	    TMLog.ed(getClass(), "createImageSequence");

	    // Create the image sequence view.
	    final ImageSequenceView imageSequenceView = new ImageSequenceView(readeractivity, null, imageSequence);

	    // Add children.
	    addView(imageSequenceView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
}
