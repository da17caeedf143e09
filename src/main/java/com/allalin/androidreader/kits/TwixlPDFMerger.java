package com.allalin.androidreader.kits;

import android.content.Context;

import java.io.File;

/**
 * Merges PDF files into one: files are added in order, then merged into an output file.
 */
public abstract class TwixlPDFMerger {
	/**
	 * The context given at construction. merge also takes a context of its own.
	 */
	protected final Context context;

	public TwixlPDFMerger(Context context) {
		this.context = context;
	}

	public abstract void addFile(File file) throws TwixlPDFMergerException;

	/**
	 * Called after every file has been added with addFile.
	 */
	public abstract void merge(File outputFile, Context context) throws Exception;
}
