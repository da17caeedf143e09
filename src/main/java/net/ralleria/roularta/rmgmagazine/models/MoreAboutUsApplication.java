package net.ralleria.roularta.rmgmagazine.models;

/**
 * One app on the more-info page: its cover image URL, the link that opens it and its description.
 */
public class MoreAboutUsApplication {

    private String cover;
    private String url;
    private String omschrijving;

    /**
     * All three values are stored as given with no null check, so each getter can return null.
     */
    public MoreAboutUsApplication(String cover, String url, String omschrijving) {
        this.cover = cover;
        this.url = url;
        this.omschrijving = omschrijving;
    }

    public String getCover() {
        return cover;
    }

    public String getUrl() {
        return url;
    }

    public String getOmschrijving() {
        return omschrijving;
    }
}
