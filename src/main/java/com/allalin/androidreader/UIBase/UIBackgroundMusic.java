/*
 * Plays background music per article, using static state shared across the app. setup stores the
 * context, records whether any article has a playlist and handles the first page. Each pageChanged
 * looks up the article's playlist; a new name loads the songs, sorts them and plays the first,
 * while a missing playlist stops playback. Magazine apps read songs from bundled assets, and other
 * apps read them from files found by FileLocator. The completion listener moves to the next song
 * and wraps at the end, and every state change is shown on the activity's top bar button.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class UIBackgroundMusic {

	/**
	 * Stored as the current name when a page has no playlist, so the next page with a playlist
	 * counts as a change.
	 */
	private static final String NO_PLAYLIST = "NO_PLAYLIST";
	/**
	 * Starts empty, so the first non-empty playlist always starts playback.
	 */
	private static String currentPlaylistName = "";
	private static File[] currentPlaylist; 
	private static String[] currentPlaylistAssets; 
	/**
	 * Shared by both play methods; the completion listener adds one to it.
	 */
	private static int currentSongIndex;
	private static Context currentContext;
	/**
	 * PAUSE means music is playing (the bar shows a pause control), PLAY means it is paused, and
	 * STOPPED clears the control.
	 */
	private static BUTTON_STATE currentButtonState = BUTTON_STATE.STOPPED;
	/**
	 * Snapshot taken in onActivityPause and read in onActivityResume.
	 */
	private static BUTTON_STATE resumeButtonState = BUTTON_STATE.STOPPED;
	/**
	 * Snapshot taken when other audio starts, used to decide whether to resume afterward.
	 */
	private static BUTTON_STATE otherMediaButtonState = BUTTON_STATE.STOPPED;
	 
	public static boolean hasBackgroundMusic = false;
	private static MediaPlayer mediaPlayer;
	
	private static final String MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH = "MediaResources/BackgroundMusic/";

    public static void setup(Context pContext,int pageno){
    	TMLog.ed(UIBackgroundMusic.class,"setup");
    	
    	// Must be set before any playSong call, which passes it to setDataSource.
    	currentContext = pContext;
    	
    	//Check if there is any background music to play at all
    	checkForBackgroundMusic();

    	pageChanged(pageno);
    }
    
    private static void checkForBackgroundMusic() {
    	TMLog.ed(UIBackgroundMusic.class,"checkForBackgroundMusic");
    	//Check if there is any background music to play at all
		ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;

		// A null list clears the flag; otherwise the loop can only set it to true.
		if (articles == null) hasBackgroundMusic = false;
		else {
			for (Article article : articles) {
				String playlist = article.getBackgroundMusicPlaylist();
				if (playlist != null && !playlist.isEmpty()) {
					hasBackgroundMusic = true;
					break;
				}
			}
		}
	}
	
	public static void onActivityPause() {
		TMLog.ed(UIBackgroundMusic.class,"onActivityPause");
		// Saved before pauseMusic, which would change PAUSE to PLAY.
		resumeButtonState = currentButtonState;
		pauseMusic();
	}
	
	public static void onActivityResume(){ 
		// Playback comes back only if music was playing when the activity paused.
		TMLog.ed(UIBackgroundMusic.class,"onActivityResume");

		//only if there was a running playlist
		if(mediaPlayer != null && resumeButtonState == BUTTON_STATE.PAUSE) resumeMusic();
	}

	private static MediaPlayer getMediaPlayer() {
		TMLog.ed(UIBackgroundMusic.class,"getMediaPlayer");
        // Created lazily, so the completion listener is attached exactly once.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setNextSongListener();
            
        }
        return mediaPlayer;
    }
	
	private static void setNextSongListener(){
		TMLog.ed(UIBackgroundMusic.class,"setNextSongListener");
		MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
    		@Override
    		public void onCompletion(MediaPlayer mediaPlayer) {
    			// Moves one song forward; the play methods wrap an out-of-range index to 0, so
    			// with 3 songs, index 3 becomes 0 and the playlist loops.
    			if(ReaderApplication.appType == Publication.Type.magazine) playSongAssets(currentSongIndex+1);
    			else playSong(currentSongIndex+1);
    		}
       };
       mediaPlayer.setOnCompletionListener(completeListener);
	}
	
    public static void pageChanged(int pageno){
    	TMLog.ed(UIBackgroundMusic.class,"pageChanged");
    	//get the playlist for the pageno
        String playlist = getPlaylist(pageno); 
        
        //Check if there is actually a playlist for the background music
        if(playlist == null || playlist.isEmpty()){
        	unknownPlaylist();
        }else{
	        //Check if its a different playlist
	        if (!currentPlaylistName.equalsIgnoreCase(playlist)) {
	        	// Only a different name, compared without case, restarts playback; turning to a
	        	// page with the same playlist keeps the current song playing.
	        	startPlaylist(playlist); 
	        }
        }
    }
    
   	private static void unknownPlaylist() {
    	TMLog.ed(UIBackgroundMusic.class,"unknownPlaylist");
		currentPlaylist = null;
		currentPlaylistAssets = null;
        currentPlaylistName = NO_PLAYLIST;
        stopMusic();
	}
    
    private static void startPlaylist(String playlist){
    	TMLog.ed(UIBackgroundMusic.class,"startPlaylist");
    	if(ReaderApplication.appType == Publication.Type.magazine) {
    		String assets[] = getFileFromAssets(playlist);
        	
        	// A null list comes only from an IOException; an empty folder reaches playSongAssets
        	// and just sets STOPPED.
        	if(assets == null) unknownPlaylist();
        	else{
        		// Sorting fixes the play order: asset names alphabetically, and files by their
        		// abstract path.
        		Arrays.sort(assets);
        		currentPlaylistAssets = assets;
	            currentPlaylistName = playlist;
	            playSongAssets(0);
        	}
        }else{
        	File[] files = getFile(playlist);

        	if(files == null) unknownPlaylist();
        	else {
        		Arrays.sort(files);
        		currentPlaylist = files;
	            currentPlaylistName = playlist;
	            playSong(0);
        	}
    	}
    }

    private static void playSong(int songindex) {
    	TMLog.ed(UIBackgroundMusic.class,"playSong");
        if(currentPlaylist == null || currentPlaylist.length == 0){
            setMediaButton(BUTTON_STATE.STOPPED);
        }
        else {
                // An index past the end wraps to the first song.
                if(currentPlaylist.length <= songindex) songindex = 0;

                currentSongIndex = songindex;
                File currentPlaylistSong = currentPlaylist[currentSongIndex];
                try {
                	MediaPlayer player = getMediaPlayer();
            		// Reset is needed before setting a new data source on the reused player.
            		player.reset();
                	
            		player.setDataSource(currentContext, Uri.fromFile(currentPlaylistSong));
	                // Prepares synchronously on the calling thread.
	                player.prepare();
	                player.start();
	                setMediaButton(BUTTON_STATE.PAUSE);
                }catch (IOException e ) {
              	  TMLog.e(UIBackgroundMusic.class,e);
                }
        } 
    }
    
    private static void playSongAssets(int songindex) {
    	TMLog.ed(UIBackgroundMusic.class,"playSongAssets");
        if(currentPlaylistAssets == null || currentPlaylistAssets.length == 0){
            setMediaButton(BUTTON_STATE.STOPPED);
        }
        else {
                if(currentPlaylistAssets.length <= songindex) songindex = 0;

                currentSongIndex = songindex;
                String currentPlaylistSongName = currentPlaylistAssets[currentSongIndex];
                try {
                	MediaPlayer player = getMediaPlayer();
            		player.reset();
            		
            		AssetManager am = ReaderApplication.getAppContext().getAssets();
            		// Assets live under magazine/MediaResources/BackgroundMusic/<playlist>/<song>.
            		AssetFileDescriptor afd = am.openFd("magazine/"+MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH+currentPlaylistName+"/"+ currentPlaylistSongName);
            		    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            		player.prepare();
	                player.start();
	                setMediaButton(BUTTON_STATE.PAUSE);
                }catch (IOException e ) {
              	  TMLog.e(UIBackgroundMusic.class,e);
                }
        } 
    }
   
    private static void stopMusic(){
    	TMLog.ed(UIBackgroundMusic.class,"stopMusic");
    	setMediaButton(BUTTON_STATE.STOPPED);
    	// Only a playing player is stopped; a paused one stays paused while the state reads
    	// STOPPED.
    	if(getMediaPlayer().isPlaying()) getMediaPlayer().stop();
    }
    
    public static void pauseMusic(){
    	TMLog.ed(UIBackgroundMusic.class,"pauseMusic");
    	// A stopped state is not turned into PLAY, so the top bar stays cleared.
    	if(currentButtonState != BUTTON_STATE.STOPPED) setMediaButton(BUTTON_STATE.PLAY);
    	if(getMediaPlayer().isPlaying()) getMediaPlayer().pause();
    }
    
    public static void resumeMusic(){
    	TMLog.ed(UIBackgroundMusic.class,"resumeMusic");
    	setMediaButton(BUTTON_STATE.PAUSE);
    	getMediaPlayer().start();
    }
    
    private static String getPlaylist(int pageno){
    	TMLog.ed(UIBackgroundMusic.class,"getPlaylist");
    	ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;
    	
    	// The page number is used directly as the article index; an index out of range gives null,
    	// which leads to unknownPlaylist.
    	if(articles != null && articles.size() > pageno){
    	 return articles.get(pageno).getBackgroundMusicPlaylist();
    	}
    	return null;
    }
    
    private static File[] getFile(String playlist){
    	TMLog.ed(UIBackgroundMusic.class,"getFile");
    	File f = FileLocator.getPathForUrl(MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH+ playlist, ReaderApplication.readeractivity, 0,0,0,false);
    	// listFiles returns null when the path is not a readable directory, which leads to
    	// unknownPlaylist.
    	return f.listFiles();

    }
    
    private static String[] getFileFromAssets(String playlist){
    	TMLog.ed(UIBackgroundMusic.class,"getFileFromAssets");
    	AssetManager am = ReaderApplication.getAppContext().getAssets();
    	try {
			// An IOException gives null instead.
			return am.list("magazine/"+MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH+ playlist);
		} catch (IOException e) { }
		return null;

    }
    
    private static void setMediaButton(BUTTON_STATE state){
    	TMLog.ed(UIBackgroundMusic.class,"setMediaButton");
    	currentButtonState = state;
    	TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
    	if(activity != null) {
    		// Passes the state to the activity as a top bar image name; STOPPED passes an empty
    		// name.
    		switch(currentButtonState){
				case PLAY:
					activity.topbarSetBackgroundMediaButton("bg_music_play");
				break;
				case PAUSE:
					activity.topbarSetBackgroundMediaButton("bg_music_pause");
				break;
				case STOPPED:
					activity.topbarSetBackgroundMediaButton("");
				break;
			}
		}
    }
    
    public static void mediaButtonClicked(){
    	TMLog.ed(UIBackgroundMusic.class,"mediaButtonClicked");
    	// Pressed while playing, it pauses; pressed otherwise, it starts the music and stops any
    	// page sound or movie.
    	if(currentButtonState == BUTTON_STATE.PAUSE) pauseMusic();
    	else {
    		resumeMusic();
    		pauseOtherMedia();
    	}
    }
    
   	private static void pauseOtherMedia() {
   		TMLog.ed(UIBackgroundMusic.class,"pauseOtherMedia");
		// Stops the shared UISound stream and asks the activity to stop a movie.
		if(UISound.audiostream != null) UISound.audiostream.stop();
		ReaderApplication.readeractivity.stopMovieBecauseSoundStarted(0);
	}

	public static void otherAudioStopped(){
   		TMLog.ed(UIBackgroundMusic.class,"otherAudioStopped");
   		// Resumes only if the music was playing when the other audio started.
   		if(otherMediaButtonState == BUTTON_STATE.PAUSE) resumeMusic();
   	}
   	
   	 public static void otherAudioStarted(){
   		TMLog.ed(UIBackgroundMusic.class,"otherAudioStarted");
   		otherMediaButtonState = currentButtonState;
   		// Only playing music is paused; stopped music keeps its control hidden.
   		if(currentButtonState == BUTTON_STATE.PAUSE) pauseMusic();
   	}
    
	/**
	 * Names the state of the top bar control, not of the player: PAUSE is shown while music plays.
	 */
	private enum BUTTON_STATE {
		PAUSE,STOPPED,PLAY;
	}
}
