// Stand-in for the PDF SDK (com.epapyrus.plugpdf): a link annotation with its destination text,
// e.g. "URI:http://example.com" for a web link.
package com.epapyrus.plugpdf.core.annotation;

public class AnnotLink extends BaseAnnot {

    private final String destination;

    public AnnotLink(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
