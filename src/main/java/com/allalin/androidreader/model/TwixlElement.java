/*
 * Base for page elements: holds a frame in unscaled units and converts it to pixels with the
 * global ReaderApplication.scale. It also decides whether a frame is usable and whether a link url
 * is acceptable. Special schemes are checked first, then webresource links against bundled files,
 * and finally general urls through java.net.URL.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Standard object representing an element on a page.
 */
public class TwixlElement implements Serializable {
	private double x;
	private double y;
	private double w;
	private double h;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getW() {
		return w;
	}

	public void setW(double w) {
		this.w = w;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public int getScaledX() {
		TMLog.ed(getClass(), "getScaledX");
		return (int) Math.round(x * ReaderApplication.scale);
	}

	public int getScaledY() {
		TMLog.ed(getClass(), "getScaledY");
		return (int) Math.round(y * ReaderApplication.scale + 0.0);
	}

	public int getScaledW() {
		return (int) Math.round(w * ReaderApplication.scale);
	}

	public int getScaledH() {
		return (int) Math.round(h * ReaderApplication.scale);
	}

	public boolean isValidWidthHeight() {
		TMLog.ed(getClass(), "isValidWidthHeight");
		// Both the raw and the scaled sizes must be positive; the scaled check rejects frames that
		// round to zero, e.g. w 0.4 at scale 1.0 rounds to 0.
		if (getW() <= 0)
			return false;
		if (getScaledW() <= 0)
			return false;
		if (getH() <= 0)
			return false;
		if (getScaledH() <= 0)
			return false;
		return true;
	}

	public boolean isValidUrl(Context context, String url) {
		TMLog.ed(getClass(), "isValidUrl");
		if (url == null) {
			return false;
		}
		// Checks run in order and the first match decides: webresource links must name an existing
		// file, tp-, navto:, mailto:, tel: and callto: links pass without further checks, and
		// anything else goes to isValidWebUrl.
		if (url.startsWith("webresource://")) {
			return isValidWebresourceUrl(context, url);
		}
		// Allow "tp-xxx://"
		if (url.startsWith("tp-") && url.contains("://")) {
			return true;
		}
		// Allow "navto:xxx"
		if (url.startsWith("navto:")) {
			return true;
		}
		// Allow "mailto:"
		if (url.startsWith("mailto:")) {
			return true;
		}
		// Allow "tel:"
		if (url.startsWith("tel:")) {
			return true;
		}
		// Allow "callto:"
		if (url.startsWith("callto:")) {
			return true;
		}
		return isValidWebUrl(url);
	}

	public static boolean isValidWebUrl(String url) {
		TMLog.ed(TwixlElement.class, "isValidWebUrl");
		if (url == null) {
			return false;
		}
		try {
			// This exact placeholder address is rejected even though it would parse as a URL.
			if (url.equalsIgnoreCase("http://$$$/Dialog/Behaviors/GoToView/DefaultURL")) {
				return false;
			}
			URL murl = new URL(url);
			// Only http and https need a non-empty host. Any other protocol java.net.URL accepts,
			// such as ftp or file, passes, while unknown protocols throw MalformedURLException and
			// are rejected.
			if (murl.getProtocol().equals("http") || murl.getProtocol().equals("https")) {
				if (murl.getHost() == null) {
					return false;
				}
				if (murl.getHost().isEmpty()) {
					return false;
				}
			}

		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

	private boolean isValidWebresourceUrl(Context context, String url) {
		TMLog.ed(getClass(), "isValidWebresourceUrl");
		String file = url.replace("webresource://", "").split("\\?")[0];
		return TMFile.fileExists(context, "WebResources/" + file);
	}
}
