// Stand-in for the PDF SDK (com.epapyrus.plugpdf): outcome of opening a document in a
// ReaderView, passed to ReaderListener.onLoadFinish.
package com.epapyrus.plugpdf.core.viewer;

public final class DocumentState {

    private DocumentState() {
    }

    public enum OPEN {
        SUCCESS,
        ERROR
    }
}
