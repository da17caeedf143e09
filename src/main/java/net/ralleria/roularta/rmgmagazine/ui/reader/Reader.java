package net.ralleria.roularta.rmgmagazine.ui.reader;

/**
 * The two layouts an issue can be read in; the code is what the reader preference stores.
 */
public enum Reader {
    /**
     * These codes are what the preference stores. Changing a code makes stored choices read as a
     * different layout.
     */
    NOPREF(0), MAGAZINE(1), TABLET(2);

    private final int readerPrefCode;

    Reader(int readerPrefCode) {
        this.readerPrefCode = readerPrefCode;
    }

    public int getReaderPrefCode() {
        return readerPrefCode;
    }
}
