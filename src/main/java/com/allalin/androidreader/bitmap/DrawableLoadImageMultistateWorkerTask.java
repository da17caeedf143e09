/*
 * Loads an image for a page on a background thread through TMFile.loadImage and shows it in an
 * ImageView on the UI thread. It then tells a MultistateViewFlipper which state finished loading
 * by passing its type string. Nothing is loaded for an empty name. The flipper is not told
 * anything when the result is null or the view has been collected.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.extra.TMFile;

import java.lang.ref.WeakReference;

public class DrawableLoadImageMultistateWorkerTask extends AsyncTask<String, Void, Drawable>
{
	private final WeakReference<ImageView> imageViewReference;
	private int pageNumber;
	private String file = "";
	private double width;
	private double height;
	private boolean transparency;
	private MultistateViewFlipper ms;
	private String type;

	public DrawableLoadImageMultistateWorkerTask(ImageView tempImageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper multistate, String type)
	{
		imageViewReference = new WeakReference<ImageView>(tempImageView);
		this.pageNumber = pageNumber;
		this.width = width;
		this.height = height;
		this.transparency = transparency;
		this.ms = multistate;
		this.type = type;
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
	
	 protected void onPostExecute(Drawable drawable)
	 {
		 if (imageViewReference != null && drawable != null)
			{
				final ImageView tempImageView = imageViewReference.get();
				if (tempImageView != null)
				{
					tempImageView.setImageDrawable(drawable);
					// This call runs only after the drawable is set, so the flipper hears of a
					// state only once its view has content; ms must be non-null here.
					ms.postExecute(type);
				}
			}
	 }
}
