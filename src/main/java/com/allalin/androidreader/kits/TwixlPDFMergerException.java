package com.allalin.androidreader.kits;

/**
 * A PDF merge that cannot be done (a missing file, an existing output, a refused PDF licence).
 */
public class TwixlPDFMergerException extends Exception {

	/**
	 * Carries a message only, without a cause.
	 */
	public TwixlPDFMergerException(String message) {
		super(message);
	}
}
