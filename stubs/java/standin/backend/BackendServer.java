// Stand-in for the publisher's backend: its web services, its file server, the trackers' endpoints
// (Selligent, data warehouse, Google Analytics), the push registration server and the
// connectivity probe. A small JDK HTTP server on this machine that builds every answer from the
// data folder it holds (stubs/backend-data), read again at each request. The app reaches it through
// BackendRouting: a request to https://HOST/PATH arrives here as /HOST/PATH.
//
// Routes (G = the group code in the URL, e.g. LV; data files are under the data folder):
//   /webservices.newsgroup.example/makr-restservice/apprestservice/covers/G.xml
//       <covers><publicationDates><publicationDate value=yyyyMMdd><publications><publication>...,
//       newest date first, from every issues/KEY/issue.properties with group=G and kind=cover
//       (aantal_tar = the number of page PDFs in issues/KEY/magazine/PDF)
//   /webservices.newsgroup.example/makr-restservice/apprestservice/esingles/G.xml
//       <cover_esingles>...: the same from the issues with kind=extra, one publicationDate each,
//       with <price category=priceCategory/> beside the publication
//   /services.newsgroup.example/makr-restservice/apprestservice/issue/EDITION/YEAR/NR/content.xml
//       issues/KEY/magazine/content.xml of the issue with that editionCode, year and nr
//   /services.newsgroup.example/makr-restservice/apprestservice/extra/G.xml         extratabs.tsv
//   /services.newsgroup.example/makr-restservice/apprestservice/moreaboutus/DEVICE/LANG.xml
//       settings.properties (moreaboutus.description) + moreaboutus.tsv
//   /services.newsgroup.example/makr-restservice/apprestservice/whatsnew/G.xml
//       settings.properties (whatsnew.G.status) + whatsnew.tsv
//   /services.newsgroup.example/makr-restservice/apprestservice/apprap/G.xml
//       settings.properties (apprap.G)
//   /services.newsgroup.example/makr-restservice/apprestservice/appblok/G.xml?deviceType=DEVICE
//       settings.properties (appblok.DEVICE.version / .message / .url)
//   /services.newsgroup.example/restservice/hasaccess.action?aboCode&postalCode&houseNr&redactionCode
//       <abocheck> OK or NOK with an error, from subscribers.tsv
//   /services.newsgroup.example/janrain-public-api/application/access?accessToken&publicationCode
//       &accessRightCode: JSON {accessGranted, licenseStatus, validations} from tokens.tsv
//   /makr.newsgroup.example/app/kw/chooseEdition.xml                                 regions.tsv
//   /ads.newsgroup.example/ad3/SLOT/              JSON {"html": ads/SLOT.html} (the splash ad)
//   /ads.newsgroup.example/interstitials/KEY.xml  <advertisements> from issues/KEY/interstitials/
//       ID.html (the publiML feed named in an issue's asset.xml)
//   /messagent.newsgroup-mail.example/optiext/optiextension.dll?ID=X
//       pages/messagent.newsgroup-mail.example/optiext/X.html (home banner, FAQ, subscription)
//   any other /HOST/PATH that names pages/HOST/PATH (".html" added when PATH has no extension):
//       that HTML page (e.g. janrain-webview/subscription/activate, www.newsgroup.example/...);
//       a host's root (/HOST or /HOST/) is pages/HOST/index.html, e.g. the stand-in of the web
//       sign-in page https://login.example (pages/login.example/index.html)
//   /files/issues/KEY/cover.png, /files/img/NAME.png    the image (URLs the lists above give)
//   /files/issues/KEY/N.zip    zip of magazine/PDF's N-th page PDF (sorted by name); 1.zip also
//       holds every other file of issues/KEY/magazine (content.xml, asset.xml, JPG/, appArticles/,
//       PIMG/)
//   /files/issues/KEY/Android10.zip, Android.zip, SOL.zip   issues/KEY/tablet/ under that folder
//       name; every zip is encrypted (ZipCrypto) with the password of zipPassword(KEY)
//   /siteeuwest.slgnt.eu/track, /bulktrack (Selligent and the Tag Manager tags): kept, answered
//       with JSON {profile, profileId} (the request's profileId, else a new one)
//   /services.publisher.example/makr-restservice/apprestservice/track (data warehouse): kept, "OK"
//   /www.google-analytics.com/collect, /batch: kept, empty 200
//   POST .../register/new, POST .../tracking/APP/message (push registration, read receipts): kept,
//       empty 200
//   /clients3.google.com/generate_204: 204 with "Content-Length: 0"
//   anything else: 404
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in: start it, point the setting {@code backend.url} at the URL start returns,
 * and install BackendRouting.
 */
public class BackendServer {

    /** The data folder used when none is given, relative to the project folder. */
    public static final String DEFAULT_DATA = "stubs/backend-data";

    private static final String API = "/makr-restservice/apprestservice/";
    private static final Pattern ISSUE_LIST =
            Pattern.compile("/webservices\\.newsgroup\\.example" + API + "(covers|esingles)/(\\w+)\\.xml");
    private static final Pattern CONTENT =
            Pattern.compile("/services\\.newsgroup\\.example" + API + "issue/(\\w+)/(\\d+)/(\\d+)/content\\.xml");
    private static final Pattern GROUP_FEED =
            Pattern.compile("/services\\.newsgroup\\.example" + API + "(extra|whatsnew|apprap|appblok)/(\\w+)\\.xml");
    private static final Pattern MORE_ABOUT_US =
            Pattern.compile("/services\\.newsgroup\\.example" + API + "moreaboutus/\\w+/\\w+\\.xml");
    private static final Pattern SPLASH = Pattern.compile("/ads\\.newsgroup\\.example/ad3/([\\w.-]+)/?");
    private static final Pattern INTERSTITIALS =
            Pattern.compile("/ads\\.newsgroup\\.example/interstitials/(\\w+)\\.xml");
    private static final Pattern IMAGE = Pattern.compile("/files/(issues/\\w+/cover|img/[\\w-]+)\\.png");
    private static final Pattern MAGAZINE_ZIP = Pattern.compile("/files/issues/(\\w+)/(\\d+)\\.zip");
    private static final Pattern TABLET_ZIP = Pattern.compile("/files/issues/(\\w+)/(Android10|Android|SOL)\\.zip");
    private static final Pattern SELLIGENT = Pattern.compile("/siteeuwest\\.slgnt\\.eu/(bulk)?track");
    private static final Pattern OTHER_TRACKING = Pattern.compile(
            "/services\\.publisher\\.example" + API + "track|/www\\.google-analytics\\.com/(collect|batch)");
    private static final Pattern PUSH = Pattern.compile("/.*/(register/new|tracking/[^/]+/message)");

    private static final String XML = "text/xml; charset=UTF-8";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";

    private final File data;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger lastProfile = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    /** A server on the project's data folder ({@link #DEFAULT_DATA}). */
    public BackendServer() {
        this(new File(DEFAULT_DATA));
    }

    public BackendServer(File data) {
        this.data = data;
    }

    /**
     * Starts serving on 127.0.0.1 at the port, 0 for a free one.
     *
     * @return the base URL, "http://127.0.0.1:PORT"
     */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
        return base;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The tracking and push requests received so far, oldest first, each as
     * "METHOD /HOST/PATH?QUERY" followed by a line break and the body when there is one.
     */
    public List<String> receivedRequests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * The password of an issue's zips: the lower-case hex MD5 of "Acmemedia-KEY-app", hashing as
     * many bytes of the platform encoding as the text has characters. The same rule as the app's
     * utils/Utils.java (Key.getPass and Key.MD5_Hash).
     */
    public static String zipPassword(String publicationKey) {
        String text = "Acmemedia-" + publicationKey + "-app";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes(), 0, text.length());
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest())
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Answer answer;
            try {
                answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), rawQuery, body);
            } catch (IOException | RuntimeException | JSONException e) {
                answer = new Answer(500, TEXT, e.toString());
            }
            if (answer.status == 204) {
                exchange.getResponseHeaders().set("Content-Length", "0");
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Answer answer(String method, String path, String rawQuery, String body)
            throws IOException, JSONException {
        Map<String, String> query = query(rawQuery);
        if (path.equals("/clients3.google.com/generate_204"))
            return new Answer(204, TEXT, "");
        boolean selligent = SELLIGENT.matcher(path).matches();
        if (selligent || OTHER_TRACKING.matcher(path).matches()
                || method.equals("POST") && PUSH.matcher(path).matches()) {
            received.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery)
                    + (body.isEmpty() ? "" : "\n" + body));
            if (selligent)
                return new Answer(200, JSON, selligentProfile(body));
            // Google Analytics answers /collect with a 1x1 GIF, while this stub answers with an
            // empty body.
            return path.endsWith("/track") ? new Answer(200, TEXT, "OK") : new Answer(200, TEXT, "");
        }
        Matcher m;
        if ((m = ISSUE_LIST.matcher(path)).matches())
            return new Answer(200, XML, issueList(m.group(2), m.group(1).equals("esingles")));
        if ((m = CONTENT.matcher(path)).matches())
            return issueContent(m.group(1), m.group(2), m.group(3));
        if ((m = GROUP_FEED.matcher(path)).matches())
            return groupFeed(m.group(1), m.group(2), query);
        if (MORE_ABOUT_US.matcher(path).matches())
            return new Answer(200, XML, moreAboutUs());
        if (path.equals("/services.newsgroup.example/restservice/hasaccess.action"))
            return new Answer(200, XML, subscriptionCheck(query));
        if (path.equals("/services.newsgroup.example/janrain-public-api/application/access"))
            return new Answer(200, JSON, accessCheck(query));
        if (path.equals("/makr.newsgroup.example/app/kw/chooseEdition.xml"))
            return new Answer(200, XML, regions());
        if ((m = SPLASH.matcher(path)).matches()) {
            File ad = new File(data, "ads/" + m.group(1) + ".html");
            return ad.isFile() ? new Answer(200, JSON, new JSONObject().put("html", read(ad)).toString()) : Answer.NOT_FOUND;
        }
        if ((m = INTERSTITIALS.matcher(path)).matches())
            return interstitials(m.group(1));
        if ((m = IMAGE.matcher(path)).matches())
            return file(new File(data, m.group(1) + ".png"), "image/png");
        if ((m = MAGAZINE_ZIP.matcher(path)).matches())
            return magazineZip(m.group(1), Integer.parseInt(m.group(2)));
        if ((m = TABLET_ZIP.matcher(path)).matches())
            return tabletZip(m.group(1), m.group(2));
        if (path.equals("/messagent.newsgroup-mail.example/optiext/optiextension.dll"))
            return page(path.substring(0, path.lastIndexOf('/') + 1) + query.getOrDefault("ID", ""));
        return page(path);
    }

    // ------------------------------------------------------------------------------------ issues

    /** The covers list, or with extras the e-singles list, of a group. */
    private String issueList(String group, boolean extras) throws IOException {
        TreeMap<String, List<Issue>> byDate = new TreeMap<>(Comparator.reverseOrder());
        for (Issue issue : issues()) {
            if (issue.get("group").equals(group) && issue.get("kind").equals(extras ? "extra" : "cover"))
                byDate.computeIfAbsent(issue.get("date"), date -> new ArrayList<>()).add(issue);
        }
        String root = extras ? "cover_esingles" : "covers";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + "><publicationDates>\n");
        for (Map.Entry<String, List<Issue>> date : byDate.entrySet()) {
            List<Issue> onDate = date.getValue();
            // the group's own edition first, then by key
            onDate.sort(Comparator.comparing((Issue issue) -> !issue.get("editionCode").equals(group))
                    .thenComparing(issue -> issue.key));
            if (extras) {
                for (Issue issue : onDate) {
                    x.append("<publicationDate value=\"").append(date.getKey()).append("\"><publications>")
                            .append("<price category=\"").append(escape(issue.get("priceCategory"))).append("\"/>");
                    publication(x, issue);
                    x.append("</publications></publicationDate>\n");
                }
            } else {
                x.append("<publicationDate value=\"").append(date.getKey()).append("\"><publications>\n");
                for (Issue issue : onDate)
                    publication(x, issue);
                x.append("</publications></publicationDate>\n");
            }
        }
        return x.append("</publicationDates></").append(root).append(">\n").toString();
    }

    private void publication(StringBuilder x, Issue issue) {
        int zips = issue.pages().length;
        boolean tablet = new File(issue.dir, "tablet").isDirectory();
        String files = base + "/files/issues/" + issue.key;
        x.append("<publication>");
        for (String layout : new String[]{"OTL", "OTL_PDF", "SOL", "PDF", "TEXT"})
            element(x, layout, issue.layouts().contains(layout) ? "Y" : "N");
        element(x, "aantal_tar", zips);
        element(x, "cover", files + "/cover.png");
        element(x, "date", issue.get("displayDate"));
        element(x, "editionCode", issue.get("editionCode"));
        element(x, "first_PDFWIN_zip", zips > 0 ? "1.zip" : "");
        element(x, "first_PDF_zip", zips > 0 ? "1.zip" : "");
        element(x, "lastupdate", issue.get("lastupdate"));
        element(x, "nr", issue.get("nr"));
        element(x, "path", files);
        element(x, "publicationKey", issue.key);
        element(x, "tol_android_zip", tablet ? 1 : 0);
        element(x, "tol_nonretina_zip", tablet ? 1 : 0);
        element(x, "tol_retina_zip", tablet ? 1 : 0);
        element(x, "total_PDFWIN_zip", zips);
        element(x, "total_PDF_zip", zips);
        element(x, "year", issue.get("year"));
        element(x, "content", issue.get("name"));
        x.append("</publication>\n");
    }

    private Answer issueContent(String editionCode, String year, String nr) throws IOException {
        for (Issue issue : issues()) {
            if (issue.get("editionCode").equals(editionCode) && issue.get("year").equals(year)
                    && issue.get("nr").equals(nr))
                return file(new File(issue.dir, "magazine/content.xml"), XML);
        }
        return Answer.NOT_FOUND;
    }

    private Answer interstitials(String key) throws IOException {
        Issue issue = issue(key);
        if (issue == null)
            return Answer.NOT_FOUND;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<advertisements>\n");
        for (File ad : sorted(new File(issue.dir, "interstitials").listFiles())) {
            String name = ad.getName();
            if (!name.endsWith(".html"))
                continue;
            x.append("<advertisement>");
            element(x, "id", name.substring(0, name.length() - ".html".length()));
            x.append("<html_content><![CDATA[").append(read(ad)).append("]]></html_content></advertisement>\n");
        }
        return new Answer(200, XML, x.append("</advertisements>\n").toString());
    }

    /** Zip N of the magazine layout: the N-th page PDF, and with the first one all other files. */
    private Answer magazineZip(String key, int part) throws IOException {
        Issue issue = issue(key);
        if (issue == null || part < 1 || part > issue.pages().length)
            return Answer.NOT_FOUND;
        File magazine = new File(issue.dir, "magazine");
        Map<String, File> entries = new LinkedHashMap<>();
        entries.put("PDF/" + issue.pages()[part - 1].getName(), issue.pages()[part - 1]);
        if (part == 1) {
            for (Map.Entry<String, File> file : tree(magazine, "").entrySet()) {
                if (!file.getKey().startsWith("PDF/"))
                    entries.put(file.getKey(), file.getValue());
            }
        }
        return new Answer(200, "application/zip", zip(zipPassword(key), entries));
    }

    /** The tablet layout under the folder name the zip is named after. */
    private Answer tabletZip(String key, String folder) throws IOException {
        Issue issue = issue(key);
        File tablet = issue == null ? null : new File(issue.dir, "tablet");
        if (tablet == null || !tablet.isDirectory())
            return Answer.NOT_FOUND;
        return new Answer(200, "application/zip", zip(zipPassword(key), tree(tablet, folder + "/")));
    }

    private static byte[] zip(String password, Map<String, File> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
            for (Map.Entry<String, File> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entry.getKey());
                parameters.setLastModifiedFileTime(entry.getValue().lastModified());
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                zip.putNextEntry(parameters);
                zip.write(Files.readAllBytes(entry.getValue().toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // --------------------------------------------------------------------------- other services

    private Answer groupFeed(String feed, String group, Map<String, String> query) throws IOException {
        Properties settings = properties(new File(data, "settings.properties"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        switch (feed) {
            case "extra":
                x.append("<extra>\n");
                for (String[] tab : table("extratabs.tsv")) {
                    if (!tab[0].equals(group))
                        continue;
                    x.append('<').append(tab[1]).append('>');
                    x.append("<status>");
                    element(x, "code", tab[2]);
                    x.append("</status>");
                    element(x, "logo", base + "/files/img/" + tab[5]);
                    x.append("<label>");
                    element(x, "string", tab[4]);
                    x.append("</label><path>");
                    element(x, "url", tab[6]);
                    x.append("</path><priority>");
                    element(x, "code", tab[3]);
                    x.append("</priority></").append(tab[1]).append(">\n");
                }
                return new Answer(200, XML, x.append("</extra>\n").toString());
            case "whatsnew":
                if (settings.getProperty("whatsnew." + group + ".status") == null)
                    return Answer.NOT_FOUND;
                x.append("<whatsnew><status>");
                element(x, "code", settings.getProperty("whatsnew." + group + ".status"));
                x.append("</status>\n");
                // one <messages> per message: the app reads each "messages" entry's single "message"
                for (String[] message : table("whatsnew.tsv")) {
                    if (!message[0].equals(group))
                        continue;
                    x.append("<messages><message>");
                    element(x, "message_code", message[1]);
                    element(x, "url", message[3]);
                    element(x, "whatsnew", message[2]);
                    x.append("</message></messages>\n");
                }
                return new Answer(200, XML, x.append("</whatsnew>\n").toString());
            case "apprap":
                if (settings.getProperty("apprap." + group) == null)
                    return Answer.NOT_FOUND;
                x.append("<apprap>");
                element(x, "status", settings.getProperty("apprap." + group));
                return new Answer(200, XML, x.append("</apprap>\n").toString());
            default:
                String prefix = "appblok." + query.getOrDefault("deviceType", "") + ".";
                if (settings.getProperty(prefix + "version") == null)
                    return Answer.NOT_FOUND;
                x.append("<appblok>");
                for (String field : new String[]{"version", "message", "url"})
                    element(x, field, settings.getProperty(prefix + field, ""));
                return new Answer(200, XML, x.append("</appblok>\n").toString());
        }
    }

    private String moreAboutUs() throws IOException {
        Properties settings = properties(new File(data, "settings.properties"));
        Map<String, List<String[]>> sections = new LinkedHashMap<>();
        for (String[] app : table("moreaboutus.tsv"))
            sections.computeIfAbsent(app[0], name -> new ArrayList<>()).add(app);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<moreaboutus><description>");
        element(x, "content", settings.getProperty("moreaboutus.description", ""));
        x.append("</description>\n");
        for (Map.Entry<String, List<String[]>> section : sections.entrySet()) {
            x.append("<rubriek>");
            element(x, "name", section.getKey());
            for (String[] app : section.getValue()) {
                x.append("<app>");
                element(x, "cover", base + "/files/img/" + app[1]);
                element(x, "omschrijving", app[3]);
                element(x, "url", app[2]);
                x.append("</app>");
            }
            x.append("</rubriek>\n");
        }
        return x.append("</moreaboutus>\n").toString();
    }

    /** The subscription-number check: the number, postal code and house number must match. */
    private String subscriptionCheck(Map<String, String> query) throws IOException {
        String error = "Numéro d'abonné inconnu.";
        for (String[] subscriber : table("subscribers.tsv")) {
            if (subscriber[0].equals(query.get("redactionCode")) && subscriber[1].equals(trim(query.get("aboCode")))) {
                if (subscriber[2].equalsIgnoreCase(trim(query.get("postalCode")))
                        && subscriber[3].equalsIgnoreCase(trim(query.get("houseNr"))))
                    error = null;
                else
                    error = "Le code postal ou le numéro de maison ne correspond pas à cet abonnement.";
                break;
            }
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<abocheck><status>");
        element(x, "code", error == null ? "OK" : "NOK");
        x.append("</status>");
        if (error != null)
            element(x, "error", error);
        return x.append("</abocheck>\n").toString();
    }

    /** The access check of a web log-in token for a publication and access right. */
    private String accessCheck(Map<String, String> query) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        for (String[] token : table("tokens.tsv")) {
            if (token[0].equals(query.get("accessToken")) && token[1].equals(query.get("publicationCode"))
                    && token[2].equals(query.get("accessRightCode"))) {
                JSONArray validations = new JSONArray();
                if (token.length > 5 && !token[5].isEmpty())
                    validations.put(token[5]);
                return answer.put("accessGranted", Boolean.parseBoolean(token[3]))
                        .put("licenseStatus", token[4]).put("validations", validations).toString();
            }
        }
        return answer.put("accessGranted", false).put("licenseStatus", "")
                .put("validations", new JSONArray().put("INVALID_ACCESS_TOKEN")).toString();
    }

    private String regions() throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<editions>\n");
        for (String[] region : table("regions.tsv"))
            x.append("<edition code=\"").append(escape(region[0])).append("\">").append(escape(region[1])).append("</edition>\n");
        return x.append("</editions>\n").toString();
    }

    /** Selligent's answer: the profile of the request, or a new one when it names none. */
    private String selligentProfile(String body) throws JSONException {
        String profileId = "";
        try {
            profileId = new JSONObject(body).optString("profileId", "");
        } catch (JSONException e) {
            // not JSON: a new profile
        }
        if (profileId.isEmpty())
            profileId = String.valueOf(lastProfile.incrementAndGet());
        return new JSONObject().put("profile", "P" + profileId).put("profileId", profileId).toString();
    }

    /** The HTML page pages/HOST/PATH, with ".html" added when the path names no extension. */
    private Answer page(String path) throws IOException {
        if (path.contains(".."))
            return Answer.NOT_FOUND;
        if (path.indexOf('/', 1) < 0)
            path += "/"; // a host's root (https://HOST, no path)
        String name = path.endsWith("/") ? path + "index.html"
                : path.substring(path.lastIndexOf('/')).contains(".") ? path : path + ".html";
        File page = new File(data, "pages" + name);
        return name.endsWith(".html") && page.isFile() ? file(page, HTML) : Answer.NOT_FOUND;
    }

    // ------------------------------------------------------------------------------------- data

    private List<Issue> issues() throws IOException {
        List<Issue> issues = new ArrayList<>();
        for (File dir : sorted(new File(data, "issues").listFiles())) {
            File metadata = new File(dir, "issue.properties");
            if (metadata.isFile())
                issues.add(new Issue(dir, properties(metadata)));
        }
        return issues;
    }

    private Issue issue(String key) throws IOException {
        for (Issue issue : issues()) {
            if (issue.key.equals(key))
                return issue;
        }
        return null;
    }

    /** Rows of a tab-separated file of the data folder, without blank and "#" lines. */
    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    /** Every file under the folder, by path relative to it with the prefix before it, sorted. */
    private static Map<String, File> tree(File folder, String prefix) {
        Map<String, File> files = new TreeMap<>();
        for (File file : sorted(folder.listFiles())) {
            if (file.isDirectory())
                files.putAll(tree(file, prefix + file.getName() + "/"));
            else
                files.put(prefix + file.getName(), file);
        }
        return files;
    }

    private static File[] sorted(File[] files) {
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Answer file(File file, String type) throws IOException {
        return file.isFile() ? new Answer(200, type, Files.readAllBytes(file.toPath())) : Answer.NOT_FOUND;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static void element(StringBuilder x, String name, Object value) {
        x.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One issue of the data folder: issues/KEY with its issue.properties. */
    private static final class Issue {
        final String key;
        final File dir;
        final Properties metadata;

        Issue(File dir, Properties metadata) {
            this.key = dir.getName();
            this.dir = dir;
            this.metadata = metadata;
        }

        String get(String name) {
            return metadata.getProperty(name, "");
        }

        List<String> layouts() {
            return Arrays.asList(get("layouts").split(","));
        }

        /** The page PDFs of the magazine layout, sorted by name. */
        File[] pages() {
            return sorted(new File(dir, "magazine/PDF").listFiles());
        }
    }

    private static final class Answer {
        static final Answer NOT_FOUND = new Answer(404, TEXT, "Not found");

        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Answer(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
