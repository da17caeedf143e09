/*
 * Loads a drawable resource by id on a background thread and sets it on an ImageView on the UI
 * thread if the view is still reachable.
 */
package com.allalin.androidreader.bitmap;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class DrawableWorkerTask extends AsyncTask<Integer, Void, Drawable> {
	/**
	 * The activity is held strongly, unlike the view, so it stays reachable as long as the task
	 * does, and its resources supply the drawable.
	 */
	private Activity mActivity;

	private final WeakReference<ImageView> imageViewReference;
	private int data = 0;

	public DrawableWorkerTask(ImageView tempImageView, Activity act) {
		imageViewReference = new WeakReference<ImageView>(tempImageView);
		this.mActivity = act;
	}

	@Override
    protected Drawable doInBackground(Integer... params) {
		// The first argument is taken as a resource id, and any later arguments are ignored.
		data = params[0];
		return mActivity.getResources().getDrawable(data);
	}

	 protected void onPostExecute(Drawable result) {
		 if (imageViewReference != null && result != null) {
				final ImageView tempImageView = imageViewReference.get();
				if (tempImageView != null) {
					tempImageView.setImageDrawable(result);
				}
			}
	}
}
