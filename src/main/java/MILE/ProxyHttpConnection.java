/*
 * Implements HttpConnection over a plain socket to a proxy. The request line names the full URL,
 * so only the proxy host is opened from here and the server host is left to the proxy. Callers
 * write the body into an in-memory buffer. The first call to getResponseCode, getResponseMessage
 * or openInputStream connects, sends the method, the URL, a Content-Length header and the buffered
 * body, reads the status line and skips the headers. Later calls reuse that result, and the input
 * stream is left at the start of the response body.
 */
package MILE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * An HTTP request sent through a proxy over a socket connection: the request line carries the
 * absolute URL. The body written to the output stream goes out with the first look at the
 * response.
 */
final class ProxyHttpConnection implements HttpConnection {
    private final String proxyHost;
    private final int proxyPort;
    private final String url;
    /**
     * GET until setRequestMethod is called; a change made after the request has gone out has no
     * effect.
     */
    private String method = GET;
    /**
     * Only what is written before the first response call is sent; later writes stay in the
     * buffer.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private StreamConnection socket;
    private DataInputStream input;
    private int responseCode;
    private String responseMessage;

    ProxyHttpConnection(String proxyHost, int proxyPort, String url) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.url = url;
    }

    private void send() throws IOException {
        // Sends only once, so the status and headers are read a single time.
        if (socket != null) {
            return;
        }
        socket = (StreamConnection) Connector.open("socket://" + proxyHost + ":" + proxyPort);
        OutputStream output = socket.openOutputStream();
        // HTTP/1.0 with Content-Length taken from the finished buffer: a 12-byte body sends
        // Content-Length: 12.
        output.write(new StringBuffer().append(method).append(' ').append(url)
            .append(" HTTP/1.0\r\nContent-Length: ").append(body.size())
            .append("\r\n\r\n").toString().getBytes());
        body.writeTo(output);
        output.flush();
        input = socket.openDataInputStream();
        // status line, for example "HTTP/1.1 200 OK"
        String status = readLine();
        int space = status.indexOf(' ');
        // The three characters after the first space are the code: in HTTP/1.1 200 OK, space is 8
        // and characters 9 to 11 give 200. A shorter line throws StringIndexOutOfBoundsException,
        // and non-digits throw NumberFormatException.
        responseCode = Integer.parseInt(status.substring(space + 1, space + 4));
        // The message starts after the code and its space, or is empty if the line ends there:
        // HTTP/1.1 200 OK gives OK.
        responseMessage = status.substring(Math.min(space + 5, status.length()));
        // An empty line ends the headers; everything after it on input is the body.
        while (readLine().length() > 0) {
            // headers are not used
        }
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Reads one byte at a time so nothing past the line is used up. CR is dropped, so both
        // CRLF and LF endings work, and each byte is taken as one character.
        while ((c = input.read()) != '\n') {
            if (c < 0) {
                throw new IOException("connection closed by proxy");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public OutputStream openOutputStream() {
        return body;
    }

    public int getResponseCode() throws IOException {
        send();
        return responseCode;
    }

    public String getResponseMessage() throws IOException {
        send();
        return responseMessage;
    }

    public InputStream openInputStream() throws IOException {
        send();
        return input;
    }

    /**
     * Closing before any response call does nothing, because no socket has been opened.
     */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public DataInputStream openDataInputStream() throws IOException {
        // Wraps the same input again on each call.
        return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(body);
    }

    public String getURL() {
        return url;
    }

    public String getRequestMethod() {
        return method;
    }

    /**
     * URL parts and headers are not parsed, so these getters return null, 0, -1 or the given
     * default.
     */
    public String getProtocol() {
        return null;
    }

    public String getHost() {
        return null;
    }

    public String getFile() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public int getPort() {
        return 0;
    }

    public String getRequestProperty(String key) {
        return null;
    }

    public void setRequestProperty(String key, String value) {
    }

    public long getExpiration() {
        return 0;
    }

    public long getDate() {
        return 0;
    }

    public long getLastModified() {
        return 0;
    }

    public String getHeaderField(String name) {
        return null;
    }

    public int getHeaderFieldInt(String name, int def) {
        return def;
    }

    public long getHeaderFieldDate(String name, long def) {
        return def;
    }

    public String getHeaderField(int n) {
        return null;
    }

    public String getHeaderFieldKey(int n) {
        return null;
    }

    public String getType() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        return -1;
    }
}
