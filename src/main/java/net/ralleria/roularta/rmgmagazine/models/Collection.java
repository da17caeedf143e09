/*
 * Mutable holder of one asset collection, filled through setters. Only id, type and src have
 * getters, and toString prints just those three, leaving out the images and sizes.
 */
package net.ralleria.roularta.rmgmagazine.models;

import java.util.ArrayList;

/**
 * A resource collection of asset.xml (video, audio, image gallery, interstitial...) that pages
 * refer to by id. An image collection keeps its pictures in listImage; src and thumb are those of
 * its last asset.
 */
public class Collection {

    private String id;
    private String type;
    private String label;
    private String src;
    private String thumb;
    private String largeImage;
    private String byline;
    /**
     * Width, height and size are boxed Float, so each stays null rather than 0 until set. Unboxing
     * an unset one throws NullPointerException.
     */
    private Float width;
    private Float height;
    private Float size;
    private ArrayList<Image> listImage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setLargeImage(String largeImage) {
        this.largeImage = largeImage;
    }

    public void setByline(String byline) {
        this.byline = byline;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public void setSize(Float size) {
        this.size = size;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list are seen here.
     */
    public void setListImage(ArrayList<Image> listImage) {
        this.listImage = listImage;
    }

    @Override
    public String toString() {
        // A field still null prints as the text null, e.g. id='null'.
        return "Collection{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", src='" + src + '\'' +
                '}';
    }
}
