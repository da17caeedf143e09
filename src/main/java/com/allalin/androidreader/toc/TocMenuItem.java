/*
 * Holds one menu row's title, checked state and type string; TocMenuAdapter uses the type to style
 * the row and to decide whether a tap is reported.
 */
package com.allalin.androidreader.toc;

public class TocMenuItem {
    private String title;
    private boolean checked;
    private String type;

    TocMenuItem(String title, boolean checked, String type) {
        this.title = title;
        this.checked = checked;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public boolean getChecked() {
        return checked;
    }

    public String getType() {
        return type;
    }
}
