package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An element that can hold media of its own: buttons, movies, sounds and webviewers. Pages, states
 * and scrollables extend it.
 */
public class MediaHolder extends TwixlElement implements Serializable {

	/**
	 * All lists start empty, so callers can loop over them without null checks.
	 */
	private ArrayList<TMButton> buttons = new ArrayList<TMButton>();
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	/**
	 * Protected, so subclasses can reach this list directly; the other lists are reached only
	 * through accessors.
	 */
	protected ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();

	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	/**
	 * Appends the given buttons to the ones already held; pagelinks, weblinks, actions and
	 * buttons all end up in this one list.
	 */
	public void addButtons(ArrayList<TMButton> buttons) {
		// There is no button setter, so this list only grows. A null argument throws
		// NullPointerException.
		this.buttons.addAll(buttons);
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}

	public void setMovies(ArrayList<Movie> movies) {
		// Stores the given list itself, so later changes made by the caller show here too.
		this.movies = movies;
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public void setSounds(ArrayList<Sound> sounds) {
		this.sounds = sounds;
	}

	public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}

	public void setWebviewers(ArrayList<Webviewer> webviewers) {
		this.webviewers = webviewers;
	}
}
