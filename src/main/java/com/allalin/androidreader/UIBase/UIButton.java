/*
 * Shows an interactive button as an ImageView whose image is loaded on background worker tasks.
 * PDF images load at the button's scaled size and other images at its stored size. toggle swaps
 * between the normal and click images based on the model's visibility flag, then flips that flag.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.widget.ImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.bitmap.DrawableLoadImageFromPdfWorkerTask;
import com.allalin.androidreader.bitmap.DrawableLoadImageWorkerTask;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TMButton;

public class UIButton extends ImageView{

	TwixlReaderAndroidActivity mActivity;
	private TMButton mButton;

	public UIButton(TwixlReaderAndroidActivity activity,TMButton button) {
		super(activity);
		TMLog.ed(UIButton.class,"createButton");
		mActivity = activity;
		mButton = button;
		// The model is reset on each new view, so toggle starts from its reset state.
		mButton.reset();
		setLayerType(LAYER_TYPE_NONE,null);
		// When interactive elements are set to show, the button gets a semi-transparent magenta
		// fill.
		if(PlistProperties.showInteractiveElements())setBackgroundColor(Color.argb(125, 255, 0, 255));
		if(!button.getNormal().equals("")){
			
			if(button.getNormal().endsWith(".pdf")){
				new DrawableLoadImageFromPdfWorkerTask(this, 0, mButton.getScaledW(), mButton.getScaledH(), true).execute(mButton.getNormal());	
			}else{
				new DrawableLoadImageWorkerTask(this, 0, button.getW(), button.getH(), true).execute(mButton.getNormal());	
			}
		}
		// The tag is the normal image path, and it is left unset when there is no normal image.
		if(!mButton.getNormal().equals("")) setTag(mButton.getNormal());
	}
	
	public void toggle(){
		
		TMLog.ed(UIButton.class,"toggle");
		
		// Toggling needs both a normal and a click image; otherwise the button stays as it is.
		if(mButton != null && mButton.getClick()!=null && !mButton.getClick().equals("") && !mButton.getNormal().equals("")){

			if(mButton.normalIsVisible()){
				if(mButton.getClick().endsWith(".pdf")){
					new DrawableLoadImageFromPdfWorkerTask(this, 0, mButton.getScaledW(), mButton.getScaledH(), true).execute(mButton.getClick());	
				}else{
					new DrawableLoadImageWorkerTask(this, 0, mButton.getW(), mButton.getH(), true).execute(mButton.getClick());	
				}
			}else{
				if(mButton.getNormal().endsWith(".pdf")){
					new DrawableLoadImageFromPdfWorkerTask(this, 0, mButton.getScaledW(), mButton.getScaledH(), true).execute(mButton.getNormal());	
				}else{
					new DrawableLoadImageWorkerTask(this, 0, mButton.getW(), mButton.getH(), true).execute(mButton.getNormal());	
				}
			}
			// The model flag flips after the load starts, so the next toggle loads the other
			// image.
			mButton.toggle();
		}
	}
}
