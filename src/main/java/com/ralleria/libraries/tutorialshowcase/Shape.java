package com.ralleria.libraries.tutorialshowcase;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A highlight drawn on the tutorial canvas over a target area given by its top-left corner and
 * size. Subclasses draw with {@link #paint} (anti-aliased fill, its shader and transfer mode set
 * by the subclass) and, when the border is on, draw a padded border with {@link #getBorderPaint()}.
 */
public abstract class Shape {

    /**
     * Subclasses set the shader and transfer mode on this one shared paint.
     */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to false, so no border is drawn until it is turned on.
     */
    private boolean displayBorder;

    protected Shape() {
        paint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the outline, so half of its 4 pixels lies inside the outline.
        borderPaint.setStrokeWidth(4);
        borderPaint.setColor(Color.WHITE);
    }

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    /** Draws the shape on the canvas. */
    public abstract void drawOn(Canvas canvas);

    public boolean isDisplayBorder() {
        return displayBorder;
    }

    /** Turns the padded border around the target on or off. */
    public void setDisplayBorder(boolean displayBorder) {
        this.displayBorder = displayBorder;
    }

    /** The paint of the border: a white outline. */
    public Paint getBorderPaint() {
        // Returns the same Paint object each time, so a caller's changes affect every border this
        // shape draws later.
        return borderPaint;
    }
}
