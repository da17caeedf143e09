/*
 * Builds and drives the interactive layer of a long page as a RelativeLayout. On the first
 * render() it turns each movie, sound, web viewer, image sequence, scrollable, multistate and
 * button in the Page model into a child view. It positions each child from the model's scaled
 * coordinates and reports the item's asset to the reader activity as an "assetLoad" message. Later
 * calls reach those children by the "movie"+id tag or by their runtime type: runAutoPlay,
 * checkForMovieActions, stopMovieBecauseSoundStarted and stopAutoPlay start or stop media and pass
 * calls down to nested containers. cleanup releases and removes every child and clears the loaded
 * flag, so the next render() builds the layer again.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

/**
 * Children are laid out by margins from the container's top-left corner, so every model coordinate
 * is an offset inside this layer.
 */
public class LongpageInteractiveContainer extends RelativeLayout {

    /**
     * Model whose media lists render() reads, and whose movie and sound lists runAutoPlay() reads
     * again.
     */
    private Page page;
    /**
     * The constructor's context, cast once so that render() can use activity-specific helpers such
     * as getRelativeParam and mCustomViewContainer.
     */
    private TwixlReaderAndroidActivity activity;
    /**
     * Guards render() against building the children twice; only cleanup() resets it.
     */
    private boolean contentLoaded;

    /**
     * The context must be a TwixlReaderAndroidActivity; any other Context makes the cast throw
     * ClassCastException at construction time.
     */
    public LongpageInteractiveContainer(Context context, Page page) {
        super(context);
        this.page = page;
        activity = (TwixlReaderAndroidActivity) context;
    }

    /**
     * Idempotent until cleanup(): a second call while contentLoaded is true adds nothing, so
     * repeated renders never duplicate children or re-send assetLoad messages.
     */
    public void render() {
        TMLog.ed(getClass(), "render ");
        if (!contentLoaded) {

            // Set before the loops, so the children are built once per load even if a step below
            // throws.
            contentLoaded = true;

            for (int i = 0; i < this.page.getMovies().size(); i++) {

                final Movie m = this.page.getMovies().get(i);

                final MovieArea movie = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.VANILLA);
                // The "movie"+id tag is the only link to this view. runAutoPlay and
                // checkForMovieActions find it with findViewWithTag, and
                // stopMovieBecauseSoundStarted compares against it.
                movie.setTag("movie" + m.getId());

                addView(movie);

                // Debug overlay only: a half-transparent cyan box over the movie's scaled
                // rectangle, added inside the MovieArea itself.
                if (PlistProperties.showInteractiveElements()) {         // add debug helpers

                    double movieX = m.getScaledX();
                    double movieY = m.getScaledY();
                    double movieW = m.getScaledW();
                    double movieH = m.getScaledH();

                    View debugMovie = new View(this.activity);
                    debugMovie.setBackgroundColor(Color.CYAN);
                    debugMovie.setAlpha(0.5f);

                    RelativeLayout.LayoutParams debugMovieParam = new RelativeLayout.LayoutParams(
                            (int) movieW,
                            (int) movieH);

                    // Negative offsets are clamped, e.g. a movie at scaled x = -20 gets a left
                    // margin of 0, so the overlay never starts above or left of the movie's
                    // origin.
                    debugMovieParam.setMargins(Math.max(0, (int) (movieX)), Math.max(0, (int) (movieY)), 0, 0);

                    debugMovie.setLayoutParams(debugMovieParam);
                    movie.addView(debugMovie);
                }
            }

            for (int i = 0; i < page.getSounds().size(); i++) {

                Sound s = page.getSounds().get(i);

                // A placeholder view is added for every sound whatever the debug setting; it is
                // only tinted green and half-transparent when interactive elements are shown.
                View debugView = new View(this.activity);

                if (PlistProperties.showInteractiveElements()) {
                    debugView.setBackgroundColor(Color.GREEN);
                    debugView.setAlpha(0.5f);
                }

                // Sounds use their already-scaled geometry, unlike web viewers below which scale
                // raw values here.
                RelativeLayout.LayoutParams soundDebug = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                soundDebug.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

                debugView.setLayoutParams(soundDebug);

                addView(debugView);
            }

            for (int i = 0; i < page.getWebviewers().size(); i++) {

                Webviewer tmwb = page.getWebviewers().get(i);

                // Raw model coordinates are multiplied by the global scale and rounded, e.g. x =
                // 101 at scale 1.5 gives 151.5, which rounds to 152.
                int webX = (int) Math.round(tmwb.getX() * ReaderApplication.scale);
                int webY = (int) Math.round(tmwb.getY() * ReaderApplication.scale);
                int webW = (int) Math.round(tmwb.getW() * ReaderApplication.scale);
                int webH = (int) Math.round(tmwb.getH() * ReaderApplication.scale);

                RelativeLayout.LayoutParams rparamsWebA = activity.getRelativeParam(webX, webY, webW, webH, false);
                // The UIWebview's layout wrapper is added rather than the web view itself. For
                // that reason cleanup() searches nested layouts to find and unload UIWebview
                // instances.
                addView(new UIWebview(activity, tmwb, this, activity.mCustomViewContainer).getLayout(), rparamsWebA);

                // Reports the web viewer's URL as the loaded asset.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl());

            }
            for (int i = 0; i < page.getImagessequences().size(); i++) {

                // Sized and positioned from the sequence's scaled width, height, x and y. Its base
                // path is reported as the asset.
                UIImageSequence imgSeq = new UIImageSequence(ReaderApplication.readeractivity, page.getImagessequences().get(i));

                RelativeLayout.LayoutParams imgSeqParam = new RelativeLayout.LayoutParams(
                        page.getImagessequences().get(i).getScaledW(),
                        page.getImagessequences().get(i).getScaledH()
                );

                imgSeqParam.setMargins(page.getImagessequences().get(i).getScaledX(), page.getImagessequences().get(i).getScaledY(), 0, 0);

                addView(imgSeq, imgSeqParam);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImagessequences().get(i).getBasepath());


            }
            for (int i = 0; i < page.getScrollables().size(); i++) {
                final Scrollable s = page.getScrollables().get(i);

                // Chooses a zoom view when zooming is enabled, or when the frame is under 95% of
                // the content on both axes. E.g. a 500x400 frame over 1000x800 content gives
                // ratios of 0.5 and 0.5, so it zooms. Over 1000x400 content the height ratio is
                // 1.0, so it falls through to a one-direction scroller.
                if (s.isEnableZooming() || (((s.getW() / s.getContentW()) < 0.95) && ((s.getH() / s.getContentH()) < 0.95))) {       // ScrollableZoomView used when specified by user or when content is larger than frame in both directions
                    ScrollableZoomView szv = new ScrollableZoomView(this.activity, s);
                    szv.setTag("scrollable" + s.getFile());
                    addView(szv);
                }
                else {
                    // Picks the axis with more overflow. With a 500x400 frame over 1000x400
                    // content, 500 > 0 gives a horizontal scroller; equal overflow goes to the
                    // vertical ScrollableView.
                    if ((s.getContentW() - s.getW()) > (s.getContentH() - s.getH())) {
                        final ScrollableHorizontalView shv = new ScrollableHorizontalView(this.activity, s);
                        // The initial scroll to the content offset must wait until layout has
                        // measured the view; calling scrollTo earlier would act on zero sizes.
                        shv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                shv.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
                                try {
                                    // Removing the listener makes the initial scroll run once;
                                    // otherwise every later layout pass would snap the user's
                                    // position back to the content offset.
                                    shv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        shv.setTag("scrollable" + s.getFile());

                        RelativeLayout.LayoutParams scroParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                        scroParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
                        addView(shv, scroParams);
                    } else {
                        final ScrollableView sv = new ScrollableView(this.activity, s);

                        // Same one-shot initial scroll as the horizontal case, applied to the
                        // vertical scroller.
                        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                sv.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
                                try {
                                    sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });

                        sv.setTag("scrollable" + s.getFile());

                        RelativeLayout.LayoutParams scroParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                        scroParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
                        addView(sv, scroParams);
                    }
                }
                // Runs for all three scrollable kinds and reports the scrollable's file as its
                // asset.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", this.page.getScrollables().get(i).getFile());
            }
            for (int i = 0; i < this.page.getMultistates().size(); i++) {
                // Inflated without a parent; attendMultistate receives this container along with
                // the model.
                MultistateViewFlipper v = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);
                v.attendMultistate(ReaderApplication.readeractivity, this.page.getMultistates().get(i), this);
                // The multistate's numeric id is sent as a string in place of a file or URL.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", "" + this.page.getMultistates().get(i).getId());
            }
            for (int i=0; i<page.getButtons().size(); i++){
                TMButton b = page.getButtons().get(i);

                UIButton uib = new UIButton(ReaderApplication.readeractivity,b);

                // Buttons get a box of their scaled size at their scaled offset, and their
                // normal-state image is reported as the asset.
                RelativeLayout.LayoutParams rparamsB = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());
                rparamsB.setMargins(b.getScaledX(),b.getScaledY(),0,0);

                addView(uib, rparamsB);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", b.getNormal());
            }
        }
    }

    /**
     * Starts at most one media item on this layer: the first autoplay movie if any exists,
     * otherwise the first auto sound. Nested scrollables and multistates then run their own
     * autoplay regardless of that choice.
     */
    public void runAutoPlay(boolean createNewMovie) {
        boolean playedOne = false;
        for (int i = 0; i < page.getMovies().size(); i++) {
            Movie m = page.getMovies().get(i);
            if (m.isAutoplay() && !playedOne){
                ((MovieArea)findViewWithTag("movie"+m.getId())).startMovie(createNewMovie);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());
                playedOne = true;
            }
        }

        for (int i = 0; i < page.getSounds().size(); i++) {
            // Once a movie has started, playedOne skips every sound, so a sound autoplays only on
            // pages with no autoplay movie.
            if(page.getSounds().get(i).isAuto() && !playedOne) {
                // The sound's delay is truncated to int before it is handed to
                // UISound.createAudio.
                UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(i), (int) page.getSounds().get(i).getDelay());
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl());
                playedOne = true;
            }
        }

        // Only direct children are checked, and each container type forwards the call to its own
        // contents.
        for (int i = 0; i < this.getChildCount(); i++){
            View v = this.getChildAt(i);
            if(v instanceof ScrollableView){
                ScrollableView sc = (ScrollableView)v;
                sc.runAutoPlay();
            }
            else if(v instanceof ScrollableHorizontalView){
                ScrollableHorizontalView sc = (ScrollableHorizontalView)v;
                sc.runAutoPlay();
            }
            else if (v instanceof ScrollableZoomView){
                ScrollableZoomView sc = (ScrollableZoomView)v;
                sc.runAutoPlay();
            }
            else if (v instanceof MultistateViewFlipper){
                MultistateViewFlipper sc = (MultistateViewFlipper)v;
                sc.runAutoPlay();
            }
        }
    }

    /**
     * Looks up the target movie by tag. getMovie() is cast to int so that, for example, 7.0
     * becomes "movie7". If no such view exists, or the option is not one of the five handled,
     * nothing happens.
     */
    public void checkForMovieActions(Action action) {
        MovieArea movie = (MovieArea) findViewWithTag("movie" + (int) action.getMovie());
        if (movie != null) {
            // START and PLAY behave the same: startMovie(false), the same flag runAutoPlay(false)
            // passes.
            if (action.getOption().equals(Movie.START) || action.getOption().equals(Movie.PLAY)) {
                movie.startMovie(false);
            } else if (action.getOption().equals(Movie.PAUSE)) {
                movie.pauseMovie();
            } else if (action.getOption().equals(Movie.STOP)) {
                movie.stopMovie();
            } else if (action.getOption().equals(Movie.RESUME)) {
                movie.resumeMovie();
            }
        }
    }

    /**
     * Stops every direct MovieArea except the one tagged "movie"+movieIdThatShouldNotStop, and
     * passes the same id into nested containers. An id that matches no movie stops them all.
     */
    public void stopMovieBecauseSoundStarted(int movieIdThatShouldNotStop) {
        for (int j = 0; j < this.getChildCount(); j++) {
            View v = this.getChildAt(j);
            if (v != null) {
                if (v instanceof MovieArea) {
                    MovieArea ma = (MovieArea) v;
                    // Compares against the tag set in render(); this assumes every direct
                    // MovieArea child was tagged there.
                    if (!ma.getTag().equals("movie" + movieIdThatShouldNotStop)) {
                        ma.stopMovie();
                    }
                } else if (v instanceof MultistateViewFlipper) {
                    MultistateViewFlipper mvf = (MultistateViewFlipper) v;
                    mvf.stopMovieBecauseSoundStarted(movieIdThatShouldNotStop);
                } else if (v instanceof ScrollableView) {
                    ScrollableView sv = (ScrollableView) v;
                    sv.stopMovieBecauseSoundStarted(movieIdThatShouldNotStop);
                } else if (v instanceof ScrollableHorizontalView) {
                    ScrollableHorizontalView shv = (ScrollableHorizontalView) v;
                    shv.stopMovieBecauseSoundStarted(movieIdThatShouldNotStop);
                } else if (v instanceof ScrollableZoomView) {
                    ScrollableZoomView szv = (ScrollableZoomView) v;
                    szv.stopMovieBecauseSoundStarted(movieIdThatShouldNotStop);
                }
            }
        }
    }

    /**
     * Direct movies are stopped outright, while scrollables and multistates stop their own
     * autoplay. Sounds started by runAutoPlay are not touched here.
     */
    public void stopAutoPlay(){

        for(int i =0; i<this.getChildCount(); i++){
            View v = this.getChildAt(i);

            if(v instanceof ScrollableView){
                ((ScrollableView) v).stopAutoPlay();
            }
            else if (v instanceof ScrollableHorizontalView){
                ((ScrollableHorizontalView) v).stopAutoPlay();
            }
            else if (v instanceof ScrollableZoomView){
                ((ScrollableZoomView) v).stopAutoPlay();
            }
            else if (v instanceof MultistateViewFlipper){
                MultistateViewFlipper mv = (MultistateViewFlipper)v;
                mv.stopAutoPlay();
            }
            else if (v instanceof MovieArea){
                MovieArea mv = (MovieArea) v;
                mv.stopMovie();
            }
        }
    }

    /**
     * Releases resources child by child, then empties the layer. Views matched by an earlier
     * instanceof branch never reach the later ones, so the FrameLayout search runs only for
     * children not matched above.
     */
    public void cleanup() {
        TMLog.ed(getClass(), "cleanUp");
        for (int j = 0; j < this.getChildCount(); j++) {
            View v = this.getChildAt(j);
            if (v instanceof MovieArea) {
                MovieArea ma = (MovieArea) v;
                ma.stopMovie();
            } else if (v instanceof ScrollableView) {
                ScrollableView sv = (ScrollableView) v;
                sv.cleanUp();
            } else if (v instanceof ScrollableHorizontalView) {
                ScrollableHorizontalView shv = (ScrollableHorizontalView) v;
                shv.cleanUp();
            } else if (v instanceof ScrollableZoomView) {
                ScrollableZoomView szv = (ScrollableZoomView) v;
                szv.cleanUp();
            } else if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                // Drops the bitmap reference so the image can be freed once the view is removed.
                iv.setImageBitmap(null);
            } else if (v instanceof MultistateViewFlipper) {
                MultistateViewFlipper mvf = (MultistateViewFlipper) v;
                mvf.cleanUp();
            } else if (v instanceof FrameLayout) {
                // Walks FrameLayout, FrameLayout, LinearLayout, FrameLayout to reach a UIWebview,
                // and unloads each one it finds there. A web view nested any other way is skipped.
                FrameLayout fl = (FrameLayout) v;
                for (int k = 0; k < fl.getChildCount(); k++) {
                    View view = fl.getChildAt(k);
                    if (view instanceof FrameLayout) {
                        FrameLayout ml = (FrameLayout) view;
                        for (int l = 0; l < ml.getChildCount(); l++) {
                            View innerLl = ml.getChildAt(l);
                            if (innerLl instanceof LinearLayout) {
                                LinearLayout ll = (LinearLayout) innerLl;
                                for (int m = 0; m < ll.getChildCount(); m++) {
                                    View innerView = ll.getChildAt(m);
                                    if (innerView instanceof FrameLayout) {
                                        FrameLayout inner = (FrameLayout) innerView;
                                        for (int n = 0; n < inner.getChildCount(); n++) {
                                            View w = inner.getChildAt(n);
                                            if (w instanceof UIWebview) {
                                                UIWebview webview = (UIWebview) w;
                                                webview.unloadWebview();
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
        // Removal comes after the loop, because getChildAt must still see the children while they
        // are released.
        this.removeAllViews();
        // Resetting the flag lets the next render() rebuild all children and re-send their
        // assetLoad messages.
        contentLoaded = false;
    }
}
