/*
 * Shows one frame of an image sequence and changes the frame as the user drags sideways. Each
 * touch event goes through a GestureDetector whose onScroll turns the running drag distance totalX
 * into a frame index. On a move event, renderImageSequence builds that frame's name as
 * basepath_NNN.format and loads it from the app assets (magazine app type) or from a file found by
 * FileLocator. Each frame is decoded into the shared bitmap bBitmap, which is reused through
 * inBitmap, and then shown. previousImage stops the same frame from being reloaded.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSequenceView extends ImageView
{
	private ImageSequence	imageSequence;
	/**
	 * Running horizontal drag in pixels; onScroll keeps it between 0 and frameWidth.
	 */
	private double			totalX	= 0;
	private int				image	= 0;
	/**
	 * Starts at -1 so the first render always loads frame 0.
	 */
	private int				previousImage = -1;
	private GestureDetector mGestureDetector;
	/**
	 * Frame bitmap that is decoded into again for each new frame through inBitmap.
	 */
	private Bitmap          bBitmap;
	/**
	 * While this is null, the next decode takes the measure-and-allocate branch.
	 */
	private BitmapFactory.Options mBitmapOptions = null;
	private boolean analyticsSend = false;
	// ----------------------------------------------------------
	// Initialisation.
	// ----------------------------------------------------------

	public ImageSequenceView(Context context, AttributeSet attributeSet, ImageSequence imageSequence)
	{
		super(context, attributeSet);
		this.imageSequence = imageSequence;
		init();
	}

	private void init()
	{
		TMLog.ed(getClass(), "init");
		GestureListener gestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
		analyticsSend = false;

		// Shows the first image at once; renderImageSequence then replaces it with frame 0 because
		// previousImage (-1) differs from image (0).
		setImageDrawable(TMFile.loadImage(imageSequence.getFirstImageUrl(), 0, 0, 0, false));
		setScaleType(ScaleType.FIT_CENTER);

		renderImageSequence();
	}

	public void setImageBitmap(Bitmap bm)
	{
		TMLog.ed(getClass(), "setImageBitmap");
		super.setImageBitmap(bm);

		Drawable d = this.getDrawable();
		if (d != null)
		{
			d.setDither(true);
		}
	}

	// ----------------------------------------------------------
	// Touch handling.
	// ----------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		TMLog.ed(getClass(), "onTouchEvent");

		int action = (event.getAction() & MotionEvent.ACTION_MASK);

		// Tells the ancestor three levels up not to steal the drag, so the view must sit at least
		// three levels deep or getParent returns null and this throws.
		getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);

		// The detector runs first so that onScroll has already updated image when the move branch
		// renders.
		boolean event2 = mGestureDetector.onTouchEvent(event);

		if (action == MotionEvent.ACTION_MOVE)
		{
			if (!analyticsSend) {
				analyticsSend = true;
				Analytics.trackPageView(false, new String[]{"imagesequence", imageSequence.getAnalyticsName()});
			}

			renderImageSequence();
		}

		return event2;
	}

	// ----------------------------------------------------------
	// Methods.
	// ----------------------------------------------------------
	public void renderImageSequence()
	{
		TMLog.ed(getClass(), "renderImageSequence");

		// Calculate image number.
		if (image != previousImage)
		{
			previousImage = image;

			// Pads to three digits: 7 gives "007", 42 gives "042", 123 stays "123", and values
			// from 1000 up keep all their digits.
			String imagenumber = "";
			if (image < 10)
			{
				imagenumber = "00" + image;
			} else if (image < 100)
			{
				imagenumber = "0" + image;
			} else
			{
				imagenumber = "" + image;
			}

			try
			{
				if (ReaderApplication.appType == Publication.Type.magazine) {
					InputStream input = ReaderApplication.getAppContext().getAssets().open("magazine/" + imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat());
					try {
						loadImageFromAssets(false, input);
					} finally {
						input.close();
					}
				} else {
					File file = FileLocator.getPathForUrl(imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat(), ReaderApplication.readeractivity, 0, 0, 0, false);
					loadImageFromSD(false, file);
				}

				// The decoders fill bBitmap in place, so the same object is passed again here.
				setImageBitmap(bBitmap);
			}
			catch (OutOfMemoryError oome)
			{
				TMLog.e(getClass(), "OutOfMemory", oome);
				// previousImage is already updated, so this frame is not retried until image
				// changes.
				ReaderApplication.lowMemoryDevice = true;
			}
			catch (IOException e) {}

		}
	}

	// ----------------------------------------------------------
	// GestureListener.
	// ----------------------------------------------------------
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		// ----------------------------------------------------------
		// Scrolling.
		// ----------------------------------------------------------
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			TMLog.ed(getClass(), "onScroll");

			// Each frame owns stepSize pixels of drag across the sequence as shown; e.g. width 600
			// with 30 frames gives 20 pixels per frame. A count of 0 or a width below the count
			// makes stepSize 0 and the division below fails or is undefined.
			int stepSize = imageSequence.getScaledW() / imageSequence.getCount();
			// Last valid drag position: 30 frames at 20 pixels gives 599, and 599 / 20 = 29, the
			// last index.
			int frameWidth = (imageSequence.getCount() * stepSize) - 1;

			// GestureDetector reports distanceX as previous minus current position, so a rightward
			// drag is negative; negating it makes rightward drags advance unless the sequence is
			// reversed.
			if (!imageSequence.isReverse()) {
				distanceX = -distanceX;
			}

			// Looping wraps past either end to the other end; otherwise the drag is clamped at the
			// ends.
			if (imageSequence.isLoop())
			{
				if (totalX + distanceX > frameWidth) {
					totalX = 0;
				}
				else if (totalX + distanceX < 0) {
					totalX = frameWidth;
				}
				else {
					totalX += distanceX;
				}
			}
			else
			{
				if (totalX + distanceX > frameWidth) {
					totalX = frameWidth;
				}
				else if (totalX + distanceX < 0) {
					totalX = 0;
				}
				else {
					totalX += distanceX;
				}

			}

			// For example, totalX 250 with stepSize 20 gives frame 12.
			image = (int) (totalX / stepSize);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true on down lets the detector keep the gesture and report scrolls.
			return true;
		}
	}

	/**
	 * The reuse branch decodes straight into the existing bitmap. The first call, or a forced
	 * call, reads the frame size, allocates a matching bitmap and decodes into it.
	 */
	private void loadImageFromAssets(boolean forceCreationOfNewBitmap, InputStream input)
	{
		TMLog.ed(getClass(), "loadImageFromSD");
		if (mBitmapOptions != null && !forceCreationOfNewBitmap)
		{
			// Try to load the bitmap
			mBitmapOptions.inBitmap = bBitmap;

			try {
				bBitmap = BitmapFactory.decodeStream(input, null, mBitmapOptions);
			}

			// If an exception happens, simply re-try by creating a new bitmap.
			catch (IllegalArgumentException e) {
				// BitmapFactory throws this when the existing bitmap cannot hold the new frame, so
				// the fallback allocates a fresh one.
				loadImageFromAssets(true, input);
			}
		}
		else
		{
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inJustDecodeBounds = true;
			// The bounds-only pass consumes the stream, so the stream is reset to its mark before
			// the second decode below reads it.
			input.mark(Integer.MAX_VALUE);
			BitmapFactory.decodeStream(input, null, mBitmapOptions);
			try {
				input.reset();
			} catch (IOException e) {
				TMLog.e(getClass(), "loadImageFromAssets", e);
			}

			// inSampleSize 1 and inScaled false keep the decode at the allocated size, so it fits
			// inBitmap; the decoded pixels land in bBitmap, and the return value at 248 is not
			// used.
			bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

			mBitmapOptions.inJustDecodeBounds = false;
			mBitmapOptions.inBitmap = bBitmap;
			mBitmapOptions.inSampleSize = 1;
			mBitmapOptions.inScaled = false;
			mBitmapOptions.inPurgeable = true;

			BitmapFactory.decodeStream(input, null, mBitmapOptions);
		}
	}

	/**
	 * Works like loadImageFromAssets but reopens the file for each decode. Any other exception is
	 * logged and swallowed, leaving bBitmap as it was.
	 */
	private void loadImageFromSD(boolean forceCreationOfNewBitmap, File file) throws IOException
	{
		TMLog.ed(getClass(), "loadImageFromSD");
		try {

			if (mBitmapOptions != null && !forceCreationOfNewBitmap)
			{
				// Try to load the bitmap
				mBitmapOptions.inBitmap = bBitmap;

				try
				{
					bBitmap = decodeFile(file);
				}

				// If an exception happens, simply re-try by creating a new bitmap.
				catch (IllegalArgumentException e)
				{
					loadImageFromSD(true, file);
				}
			}
			else
			{
				mBitmapOptions = new BitmapFactory.Options();
				mBitmapOptions.inJustDecodeBounds = true;
				decodeFile(file);

				bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

				mBitmapOptions.inJustDecodeBounds = false;
				mBitmapOptions.inBitmap = bBitmap;
				mBitmapOptions.inSampleSize = 1;
				mBitmapOptions.inScaled = false;
				mBitmapOptions.inPurgeable = true;

				decodeFile(file);
			}

		}
		catch (Exception e) {
			TMLog.e(getClass(), "loadImageFromSD", e);
		}

	}

	/**
	 * Decodes with the shared options; during the bounds pass it returns null and only fills
	 * outWidth and outHeight.
	 */
	private Bitmap decodeFile(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, mBitmapOptions);
		} finally {
			in.close();
		}
	}
}
