// Stand-in for the PDF SDK (com.epapyrus.plugpdf): a small reader of a PDF file's object
// structure, used by PDFDocument and by the Radaee stand-in's com.radaee.pdf.Document. It finds
// the page objects (by walking the page tree from the catalog, else every /Type /Page object in
// file order), each page's /MediaBox (inherited from the parent /Pages nodes, else the first one
// in the file) and /Rotate, and the outline titles with their destination pages. Compressed
// object streams are unpacked when the file is not encrypted. Nothing is decrypted: page
// dictionaries are plain in an encrypted file, but its strings (outline titles) are not, so an
// encrypted file has no outline here. Link annotations are read for their /Rect and web address
// (/URI in the annotation's /A action) only; an encrypted file has none here either.
package com.epapyrus.plugpdf.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class PdfStructure {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** Used when no /MediaBox is found at all: US Letter, in points. */
    private static final float[] DEFAULT_SIZE = {612f, 792f};
    private static final int MAX_PAGES = 100000;
    /** A name ends at whitespace or a delimiter, so /Page does not match /Pages. */
    private static final String NAME_END = "(?=[\\s/\\[\\]<>(){}%]|$)";

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page" + NAME_END);
    private static final Pattern TYPE_CATALOG = Pattern.compile("/Type\\s*/Catalog" + NAME_END);
    private static final Pattern TYPE_OBJSTM = Pattern.compile("/Type\\s*/ObjStm" + NAME_END);
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern MEDIA_BOX =
            Pattern.compile("/MediaBox\\s*(?:\\[([^\\]]*)\\]|(\\d+)\\s+\\d+\\s+R)");
    private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+([-+]?\\d+)");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern N = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern FIRST_OFFSET = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern ENCRYPT = Pattern.compile("/Encrypt\\s*(?:\\d+\\s+\\d+\\s+R|<<)");
    private static final Pattern PARENT = refKey("/Parent");
    private static final Pattern PAGES = refKey("/Pages");
    private static final Pattern OUTLINES = refKey("/Outlines");
    private static final Pattern FIRST = refKey("/First");
    private static final Pattern NEXT = refKey("/Next");
    private static final Pattern DESTS = refKey("/Dests");
    private static final Pattern TITLE = Pattern.compile("/Title\\s*(?:([(<])|(\\d+)\\s+\\d+\\s+R)");
    private static final Pattern DEST_ARRAY = Pattern.compile("/D(?:est)?\\s*\\[\\s*(\\d+)\\s+\\d+\\s+R");
    private static final Pattern DEST_NAME = Pattern.compile("/D(?:est)?\\s*([(/<])");
    private static final Pattern DEST_REF = Pattern.compile("/(?:A|Dest|D)\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern TREE_ENTRY =
            Pattern.compile("\\((?:\\\\.|[^\\\\)])*\\)\\s*(?:\\[\\s*(\\d+)\\s+\\d+\\s+R|(\\d+)\\s+\\d+\\s+R)");
    private static final Pattern ANNOTS = Pattern.compile("/Annots\\s*(?:\\[([^\\]]*)\\]|(\\d+)\\s+\\d+\\s+R)");
    private static final Pattern SUBTYPE_LINK = Pattern.compile("/Subtype\\s*/Link" + NAME_END);
    private static final Pattern RECT = Pattern.compile("/Rect\\s*\\[([^\\]]*)\\]");
    private static final Pattern URI = Pattern.compile("/URI\\s*([(<])");
    private static final Pattern ACTION_REF = refKey("/A");
    private static final Pattern DICT_ENTRY =
            Pattern.compile("/([^\\s/\\[\\]<>(){}%]+)\\s*(?:\\[\\s*(\\d+)\\s+\\d+\\s+R|(\\d+)\\s+\\d+\\s+R)");

    /** Page sizes in points, {width, height} as displayed (rotation applied), in page order. */
    public final List<float[]> pageSizes = new ArrayList<>();
    final List<OutlineItem> outline = new ArrayList<>();
    final List<Link> links = new ArrayList<>();

    private final String text;
    private final boolean encrypted;
    private final Map<Integer, String> objects = new LinkedHashMap<>();
    private final Map<Integer, Integer> pageIndexByObject = new HashMap<>();
    private Map<String, Integer> namedDestinations;

    public PdfStructure(byte[] data) throws PlugPDFException {
        text = new String(data, LATIN1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new PlugPDFException("not a PDF file");
        }
        encrypted = ENCRYPT.matcher(text).find();
        readObjects();
        Integer catalog = findCatalog();
        readPages(catalog);
        if (!encrypted) {
            readOutline(catalog);
            readLinks();
        }
    }

    /** A web link on a page: its /Rect {x0, y0, x1, y1} in page points and its address. */
    static final class Link {
        final int pageIdx;
        final float[] rect;
        final String uri;

        Link(int pageIdx, float[] rect, String uri) {
            this.pageIdx = pageIdx;
            this.rect = rect;
            this.uri = uri;
        }
    }

    private static Pattern refKey(String key) {
        return Pattern.compile(key + "\\s+(\\d+)\\s+\\d+\\s+R\\b");
    }

    private static int toInt(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Integer ref(String body, Pattern key) {
        if (body == null) {
            return null;
        }
        Matcher m = key.matcher(body);
        return m.find() ? toInt(m.group(1)) : null;
    }

    // ---- objects ----

    /** Reads every "n g obj ... endobj"; a later definition replaces an earlier one. */
    private void readObjects() {
        Map<Integer, String> compressed = new HashMap<>();
        Matcher m = OBJECT.matcher(text);
        int pos = 0;
        while (pos < text.length() && m.find(pos)) {
            int number = toInt(m.group(1));
            int start = m.end();
            int end = text.indexOf("endobj", start);
            if (end < 0) {
                end = text.length();
            }
            int stream = streamKeyword(start, end);
            if (stream < 0) {
                objects.put(number, text.substring(start, end));
            } else {
                String dict = text.substring(start, stream);
                objects.put(number, dict);
                int dataStart = stream + 6;
                if (text.startsWith("\r\n", dataStart)) {
                    dataStart += 2;
                } else if (text.startsWith("\n", dataStart) || text.startsWith("\r", dataStart)) {
                    dataStart++;
                }
                int dataEnd = text.indexOf("endstream", dataStart);
                if (dataEnd < 0) {
                    dataEnd = text.length();
                }
                if (!encrypted && TYPE_OBJSTM.matcher(dict).find()) {
                    readObjectStream(dict, text.substring(dataStart, dataEnd), compressed);
                }
                end = text.indexOf("endobj", dataEnd);
                if (end < 0) {
                    end = text.length();
                }
            }
            pos = end + 6;
        }
        for (Map.Entry<Integer, String> entry : compressed.entrySet()) {
            if (!objects.containsKey(entry.getKey())) {
                objects.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Position of the "stream" keyword that follows the object's dictionary, or -1. */
    private int streamKeyword(int start, int end) {
        int s = text.indexOf("stream", start);
        while (s >= 0 && s < end) {
            int k = s - 1;
            while (k > start && Character.isWhitespace(text.charAt(k))) {
                k--;
            }
            if (k > start && text.charAt(k) == '>' && text.charAt(k - 1) == '>') {
                return s;
            }
            s = text.indexOf("stream", s + 6);
        }
        return -1;
    }

    /** Unpacks a Flate-compressed object stream: a header of (number, offset) pairs, then bodies. */
    private void readObjectStream(String dict, String data, Map<Integer, String> into) {
        Matcher n = N.matcher(dict);
        Matcher first = FIRST_OFFSET.matcher(dict);
        if (!dict.contains("/FlateDecode") || !n.find() || !first.find()) {
            return;
        }
        String body = inflate(data.getBytes(LATIN1));
        int offset = toInt(first.group(1));
        if (body == null || offset < 0 || offset > body.length()) {
            return;
        }
        List<Integer> header = new ArrayList<>();
        Matcher number = NUMBER.matcher(body.substring(0, offset));
        while (number.find()) {
            header.add(toInt(number.group()));
        }
        for (int i = 0; i + 1 < header.size(); i += 2) {
            int from = offset + header.get(i + 1);
            int to = i + 3 < header.size() ? offset + header.get(i + 3) : body.length();
            if (from >= offset && from <= to && to <= body.length()) {
                into.put(header.get(i), body.substring(from, to));
            }
        }
    }

    private static String inflate(byte[] raw) {
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), LATIN1);
    }

    /** The catalog named by the newest trailer's /Root, else any /Type /Catalog object. */
    private Integer findCatalog() {
        List<Integer> roots = new ArrayList<>();
        Matcher m = ROOT.matcher(text);
        while (m.find()) {
            roots.add(toInt(m.group(1)));
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            String body = objects.get(roots.get(i));
            if (body != null && TYPE_CATALOG.matcher(body).find()) {
                return roots.get(i);
            }
        }
        Integer catalog = null;
        for (Map.Entry<Integer, String> entry : objects.entrySet()) {
            if (TYPE_CATALOG.matcher(entry.getValue()).find()) {
                catalog = entry.getKey();
            }
        }
        return catalog;
    }

    // ---- pages ----

    private void readPages(Integer catalog) throws PlugPDFException {
        Integer root = catalog == null ? null : ref(objects.get(catalog), PAGES);
        if (root == null) {
            for (Map.Entry<Integer, String> entry : objects.entrySet()) {
                String body = entry.getValue();
                if (root == null && KIDS.matcher(body).find() && ref(body, PARENT) == null) {
                    root = entry.getKey();
                }
            }
        }
        List<Integer> pages = new ArrayList<>();
        if (root != null) {
            collectPages(root, pages, new HashSet<Integer>());
        }
        if (pages.isEmpty()) {
            for (Map.Entry<Integer, String> entry : objects.entrySet()) {
                if (TYPE_PAGE.matcher(entry.getValue()).find()) {
                    pages.add(entry.getKey());
                }
            }
        }
        float[] fallback = firstMediaBox();
        for (int i = 0; i < pages.size(); i++) {
            pageIndexByObject.put(pages.get(i), i);
            pageSizes.add(pageSize(pages.get(i), fallback));
        }
        if (pageSizes.isEmpty() && root != null) {
            Matcher count = COUNT.matcher(objects.get(root));
            int n = count.find() ? toInt(count.group(1)) : 0;
            for (int i = 0; i < n && n <= MAX_PAGES; i++) {
                pageSizes.add(fallback.clone());
            }
        }
        if (pageSizes.isEmpty() && encrypted) {
            // The page tree sits in encrypted object streams: one page of unknown size.
            pageSizes.add(fallback.clone());
        }
        if (pageSizes.isEmpty()) {
            throw new PlugPDFException("no pages found");
        }
    }

    private void collectPages(int number, List<Integer> out, Set<Integer> seen) {
        String body = objects.get(number);
        if (body == null || !seen.add(number) || out.size() >= MAX_PAGES) {
            return;
        }
        Matcher kids = KIDS.matcher(body);
        if (kids.find()) {
            Matcher kid = REF.matcher(kids.group(1));
            while (kid.find()) {
                collectPages(toInt(kid.group(1)), out, seen);
            }
        } else if (TYPE_PAGE.matcher(body).find()) {
            out.add(number);
        }
    }

    /** Width and height of a page, with /MediaBox and /Rotate looked up through its parents. */
    private float[] pageSize(int number, float[] fallback) {
        float[] box = null;
        Integer rotate = null;
        Set<Integer> seen = new HashSet<>();
        Integer current = number;
        while (current != null && seen.add(current) && (box == null || rotate == null)) {
            String body = objects.get(current);
            if (body == null) {
                break;
            }
            if (box == null) {
                box = mediaBox(body);
            }
            Matcher r = ROTATE.matcher(body);
            if (rotate == null && r.find()) {
                rotate = toInt(r.group(1).replace("+", ""));
            }
            current = ref(body, PARENT);
        }
        if (box == null) {
            box = fallback;
        }
        int turn = rotate == null ? 0 : ((rotate % 360) + 360) % 360;
        return turn == 90 || turn == 270 ? new float[] {box[1], box[0]} : new float[] {box[0], box[1]};
    }

    private float[] firstMediaBox() {
        for (String body : objects.values()) {
            float[] box = mediaBox(body);
            if (box != null) {
                return box;
            }
        }
        return DEFAULT_SIZE.clone();
    }

    /** {width, height} of the body's own /MediaBox [x0 y0 x1 y1] (direct or referenced), or null. */
    private float[] mediaBox(String body) {
        Matcher m = MEDIA_BOX.matcher(body);
        if (!m.find()) {
            return null;
        }
        String array = m.group(1);
        if (array == null) {
            String target = objects.get(toInt(m.group(2)));
            int open = target == null ? -1 : target.indexOf('[');
            int close = open < 0 ? -1 : target.indexOf(']', open);
            if (close < 0) {
                return null;
            }
            array = target.substring(open + 1, close);
        }
        float[] v = new float[4];
        int i = 0;
        Matcher number = NUMBER.matcher(array);
        while (i < 4 && number.find()) {
            v[i++] = Float.parseFloat(number.group());
        }
        float width = Math.abs(v[2] - v[0]);
        float height = Math.abs(v[3] - v[1]);
        return i == 4 && width > 0 && height > 0 ? new float[] {width, height} : null;
    }

    // ---- links ----

    /** The /Link annotations of each page that have a /Rect and a /URI (direct or in /A n 0 R). */
    private void readLinks() {
        for (Map.Entry<Integer, Integer> page : pageIndexByObject.entrySet()) {
            Matcher annots = ANNOTS.matcher(objects.get(page.getKey()));
            String array = !annots.find() ? null
                    : annots.group(1) != null ? annots.group(1) : objects.get(toInt(annots.group(2)));
            Matcher annot = REF.matcher(array == null ? "" : array);
            while (annot.find()) {
                String body = objects.get(toInt(annot.group(1)));
                if (body == null || !SUBTYPE_LINK.matcher(body).find()) {
                    continue;
                }
                String action = ref(body, ACTION_REF) == null ? body : objects.get(ref(body, ACTION_REF));
                Matcher rect = RECT.matcher(body);
                Matcher uri = URI.matcher(action == null ? "" : action);
                if (rect.find() && uri.find()) {
                    float[] v = new float[4];
                    int i = 0;
                    Matcher number = NUMBER.matcher(rect.group(1));
                    while (i < 4 && number.find()) {
                        v[i++] = Float.parseFloat(number.group());
                    }
                    float[] box = {Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3])};
                    links.add(new Link(page.getValue(), box, rawString(action, uri.start(1))));
                }
            }
        }
    }

    // ---- outline ----

    private void readOutline(Integer catalog) {
        Integer root = catalog == null ? null : ref(objects.get(catalog), OUTLINES);
        if (root != null) {
            addOutline(ref(objects.get(root), FIRST), 0, new HashSet<Integer>());
        }
    }

    /** Adds the item, its children (depth + 1), then its following siblings. */
    private void addOutline(Integer number, int depth, Set<Integer> seen) {
        while (number != null && seen.add(number) && depth < 64) {
            String body = objects.get(number);
            if (body == null) {
                return;
            }
            String raw = title(body);
            outline.add(new OutlineItem(raw == null ? "" : textString(raw), destinationPage(body, 0), depth));
            addOutline(ref(body, FIRST), depth + 1, seen);
            number = ref(body, NEXT);
        }
    }

    /** The /Title string, written in the item or in an object of its own; null if none. */
    private String title(String body) {
        Matcher m = TITLE.matcher(body);
        if (!m.find()) {
            return null;
        }
        if (m.group(1) != null) {
            return rawString(body, m.start(1));
        }
        String target = objects.get(toInt(m.group(2)));
        String value = target == null ? "" : target.trim();
        return value.startsWith("(") || value.startsWith("<") ? rawString(value, 0) : null;
    }

    /** Zero-based page of a /Dest or GoTo action /D (explicit, referenced or named), or -1. */
    private int destinationPage(String body, int hops) {
        Matcher m = DEST_ARRAY.matcher(body);
        if (m.find()) {
            return pageIndex(m.group(1));
        }
        m = DEST_NAME.matcher(body);
        if (m.find()) {
            Integer page = namedDestinations().get(name(body, m.start(1)));
            return page == null ? -1 : page;
        }
        m = DEST_REF.matcher(body);
        if (m.find() && hops < 3) {
            String target = objects.get(toInt(m.group(1)));
            if (target != null) {
                return explicitOrNested(target, hops + 1);
            }
        }
        return -1;
    }

    /** For an object that is a destination array "[page ...]" or a dictionary holding /D. */
    private int explicitOrNested(String target, int hops) {
        if (target.trim().startsWith("[")) {
            Matcher page = REF.matcher(target);
            return page.find() ? pageIndex(page.group(1)) : -1;
        }
        return destinationPage(target, hops);
    }

    private int pageIndex(String number) {
        Integer index = pageIndexByObject.get(toInt(number));
        return index == null ? -1 : index;
    }

    /** A string key "(..)"/"<..>" or a name key "/.." at the given position. */
    private static String name(String s, int at) {
        if (s.charAt(at) != '/') {
            return rawString(s, at);
        }
        int end = at + 1;
        while (end < s.length() && "\t\n\f\r /[]<>(){}%".indexOf(s.charAt(end)) < 0 && s.charAt(end) != 0) {
            end++;
        }
        return s.substring(at + 1, end);
    }

    /** Named destinations from name-tree leaves "/Names [(key) dest ...]" and the catalog /Dests. */
    private Map<String, Integer> namedDestinations() {
        if (namedDestinations != null) {
            return namedDestinations;
        }
        namedDestinations = new HashMap<>();
        for (String body : objects.values()) {
            if (body.contains("/Names")) {
                Matcher entry = TREE_ENTRY.matcher(body);
                while (entry.find()) {
                    addNamed(rawString(body, entry.start()), entry.group(1), entry.group(2));
                }
            }
            if (TYPE_CATALOG.matcher(body).find()) {
                String dests = objects.get(ref(body, DESTS));
                Matcher entry = DICT_ENTRY.matcher(dests == null ? "" : dests);
                while (entry.find()) {
                    addNamed(entry.group(1), entry.group(2), entry.group(3));
                }
            }
        }
        return namedDestinations;
    }

    private void addNamed(String key, String pageRef, String destRef) {
        int page = -1;
        if (pageRef != null) {
            page = pageIndex(pageRef);
        } else {
            String target = objects.get(toInt(destRef));
            page = target == null ? -1 : explicitOrNested(target, 2);
        }
        if (key != null && page >= 0 && !namedDestinations.containsKey(key)) {
            namedDestinations.put(key, page);
        }
    }

    // ---- strings ----

    /** Bytes (as ISO-8859-1 chars) of a literal "(...)" or hex "<...>" string at the position. */
    private static String rawString(String s, int at) {
        StringBuilder out = new StringBuilder();
        if (s.charAt(at) == '<') {
            int end = s.indexOf('>', at);
            if (end < 0) {
                return null;
            }
            String hex = s.substring(at + 1, end).replaceAll("[^0-9A-Fa-f]", "");
            if (hex.length() % 2 == 1) {
                hex += "0";
            }
            for (int i = 0; i < hex.length(); i += 2) {
                out.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            return out.toString();
        }
        int depth = 0;
        for (int i = at + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e >= '0' && e <= '7') {
                    int value = e - '0';
                    for (int k = 1; k < 3 && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7'; k++) {
                        value = value * 8 + s.charAt(++i) - '0';
                    }
                    out.append((char) (value & 0xFF));
                } else if (e == 'n') {
                    out.append('\n');
                } else if (e == 'r') {
                    out.append('\r');
                } else if (e == 't') {
                    out.append('\t');
                } else if (e == 'b') {
                    out.append('\b');
                } else if (e == 'f') {
                    out.append('\f');
                } else if (e == '\r') {
                    if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else if (e != '\n') {
                    out.append(e);
                }
            } else if (c == '(') {
                depth++;
                out.append(c);
            } else if (c == ')') {
                if (depth == 0) {
                    return out.toString();
                }
                depth--;
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A text string: UTF-16BE or UTF-8 with a byte-order mark, else single-byte. */
    private static String textString(String raw) {
        byte[] bytes = raw.getBytes(LATIN1);
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16BE"));
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, Charset.forName("UTF-8"));
        }
        return raw;
    }
}
