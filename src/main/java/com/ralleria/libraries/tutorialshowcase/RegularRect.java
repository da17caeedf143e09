/*
 * Draws a rounded rectangle filled with a linear gradient chosen by an OpacityGradient. When the
 * border display is on, a larger rounded rectangle is first drawn with the border paint. The
 * gradient then spans the padded bounds, so the inner rectangle shows only the middle part of the
 * fade. The shader is rebuilt on every drawOn.
 */
package com.ralleria.libraries.tutorialshowcase;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RegularRect extends Shape {
    /**
     * Added on every side, so a bordered box is 200 pixels wider and taller than the shape.
     */
    public static final int BORDER_PADDING = 100;

    private LinearGradient shader;

    private OpacityGradient opacityGradient = OpacityGradient.NONE;
    /**
     * With null positions the three colours sit at 0, 0.5 and 1. For LEFT with x=0 and x1=200, the
     * fill runs from transparent at 0 to black at 100 and stays black up to 200.
     */
    private int[] colorGradientArray = {Color.TRANSPARENT, Color.BLACK, Color.BLACK};
    private int x;
    private int y;
    private int width;
    private int height;
    private float radius;

    public RegularRect(int x, int y, int width, int height, float radius, OpacityGradient type) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.opacityGradient = type;
    }

    private static void drawRoundedRect(Canvas canvas, float x, float y, float x1, float y1, Paint paint, float radius) {
        canvas.drawRoundRect(new RectF(x, y, x1, y1), radius, radius, paint);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void drawOn(Canvas canvas) {
        // These are the gradient's bounds, padded when the border shows; getX()=50 with width 100
        // gives x=-50 and x1=250.
        float x, x1;
        float y, y1;

        if (isDisplayBorder()) {
            x = getX() - BORDER_PADDING;
            x1 = getX() + getWidth() + BORDER_PADDING;
            y = getY() - BORDER_PADDING;
            y1 = getY() + getHeight() + BORDER_PADDING;
        } else {
            x = getX();
            x1 = getX() + getWidth();
            y = getY();
            y1 = getY() + getHeight();
        }

        switch (opacityGradient) {
            case LEFT:
                shader = new LinearGradient(x, 0f, x1, 0f, colorGradientArray, null, Shader.TileMode.MIRROR);
                break;
            case RIGHT:
                // The endpoints are swapped, so the transparent end sits at the right edge x1.
                shader = new LinearGradient(x1, 0f, x, 0f, colorGradientArray, null, Shader.TileMode.MIRROR);
                break;
            case TOP:
                shader = new LinearGradient(0f, y, 0f, y1, colorGradientArray, null, Shader.TileMode.MIRROR);
                break;
            case BOTTOM:
                shader = new LinearGradient(0f, y1, 0f, y, colorGradientArray, null, Shader.TileMode.MIRROR);
                break;
            case NONE:
            default:
                // NONE and any other value use the two-colour constructor with both colours 0,
                // running from y1 to y.
                shader = new LinearGradient(0, y1, 0f, y, 0, 0, Shader.TileMode.MIRROR);
                break;
        }

        paint.setShader(shader);
        if (isDisplayBorder()) {
            // The border is drawn first so the inner rectangle paints over it, and both rectangles
            // use the same corner radius.
            drawRoundedRect(canvas, getX() - BORDER_PADDING,
                    getY() - BORDER_PADDING,
                    getX() + getWidth() + BORDER_PADDING,
                    getY() + getHeight() + BORDER_PADDING,
                    getBorderPaint(),
                    radius);
        }

        // The inner rectangle uses the paint that carries the shader set above, on the unpadded
        // bounds.
        drawRoundedRect(canvas, getX(), getY(), getX() + getWidth(), getY() + getHeight(), paint, radius);
    }
}
