/*
 * Shows one publication page as an image, loading it off the UI thread. render takes one of two
 * paths based on the page's full path. A path ending in .pdf goes to a background task that reads
 * the PDF bytes and draws the page into a bitmap; magazine apps read from bundled assets and
 * others from the file FileLocator resolves. Any other path becomes a URI that Universal Image
 * Loader displays. On success both paths set imageLoaded and notify the listener, so a later
 * render only re-notifies; reset clears the image and flag and cancels that path's task so the
 * next render loads again.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PageImageView extends ImageView {

    /**
     * Self-reference used by the anonymous task and listener classes to reach this view; assigned
     * once in the constructor.
     */
    private ImageView mImageView;
    private Page page;
    /**
     * Set only on a successful load by either path; while true, render does no loading work, and
     * reset clears it.
     */
    private boolean imageLoaded;

    /**
     * Task of the non-PDF path, which only resolves the image URI in the background; kept so reset
     * can cancel it.
     */
    private AsyncTask<Void, Void, String> asyncTask;
    /**
     * Task of the PDF path, which rasterises the page into a bitmap; kept so reset can cancel it.
     */
    private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;

    /**
     * Called on the UI thread once the page image is on screen, or straight away when render finds
     * it already loaded.
     */
    public interface ArticleLoadingListener {
        void articleLoaded();
    }

    public PageImageView(Context context, Page page) {
        super(context);
        this.page = page;

        // LAYER_TYPE_NONE draws this view without an offscreen layer.
        this.setLayerType(View.LAYER_TYPE_NONE, null);

        mImageView = this;
    }

    // to load an image into the imageView
    public void render(final ArticleLoadingListener articleLoadingListener) {

        TMLog.ed(getClass(), "render");

        // When already loaded, nothing is fetched again; only the listener is notified, in the
        // else branch at the end.
        if (!isImageLoaded()) {
            // The .pdf suffix decides between rendering with PDFDocument and handing a URI to the
            // image loader; reset repeats this test to pick which task to cancel.
            if (page.getFull().endsWith(".pdf")) {
                asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // A null bitmap comes from a caught exception, an asset with no available
                        // bytes, or a file that does not exist. In that case imageLoaded stays
                        // false and the listener is not called, so a later render tries again.
                        if (bitmap != null) {
                            mImageView.setImageBitmap(bitmap);
                            imageLoaded = true;
                            if (articleLoadingListener != null)
                                articleLoadingListener.articleLoaded();
                        }
                    }

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        String pageFull = page.getFull();
                        // Page numbers are 1-based strings, so "3" becomes index 2; this parse
                        // runs before the try block below.
                        int pageNumber = Integer.parseInt(page.getNumber()) - 1; // first page is 0
                        // Bitmap size is the page size times the global scale, truncated to int;
                        // e.g. a 768 x 1024 page at scale 1.5 gives 1152 x 1536.
                        int width = (int) (page.getWidth() * ReaderApplication.scale);
                        int height = (int) (page.getHeight() * ReaderApplication.scale);
                        // The path is resolved for every PDF page, while only the non-magazine
                        // branch below reads it.
                        File imageFile = FileLocator.getPathForUrl(pageFull, ReaderApplication.readeractivity, pageNumber, width, height, false);

                        Bitmap uiBitmap = null;

                        try {
                            // Magazine apps take the PDF from the app's assets under the magazine/
                            // folder.
                            if (ReaderApplication.appType == Publication.Type.magazine) {
                                String assetsPath = new String("magazine/" + pageFull);
                                InputStream mInputStream = ReaderApplication.readeractivity.getResources().getAssets().open(assetsPath);

                                // The buffer is sized from available(); a size of 0 skips
                                // rendering and leaves the bitmap null.
                                int size = mInputStream.available();
                                if (size > 0) {
                                    byte[] bytes = new byte[size];
                                    mInputStream.read(bytes);
                                    mInputStream.close();

                                    TMLog.i(PageImageView.class, "Rendering PDF file: <assets>/" + assetsPath);

                                    uiBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    PDFDocument mPdfDocument = new PDFDocument(bytes, size, "");
                                    // Draws page pageNumber across the whole bitmap, from (0,0) to
                                    // its full width and height.
                                    mPdfDocument.drawPage(pageNumber, uiBitmap, uiBitmap.getWidth(), uiBitmap.getHeight(), 0, 0, uiBitmap.getWidth(), uiBitmap.getHeight(), 255.0);

                                    // The native document is released once the page has been drawn
                                    // into the bitmap.
                                    if (!mPdfDocument.wasReleased()) {
                                        TMLog.i(PageImageView.class, "Releasing PDF file: <assets>/" + assetsPath);
                                        mPdfDocument.release();
                                    }
                                }
                            } else if (imageFile.exists()) {
                                byte[] bytes = FileUtils.readFileToByteArray(imageFile);

                                String pdfPath = imageFile.toString();
                                TMLog.i(PageImageView.class, "Rendering PDF file: " + pdfPath);

                                uiBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                PDFDocument mPdfDocument = new PDFDocument(bytes, bytes.length, "");
                                mPdfDocument.drawPage(pageNumber, uiBitmap, uiBitmap.getWidth(), uiBitmap.getHeight(), 0, 0, uiBitmap.getWidth(), uiBitmap.getHeight(), 255.0);

                                if (!mPdfDocument.wasReleased()) {
                                    pdfPath = imageFile.toString();
                                    TMLog.i(PageImageView.class, "Releasing PDF file: " + pdfPath);
                                    mPdfDocument.release();
                                }
                            }
                        } catch (Exception e) {
                            TMLog.e(PageImageView.class, "Failed to read: <assets>/" + pageFull, e);
                            uiBitmap = null;
                        }


                        return uiBitmap;
                    }
                }.execute();
            } else {

                // For non-PDF pages the background step only builds the URI; decoding and display
                // run inside the image loader.
                asyncTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected void onPostExecute(String uri) {
                        // A null URI means the page number could not be parsed; the view stays
                        // empty and unloaded.
                        if (uri == null)
                            return;

                        try {

                            // cancel/clear ongoing opertations
                            ImageLoader.getInstance().cancelDisplayTask(mImageView);

                            // Started from onPostExecute, so on the UI thread; only the completion
                            // callback below marks the page loaded.
                            ImageLoader.getInstance().displayImage(uri, mImageView, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    TMLog.e(getClass(), "Failed to load: " + s + " (" + failReason.toString() + ")", failReason.getCause());
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    imageLoaded = true;

                                    // Drops any background drawable once the real image is shown.
                                    setBackgroundResource(0);

                                    if (articleLoadingListener != null)
                                        articleLoadingListener.articleLoaded();
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        } catch (Exception e) {
                            TMLog.ed(getClass(), "something wrong when rendering the image");
                        }

                    }

                    @Override
                    protected String doInBackground(Void... voids) {
                        if (ReaderApplication.appType == Publication.Type.magazine && !page.getFull().endsWith(".pdf"))
                            return "assets://magazine/" + page.getFull();
                        else {
                            try {
                                // Other apps get a file URI for the path FileLocator resolves,
                                // with the same 0-based index and scaled size as the PDF path;
                                // e.g. number "1" and a 600 x 800 page at scale 2 request index 0
                                // at 1200 x 1600.
                                return "file:///" + FileLocator.getPathForUrl(page.getFull(), ReaderApplication.readeractivity,
                                        Integer.parseInt(page.getNumber()) - 1, (int) (page.getWidth() * ReaderApplication.scale),
                                        (int) (page.getHeight() * ReaderApplication.scale), false).toString(); // Page number is decremented to have page numbering starting from 0
                            } catch (NumberFormatException e) {
                                TMLog.e(getClass(), "Invalid page number: " + page.getNumber(), e);
                                return null;
                            }
                        }
                    }

                }.execute();
            }
        } else {
            if (articleLoadingListener != null)
                articleLoadingListener.articleLoaded();
        }
    }

    public Page getPage() {
        return page;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    /**
     * Returns the view to its unloaded state so a later render loads from scratch.
     */
    public void reset() {

        TMLog.ed(getClass(), "reset");

        imageLoaded = false;
        this.setImageBitmap(null);

        // Only the task of the page's own path can have been created, so only that one is
        // cancelled.
        if (page.getFull().endsWith(".pdf")) {
            if (asyncBitmapTask != null) {
                asyncBitmapTask.cancel(true);
                asyncBitmapTask = null;
            }
        } else {
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
            }
            ImageLoader.getInstance().cancelDisplayTask(this);
            // Clears the shared loader's entire memory cache, not only this page's image, which
            // affects every view that uses ImageLoader.
            ImageLoader.getInstance().clearMemoryCache();
        }

    }
}
