// Stand-in for org.json's XML class (Android's org.json has none, and the org.json jar clashes
// with the framework's JSONObject): turns an XML document into a JSONObject, the way the app's
// parsers walk it. Each element becomes a key of its parent's object (the document's root element
// a key of the result); an element with attributes or child elements becomes an object holding
// them, with its own text under "content"; an element with only text becomes that text, and an
// empty element "". An element name seen twice in one parent becomes a JSONArray. Texts and
// attribute values become Boolean for "true"/"false", JSONObject.NULL for "null", Integer or Long
// for integers written plainly (no leading zeros or "+"), Double for other numbers, else the
// string (texts trimmed). Written on the JDK's SAX parser.
package org.json;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class XML {

    /**
     * Converts the XML text; blank text gives an empty object.
     *
     * @throws JSONException when the text is not well-formed XML
     */
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject result = new JSONObject();
        if (string.trim().isEmpty()) {
            return result;
        }
        try {
            // The JDK parser requires one root element, so text with several top-level elements
            // throws here, while org.json's own tokenizer accepts it.
            SAXParserFactory.newInstance().newSAXParser()
                    .parse(new InputSource(new StringReader(string)), new Handler(result));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new JSONException("Malformed XML: " + e.getMessage());
        }
        return result;
    }

    /** The value of a text as org.json reads it: boolean, null, number or the string itself. */
    static Object stringToValue(String string) {
        if (string.isEmpty()) {
            return string;
        }
        if (string.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (string.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (string.equalsIgnoreCase("null")) {
            return JSONObject.NULL;
        }
        char initial = string.charAt(0);
        if ((initial >= '0' && initial <= '9') || initial == '-') {
            try {
                if (string.indexOf('.') >= 0 || string.indexOf('e') >= 0 || string.indexOf('E') >= 0) {
                    Double d = Double.valueOf(string);
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    long l = Long.parseLong(string);
                    if (Long.toString(l).equals(string)) {
                        return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
                    }
                }
            } catch (NumberFormatException e) {
                // not a number: kept as a string
            }
        }
        return string;
    }

    private static final class Element {
        final String name;
        final JSONObject members = new JSONObject();
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }
    }

    private static final class Handler extends DefaultHandler {
        private final JSONObject result;
        private final Deque<Element> open = new ArrayDeque<>();

        Handler(JSONObject result) {
            this.result = result;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            Element element = new Element(qName.isEmpty() ? localName : qName);
            try {
                for (int i = 0; i < attributes.getLength(); i++) {
                    String name = attributes.getQName(i).isEmpty()
                            ? attributes.getLocalName(i) : attributes.getQName(i);
                    element.members.put(name, stringToValue(attributes.getValue(i)));
                }
            } catch (JSONException e) {
                throw new SAXException(e);
            }
            open.push(element);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            open.peek().text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            Element element = open.pop();
            // Pieces of text split by child elements are joined into one value here, while
            // org.json accumulates each piece, which turns "content" into an array.
            String text = element.text.toString().trim();
            try {
                Object value;
                if (element.members.length() == 0) {
                    value = stringToValue(text);
                } else {
                    if (!text.isEmpty()) {
                        element.members.accumulate("content", stringToValue(text));
                    }
                    value = element.members;
                }
                (open.isEmpty() ? result : open.peek().members).accumulate(element.name, value);
            } catch (JSONException e) {
                throw new SAXException(e);
            }
        }
    }
}
