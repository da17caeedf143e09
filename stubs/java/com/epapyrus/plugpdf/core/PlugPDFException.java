// Stand-in for the PDF SDK (com.epapyrus.plugpdf): checked exception for a refused licence and
// for documents that cannot be opened (missing file, not a PDF, no readable pages).
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {

    public PlugPDFException(String message) {
        super(message);
    }

    public PlugPDFException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Thrown by PlugPDF.init, which always refuses the licence. */
    public static class InvalidLicense extends PlugPDFException {

        public InvalidLicense(String message) {
            super(message);
        }
    }
}
