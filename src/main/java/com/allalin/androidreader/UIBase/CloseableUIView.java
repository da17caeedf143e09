/*
 * Builds the round close control shown on a popup element. It loads its size from a dimension
 * resource and its image from a drawable, tags itself "closeview" and sends clicks to the reader
 * activity. It then chooses RelativeLayout margins based on how much screen is left past the
 * element's scaled left and top edges.
 */
package com.allalin.androidreader.UIBase;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class CloseableUIView extends ImageView {

	int closeButtonDimension = 0;
	int FULLSCREEN_MARGIN = 10;
	public CloseableUIView(Activity activity, int width, int height, int elementScaledLeft, int elementScaledTop, int elementScaledRightOffset) {
		super(activity);
		
		TMLog.ed(CloseableUIView.class,"createCloseButton");
		closeButtonDimension = getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);
		this.setImageDrawable(activity.getResources().getDrawable(R.drawable.webpopupclose));
		this.setTag("closeview");
		// The activity must be a TwixlReaderAndroidActivity, or this cast throws
		// ClassCastException.
		this.setOnClickListener((TwixlReaderAndroidActivity)activity);
		
		// Room left to the right of the element on screen. For example, with screen width 1080,
		// offsetX 0 and elementScaledLeft 1050, this is 30; with a 40 px button, the width case
		// below applies.
		final int availableWidth = (int) (ReaderApplication.width - ReaderApplication.offsetX - elementScaledLeft);
		final int availableHeight =  (int) (ReaderApplication.height - ReaderApplication.offsetY - elementScaledTop);
		
		// With no room on either side, the button goes to a fixed margin near the top-left, pushed
		// down by elementScaledRightOffset. A single tight axis moves the button inward on that
		// axis only.
		if(availableWidth < closeButtonDimension && availableHeight < closeButtonDimension){
			params.setMargins(FULLSCREEN_MARGIN, elementScaledRightOffset + FULLSCREEN_MARGIN, 0, 0);
		}else if(availableWidth < closeButtonDimension){
			params.setMargins(closeButtonDimension/2,height - closeButtonDimension,0,0);
		}else if(availableHeight < closeButtonDimension){
			params.setMargins(width - closeButtonDimension,closeButtonDimension/2,0,0);
		}else{	
			// Default: the button's top-left sits half a button before the width and height, so it
			// overlaps that corner.
			params.setMargins(width - closeButtonDimension/2,height - closeButtonDimension/2,0,0);
		}
		
		setLayoutParams(params);
		
	}

}
