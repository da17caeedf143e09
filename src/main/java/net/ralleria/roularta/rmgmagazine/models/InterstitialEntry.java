/*
 * Mutable holder filled through setters. id and htmlContent can be read back, advertisement has
 * only a setter, and each field stays null until set.
 */
package net.ralleria.roularta.rmgmagazine.models;

/**
 * One advertisement of the interstitial feed: its id and the HTML it shows.
 */
public class InterstitialEntry {

    private String id;
    private String htmlContent;
    private String advertisement;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public void setAdvertisement(String advertisement) {
        this.advertisement = advertisement;
    }

    @Override
    public String toString() {
        // Prints only the id, leaving out the HTML content.
        return "InterstitialEntry{" +
                "id='" + id + '\'' +
                '}';
    }
}
