package com.allalin.androidreader.kits;

/**
 * Progress callback of TwixlZip.Unzip.
 */
public abstract class TwixlZipProgress {

	/**
	 * Called as the extraction goes on, with the percentage done (0 to 100).
	 *
	 * @return true to abort the extraction, false to go on
	 */
	public abstract boolean PercentDone(int pctDone);
}
