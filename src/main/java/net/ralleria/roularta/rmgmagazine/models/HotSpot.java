package net.ralleria.roularta.rmgmagazine.models;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A tappable area of a page from asset.xml: its box in page coordinates (y runs upward), the
 * action it runs on its target, and the article data used for read tracking.
 */
public class HotSpot implements Comparable<HotSpot> {

    private int page;
    private float x;
    private float y;
    private float width;
    private float height;
    private String actionType;
    private String target;
    private String title;
    private String subject;
    private String rubriek;
    private int readTime;
    /**
     * Null until setCategories. getIPTCCodes treats null as no categories.
     */
    private ArrayList<HotSpotCategory> categories;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setRubriek(String rubriek) {
        this.rubriek = rubriek;
    }

    /**
     * Reading time of the article in seconds; 0 when the asset gives none.
     */
    public int getReadTime() {
        return readTime;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public ArrayList<HotSpotCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<HotSpotCategory> categories) {
        this.categories = categories;
    }

    /**
     * The categories as a tracking bundle: key "iptc_" + code, value the category name. Empty
     * when the hotspot has no categories.
     */
    public Bundle getIPTCCodes() {
        Bundle bundle = new Bundle();
        // A hotspot whose categories were never set gives an empty bundle.
        if (categories != null) {
            for (HotSpotCategory category : categories) {
                // Bundle keys are unique. With two categories of code "a", named "x" then "y", the
                // bundle holds only "iptc_a" to "y". A null code gives the key "iptc_null".
                bundle.putString("iptc_" + category.getId(), category.getLabel());
            }
        }
        return bundle;
    }

    /**
     * Orders by the y of the box, lowest first. As y runs upward on the page, the reversed order
     * is top to bottom.
     */
    @Override
    public int compareTo(HotSpot other) {
        // Float.compare gives a total order in which NaN sorts last. Hotspots at the same y
        // compare as equal even though equals is not overridden, so a sorted set keeps only one of
        // them.
        return Float.compare(y, other.y);
    }

    @Override
    public String toString() {
        return "HotSpot{" +
                "page=" + page +
                ", actionType='" + actionType + '\'' +
                ", target='" + target + '\'' +
                ", title='" + title + '\'' +
                ", readTime=" + readTime +
                '}';
    }
}
