package net.ralleria.roularta.rmgmagazine.models;

/**
 * One picture of an image collection in asset.xml.
 */
public class Image {

    /**
     * Filled field by field while an image collection is read; each field is null until set.
     */
    private String src;
    private String thumb;
    private String byline;

    public void setSrc(String src) {
        this.src = src;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setByline(String byline) {
        this.byline = byline;
    }
}
