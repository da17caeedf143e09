package net.ralleria.roularta.rmgmagazine.models;

/**
 * The versioning block of the app ("appblok"), filled by Gson from its XML converted to JSON, so
 * the field names are the element names: version, message and url. Missing elements stay null.
 */
public class AppBlok {

    /**
     * Gson sets these fields by reflection. Renaming one breaks its match with the element name
     * and leaves it null.
     */
    private String version;
    private String message;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
