/*
 * Enables or disables a menu item and sets its icon to full opacity (255) or dims it to 80.
 */
package com.allalin.androidreader.webbrowser;

import android.view.MenuItem;

public final class TMMenuItemKit {
  private TMMenuItemKit() {}

  public static void setEnabled(MenuItem menuItem, boolean enabled) {
    menuItem.setEnabled(enabled);

    if (enabled) {
      menuItem.getIcon().setAlpha(255);
    } else {
      menuItem.getIcon().setAlpha(80);
    }
  }
}
