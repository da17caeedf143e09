/*
 * Wraps a plain HttpURLConnection as an HttpsURLConnection, forwarding each overridden call to it.
 */
package standin.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * An https connection of the app, carried to the backend stand-in over plain http on this machine
 * (see BackendRouting): every call goes to the http connection; there are no certificates.
 */
class HttpsBridge extends HttpsURLConnection {
    private final HttpURLConnection http;

    HttpsBridge(URL url, HttpURLConnection http) {
        super(url);
        this.http = http;
    }

    /**
     * Unlike a real HttpsURLConnection, which reports the negotiated suite and the peer's chain,
     * this gives a fixed "NONE" and an empty array.
     */
    @Override public String getCipherSuite() { return "NONE"; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
    @Override public void connect() throws IOException { http.connect(); }
    @Override public void disconnect() { http.disconnect(); }
    @Override public boolean usingProxy() { return false; }
    @Override public InputStream getInputStream() throws IOException { return http.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return http.getOutputStream(); }
    @Override public InputStream getErrorStream() { return http.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return http.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return http.getResponseMessage(); }
    @Override public void setRequestMethod(String method) throws ProtocolException { http.setRequestMethod(method); }
    @Override public String getRequestMethod() { return http.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { http.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { http.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return http.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return http.getRequestProperties(); }
    @Override public String getHeaderField(String name) { return http.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return http.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return http.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return http.getHeaderFields(); }
    @Override public int getContentLength() { return http.getContentLength(); }
    @Override public long getContentLengthLong() { return http.getContentLengthLong(); }
    @Override public String getContentType() { return http.getContentType(); }
    @Override public String getContentEncoding() { return http.getContentEncoding(); }
    @Override public void setDoOutput(boolean doOutput) { http.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return http.getDoOutput(); }
    /**
     * Setters forward, but getDoInput, getUseCaches and getInstanceFollowRedirects are not
     * overridden, so they read this object's own untouched fields.
     */
    @Override public void setDoInput(boolean doInput) { http.setDoInput(doInput); }
    @Override public void setUseCaches(boolean useCaches) { http.setUseCaches(useCaches); }
    @Override public void setConnectTimeout(int timeout) { http.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return http.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { http.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return http.getReadTimeout(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { http.setInstanceFollowRedirects(follow); }
    @Override public void setChunkedStreamingMode(int chunkLength) { http.setChunkedStreamingMode(chunkLength); }
    @Override public void setFixedLengthStreamingMode(int contentLength) { http.setFixedLengthStreamingMode(contentLength); }
    @Override public void setFixedLengthStreamingMode(long contentLength) { http.setFixedLengthStreamingMode(contentLength); }
}
