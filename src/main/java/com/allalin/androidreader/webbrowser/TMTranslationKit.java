/*
 * Looks up a string resource by id and returns "Not found: " plus the id when the lookup throws.
 */
package com.allalin.androidreader.webbrowser;

import android.content.Context;

public final class TMTranslationKit {
  private TMTranslationKit() { }

  // Translate with context
  public static String translate(Context context, int text) {
    try {
      return context.getResources().getString(text);
    } catch (Exception e) {
      return "Not found: " + text;
    }
  }
}
