package net.ralleria.roularta.rmgmagazine.models;

/**
 * An IPTC category of a hotspot's article: its code (id) and name (label).
 */
public class HotSpotCategory {

    private String id;
    private String label;

    /**
     * HotSpot.getIPTCCodes uses the id as the key suffix and the label as the value.
     */
    public HotSpotCategory(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
