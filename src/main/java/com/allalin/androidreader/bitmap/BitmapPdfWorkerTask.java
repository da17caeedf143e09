/*
 * Renders a tile of page index 0 of an in-memory PDF into a new bitmap off the UI thread and
 * places it in an ImageView. The constructor clears the view. doInBackground parses the bytes into
 * a fresh PDFDocument for every task, draws the tile and releases the document. onPostExecute sets
 * the tile only if the view survives.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.extra.TMLog;

import java.lang.ref.WeakReference;

public class BitmapPdfWorkerTask extends AsyncTask<Integer, Void, Bitmap>
{
	private final WeakReference<ImageView> imageViewReference;
	private byte[] data;
	private double opacity;

	public BitmapPdfWorkerTask(ImageView imageView, byte[] data, double opacity)
	{
		if (imageView != null)
		{
			// Clearing here, before the task runs, leaves the view empty rather than showing an
			// older bitmap while this tile renders.
			imageView.setImageBitmap(null);
		}
		imageViewReference = new WeakReference<ImageView>(imageView);

		this.data = data;
		this.opacity = opacity;
	}

	@Override
	protected Bitmap doInBackground(Integer... params)
	{
		Bitmap tileBitmap = null;

		// Six ints are expected: four tile edges, then the bitmap width and height.
		final int tilePageLeft = params[0];
		final int tilePageTop = params[1];
		final int tilePageRight = params[2];
		final int tilePageBottom = params[3];
		final int tilePageWidth = params[4];
		final int tilePageHeight = params[5];

		try
		{
			// ARGB_8888 uses four bytes per pixel, so a 512 by 512 tile takes 1 MiB. If drawing
			// fails after this, the catch logs the error and this blank bitmap is still returned
			// and shown.
			tileBitmap = Bitmap.createBitmap(tilePageWidth, tilePageHeight, Bitmap.Config.ARGB_8888);
			PDFDocument newDocument = new PDFDocument(data, data.length, "");
			newDocument.drawPage(0, tileBitmap, tilePageLeft, tilePageTop, tilePageRight, tilePageBottom, tilePageWidth, tilePageHeight, opacity);
			if (newDocument.wasReleased() == false)
			{
				TMLog.i(BitmapPdfWorkerTask.class, "Releasing PDF file");
				newDocument.release();
			}
		}
		catch (Exception e)
		{
			TMLog.e(this.getClass(), e);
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
