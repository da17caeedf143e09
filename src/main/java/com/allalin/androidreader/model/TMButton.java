package com.allalin.androidreader.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Object representing a button.
 */
public class TMButton extends TwixlElement implements Serializable {

	String normal = "";
	String click = "";
	/**
	 * Starts empty, so hasActions is false until addAction is called.
	 */
	ArrayList<Action> actions = new ArrayList<Action>();
	/**
	 * Starts false, so normalIsVisible() is false until reset() or toggle() is called.
	 */
	private boolean normalIsVisible;

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public String getNormal() {
		return normal;
	}

	public void setNormal(String normal) {
		this.normal = normal;
	}

	/**
	 * Retrieve the description-objects for the actions to take.
	 * @return an ArrayList of {@link Action} objects.
	 */
	public ArrayList<Action> getActions() {
		return actions;
	}

	public boolean isValid(Context context) {
		if (!isValidWidthHeight())
			return false;
		return true;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public boolean hasActions() {
		return (actions != null && actions.size() > 0);
	}
	
	// Toggle the visible state
	public boolean normalIsVisible() { return normalIsVisible; }
	public void toggle() { normalIsVisible = !normalIsVisible; }
	/**
	 * Makes the normal state visible again no matter how many toggles came before.
	 */
	public void reset() { normalIsVisible = true; }

}
