package net.ralleria.roularta.rmgmagazine.models;

/**
 * One thumbnail of the page strip: the image file, the page number read from its name and the
 * entry that follows it.
 */
public class PdfIndexEntry {

    private String imgPath;
    private int index;
    /**
     * Links the strip's entries into a chain. Null marks the last entry, and also any entry that
     * has not been linked yet.
     */
    private PdfIndexEntry next;

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNext(PdfIndexEntry next) {
        this.next = next;
    }
}
