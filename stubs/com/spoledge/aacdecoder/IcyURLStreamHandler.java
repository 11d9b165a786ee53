/*
 * Stand-in for the aacdecoder library's IcyURLStreamHandler (com.spoledge.aacdecoder): the URL handler
 * for "icy:" URLs, i.e. SHOUTcast servers, which answer a GET with the status line "ICY 200 OK" where
 * java.net's HTTP client expects "HTTP/1.x". AudioPlayerService installs it through
 * URL.setURLStreamHandlerFactory for protocol "icy".
 * <p>
 * Its connection sends a plain HTTP/1.0 GET over a socket, with the request properties (e.g. "Icy-MetaData: 1")
 * as headers. It reads the status line and the header lines, and then hands out the socket's stream.
 * Header field 0 is the status line. So getResponseCode() answers -1 for "ICY 200 OK" and 200 for
 * "HTTP/1.x 200 OK".
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new IcyURLConnection(url);
    }

    private static class IcyURLConnection extends HttpURLConnection {

        private volatile Socket socket;
        private InputStream inputStream;
        // {name, value}; the first is {null, status line}
        private final List<String[]> headers = new ArrayList<String[]>();

        IcyURLConnection(URL url) {
            super(url);
        }

        @Override
        public synchronized void connect() throws IOException {
            if (connected) {
                return;
            }
            StringBuilder request = new StringBuilder();
            // The request is always a GET over HTTP/1.0, whatever setRequestMethod set, unlike the
            // JDK's HttpURLConnection.
            request.append("GET ").append(url.getFile().length() > 0 ? url.getFile() : "/").append(" HTTP/1.0\r\n");
            request.append("Host: ").append(url.getHost()).append("\r\n");
            for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
                for (String value : property.getValue()) {
                    request.append(property.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            request.append("\r\n");
            socket = new Socket();
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()),
                    getConnectTimeout());
            socket.setSoTimeout(getReadTimeout());
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            inputStream = new BufferedInputStream(socket.getInputStream());
            String statusLine = readLine();
            if (statusLine == null) {
                socket.close();
                throw new IOException("No response from " + url);
            }
            headers.add(new String[] {null, statusLine});
            // Redirects are not followed here, unlike the JDK's HttpURLConnection, which by
            // default follows a 3xx Location.
            for (String line = readLine(); line != null && line.length() > 0; line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
            connected = true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = inputStream.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
            }
            return b == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return inputStream;
        }

        @Override
        public String getHeaderField(String name) {
            try {
                connect();
            } catch (IOException e) {
                return null;
            }
            for (int i = headers.size() - 1; i > 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    return headers.get(i)[1];
                }
            }
            return null;
        }

        @Override
        public String getHeaderField(int n) {
            try {
                connect();
            } catch (IOException e) {
                return null;
            }
            return n < headers.size() ? headers.get(n)[1] : null;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            try {
                connect();
            } catch (IOException e) {
                return null;
            }
            return n < headers.size() ? headers.get(n)[0] : null;
        }

        @Override
        public void disconnect() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
