/*
 * Decodes one rectangular region of an image on a background thread and shows it in an ImageView.
 * The caller supplies a shared BitmapRegionDecoder and its options. The region edges passed to
 * execute reach doInBackground, and onPostExecute sets the result on the UI thread if the view
 * still exists.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapDecoderWorkerTask extends AsyncTask<Integer, Void, Bitmap>
{
	/**
	 * Held weakly so a pending decode does not keep a discarded view alive; get() returns null
	 * once the view is collected.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private BitmapRegionDecoder bitmapDecoder;
	private BitmapFactory.Options bitmapOptions;

	public BitmapDecoderWorkerTask(ImageView imageView, BitmapRegionDecoder bitmapDecoder, BitmapFactory.Options bitmapOptions)
	{
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.bitmapDecoder = bitmapDecoder;
		this.bitmapOptions = bitmapOptions;
	}

	@Override
	protected Bitmap doInBackground(Integer... params)
	{
		Bitmap tileBitmap = null;

		// Callers must pass four ints, left, top, right and bottom, which are read before the try.
		// For example, 0, 0, 256, 256 asks for a 256 by 256 region, and an inSampleSize of 2 in
		// the options halves it to 128 by 128.
		final int left = params[0];
		final int top = params[1];
		final int right = params[2];
		final int bottom = params[3];

		if (bitmapDecoder != null)
		{
			try
			{
				tileBitmap = bitmapDecoder.decodeRegion(new Rect(left, top, right, bottom), bitmapOptions);
			}
			catch (Exception e)
			{
				// A failed decode simply yields no tile
			}
		}

		return tileBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if (imageViewReference != null && bitmap != null)
		{
			final ImageView tempImageView = imageViewReference.get();
			if (tempImageView != null)
			{
				tempImageView.setImageBitmap(bitmap);
			}
		}
	}
}
