/*
 * Renders one PDF page into a bitmap off the UI thread, shows it in an ImageView, and then passes
 * its type string to a MultistateViewFlipper. doInBackground reads the PDF bytes from one of two
 * places. When the application type is magazine, it reads them from the assets under magazine/.
 * Otherwise it reads the file FileLocator returns. It draws the requested page with an opaque or
 * transparent background and releases the document. onPostExecute notifies the flipper only when a
 * bitmap exists and the view is still reachable. An empty name, a missing file or an empty asset
 * yields null, and the flipper then hears nothing.
 */
package com.allalin.androidreader.bitmap;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

public class DrawableLoadPdfToImageMultistateWorkerTask extends AsyncTask<String, Void, Bitmap>
{
	/**
	 * The weak reference keeps a pending render from holding a discarded view, and a collected
	 * view simply skips the update.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private int pageNumber;
	private String file = "";
	private double width;
	private double height;
	private boolean transparency;
	private MultistateViewFlipper ms;
	private String type; 

	public DrawableLoadPdfToImageMultistateWorkerTask(ImageView tempImageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper multistate, String type)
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
	protected Bitmap doInBackground(String... params)
	{
		Bitmap mBitmap = null;
		// Only the first argument is used, and it must be non-null because equals is called on it.
		file = params[0];
		if (!file.equals(""))
		{
			// Background value passed to drawPage: 0 for transparent, 255 for opaque
			double transparentColor = 255.0;
			if(transparency)
			{
				transparentColor = 0.0;
			}
			try
			{
				// This lookup sits inside the try, so an exception from it is logged and yields a
				// null bitmap. The int casts truncate, so a width of 600.5 becomes 600.
				File previewFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);
				if (ReaderApplication.appType == Publication.Type.magazine)
				{
					// A file named page.pdf opens as magazine/page.pdf in the assets.
					String fileName = new String("magazine/" + file);
					Resources myResources = ReaderApplication.readeractivity.getResources();
					AssetManager am = myResources.getAssets();
					InputStream is = am.open(fileName);
					// available() is used as the whole asset length. A zero length skips
					// rendering, so nothing is shown and the flipper is not notified.
					int fileSize = is.available();
					if (fileSize > 0)
					{
						byte[] buffer = new byte[fileSize];
						is.read(buffer);
						is.close();
						TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Rendering PDF file: <assets>/" + fileName);
						// At 600 by 800, ARGB_8888 takes 1,920,000 bytes. If drawPage throws after
						// this, the blank bitmap is still returned, shown and reported to the
						// flipper.
						mBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
						PDFDocument mDocument = new PDFDocument(buffer, fileSize, "");
						mDocument.drawPage(pageNumber, mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), 0, 0, mBitmap.getWidth(),
								mBitmap.getHeight(), transparentColor);
						if (mDocument.wasReleased() == false)
						{
							TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Releasing PDF file: <assets>/" + fileName);
							mDocument.release();
						}
					}
				}
				else
				{
					// A missing file leaves mBitmap null, so the view keeps its old image.
					if (previewFile.exists())
					{
						byte[] data = FileUtils.readFileToByteArray(previewFile);
						String pdffile = previewFile.toString();
						TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Rendering PDF file: "+pdffile);
						mBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
						PDFDocument mDocument = new PDFDocument(data, data.length, "");
						mDocument.drawPage(pageNumber, mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), 0, 0, mBitmap.getWidth(),
								mBitmap.getHeight(), transparentColor);

						//Release PDF file
						if (mDocument.wasReleased() == false)
						{
							pdffile = previewFile.toString();
							TMLog.i(DrawableLoadPdfToImageMultistateWorkerTask.class, "Releasing PDF file: "+pdffile);
							mDocument.release();
						}
					}
				}
			}
			catch(Exception e)
			{
				// Failures from either branch are logged here, and the method returns whatever
				// mBitmap held at that point.
				TMLog.e(DrawableLoadPdfToImageMultistateWorkerTask.class, "Failed to read: <assets>/" + file, e);
			}
		}
		return mBitmap;
	}
	
	 protected void onPostExecute(Bitmap bitmap)
	 {
		 if (imageViewReference != null && bitmap != null)
			{
				final ImageView tempImageView = imageViewReference.get();
				if (tempImageView != null)
				{
					tempImageView.setImageBitmap(bitmap);
					// The flipper is called only after the bitmap is set, so it sees the state as
					// loaded; ms must be non-null.
					ms.postExecute(type);
				}
			}
	 }
}
