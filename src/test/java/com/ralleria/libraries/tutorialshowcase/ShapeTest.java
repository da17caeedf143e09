/*
 * Draws two tutorial highlight shapes onto a blue 400x400 bitmap through Shape.drawOn and reads
 * single pixels back to see where each one painted. A bordered RegularRect with a left opacity
 * gradient is checked for its white border, its untouched margin and its fading fill. Link shapes
 * are compared with pixels of the decoded app_icon drawable, once scaled into a 40x40 box and once
 * at the image's own size.
 */
package com.ralleria.libraries.tutorialshowcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import net.ralleria.roularta.rmgmagazine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The tutorial's highlight shapes drawn on a canvas through Shape. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeTest {

    @Test
    public void aBorderedFadingRectAndALinkImageAreDrawn() {
        Context context = RuntimeEnvironment.getApplication();
        // ARGB_8888 under NATIVE graphics mode makes getPixel return the colours really drawn; the
        // blue fill marks every pixel no shape touched.
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLUE);

        // The target starts at x 150, so with the 100 padding its border falls at 150 - 100 = 50,
        // where pixel (50, 200) is sampled; x 100 lies between border and target.
        Shape highlight = new RegularRect(150, 150, 100, 100, 0, OpacityGradient.LEFT);
        highlight.setDisplayBorder(true);
        Shape link = new Link(10, 10, 40, 40, context, R.drawable.app_icon);
        for (Shape shape : new Shape[]{highlight, link})
            shape.drawOn(canvas);

        // the white border, BORDER_PADDING (100) outside the target; nothing drawn inside it
        assertEquals(Color.WHITE, screen.getPixel(50, 200));
        assertEquals(Color.BLUE, screen.getPixel(100, 200));
        // the fill fades in from the left: see-through black at the left, black from the middle
        int left = screen.getPixel(155, 200);
        // Partly transparent black over blue leaves a blue channel strictly between 0 and 255; the
        // hex string is the message shown if the check fails.
        assertTrue(Integer.toHexString(left), Color.blue(left) > 0 && Color.blue(left) < 255);
        assertEquals(Color.BLACK, screen.getPixel(245, 200));
        // the link's image fills its 40x40 box
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        // (30, 30) is the centre of a box spanning 10 to 50, matched against the image's centre
        // pixel; (60, 60) lies outside the box and must stay blue.
        assertEquals(image.getPixel(image.getWidth() / 2, image.getHeight() / 2), screen.getPixel(30, 30));
        assertEquals(Color.BLUE, screen.getPixel(60, 60));
    }

    @Test
    public void aLinkAtItsImagesOwnSizeIsDrawn() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

        new Link(0, 0, image.getWidth(), image.getHeight(), context, R.drawable.app_icon).drawOn(new Canvas(screen));

        // At the image's own size nothing is scaled, so even a pixel near the corner has to match
        // exactly.
        assertEquals(image.getPixel(1, 1), screen.getPixel(1, 1));
    }
}
