/*
 * Holds a message made of an int value, a URL and a code, with equality and hashing defined over
 * all three fields.
 */
package net.ralleria.roularta.rmgmagazine.models;

public class WhatsNewMessage {

    private int whatsNew;
    private String url;
    private String code;

    public WhatsNewMessage(int whatsNew, String url, String code){
        this.whatsNew = whatsNew;
        this.url = url;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(int whatsNew) {
        this.whatsNew = whatsNew;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WhatsNewMessage)) return false;

        WhatsNewMessage that = (WhatsNewMessage) o;

        if (whatsNew != that.whatsNew) return false;
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal messages always hash
        // alike. For example, a null code, a null url and whatsNew 3 give (0 * 31 + 0) * 31 + 3 =
        // 3.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + whatsNew;
        return result;
    }
}
