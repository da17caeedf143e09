/*
 * Holds one row for PdfMenuAdapter: its title, the checked state for checkbox rows, and a type
 * string the adapter matches to style rows and route clicks.
 */
package com.allalin.androidreader.pdf;

public class PdfMenuItem {
    private String title;
    private boolean checked;
    private String type;

    @SuppressWarnings("SameParameterValue")
    PdfMenuItem(String title, boolean checked, String type) {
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
