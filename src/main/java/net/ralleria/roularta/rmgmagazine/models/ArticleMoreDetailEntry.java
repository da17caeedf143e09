/*
 * Mutable holder with a getter and setter for each field. Nothing is parsed or validated, so each
 * field is null until set, and date is kept as whatever text was given.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * The text of one article: its titles, category, date, HTML body and pictures.
 */
public class ArticleMoreDetailEntry {

    private String superTitle;
    private String title;
    private String category;
    private String date;
    /**
     * The body's HTML markup, returned unchanged from what was stored.
     */
    private String bodyhtml;
    private ArrayList<PictureEntry> pictures;

    public String getSuperTitle() {
        return superTitle;
    }

    public void setSuperTitle(String superTitle) {
        this.superTitle = superTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBodyhtml() {
        return bodyhtml;
    }

    public void setBodyhtml(String bodyhtml) {
        this.bodyhtml = bodyhtml;
    }

    public ArrayList<PictureEntry> getPictures() {
        return pictures;
    }

    /**
     * Keeps the caller's list reference, not a copy, so later changes the caller makes to that
     * list show through getPictures.
     */
    public void setPictures(ArrayList<PictureEntry> pictures) {
        this.pictures = pictures;
    }
}
