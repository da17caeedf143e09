/*
 * Builds and drives the interactive overlay of one page. render fills this RelativeLayout once
 * with child views for the page's movies, sound areas, web viewers, image sequences, scrollables,
 * multistates and buttons, each placed at scaled page coordinates. Web viewers, image sequences,
 * scrollables, multistates and buttons are also reported to the reader activity with an
 * "assetLoad" message. Later calls find those children again, by tag or by type among the direct
 * children: runAutoPlay and stopAutoPlay start and stop media and animations, checkForMovieActions
 * applies a movie action, and stopMovieBecauseSoundStarted stops other movies. cleanUp stops or
 * unloads the children, removes them all and clears contentLoaded so render can build again.
 */
package com.allalin.androidreader.core;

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
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

public class PageInteractiveContent extends RelativeLayout {

    /**
     * Keeps render from adding children twice; render sets it before building and cleanUp clears
     * it after removing all views.
     */
    public boolean contentLoaded;

    private Page page;
    private int articleIndex;
    private int pageIndex;

    /**
     * The constructor casts its context to this activity type, so any other context throws
     * ClassCastException.
     */
    private TwixlReaderAndroidActivity activity;

    public PageInteractiveContent(Context context, Page page, int articleIndex, int pageIndex) {
        super(context);

        TMLog.ed(getClass(), "PageInteractiveContent ");

        activity = (TwixlReaderAndroidActivity) context;

        this.page = page;
        this.articleIndex = articleIndex;
        this.pageIndex = pageIndex;
    }

    public void render() {
        TMLog.ed(getClass(), "render ");
        if (!contentLoaded) {
            // Set before any child is built, so a second render call before cleanUp adds nothing.
            contentLoaded = true;

            // render moviearea's
            for (int i = 0; i < page.getMovies().size(); i++) {

                Movie uiMovie = page.getMovies().get(i);
                MovieArea movieArea = new MovieArea(getContext(), uiMovie, MovieArea.MovieLayoutType.VANILLA);
                // The tag "movie" plus the id is how runAutoPlay, checkForMovieActions and
                // stopMovieBecauseSoundStarted find this area later.
                movieArea.setTag("movie" + uiMovie.getId());
                this.addView(movieArea);

                // Debug overlay: a half-transparent cyan box at the movie's scaled bounds, added
                // inside the movie area. Negative x or y are clamped to 0 for the margins, e.g. x
                // = -12 gives a left margin of 0.
                if (PlistProperties.showInteractiveElements()) {
                    double uiX = uiMovie.getScaledX(), uiY = uiMovie.getScaledY();
                    double uiXScaled = uiMovie.getScaledW(), uiYScaled = uiMovie.getScaledH();

                    View viewActive = new View(activity);
                    viewActive.setBackgroundColor(Color.CYAN);
                    viewActive.setAlpha(0.5f);
                    viewActive.setLayoutParams(new LayoutParams((int) uiXScaled, (int) uiYScaled));
                    LayoutParams movieParams = (LayoutParams) viewActive.getLayoutParams();
                    movieParams.setMargins(Math.max(0, (int) uiX), Math.max(0, (int) uiY), 0, 0);
                    viewActive.setLayoutParams(movieParams);

                    movieArea.addView(viewActive);
                }
            }

            for (int i = 0; i < page.getSounds().size(); i++) {

                Sound uiSound = page.getSounds().get(i);
                // A sound is represented only by a plain view at its scaled bounds. It is tinted
                // green at half alpha only when interactive elements are shown; otherwise it has
                // no background and draws nothing.
                View view = new View(activity);
                if (PlistProperties.showInteractiveElements()) {
                    view.setBackgroundColor(Color.GREEN);
                    view.setAlpha(0.5f);
                }
                view.setLayoutParams(new LayoutParams(uiSound.getScaledW(), uiSound.getScaledH()));

                // The margins are set on the params object already attached to the view, so they
                // apply when it is added below.
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
                p.setMargins(uiSound.getScaledX(), uiSound.getScaledY(), 0, 0);
                this.addView(view);
            }

            // render web browser
            for (int i = 0; i < page.getWebviewers().size(); i++) {

                Webviewer uiWebviewer = page.getWebviewers().get(i);

                // Web viewers scale their raw model values here and round them, while other
                // elements use the precomputed getScaled values; e.g. x = 101 at scale 1.5 is
                // 151.5, which rounds to 152.
                int x = (int) Math.round((uiWebviewer.getX() * ReaderApplication.scale));
                int y = (int) Math.round((uiWebviewer.getY() * ReaderApplication.scale));
                int w = (int) Math.round((uiWebviewer.getW() * ReaderApplication.scale));
                int h = (int) Math.round((uiWebviewer.getH() * ReaderApplication.scale));

                // Position and size come from the activity's getRelativeParam, called with the
                // rounded, scaled box.
                LayoutParams paramsWebview = activity.getRelativeParam(x, y, w, h, true);
                // The layout built by UIWebview is added to this page, not the UIWebview itself;
                // cleanUp walks a fixed nesting of layouts to find UIWebview instances again.
                UIWebview webView = new UIWebview(activity, uiWebviewer, this, activity.mCustomViewContainer);
                this.addView(webView.getLayout(), paramsWebview);

                // Each created element is reported under the "assetLoad" key with its URL, base
                // path, file, id or normal image, depending on its type.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl());
            }

            // render imagesequences
            for (int i = 0; i < page.getImagessequences().size(); i++) {

                // Image sequences are sized by their scaled width and height and placed by top and
                // left margins.
                UIImageSequence imageSequence = new UIImageSequence(ReaderApplication.readeractivity, page.getImagessequences().get(i));
                LayoutParams paramsImageSequence = new LayoutParams(
                        page.getImagessequences().get(i).getScaledW(), page.getImagessequences().get(i).getScaledH());
                paramsImageSequence.setMargins(
                        page.getImagessequences().get(i).getScaledX(), page.getImagessequences().get(i).getScaledY(), 0, 0);
                this.addView(imageSequence, paramsImageSequence);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImagessequences().get(i).getBasepath());
            }

            // render scrollables
            for (int i = 0; i < page.getScrollables().size(); i++) {

                // Final because the layout listeners below read its content offset.
                final Scrollable s = page.getScrollables().get(i);

                // A zoom view is used when zooming is enabled, or when the frame is below 95% of
                // the content in both directions; e.g. a 500 x 400 frame over 1000 x 1000 content
                // zooms. Otherwise a plain scroll view is chosen.
                if (s.isEnableZooming() || (s.getW() / s.getContentW() < 0.95 && s.getH() / s.getContentH() < 0.95)) {
                    final ScrollableZoomView scrollableZoomView = new ScrollableZoomView(activity, s);
                    // Added without explicit layout params, unlike the other two scrollable kinds.
                    scrollableZoomView.setTag("scrollable" + s.getFile());
                    this.addView(scrollableZoomView);
                } else {
                    // The direction follows the axis with more overflow. E.g. content 2000 x 600
                    // in a 1000 x 500 frame overflows 1000 wide against 100 high, so it scrolls
                    // horizontally; ties go to the vertical ScrollableView.
                    if (s.getContentW() - s.getW() > s.getContentH() - s.getH()) {
                        final ScrollableHorizontalView scrollableView = new ScrollableHorizontalView(activity, s);

                        // scrollTo only has effect once the view is laid out. So the initial
                        // content offset is applied on the first global layout, and the listener
                        // then removes itself so later layouts keep the user's position.
                        scrollableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The content offset is in model units, scaled by the global
                                // factor and truncated to int.
                                scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });

                        scrollableView.setTag("scrollable" + s.getFile());
                        LayoutParams paramsScrollable = new LayoutParams(
                                s.getScaledW(), s.getScaledH());
                        paramsScrollable.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

                        this.addView(scrollableView, paramsScrollable);
                    } else {
                        // Same setup as the horizontal case, for content that overflows more in
                        // height or equally.
                        final ScrollableView scrollableView = new ScrollableView(activity, s);

                        scrollableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });

                        scrollableView.setTag("scrollable" + s.getFile());
                        LayoutParams paramsScrollable = new LayoutParams(
                                s.getScaledW(), s.getScaledH());
                        paramsScrollable.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

                        this.addView(scrollableView, paramsScrollable);
                    }
                }

                // Reported for every scrollable, whichever of the three view kinds was built.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(i).getFile());
            }

            // render multistates
            for (int i = 0; i < page.getMultistates().size(); i++) {
                // Inflated without a parent and not added here; this method only passes this
                // layout to attendMultistate.
                MultistateViewFlipper viewFlipper = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);
                viewFlipper.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), this);

                // The id is turned into a string by concatenating it with an empty string.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", "" + page.getMultistates().get(i).getId());
            }

            // render buttons
            for (int i = 0; i < page.getButtons().size(); i++) {
                TMButton uiButton = page.getButtons().get(i);

                // Each button is placed by its scaled bounds, and its normal image is what gets
                // reported below.
                UIButton button = new UIButton(ReaderApplication.readeractivity, uiButton);
                LayoutParams paramsButton = new LayoutParams(
                        uiButton.getScaledW(), uiButton.getScaledH());
                paramsButton.setMargins(uiButton.getScaledX(), uiButton.getScaledY(), 0, 0);
                this.addView(button, paramsButton);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", uiButton.getNormal());
            }
        }
    }

    /**
     * Starts at most one media item: the first autoplay movie, or, if there is none, the first
     * autoplay sound. paused applies only to that movie. Then every scrollable and multistate that
     * is a direct child starts its own autoplay.
     */
    public void runAutoPlay(boolean paused) {

        // Shared by both loops, so a started movie also keeps every autoplay sound from starting.
        boolean oneMovieAutoPlayed = false;

        // start movie
        for (int i = 0; i < page.getMovies().size(); i++) {

            Movie uiMovie = page.getMovies().get(i);

            if (uiMovie.isAutoplay() && !oneMovieAutoPlayed) {
                oneMovieAutoPlayed = true;

                // Found through the tag set in render, so render must have run first.
                MovieArea movieArea = (MovieArea) this.findViewWithTag("movie" + uiMovie.getId());
                movieArea.startMovie(paused);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", uiMovie.getUrl());
            }
        }

        // start audio
        for (int j = 0; j < page.getSounds().size(); j++) {

            boolean autoplay = page.getSounds().get(j).isAuto();

            if (autoplay && !oneMovieAutoPlayed) {
                oneMovieAutoPlayed = true;

                // delay
                int delay = (int) page.getSounds().get(j).getDelay();
                // The sound's delay has been truncated to int before it is passed to UISound.
                UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(j), delay);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(j).getUrl());
            }
        }

        // start animations
        for (int j = 0; j < this.getChildCount(); j++) {
            if (this.getChildAt(j) instanceof ScrollableView) {
                ScrollableView scrollableView = (ScrollableView) this.getChildAt(j);
                scrollableView.runAutoPlay();
            }

            else if (this.getChildAt(j) instanceof ScrollableHorizontalView) {
                ScrollableHorizontalView scrollableView = (ScrollableHorizontalView) this.getChildAt(j);
                scrollableView.runAutoPlay();
            } else if (this.getChildAt(j) instanceof ScrollableZoomView) {
                ScrollableZoomView scrollableZoomView = (ScrollableZoomView) this.getChildAt(j);
                scrollableZoomView.runAutoPlay();
            }
            else if (this.getChildAt(j) instanceof MultistateViewFlipper) {
                MultistateViewFlipper multistateViewFlipper = (MultistateViewFlipper) this.getChildAt(j);
                multistateViewFlipper.runAutoPlay();
            }
        }
    }

    /**
     * Stops scrollable and multistate animations only; the movie or sound started by runAutoPlay
     * keeps playing.
     */
    public void stopAutoPlay() {

        // only needed for animations
        for (int j = 0; j < this.getChildCount(); j++) {
            if (this.getChildAt(j) instanceof ScrollableView) {
                ScrollableView scrollableView = (ScrollableView) this.getChildAt(j);
                scrollableView.stopAutoPlay();
            }

            else if (this.getChildAt(j) instanceof ScrollableHorizontalView) {
                ScrollableHorizontalView scrollableView = (ScrollableHorizontalView) this.getChildAt(j);
                scrollableView.stopAutoPlay();
            } else if (this.getChildAt(j) instanceof ScrollableZoomView) {
                ScrollableZoomView scrollableZoomView = (ScrollableZoomView) this.getChildAt(j);
                scrollableZoomView.stopAutoPlay();
            }
            else if (this.getChildAt(j) instanceof MultistateViewFlipper) {
                MultistateViewFlipper multistateViewFlipper = (MultistateViewFlipper) this.getChildAt(j);
                multistateViewFlipper.stopAutoPlay();
            }
        }
    }

    /**
     * Applies a start, play, pause, stop or resume option to the movie area whose tag matches the
     * action. The movie value is cast to int, so 7.0 finds "movie7". An unknown option, or a movie
     * not on this page, does nothing.
     */
    public void checkForMovieActions(Action a) {
        // the action's movie field contains the movieId

        MovieArea movieArea = (MovieArea) this.findViewWithTag("movie" + (int) a.getMovie());

        if (movieArea != null) {
            // START and PLAY are handled identically.
            if (a.getOption().equals(Movie.START) || a.getOption().equals(Movie.PLAY)) {

                // start/play always starts unpaused
                boolean isPaused = false;
                movieArea.startMovie(isPaused);

            } else if (a.getOption().equals(Movie.PAUSE)) {
                movieArea.pauseMovie();
            } else if (a.getOption().equals(Movie.STOP)) {
                movieArea.stopMovie();
            } else if (a.getOption().equals(Movie.RESUME)) {
                movieArea.resumeMovie();
            }
        }
    }

    /**
     * Stops every movie area among the direct children except the one tagged with movieId. For
     * multistate and scrollable children it passes the id on through their own
     * stopMovieBecauseSoundStarted.
     */
    public void stopMovieBecauseSoundStarted(int movieId) {
        for (int i = 0; i < this.getChildCount(); i++) {

            View v = this.getChildAt(i);
            if (v != null) {
                if (v instanceof MovieArea) {
                    MovieArea movieArea = (MovieArea) v;
                    if (!movieArea.getTag().equals("movie" + movieId)) {
                        movieArea.stopMovie();
                    }
                } else if (v instanceof MultistateViewFlipper) {
                    MultistateViewFlipper multistateViewFlipper = (MultistateViewFlipper) v;
                    multistateViewFlipper.stopMovieBecauseSoundStarted(movieId);
                } else if (v instanceof ScrollableView) {
                    ScrollableView scrollableView = (ScrollableView) v;
                    scrollableView.stopMovieBecauseSoundStarted(movieId);
                } else if (v instanceof ScrollableHorizontalView) {
                    ScrollableHorizontalView scrollableView = (ScrollableHorizontalView) v;
                    scrollableView.stopMovieBecauseSoundStarted(movieId);
                } else if (v instanceof ScrollableZoomView) {
                    ScrollableZoomView scrollableView = (ScrollableZoomView) v;
                    scrollableView.stopMovieBecauseSoundStarted(movieId);
                }


            }
        }
    }

    /**
     * Releases each direct child according to its type, then removes all views and clears
     * contentLoaded so a later render rebuilds the page. PageImageView children are skipped, so
     * their images are not cleared here.
     */
    public void cleanUp() {

        TMLog.ed(getClass(), "cleanup ");

        for (int j = 0; j < this.getChildCount(); j++) {

            View v = this.getChildAt(j);

            if (v != null) {

                if (!(v instanceof PageImageView)) {

                    if (v instanceof MovieArea) {
                        ((MovieArea) v).stopMovie();
                    } else if (v instanceof MultistateViewFlipper) {
                        ((MultistateViewFlipper) v).cleanUp();
                    } else if (v instanceof ScrollableView) {
                        ((ScrollableView) v).cleanUp();
                    } else if (v instanceof ScrollableHorizontalView) {
                        ((ScrollableHorizontalView) v).cleanUp();
                    } else if (v instanceof ScrollableZoomView) {
                        ((ScrollableZoomView) v).cleanUp();
                    } else if (v instanceof ImageView) {
                        ((ImageView) v).setImageBitmap(null);
                    } else if (v instanceof FrameLayout) {
                        // web viewers are nested several layouts deep
                        FrameLayout frameLayout = (FrameLayout) v;
                        // Walks the fixed nesting FrameLayout, FrameLayout, LinearLayout,
                        // FrameLayout and unloads each UIWebview found at that depth; a web view
                        // at any other depth is not reached.
                        for (int i = 0; i < frameLayout.getChildCount(); i++) {
                            if (frameLayout.getChildAt(i) instanceof FrameLayout) {
                                FrameLayout frameLayout2 = (FrameLayout) frameLayout.getChildAt(i);
                                for (int j2 = 0; j2 < frameLayout2.getChildCount(); j2++) {
                                    if (frameLayout2.getChildAt(j2) instanceof LinearLayout) {
                                        LinearLayout linearLayout = (LinearLayout) frameLayout2.getChildAt(j2);
                                        for (int k2 = 0; k2 < linearLayout.getChildCount(); k2++) {
                                            if (linearLayout.getChildAt(k2) instanceof FrameLayout) {
                                                FrameLayout frameLayout3 = (FrameLayout) linearLayout.getChildAt(k2);
                                                for (int l2 = 0; l2 < frameLayout3.getChildCount(); l2++) {
                                                    if (frameLayout3.getChildAt(l2) instanceof UIWebview) {
                                                        // Fetches the same child as
                                                        // frameLayout3.getChildAt(l2), this time through
                                                        // linearLayout.
                                                        UIWebview w = (UIWebview) ((FrameLayout) linearLayout.getChildAt(k2)).getChildAt(l2);
                                                        w.unloadWebview();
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
            }
        }

        // empty our page
        this.removeAllViews();

        // Cleared only after all views are gone, so the next render builds every child again.
        contentLoaded = false;
    }
}
