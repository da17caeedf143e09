package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Properties;

/**
 * Thumbnail view that draws a solid border over the image edges, sized from fixed thumbnail
 * dimensions.
 */
public class UIScrubberImage extends ImageView {

    private int borderWidth;
    private int bitmapWidth;
    private int bitmapHeight;
    private Paint paint = new Paint();

    public UIScrubberImage(Context context) {
        super(context);
        this.init();
    }

    public UIScrubberImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init();
    }

    public UIScrubberImage(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.init();
    }

    private void init() {
        TMLog.ed(getClass(), "init");

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Only sets the stroke. The bitmap size comes from adjustLayoutParams, which must run first or
     * the border is drawn with zero size.
     */
    public void setBorderAndDimension(int borderWidth, int color) {
        TMLog.ed(getClass(), "setBorderAndDimension");

        this.borderWidth = borderWidth;
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    /**
     * Borders are drawn after the image so they sit on top of it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TMLog.ed(getClass(), "onDraw");

        // Top border
        canvas.drawRect(0, 0, bitmapWidth + borderWidth, borderWidth, paint);

        //Left border
        canvas.drawRect(0, borderWidth, borderWidth, borderWidth + bitmapHeight, paint);

        // Bottom border
        canvas.drawRect(0, borderWidth + bitmapHeight, bitmapWidth + borderWidth * 2, bitmapHeight + borderWidth * 2, paint);

        // Right border
        canvas.drawRect(bitmapWidth + borderWidth * 2, 0, bitmapWidth + borderWidth, bitmapHeight + borderWidth, paint);
    }

    public void adjustLayoutParams(Properties properties) {
        TMLog.ed(getClass(), "adjustLayoutParams");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // Twice the larger border width, for one border on each side. With widths 2 and 3 this is
        // 6, so a portrait bitmap box is 134 by 173.
        int border = 2 * (int) (properties.getScrubberActivePageBorderWidth() > properties.getScrubberInactivePageBorderWidth() ? properties.getScrubberActivePageBorderWidth() : properties.getScrubberInactivePageBorderWidth());

        // Portrait uses one fixed size; landscape depends on the reader's layout width.
        if (TwixlReaderAndroidActivity.isPortrait) {
            bitmapWidth = 128 + border;
            bitmapHeight = 167 + border;
        } else {
            // Landscape thumbnail size depends on the layout width of the reader
            switch (ReaderApplication.readeractivity.xmlWidth) {
                case 1280:
                    bitmapWidth = 214 + border;
                    bitmapHeight = 126  + border;
                    break;
                default:
                    bitmapWidth = 171 + border;
                    bitmapHeight = 128  + border;
                    break;
            }
        }
        // The view adds room for the bottom and right borders that onDraw draws past the bitmap
        // box. Layout params must be RelativeLayout params or the cast throws.
        params.height = bitmapHeight + border;
        params.width = bitmapWidth + border;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        this.setLayoutParams(params);
    }
}
