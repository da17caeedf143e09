package standin.backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in network routing for runs on this machine: with the setting {@code backend.url} (a system
 * property, e.g. "http://127.0.0.1:8765") every http and https request to another host than this
 * machine goes to the backend stand-in instead, as {@code <backend.url>/<host><path>?<query>}.
 * Requests to 127.0.0.1 and localhost go out unchanged. The app's code keeps its own URLs.
 */
public final class BackendRouting {
    public static final String SETTING = "backend.url";

    // made before the factory is installed, so they keep the JDK's own handlers
    private static final URL HTTP = url("http://127.0.0.1/");
    private static final URL HTTPS = url("https://127.0.0.1/");
    private static boolean installed;

    private BackendRouting() {
    }

    /** Installs the routing once for this JVM; it follows the setting's value at each request. */
    public static synchronized void install() {
        if (installed)
            return;
        URL.setURLStreamHandlerFactory(protocol ->
                "http".equals(protocol) || "https".equals(protocol) ? new Handler() : null);
        installed = true;
    }

    /** The stand-in URL a request to {@code url} goes to, or null when it goes out unchanged. */
    public static String routed(URL url) {
        String backend = System.getProperty(SETTING, "");
        String host = url.getHost();
        if (backend.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost"))
            return null;
        return backend + "/" + host + url.getFile();
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String target = routed(u);
            if (target == null)
                return new URL("https".equals(u.getProtocol()) ? HTTPS : HTTP, u.toString()).openConnection();
            HttpURLConnection connection = (HttpURLConnection) new URL(HTTP, target).openConnection();
            return "https".equals(u.getProtocol()) ? new HttpsBridge(u, connection) : connection;
        }
    }
}
