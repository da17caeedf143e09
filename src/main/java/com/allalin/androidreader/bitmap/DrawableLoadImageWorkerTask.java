/*
 * Loads an image for a page on a background thread through TMFile.loadImage. On the UI thread, it
 * sets the resulting Drawable on an ImageView if the view is still reachable through its weak
 * reference. An empty file name skips loading, and a null result leaves the view unchanged.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMFile;

import java.lang.ref.WeakReference;

public class DrawableLoadImageWorkerTask extends AsyncTask<String, Void, Drawable>
{
	private final WeakReference<ImageView> imageViewReference;
	private int pageNumber;
	private String file = "";
	private double width;
	private double height;
	private boolean transparency;

	public DrawableLoadImageWorkerTask(ImageView tempImageView, int pageNumber, double width, double height, boolean transparency)
	{
		imageViewReference = new WeakReference<ImageView>(tempImageView);
		this.pageNumber = pageNumber;
		this.width = width;
		this.height = height;
		this.transparency = transparency;
	}

	@Override
	protected Drawable doInBackground(String... params)
	{
		Drawable d = null;
		// params[0] must be non-null because equals is called on it.
		this.file = params[0];
		if (!file.equals(""))
		{
			d = TMFile.loadImage(file, pageNumber, width, height, transparency);
		}
		return d;
	}
	
	 protected void onPostExecute(Drawable drawable){
		
		 if (imageViewReference != null && drawable != null)
			{
				final ImageView tempImageView = imageViewReference.get();
				if (tempImageView != null)
				{
					tempImageView.setImageDrawable(drawable);
				}
			}
	 }
}
