/*
 * Shows one long, scrollable page as a stack of three layers: a thumbnail, a column of lazily
 * decoded background slices, and an interactive overlay. render() loads the page source off the UI
 * thread, either raw PDF bytes or a BitmapRegionDecoder over an image. It then cuts the scaled
 * page height into slices of two thirds of the screen height and decodes the first three, plus any
 * shorter strip left below the last full slice. onScrollChanged keeps a moving window of slice
 * positions and Y thresholds. Each time the scroll crosses a threshold it queues the next slice
 * above or below. cleanup() cancels pending work, frees bitmaps and resets the window so render()
 * can run again.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.bitmap.BitmapDecoderWorkerTask;
import com.allalin.androidreader.bitmap.BitmapPdfWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.DeviceUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A ScrollView that holds one RelativeLayout as tall as the scaled page, with the thumbnail,
 * background slices and interactive content stacked at the same size, so the slices paint over the
 * thumbnail as they arrive.
 */
public class LongpageScrollview extends ScrollView {

    TwixlReaderAndroidActivity mActivity;
    private LongpageBackgroundContainer backgroundContainer;
    /**
     * Tagged "longpage" in the constructor and public, so callers can reach the overlay directly.
     */
    public LongpageInteractiveContainer interactiveContainer;

    private ImageView thumbImageView;

    /**
     * images and imagesRendered are parallel lists indexed by slice number from the top; a true
     * flag means a worker task was already queued for that slice, so it is never decoded twice.
     */
    private List<ImageView> images = new ArrayList<ImageView>();
    private List<Boolean> imagesRendered = new ArrayList<Boolean>();
    /**
     * Every task started is kept here so cleanup() can cancel it; the lists only grow until
     * cleanup() clears them.
     */
    private List<BitmapPdfWorkerTask> taskspdf = new ArrayList<BitmapPdfWorkerTask>();
    private List<BitmapDecoderWorkerTask> tasks = new ArrayList<BitmapDecoderWorkerTask>();
    /**
     * View for the remainder strip below the last full slice; it is not part of images, so the
     * scroll window never touches it.
     */
    private ImageView imageviewlatest;

    /**
     * lowImage and highImage rotate through 1, 2 and 3 as the window moves, and onScrollChanged
     * picks its branch by their value; on a step down highImage takes the old lowImage and
     * lowImage moves on by one, wrapping 3 to 1.
     */
    private int lowImage = 1;
    private int highImage = 1;
    private int maxImagePosition;
    /**
     * One-based numbers of the first and last slice in the window, so slice index
     * highImagePosition is the next one below and lowImagePosition - 2 is the next one above.
     */
    private int lowImagePosition = 1;
    private int highImagePosition = 1;
    /**
     * Scroll offsets that trigger the next step: scrolling up past lowImageY or down past
     * highImageY moves the window one slice and both thresholds by SPLIT_HEIGHT.
     */
    private int lowImageY;
    private int highImageY;
    /**
     * Set to the number of full slices in onPostExecute, then raised by one when a remainder strip
     * is added; maxImagePosition keeps the count without the strip.
     */
    private int totalItems;
    /**
     * Slice height in view pixels, two thirds of the screen height; a 1920 pixel high screen gives
     * 1280.
     */
    private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);
    /**
     * Source rows per slice, SPLIT_HEIGHT mapped from view pixels to image pixels; only the region
     * decoder path uses it.
     */
    private int IMAGE_SPLIT_HEIGHT;
    /**
     * Heights of the remainder strip in view pixels and in source rows.
     */
    private double latestVerticalHeight;
    private double latestVerticalImageHeight;
    private boolean pdfBased = false;
    /**
     * Passed unchanged to each PDF worker task.
     */
    private double opacity = 255;

    private Page longpage;


    /**
     * Whole PDF file bytes, read once in the background and handed to every PDF slice task.
     */
    private byte[] data;
    /**
     * Size of page 0 of the PDF, used as the source image size.
     */
    private PointF pt;
    /**
     * Shared by every image slice task; created in the background, recycled in cleanup() or
     * onCancelled.
     */
    private BitmapRegionDecoder bitmapDecoder;
    private BitmapFactory.Options bitmapOptions;

    /**
     * Set by scrollToTop and scrollToBottom so that slices passed on the way to the end are not
     * decoded; onScrollChanged clears them near the end.
     */
    private boolean scrollingToTop = false;
    private boolean scrollingToBottom = false;

    /**
     * Returned from onInterceptTouchEvent; while false, touches go to the child views instead of
     * being taken by this ScrollView.
     */
    public boolean scrollable = false;


    /**
     * Scaled page size in view pixels, set in onPostExecute and reused by the scroll handler for
     * PDF tasks.
     */
    private int pageWidth;
    private int pageHeight;

    /**
     * Source image size in pixels: the PDF page size or the decoder's bitmap size, 0 when either
     * is missing.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Set at the start of render() and cleared only at the end of cleanup(), so render() runs once
     * per cleanup cycle.
     */
    private boolean isRendered = false;
    private AsyncTask<Void, Void, String> asyncBitmapTask;

    /**
     * Screen insets rounded from ReaderApplication, applied as margins on every side of this view.
     */
    private int offsetX;
    private int offsetY;


    /**
     * Returning true takes the whole gesture away from the children and sends it to this view, so
     * the scrollable flag decides who gets touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable;
    }

    /**
     * Builds the view tree and tap handling only; no image is loaded until render() is called.
     */
    public LongpageScrollview(Context context, final Page longpage) {
        super(context);
        this.longpage = longpage;

        // The file name alone decides between the PDF and the region decoder paths for the rest of
        // this view's life.
        if (this.longpage.getFull().endsWith(".pdf")) {
            pdfBased = true;
        }

        // The context must be a TwixlReaderAndroidActivity, or this cast throws
        // ClassCastException.
        mActivity = (TwixlReaderAndroidActivity) context;

        thumbImageView = new ImageView(context);
        backgroundContainer = new LongpageBackgroundContainer(mActivity);

        interactiveContainer = new LongpageInteractiveContainer(mActivity, longpage);
        interactiveContainer.setTag("longpage");

        RelativeLayout containerb = new RelativeLayout(context);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);


        // These are rounded once here; the tap handler below reads the unrounded ReaderApplication
        // values.
        this.offsetX = (int) Math.round(ReaderApplication.offsetX);
        this.offsetY = (int) Math.round(ReaderApplication.offsetY);


        /** set layout parameters for the main scrollview. **/
        RelativeLayout.LayoutParams scrollviewLayoutParameters = new RelativeLayout.LayoutParams(ReaderApplication.width - this.offsetX * 2, ReaderApplication.height - this.offsetY * 2);
        // The view is the screen size minus the inset on each side, so it fits inside the inset
        // margins.
        scrollviewLayoutParameters.setMargins(this.offsetX, this.offsetY, this.offsetX, this.offsetY);
        this.setLayoutParams(scrollviewLayoutParameters);

        // The content width leaves out both insets, while its height is the full page height times
        // the reader scale, which is what makes the view scroll.
        RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(ReaderApplication.width - this.offsetX * 2, (int) Math.round(this.longpage.getHeight() * ReaderApplication.scale));
        containerb.setLayoutParams(layoutParameters);


        // Added in this order, so the interactive layer is drawn on top and the thumbnail at the
        // bottom.
        containerb.addView(thumbImageView, layoutParameters);
        containerb.addView(backgroundContainer, layoutParameters);
        containerb.addView(interactiveContainer, layoutParameters);


        // Add the containerb to the scrollview.
        addView(containerb, layoutParameters);


        // Set the background color from the reader properties.
        setBackgroundColor(Util.getColorFromStringWithOpacity(mActivity.properties.getScrollerBackground(), 1));


        // Reports single taps to the activity; the detector waits to confirm a tap is not part of
        // a double tap.
        class GestureListener extends GestureDetector.SimpleOnGestureListener {


            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");

                double x = e.getX();
                double y = e.getY();
                // Converts the view-relative point to page-and-screen coordinates: a tap at y 100
                // with scrollY 2000 and offsetY 40 is reported at y 2140.
                x = x + ReaderApplication.offsetX;
                y = y + getScrollY() + ReaderApplication.offsetY;

                mActivity.tapCheck(x, y);
                return super.onSingleTapConfirmed(e);
            }
        }

        final GestureDetector gDetector = new GestureDetector(mActivity, new GestureListener());
        // When the detector returns true, OnTouchListener rules skip this ScrollView's own
        // onTouchEvent for that event.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Shows the thumbnail at once, then opens the page source in an AsyncTask whose onPostExecute
     * sets up the slices and sizes; the interactive overlay is rendered right away, before any
     * slice has decoded.
     */
    public void render() {
        if (!isRendered) {
            isRendered = true;


            // Load the thumbnail.
            File imageLocation = FileLocator.getPathForUrl(longpage.getFull().replace("_full.pdf", "_thumb1.jpg"), ReaderApplication.readeractivity, 1,1,1, false);
            // The path swaps the "_full.pdf" suffix for "_thumb1.jpg"; a name without that suffix
            // is left unchanged.
            if (imageLocation.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // A sample size of 2 halves each dimension and so quarters the pixel count,
                // keeping the bitmap under the GPU texture limit once the scaled page exceeds it
                // on either side.
                final int maxSize = DeviceUtil.getMaxTextureSize();
                if (((longpage.getHeight() * ReaderApplication.scale) > maxSize) || ((longpage.getWidth() * ReaderApplication.scale) > maxSize)) {
                    options.inSampleSize = 2;
                } // Else use the default.

                Bitmap bitmap = BitmapFactory.decodeFile(imageLocation.getAbsolutePath(), options);
                thumbImageView.setImageBitmap(bitmap);

            }


            // doInBackground fills data and pt, or bitmapDecoder; onPostExecute reads them back on
            // the UI thread.
            asyncBitmapTask = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    final String filename = longpage.getFull();
                    // getNumber() must parse as an integer, and the zero-based page index it gives
                    // only feeds the path lookup.
                    final int pagenumber = Integer.parseInt(longpage.getNumber()) - 1;
                    final int w = (int) (longpage.getWidth() * ReaderApplication.scale);
                    final int h = (int) (longpage.getHeight() * ReaderApplication.scale);
                    File file = FileLocator.getPathForUrl(filename, ReaderApplication.readeractivity, pagenumber, w, h, false);


                    // Any failure, including a missing asset, is logged and returns "NOK";
                    // onPostExecute runs either way and falls back to zero sizes when pt or
                    // bitmapDecoder is null.
                    try {

                        // PDF.
                        if (pdfBased) {

                            // magazine:
                            if (ReaderApplication.appType == Publication.Type.magazine) {
                                String assetFileLocation = new String("magazine/" + filename);

                                // Parse the file from the assets.
                                InputStream inputStream = ReaderApplication.readeractivity.getResources().getAssets().open(assetFileLocation);
                                // The buffer is sized from available(); a size of 0 skips the read
                                // and leaves data and pt unchanged.
                                int size = inputStream.available();
                                if (size > 0) {
                                    data = new byte[size];
                                    // A single read() call fills the buffer, and its return count
                                    // is not checked.
                                    inputStream.read(data);
                                    inputStream.close();

                                    TMLog.i(LongpageScrollview.class, "Rendering PDF file: <assets>/" + assetFileLocation);
                                    // The document is opened only to read the size of page 0 and
                                    // is then released; the slice tasks work from the raw bytes in
                                    // data.
                                    PDFDocument pdfdoc = new PDFDocument(data, data.length, "");
                                    pt = pdfdoc.getPageSize(0);
                                    if (!pdfdoc.wasReleased()) {
                                        TMLog.i(LongpageScrollview.class, "Releasing PDF file:");
                                        pdfdoc.release();
                                    }
                                }
                            }

                            // Edition:
                            else {

                                // File exists?
                                if (file.exists()) {

                                    // Parse the file from storage.
                                    data = FileUtils.readFileToByteArray(file);
                                    String filePath = file.toString();
                                    TMLog.i(LongpageScrollview.class, "Rendering PDF file: " + filePath);
                                    // As in the asset branch: size from page 0, then release; a
                                    // missing file leaves data and pt unchanged.
                                    PDFDocument pdfdoc = new PDFDocument(data, data.length, "");
                                    pt = pdfdoc.getPageSize(0);
                                    if (!pdfdoc.wasReleased()) {
                                        TMLog.i(LongpageScrollview.class, "Releasing PDF file");
                                        pdfdoc.release();
                                    }
                                }
                            }
                        }

                        // Other images:
                        else {

                            // magazine:
                            if (ReaderApplication.appType == Publication.Type.magazine) {
                                final AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
                                // The second argument makes the decoder shareable, since several
                                // slice tasks use the one instance.
                                bitmapDecoder = BitmapRegionDecoder.newInstance(assetManager.open("magazine/" + longpage.getFull()), true);
                            }

                            // Edition:
                            else {
                                // The same lookup as above, with the zero-based page index and the
                                // scaled size.
                                String filePath = FileLocator.getPathForUrl(longpage.getFull(), ReaderApplication.readeractivity, Integer.parseInt(longpage.getNumber()) - 1, (int) (longpage.getWidth() * ReaderApplication.scale), (int) (longpage.getHeight() * ReaderApplication.scale), false).toString();
                                bitmapDecoder = BitmapRegionDecoder.newInstance(filePath, true);
                            }
                        }
                    } catch (Exception e) {
                        TMLog.e(LongpageScrollview.class, "Failed to read: <assets>/" + filename, e);
                        return "NOK";
                    }
                    // Reached after the PDF branches even when no file or bytes were found, since
                    // those cases throw nothing.
                    return "OK";
                }


                // A task cancelled before it finishes gets onCancelled in place of onPostExecute,
                // so the decoder it opened would otherwise not be recycled here.
                @Override
                protected void onCancelled(String result) {
                    // A later render's task may already hold a new decoder in the field.
                    if (bitmapDecoder != null && asyncBitmapTask == this) {
                        bitmapDecoder.recycle();
                    }
                }


                @Override
                protected void onPostExecute(String result) {
                    // Scale the page to view pixels and store it in pageWidth and pageHeight for
                    // the scroll handler.
                    final int viewWidth = pageWidth = (int) (longpage.getWidth() * ReaderApplication.scale);
                    final int viewHeigth = pageHeight = (int) (longpage.getHeight() * ReaderApplication.scale);

                    final Integer ZERO = Integer.valueOf(0);


                    if (pdfBased) {
                        imageWidth = (int) (pt == null ? 0 : pt.x);
                        imageHeight = (int) (pt == null ? 0 : pt.y);
                    } else {
                        imageWidth = bitmapDecoder == null ? 0 : bitmapDecoder.getWidth();
                        imageHeight = bitmapDecoder == null ? 0 : bitmapDecoder.getHeight();
                    }

                    // Maps one slice from view rows to source rows; viewHeigth must be nonzero
                    // here. A 3000 pixel page view over a 6000 pixel image with SPLIT_HEIGHT 800
                    // gives 6000 * 800 / 3000 = 1600.
                    IMAGE_SPLIT_HEIGHT = (imageHeight * SPLIT_HEIGHT) / viewHeigth;
                    bitmapOptions = new BitmapFactory.Options();
                    // Integer division counts only full slices: 3000 / 800 = 3, with the 600
                    // pixels left over handled as a remainder strip below.
                    totalItems = (viewHeigth / SPLIT_HEIGHT);

                    // Each slice is stretched by FIT_XY into a box SPLIT_HEIGHT tall placed at its
                    // own top margin, so slices can fill in any order without moving each other.
                    for (int i = 0; i < totalItems; i++) {
                        ImageView image = new ImageView(mActivity);
                        image.setLayerType(View.LAYER_TYPE_NONE, null);
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(viewWidth, SPLIT_HEIGHT);
                        layoutParam.setMargins(0, SPLIT_HEIGHT * i, 0, 0);
                        image.setLayoutParams(layoutParam);
                        backgroundContainer.addView(image);
                        images.add(image);
                        imagesRendered.add(false);
                    }



                    // Leftover heights: 3000 % 800 = 600 view pixels and 6000 % 1600 = 1200 source
                    // rows, one strip the same share of page and image.
                    latestVerticalHeight = viewHeigth % SPLIT_HEIGHT;
                    // Guards the modulo: a zero IMAGE_SPLIT_HEIGHT, as for a PDF with no size,
                    // would throw ArithmeticException.
                    if (IMAGE_SPLIT_HEIGHT > 0) {
                        latestVerticalImageHeight = imageHeight % IMAGE_SPLIT_HEIGHT;
                    } else {
                        latestVerticalImageHeight = 0;
                    }

                    // Captured before any remainder strip raises totalItems, so the scroll window
                    // never reaches the strip.
                    maxImagePosition = totalItems;

                    // The window starts at the top: scrolling down past one slice height loads
                    // slice index 3.
                    lowImageY = 0;
                    highImageY = SPLIT_HEIGHT;


                    // The first three slices are queued at once and flagged; PDF tasks get the
                    // full page size plus the slice's x, y, width and height in view pixels,
                    // decoder tasks get left, top, right and bottom in source pixels.
                    if (totalItems > 0) {
                        imagesRendered.set(0, true);

                        if (pdfBased) {
                            BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(0), data, opacity);
                            task.execute(new Integer[]{viewWidth, viewHeigth, ZERO, ZERO, viewWidth, SPLIT_HEIGHT});
                            taskspdf.add(task);
                        } else {
                            BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(0), bitmapDecoder, bitmapOptions);
                            // Rows 0 to IMAGE_SPLIT_HEIGHT - 1 of the full image width; with the
                            // numbers above, rows 0 to 1599.
                            task.execute(new Integer[]{ZERO, ZERO, imageWidth - 1, IMAGE_SPLIT_HEIGHT - 1});
                            tasks.add(task);

                        }
                    }


                    // highImage and highImagePosition end equal to the number of slices queued, at
                    // most 3; with one slice both stay 1.
                    if (totalItems > 1) {
                        imagesRendered.set(1, true);

                        if (pdfBased) {
                            final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(1), data, opacity);
                            task.execute(new Integer[]{viewWidth, viewHeigth, ZERO, SPLIT_HEIGHT, viewWidth, SPLIT_HEIGHT});
                            taskspdf.add(task);
                        } else {
                            final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(1), bitmapDecoder, bitmapOptions);
                            task.execute(new Integer[]{ZERO, IMAGE_SPLIT_HEIGHT, imageWidth - 1, IMAGE_SPLIT_HEIGHT * 2 - 1});
                            tasks.add(task);
                        }
                        highImage = 2;
                        highImagePosition = 2;

                    }
                    if (totalItems > 2) {
                        imagesRendered.set(2, true);

                        if (pdfBased) {
                            final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(2), data, opacity);
                            task.execute(new Integer[]{viewWidth, viewHeigth, ZERO, SPLIT_HEIGHT * 2, viewWidth, SPLIT_HEIGHT});
                            taskspdf.add(task);
                        } else {
                            final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(2), bitmapDecoder, bitmapOptions);
                            task.execute(new Integer[]{ZERO, IMAGE_SPLIT_HEIGHT * 2, imageWidth - 1, IMAGE_SPLIT_HEIGHT * 3 - 1});
                            tasks.add(task);
                        }
                        highImage = 3;
                        highImagePosition = 3;
                    }

                    // The strip gets its own view below the last full slice and is always decoded
                    // at once, as the scroll window stops at maxImagePosition.
                    if (latestVerticalHeight > 0) {
                        // Remaining strip below the last full slice.
                        imageviewlatest = new ImageView(mActivity);
                        if (pdfBased) {
                            final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageviewlatest, data, opacity);
                            task.execute(new Integer[]{viewWidth, viewHeigth, ZERO, (totalItems * SPLIT_HEIGHT), viewWidth, (int) latestVerticalHeight});
                            taskspdf.add(task);
                        } else {
                            final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageviewlatest, bitmapDecoder, bitmapOptions);
                            // Source rows start after the full slices, 3 * 1600 = 4800, and span
                            // the leftover 1200 rows, ending at 5999.
                            task.execute(new Integer[]{ZERO, (totalItems * IMAGE_SPLIT_HEIGHT), imageWidth - 1, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight) - 1});
                            tasks.add(task);
                        }
                        imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(viewWidth, (int) latestVerticalHeight);
                        layoutParam2.setMargins(0, totalItems * SPLIT_HEIGHT, 0, 0);
                        imageviewlatest.setLayoutParams(layoutParam2);
                        backgroundContainer.addView(imageviewlatest);
                        // From here totalItems counts the strip as well.
                        totalItems++;
                    }

                }

            }.execute(new Void[0]);

            // Runs immediately, without waiting for the background task.
            interactiveContainer.render();
        }
    }


    /**
     * Autoplay is handled entirely by the interactive overlay.
     */
    public void runAutoPlay(boolean autoPlay) {
        interactiveContainer.runAutoPlay(autoPlay);
    }


    /**
     * Moves the slice window by at most one slice per call, so a long jump is caught up over the
     * following scroll callbacks; slices already flagged in imagesRendered are skipped.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (!isRendered) {
            // We can't do calculations before we know our page properties (loaded after the render).
            return;
        }

        // A negative delta means the content moved up toward the top; a zero delta falls to the
        // downward branch, where the threshold check stops it.
        if (t - oldt < 0) {

            // Steps up only while a slice remains above the window and the offset is above the low
            // threshold.
            if (lowImagePosition > 1 && t < lowImageY) {

                // The three highImage branches queue the same slice and differ only in how they
                // rotate lowImage and highImage.
                if (highImage == 1) {

                    boolean entered = true;
                    if (scrollingToTop) {
                        // During scrollToTop, slices are not queued while lowImagePosition is over
                        // 4, so only indices 2, 1 and 0 load; skipped slices keep a false flag and
                        // can load on a later pass. The flag clears on the step from position 2.
                        entered = (lowImagePosition > 4) ? false : true;
                        if (lowImagePosition == 2) {
                            scrollingToTop = false;
                        }
                    }


                    if (entered) {

                        // Index lowImagePosition - 2 is the slice just above the window: with
                        // lowImagePosition 3 it loads index 1, rows 1600 to 3199 with the numbers
                        // above.
                        if (!imagesRendered.get(lowImagePosition - 2)) {
                            imagesRendered.set(lowImagePosition - 2, true);
                            ImageView targetImage = images.get(lowImagePosition - 2);
                            if (pdfBased) {
                                BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(targetImage, data, opacity);
                                task.execute(new Integer[]{pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT});
                                taskspdf.add(task);
                            } else {
                                BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(targetImage, bitmapDecoder, bitmapOptions);
                                task.execute(new Integer[]{0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1});
                                tasks.add(task);
                            }
                        }
                    }
                    // The window and both thresholds move one slice up even when no task was
                    // queued.
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;
                }


                else if (highImage == 2) {

                    boolean entered = true;
                    if (scrollingToTop) {
                        entered = (lowImagePosition > 4) ? false : true;
                        if (lowImagePosition == 2) {
                            scrollingToTop = false;
                        }
                    }


                    if (entered) {


                        if (!imagesRendered.get(lowImagePosition - 2)) {
                            imagesRendered.set(lowImagePosition - 2, true);
                            ImageView targetImage = images.get(lowImagePosition - 2);
                            if (pdfBased) {
                                final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(targetImage, data, opacity);
                                task.execute(new Integer[]{pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT});
                                taskspdf.add(task);
                            } else {
                                BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(targetImage, bitmapDecoder, bitmapOptions);
                                task.execute(new Integer[]{0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1});
                                tasks.add(task);
                            }

                        }
                    }
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;
                }


                else if (highImage == 3) {

                    boolean entered = true;
                    if (scrollingToTop) {
                        entered = (lowImagePosition > 4) ? false : true;
                        if (lowImagePosition == 2) {
                            scrollingToTop = false;
                        }
                    }


                    if (entered) {


                        if (!imagesRendered.get(lowImagePosition - 2)) {
                            imagesRendered.set(lowImagePosition - 2, true);
                            ImageView targetImage = images.get(lowImagePosition - 2);
                            if (pdfBased) {
                                final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(targetImage, data, opacity);
                                task.execute(new Integer[]{pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT});
                                taskspdf.add(task);
                            } else {
                                final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(targetImage, bitmapDecoder, bitmapOptions);
                                task.execute(new Integer[]{0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1});
                                tasks.add(task);
                            }
                        }
                    }
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;
                }
            }

        } else {

            // Steps down only while full slices remain below the window and the offset is past the
            // high threshold.
            if ((maxImagePosition > highImagePosition) && t > highImageY) {


                // The three lowImage branches queue the same slice and differ only in how they
                // rotate lowImage and highImage.
                if (lowImage == 1) {

                    boolean entered = true;
                    if (scrollingToBottom) {
                        // During scrollToBottom, slices load only once at most 3 remain below the
                        // window: with maxImagePosition 10, indices 7, 8 and 9 load, and the flag
                        // clears on the step from position 9.
                        entered = ((maxImagePosition - highImagePosition) > 3) ? false : true;
                        if (highImagePosition == maxImagePosition - 1) {
                            scrollingToBottom = false;
                        }
                    }


                    if (entered) {


                        // Index highImagePosition is the slice just below the window: with
                        // highImagePosition 3 it loads index 3, whose PDF region starts at y 2400
                        // with SPLIT_HEIGHT 800.
                        if (!imagesRendered.get(highImagePosition)) {
                            imagesRendered.set(highImagePosition, true);
                            ImageView targetImage = images.get(highImagePosition);
                            if (pdfBased) {
                                final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(targetImage, data, opacity);
                                task.execute(new Integer[]{pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT});
                                taskspdf.add(task);
                            } else {
                                final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(targetImage, bitmapDecoder, bitmapOptions);
                                task.execute(new Integer[]{0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1});
                                tasks.add(task);
                            }
                        }
                    }
                    // The window and both thresholds move one slice down even when no task was
                    // queued.
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY += SPLIT_HEIGHT;
                    highImageY += SPLIT_HEIGHT;
                }


                else if (lowImage == 2) {

                    boolean entered = true;
                    if (scrollingToBottom) {
                        entered = ((maxImagePosition - highImagePosition) > 3) ? false : true;
                        if (highImagePosition == maxImagePosition - 1) {
                            scrollingToBottom = false;
                        }
                    }


                    if (entered) {


                        if (!imagesRendered.get(highImagePosition)) {
                            imagesRendered.set(highImagePosition, true);
                            ImageView targetImage = images.get(highImagePosition);
                            if (pdfBased) {
                                final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(targetImage, data, opacity);
                                task.execute(new Integer[]{pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT});
                                taskspdf.add(task);
                            } else {
                                final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(targetImage, bitmapDecoder, bitmapOptions);
                                task.execute(new Integer[]{0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1});
                                tasks.add(task);
                            }
                        }
                    }
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY += SPLIT_HEIGHT;
                    highImageY += SPLIT_HEIGHT;
                }


                else if (lowImage == 3) {

                    boolean entered = true;
                    if (scrollingToBottom) {
                        entered = ((maxImagePosition - highImagePosition) > 3) ? false : true;
                        if (highImagePosition == maxImagePosition - 1) {
                            scrollingToBottom = false;
                        }
                    }


                    if (entered) {


                        if (!imagesRendered.get(highImagePosition)) {
                            imagesRendered.set(highImagePosition, true);
                            ImageView targetImage = images.get(highImagePosition);
                            if (pdfBased) {
                                final BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(targetImage, data, opacity);
                                task.execute(new Integer[]{pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT});
                                taskspdf.add(task);
                            } else {
                                final BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(targetImage, bitmapDecoder, bitmapOptions);
                                task.execute(new Integer[]{0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1});
                                tasks.add(task);
                            }

                        }
                    }
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition++;
                    highImagePosition++;
                    lowImageY += SPLIT_HEIGHT;
                    highImageY += SPLIT_HEIGHT;
                }
            }
        }

    }


    /**
     * The flag is set before the scroll, so each scroll callback it causes skips loading until the
     * window nears the top.
     */
    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        scrollingToTop = true;
        final ScrollView layout = this;
        // The scroll is posted so it runs on the UI thread after work already queued, such as a
        // pending layout.
        post(new Runnable() {
            @Override
            public void run() {
                layout.fullScroll(ScrollView.FOCUS_UP);
            }

        });
    }


    /**
     * Mirrors scrollToTop, setting scrollingToBottom so the slices passed on the way down are not
     * decoded.
     */
    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        scrollingToBottom = true;
        final ScrollView layout = this;
        post(new Runnable() {
            @Override
            public void run() {
                layout.fullScroll(ScrollView.FOCUS_DOWN);
            }

        });
    }


    /**
     * Does nothing unless render() has run; otherwise it frees bitmaps, cancels every task and
     * resets the window so a later render() starts from the top.
     */
    public void cleanup() {
        TMLog.ed(getClass(), "cleanup");
        if (isRendered) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i) != null) {
                    images.get(i).setImageBitmap(null);
                }
            }
            // cancel(true) may interrupt a running worker; a task that has already finished gets
            // no onCancelled call.
            if (taskspdf.size() > 0) {
                for (int i = 0; i < taskspdf.size(); i++) {
                    taskspdf.get(i).cancel(true);
                }
            }
            if (tasks.size() > 0) {
                for (int i = 0; i < tasks.size(); i++) {
                    tasks.get(i).cancel(true);
                }
            }


            if (null != thumbImageView) {
                thumbImageView.setImageBitmap(null);
            }



            if (null != imageviewlatest) {
                imageviewlatest.setImageBitmap(null);
            }
            // Cancelling the load task lets its onCancelled recycle a decoder that arrives after
            // this point, as long as no newer render has replaced the task.
            if (asyncBitmapTask != null) {
                asyncBitmapTask.cancel(true);
            }
            // The shared decoder is recycled after its slice tasks were cancelled.
            if (bitmapDecoder != null) {
                bitmapDecoder.recycle();
            }

            // The window state is reset so a re-render starts from the top slice. The slice views
            // and the images and imagesRendered lists are cleared, so a later render rebuilds them.
            backgroundContainer.removeAllViews();
            images.clear();
            imagesRendered.clear();
            taskspdf.clear();
            tasks.clear();
            lowImage = 1;
            highImage = 1;
            lowImagePosition = 1;
            highImagePosition = 1;

            // isRendered is cleared last, so render() can start again once everything above is
            // released.
            cleanupInteractiveContent();

            isRendered = false;
        }
    }


    /**
     * Releases only the interactive overlay's content and leaves the background slices untouched.
     */
    public void cleanupInteractiveContent() {
        TMLog.ed(getClass(), "cleanupAutoplay");
        interactiveContainer.cleanup();
    }


    /**
     * Stops overlay autoplay without releasing any content.
     */
    public void stopAutoPlay() {
        TMLog.ed(getClass(), "cleanupAutoplay");
        interactiveContainer.stopAutoPlay();
    }


}
