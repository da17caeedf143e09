/*
 * Names the publication descriptor files for each screen size, gathers them in one list, and holds
 * two fixed strings.
 */
package com.allalin.androidreader;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String iPadXml = "publication.xml";
    public static final String Android2560x1600Xml = "publication_2560x1600.xml";
    public static final String Android1280x800Xml = "publication_1280x800.xml";
    public static final String Android1024x600Xml = "publication_1024x600.xml";
    public static final String Android568x320Xml = "publication_568x320.xml";
    public static final String Android667x375Xml = "publication_667x375.xml";
    public static final String Android736x414Xml = "publication_736x414.xml";

    /**
     * Holds all seven descriptor names in declaration order; Arrays.asList gives a fixed-size
     * list, so adding or removing throws.
     */
    public static final List<String> publicationXmls = Arrays.asList(iPadXml, Android2560x1600Xml, Android1280x800Xml, Android1024x600Xml, Android568x320Xml, Android667x375Xml, Android736x414Xml);

    public static final String pdfKey = "YOUR_PDF_LICENSE_KEY";

    public static final String twixl_release_name = "Bruichladdich";

}
