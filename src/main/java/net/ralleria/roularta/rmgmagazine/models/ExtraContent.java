package net.ralleria.roularta.rmgmagazine.models;

/**
 * One extra tab: its status code, the page URL it shows, its label, logo and sort priority.
 */
public class ExtraContent {

    private int code;
    private String url;
    private String label;
    private String logo;
    private int priority;

    /**
     * Every field is set here and nothing changes it afterwards.
     */
    public ExtraContent(int code, String url, String label, String logo, int priority) {
        this.code = code;
        this.url = url;
        this.label = label;
        this.logo = logo;
        this.priority = priority;
    }

    /**
     * The status code given with the extra, not an index or position.
     */
    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public String getLogo() {
        return logo;
    }

    public int getPriority() {
        return priority;
    }
}
