/*
 * A tutorial shape that draws an image resource at its stored position, scaled to its stored width
 * and height. Its position, size, context and resource id are fixed in the constructor. drawOn
 * decodes and scales the resource on each call and paints it with the inherited paint. Two private
 * helpers draw a rounded gradient bar and a quarter arc with arrow heads.
 */
package com.ralleria.libraries.tutorialshowcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

public class Link extends Shape {
    public static final int BORDER_PADDING = 30;

    private int x;
    private int y;
    private int width;
    private int height;
    private int resId;
    private Context context;

    public Link(int x, int y, int width, int height, Context context, int resId) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.context = context;
        this.resId = resId;
    }

    /**
     * The corner radius is half the bar's height, so the short ends become semicircles; for y=100
     * and y1=140 the radius is 20. The shader is set on the caller's paint and stays there after
     * this returns.
     */
    private static void drawLink(Canvas canvas, float x, float y, float x1, float y1, Paint paint) {
        float radius = (y1 - y) / 2;
        paint.setShader(new LinearGradient(0, y1, 0f, y, 0, 0, Shader.TileMode.MIRROR));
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

        // Nothing is cached, so each draw decodes and scales again; createScaledBitmap throws
        // IllegalArgumentException when width or height is zero or negative.
        Bitmap bitmap = getScaledImage(resId, width, height);
        // SRC_OVER blends the image over whatever the canvas already holds, keeping the image's
        // transparent pixels see-through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(bitmap, getX(), getY(), paint);
    }

    /**
     * The resource is resolved through the context given to the constructor, and filtering is
     * enabled for smoother scaling.
     */
    public Bitmap getScaledImage(int res, int width, int height) {
        // The full-size decode is recycled below, so only the scaled copy leaves this method. At
        // the decode's own size the scaling returns the decode itself, which is then kept.
        Bitmap img = BitmapFactory.decodeResource(context.getResources(), res);
        Bitmap scaledimg = Bitmap.createScaledBitmap(img, width, height, true);
        if (scaledimg != img) {
            img.recycle();
        }
        return scaledimg;
    }

    private void drawOvalAndArrow(Canvas canvas, float x, float y, float x1, float y1) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE );
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setColor(Color.CYAN);

        // The path is stroked as a 2-pixel, anti-aliased white outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        Path path = new Path();
        RectF ovalRect1;
        ovalRect1 = new RectF();
        // The oval is 200 wide and 160 tall, centred vertically on y1; a start of -180 with a
        // sweep of 90 traces its upper-left quarter, from (x, y1) up to (x+100, y1-80).
        ovalRect1.set(x, y1 - 80, x + 200, y1 + 80);
        path.addArc(ovalRect1, -180, 90);
        canvas.drawPath(path, paint);

        // arrow heads at both ends of the arc
        path.moveTo(x, y1);
        // Each head is two 20-pixel diagonals rising from one point, forming a V with its tip at
        // y1.
        path.lineTo(x - 20, y1 - 20);

        path.moveTo(x, y1);
        path.lineTo(x + 20, y1 - 20);

        path.moveTo(x + 200, y1);
        path.lineTo(x + 200 - 20, y1 - 20);

        path.moveTo(x + 200, y1);
        path.lineTo(x + 200 + 20, y1 - 20);

        // The path still holds the arc, so this second draw paints the arc again together with the
        // heads.
        canvas.drawPath(path, paint);
    }
}
