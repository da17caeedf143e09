/*
 * Renders one PDF page into a bitmap of a set size off the UI thread and shows it in an ImageView.
 * doInBackground takes a file name and reads the PDF bytes from one of two places. When the
 * application type is magazine, it reads them from the app assets under magazine/. Otherwise it
 * reads the file that FileLocator maps the name to. It then draws the page with an opaque or
 * transparent background and releases the document. onPostExecute sets the bitmap on the UI thread
 * if the view still exists. An empty name, a missing file or an empty asset leaves the result
 * null.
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
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

public class DrawableLoadImageFromPdfWorkerTask extends AsyncTask<String, Void, Bitmap>
{
	private final WeakReference<ImageView> imageViewReference;
	private int pageNumber;
	private String file = "";
	private double width;
	private double height;
	private boolean transparency;

	public DrawableLoadImageFromPdfWorkerTask(ImageView tempImageView, int pageNumber, double width, double height, boolean transparency)
	{
		// The weak reference lets the view be collected while rendering runs, and onPostExecute
		// then skips the update.
		imageViewReference = new WeakReference<ImageView>(tempImageView);
		this.pageNumber = pageNumber;
		this.width = width;
		this.height = height;
		this.transparency = transparency;
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		Bitmap mBitmap = null;
		// Only the first argument is used as the PDF name, and it must be non-null because equals
		// is called on it.
		file = params[0];
		if (!file.equals(""))
		{
			// Width and height are truncated by the int cast, so 300.9 becomes 300 pixels.
			File previewFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);
			// Background value passed to drawPage: 0 for transparent, 255 for opaque
			double transparentColor = 255.0;
			if(transparency)
			{
				transparentColor = 0.0;
			}
			try
			{
				if (ReaderApplication.appType == Publication.Type.magazine)
				{
					// For a file named issue.pdf, this opens magazine/issue.pdf from the assets.
					String fileName=new String("magazine/"+file);
					Resources myResources = ReaderApplication.readeractivity.getResources();
					AssetManager am = myResources.getAssets();
					InputStream is = am.open(fileName);
					// available() is taken as the whole asset length, and a zero length skips
					// rendering, so the result stays null.
					int fileSize = is.available();
					if (fileSize > 0)
					{
						byte[] buffer= new byte[fileSize];
						is.read(buffer);
						is.close();
						TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Rendering PDF file: <assets>/" + fileName);
						// If drawPage throws after this, the catch logs the error and this blank
						// bitmap is still returned and shown.
						mBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
						PDFDocument mDocument = new PDFDocument(buffer, fileSize, "");
						mDocument.drawPage(pageNumber, mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), 0, 0, mBitmap.getWidth(),
								mBitmap.getHeight(), transparentColor);
						if (mDocument.wasReleased() == false)
						{
							TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Releasing PDF file: <assets>/" + fileName);
							mDocument.release();
						}
					}
				}
				else
				{
					// A missing file yields no bitmap, so the view keeps whatever image it already
					// had.
					if (previewFile.exists())
					{
						byte[] data = FileUtils.readFileToByteArray(previewFile);
						
						String pdffile = previewFile.toString();
						TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Rendering PDF file: "+pdffile);
						mBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
						PDFDocument mDocument = new PDFDocument(data, data.length, "");
						mDocument.drawPage(pageNumber, mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), 0, 0, mBitmap.getWidth(),
								mBitmap.getHeight(), transparentColor);

						//Release PDF file
						if (mDocument.wasReleased() == false)
						{
							pdffile = previewFile.toString();
							TMLog.i(DrawableLoadImageFromPdfWorkerTask.class, "Releasing PDF file: " + pdffile);
							mDocument.release();
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any failure in either branch is logged here, and the method returns whatever
				// mBitmap held at that point.
				TMLog.e(DrawableLoadImageFromPdfWorkerTask.class, "Failed to read: <assets>/" + file, e);
			}
		}
		return mBitmap;
	}
	
	 protected void onPostExecute(Bitmap bitmap){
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
