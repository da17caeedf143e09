/*
 * Shows a popup toolbar anchored below a trigger view. The constructor builds a focusable popup
 * with a transparent background that closes on touches outside it; show places it, and dismiss
 * closes it while swallowing any error.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class QuickAction {

	private PopupWindow window;
	protected final WindowManager windowManager;
	private View triggerView;


	public QuickAction(View trigger, View toolbarView) {
		this.triggerView = trigger;
		// The trigger passed here as content is replaced by toolbarView further down.
		window = new PopupWindow(trigger, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.debugLog("ontouch");
				// Outside touches are consumed after dismissing; all others return false so the
				// popup's own views still receive them.
				if(MotionEvent.ACTION_OUTSIDE == event.getAction()){
					window.dismiss();
					return true;
				}
				return false;
			}
		});


		windowManager = (WindowManager) trigger.getContext().getSystemService("window");

		window.setContentView(toolbarView);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

	}


	public void show() {
		int[] location = new int[2];
		triggerView.getLocationOnScreen(location);
		Utils.debugLog("TRIGGER X = " + location[0] + " " + triggerView.getWidth());
		Utils.debugLog("TRIGGER Y = " + location[1] + " " + triggerView.getHeight());

		// Places the popup 200 pixels right of the trigger's left edge, directly below it; the
		// logged screen position does not affect placement.
		window.showAsDropDown(triggerView,200,0);
	}

	public void dismiss(){
		try {
			window.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
