/*
 * Carries out one interactive action as soon as it is constructed. TP links are handled and stop
 * everything else first. The rest dispatches on the action's widget type: movies go to the
 * interactive container, sounds are looked up in the sound lists of the page, scrollable or state,
 * and slideshows are matched to a MultistateViewFlipper by id. Page links, web links and web
 * overlays go through the activity. Movie and sound actions do nothing when no page object is
 * passed.
 */
package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.ArrayList;

public class UIAction {

	public UIAction(TwixlReaderAndroidActivity activity,Action pAction, Object pageobject, int number){
		
		TMLog.ed(UIAction.class,"doAction");
		
		//TP-LINK ACTION
		if(TpLinkUtil.tpLinkDetect(activity, pAction.getUrl())){
			TMLog.w(this.getClass(), "Special tp link detected : " + pAction.getUrl());
			return;
		}

		//MOVIE ACTION
		if(pAction.getActionWidget().equals(Action.MOVIE) && pageobject != null){
				activity.stopCurrentAudio();
				
				RelativeLayout container = activity.getInteractiveContainer();
				if(container instanceof PageInteractiveContent) {
					((PageInteractiveContent)container).checkForMovieActions(pAction);
				}else if (container instanceof LongpageInteractiveContainer){
					((LongpageInteractiveContainer)container).checkForMovieActions(pAction);
				}
				
		}
		
		//SOUND ACTION
		else if(pAction.getActionWidget().equals(Action.SOUND) && pageobject != null){
				
			// Another sound is stopped only when its id differs, so PAUSE or RESUME on the current
			// sound still reaches the same stream.
			if(UISound.mSound != null && UISound.mSound.getId() != pAction.getSound()) activity.stopCurrentAudio();
		
			if(pageobject instanceof Page){
				Page page = (Page) pageobject;

				ArrayList<Sound> sounds = page.getSounds();
				if(sounds.size() > 0){
					checkForSounds(activity,pAction,sounds);
				}
			}else if(pageobject instanceof Scrollable){
				Scrollable scrollable = (Scrollable) pageobject;

				ArrayList<Sound> sounds = scrollable.getSounds();
				if(sounds.size() > 0){
					checkForSounds(activity,pAction,sounds);
				}

				ArrayList<Sound> pagesounds = activity.getCurrentPageObject().getSounds();
				if(pagesounds.size() > 0){
					checkForSounds(activity,pAction,pagesounds);
				}
			}else if(pageobject instanceof State){
				State state = (State) pageobject;

				ArrayList<Sound> sounds = state.getSounds();
				if(sounds.size() > 0){
					checkForSounds(activity,pAction,sounds);
				}

				//Retrieve parent page
				ArrayList<Sound> pagesounds = activity.getCurrentPageObject().getSounds();
				if(pagesounds.size() > 0){
					checkForSounds(activity,pAction,pagesounds);
				}
			}

		}
		
		else if(pAction.getActionWidget().equals(Action.SLIDESHOW)){
			
			checkForSlideshows(activity,pAction);
			
		}
		
		//PAGELINK ACTION
		else if((pAction.getActionWidget().equals(Action.PAGELINK))){
			activity.stopCurrentAudio();
			
			String link = "tp-pagelink://"+pAction.getArticle()+"/"+pAction.getPage();
			activity.checkForTpPagelink(link);
		}
		
		//WEB LINK ACTION
		else if((pAction.getActionWidget().equals(Action.WEBLINK))){
			activity.doWeblink(pAction.getUrl());
		}
		
		//WEBOVERLAY ACTION
		else if((pAction.getActionWidget().equals(Action.WEBOVERLAY))){
			
			if(pAction.getUrl().endsWith(".pdf")){
				// Spaces are encoded as %20 before the URL is handed to the PDF handler.
				PdfUtil.handlePdf(activity, pAction.getUrl().replace(" ", "%20"));
			}else{
				
				boolean hasInternet = false;
				//check if we have internet
				if(activity.connectionNeededUrl(TMFile.getWebviewUrl(pAction.getUrl()))){
					hasInternet = (Util.hasNetworkConnection(activity));
				}else{
					hasInternet = true;
				}
				
				if(!hasInternet){
					//show no internet alert
					activity.showNoConnectionDialog();
				}else{
				
					// The overlay is added to the first child of the current article's scroll
					// view, with the current scroll offset so it lines up with what is visible.
					ScrollView sv = activity.getScrollView(ReaderApplication.currentArticle);
					//add webview overlay to scrollview
					RelativeLayout cont = (RelativeLayout) sv.getChildAt(0);
					cont.addView(new UIWeboverlay(activity, pAction, false, sv.getScrollY()));
	            	
	            	//Manage orientation lock
					Util.lockRotation(activity);
				}
			} 
			// Sent whether the target was a PDF, the overlay opened or the no-connection dialog
			// appeared.
			activity.sendMessageBack("assetLoad",pAction.getUrl());
		}
	}
	
	/**
	 * Check for active slideshows so we can change the state!
	 */
	private void checkForSlideshows(TwixlReaderAndroidActivity activity, Action pAction) {
		
		TMLog.ed(UIAction.class,"checkForSlideshows");
		
		RelativeLayout container = activity.getInteractiveContainer();
		
		// Stays null when no child matches, and then the action is ignored.
		MultistateViewFlipper multistate = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			// Distinct defaults of "-1" and "-2" keep a non-flipper child from matching an action
			// that has no slideshow id.
			String ancestor_id = "-1";
		
			// Exact class match, so a subclass of MultistateViewFlipper is not found.
			if(container != null && container.getChildAt(i).getClass().equals(MultistateViewFlipper.class)) {
				ancestor_id = String.valueOf(((MultistateViewFlipper)container.getChildAt(i)).getId());
			}
			
			String slideshow_id = "-2";
			
			if(pAction.getSlideshow() != null) {
				slideshow_id = pAction.getSlideshow();
			}

			if(container != null && ancestor_id.equals(slideshow_id)) {
				multistate = (MultistateViewFlipper) container.getChildAt(i);
				break;
			}
		}
		
		if(multistate != null){
		
			// Each option is tested separately; an option matching none of the three leaves the
			// slideshow unchanged.
			if(pAction.getOption().equals(Multistate.GO_TO_STATE)) multistate.gotoMultistateState(pAction);
		
			if(pAction.getOption().equals(Multistate.GO_TO_NEXT_STATE)) multistate.nextMultistateState(pAction, true, false, true);
		
			if(pAction.getOption().equals(Multistate.GO_TO_PREVIOUS_STATE)) multistate.previousMultistateState(pAction, false);
		
		}
	}

	/**
	 * Check for available sounds so we can play pause or resume them
	 */
	private void checkForSounds(TwixlReaderAndroidActivity activity, Action pAction, ArrayList<Sound> sounds) {
		
		TMLog.ed(UIAction.class,"checkForSounds");
		
		// Every sound in the list whose id equals the action's sound is handled, not just the
		// first one.
		for(int i=0; i<sounds.size(); i++){
			Sound soundjson = sounds.get(i);
			if(soundjson.getId() == pAction.getSound()){
				if(pAction.getOption().equals(Sound.PLAY)) UISound.createAudio(activity, soundjson, 0);
					
				// PAUSE works on the shared UISound stream and does nothing when no stream exists.
				if(pAction.getOption().equals(Sound.PAUSE) && UISound.audiostream != null) UISound.audiostream.pause();

				// RESUME toggles between pause and play on an existing stream, and creates the
				// audio from the start when there is none; PLAY_RESUME below behaves the same way.
				if(pAction.getOption().equals(Sound.RESUME)){
					if(UISound.audiostream != null){
						if(UISound.audiostream.isPlaying()) UISound.audiostream.pause();
						else UISound.audiostream.start();
					}else{
						UISound.createAudio(activity, soundjson, 0);
					}
				}
				if(pAction.getOption().equals(Sound.STOP)) activity.stopCurrentAudio();
				if(pAction.getOption().equals(Sound.PLAY_RESUME)){
					if(UISound.audiostream != null){
						if(UISound.audiostream.isPlaying()) UISound.audiostream.pause();
						else UISound.audiostream.start();
					}else{
						UISound.createAudio(activity, soundjson, 0);
					}
				}
			}
		}
		
	}
}
