/*
 * Tints a drawable by replacing any color filter it has with a new PorterDuff filter in the given
 * color. The methods differ only in how the color combines with the drawable's own pixels.
 */
package com.allalin.androidreader.webbrowser;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public final class TMDrawableKit {
  private TMDrawableKit() {}

  public static void setTintColor(Drawable drawable, @ColorInt int color) {
    // MULTIPLY scales the drawable's own colors, so white areas take the color and dark areas stay
    // dark.
    PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    drawable.setColorFilter(filter);
  }

  public static void setTintColorSrcIn(Drawable drawable, @ColorInt int color) {
    // SRC_IN keeps only the drawable's alpha shape and fills it with the solid color.
    PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    drawable.setColorFilter(filter);
  }

  public static void setProgressTintColor(Drawable drawable, int color) {
    PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    drawable.setColorFilter(filter);
  }
}
