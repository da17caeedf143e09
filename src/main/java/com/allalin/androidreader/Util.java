package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.tasks.SettingsPlistHandler;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

/**
 * Helpers shared by the reader: colours, tap areas, orientation, network and the settings plist.
 */
public class Util {

	/**
	 * Reads the bundled settings plist into ReaderApplication.properties.
	 */
	public static void readPlist(Context context) {
		// Replaces the whole map. supportEmail changes only when the value is a String; otherwise
		// it keeps its previous value.
		ReaderApplication.properties = new SettingsPlistHandler(context).get();
		Object email = ReaderApplication.properties.get("supportEmail");
		if (email instanceof String)
			ReaderApplication.supportEmail = (String) email;
	}

	/**
	 * Starts a new map of the page shown per article: every article starts on its first page.
	 */
	public static void createEmptyHashMap() {
		// SparseIntArray.get gives 0 for an absent article, which is its first page.
		ReaderApplication.articlemap = new SparseIntArray();
	}

	/**
	 * A colour given as hex "RRGGBB" (with or without "#") with an opacity from 0 to 1.
	 */
	public static int getColorFromStringWithOpacity(String color, double opacity) {
		String hex = (color == null) ? "" : color.trim();
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		int rgb;
		try {
			// Parsed as a long so that values of eight hex digits do not overflow an int parse.
			// Empty or non-hex text gives 0, which is black. Only the low 24 bits supply red,
			// green and blue.
			rgb = (int) Long.parseLong(hex, 16);
		} catch (NumberFormatException e) {
			rgb = 0;
		}
		// Opacity is clamped to 0..1. Example: "#FF8000" at 0.5 gives alpha round(127.5) = 128
		// with red 255, green 128, blue 0.
		int alpha = (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
		return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}

	/**
	 * Whether the point (x, y) lies in the area at (left, top) of the given height and width.
	 */
	public static boolean tapAreaCheck(double x, double y, double left, double top, double height, double width) {
		// Edges count as inside.
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}

	/**
	 * The article's pages for the screen's orientation, or its other pages when it has none for it.
	 */
	public static ArrayList<Page> getCorrectPages(Article article) {
		DisplayMetrics metrics = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
		// A square screen counts as portrait.
		boolean portrait = metrics.widthPixels <= metrics.heightPixels;
		// Portrait pages are used in portrait when the article has them, and in landscape when it
		// has no landscape pages.
		if (portrait ? article.hasPortraitPages() : !article.hasLandscapePages())
			return article.getPortraitPages();
		return article.getLandscapePages();
	}

	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		// No connectivity service or no active network counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Keeps the screen in its current orientation, e.g. while an overlay is shown.
	 */
	public static void lockRotation(Activity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;
		// The sensor variants still let the device turn 180 degrees within the locked orientation.
		activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * Lets the sensor rotate the screen within the orientations the publication supports.
	 */
	public static void resetSensorToOrientation(Activity activity) {
		String orientations = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();
		// Any value other than "landscape" or "portrait" allows every orientation.
		if (orientations.equals("landscape"))
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else if (orientations.equals("portrait"))
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	public static HttpRequest getRequest(String url) {
		return HttpRequest.get(url).followRedirects(true);
	}
}
