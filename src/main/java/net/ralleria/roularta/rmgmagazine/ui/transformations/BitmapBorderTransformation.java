package net.ralleria.roularta.rmgmagazine.ui.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Transformation;

import net.ralleria.roularta.rmgmagazine.RMGApplication;

/**
 * Picasso transformation that frames an image with a border: the result is the image grown by the
 * border width on each side, the border filled with the given colour resource.
 */
public class BitmapBorderTransformation implements Transformation {

    private final int borderWidth;
    private final int colorRes;

    /**
     * @param borderWidth border width in pixels
     * @param colorRes    colour resource of the border, e.g. R.color.black
     */
    public BitmapBorderTransformation(int borderWidth, int colorRes) {
        this.borderWidth = borderWidth;
        this.colorRes = colorRes;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A source whose config is not one of the public ones reports null; ARGB_8888 keeps
        // createBitmap from failing then.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        // The border is added on both sides of each axis: a 100x80 source with a 4 px border gives
        // a 108x88 bitmap.
        Bitmap framed = Bitmap.createBitmap(source.getWidth() + 2 * borderWidth,
                source.getHeight() + 2 * borderWidth, config);
        Canvas canvas = new Canvas(framed);
        canvas.drawColor(ContextCompat.getColor(RMGApplication.getInstance(), colorRes));
        // Drawn after the fill and inset by borderWidth on both axes, the image covers all but the
        // border strip.
        canvas.drawBitmap(source, borderWidth, borderWidth, null);
        // Picasso wants the source recycled when a new bitmap is returned.
        source.recycle();
        return framed;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so it has to differ whenever the width or the colour
        // differs.
        return "border(" + borderWidth + "," + colorRes + ")";
    }
}
