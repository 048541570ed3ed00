/*
 * Serves each proxied connection on its own thread: a plain request and the request inside a
 * CONNECT tunnel both go through answer, which logs the URI and picks a reply by host.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the remote servers the app calls (Last.fm album.getinfo and artist.getinfo, the web
 * image search, and the image files they point to), for running off the network. It is an HTTP proxy
 * on 127.0.0.1: the JVM's http(s).proxyHost/proxyPort point at it, so the app's URLs stay as written.
 * HTTPS comes in as CONNECT and is answered with the key of a keystore that keytool makes at build
 * time. Every answer comes from a folder of images named "Artist - Album.png" (album art) and
 * "Artist.png" (artist images): Last.fm's XML with its image sizes, the search's JSON with
 * responseData.results (url, width, height), and the image bytes at http://images.stand-in/NAME.
 */
public class WebStandIn implements Runnable {
    private final File images;
    private final ServerSocket server;
    private final SSLContext tls;
    /** Every request line, newest last, for the tests to read. */
    public final List<String> requests = new ArrayList<String>();

    public WebStandIn(File images, File keystore, char[] password) throws Exception {
        this.images = images;
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "WebStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Points the JVM's HTTP and HTTPS proxies at this server. */
    public void useAsProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line != null && line.startsWith("CONNECT ")) {
                skipHeaders(in);
                String hostPort = line.split(" ")[1];
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                        hostPort.split(":")[0], socket.getPort(), true);
                ssl.setUseClientMode(false);
                DataInputStream sslIn = new DataInputStream(ssl.getInputStream());
                // Only one request is read from the tunnel before it closes, whereas a real proxy
                // keeps relaying both ways.
                answer(readLine(sslIn), sslIn, ssl.getOutputStream(), "https://" + hostPort.split(":")[0]);
                ssl.close();
            } else {
                answer(line, in, socket.getOutputStream(), "");
            }
            socket.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(String requestLine, DataInputStream in, OutputStream out, String origin) throws Exception {
        if (requestLine == null) return;
        skipHeaders(in);
        URI uri = new URI(origin + requestLine.split(" ")[1]);
        synchronized (requests) {
            requests.add(uri.toString());
        }
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String host = uri.getHost() == null ? "" : uri.getHost();
        byte[] body;
        String type;
        int status = 200;
        if (host.equals("images.stand-in")) {
            File image = new File(images, URLDecoder.decode(uri.getRawPath().substring(1), "UTF-8"));
            body = image.isFile() ? read(image) : new byte[0];
            status = image.isFile() ? 200 : 404;
            // Every image is labelled image/png whatever its bytes, where a real server sends the
            // file's own type.
            type = "image/png";
        } else if (host.equals("ws.audioscrobbler.com")) {
            body = lastFm(param(query, "method"), param(query, "artist"), param(query, "album")).getBytes("UTF-8");
            type = "text/xml; charset=utf-8";
        } else if (host.equals("ajax.googleapis.com")) {
            body = imageSearch(param(query, "q")).getBytes("UTF-8");
            type = "application/json; charset=utf-8";
        } else {
            body = new byte[0];
            status = 404;
            type = "text/plain";
        }
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** Last.fm's reply: the art of "Artist - Album.png" or "Artist.png" in every size, or error 6. */
    String lastFm(String method, String artist, String album) throws UnsupportedEncodingException {
        String name = "album.getinfo".equals(method) ? artist + " - " + album + ".png" : artist + ".png";
        if (artist == null || !new File(images, name).isFile())
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"6\">Not found</error></lfm>";
        String tag = "album.getinfo".equals(method) ? "album" : "artist";
        // Only the image elements are sent; a real Last.fm reply also carries the name, listeners,
        // tags and more.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\"><" + tag + ">");
        for (String size : new String[]{"small", "medium", "large", "extralarge", "mega"})
            xml.append("<image size=\"").append(size).append("\">").append(imageUrl(name)).append("</image>");
        return xml.append("</").append(tag).append("></lfm>").toString();
    }

    /** The image search's reply: every image whose name holds all the words of the query. */
    String imageSearch(String q) throws IOException {
        StringBuilder json = new StringBuilder("{\"responseData\":{\"results\":[");
        String[] words = (q == null ? "" : q).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        File[] files = images.listFiles();
        boolean first = true;
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) all &= name.contains(word);
                int[] size = pngSize(file);
                // Files that are not PNG never appear in the results, unlike a real image search.
                if (!all || size == null) continue;
                json.append(first ? "" : ",").append("{\"url\":\"").append(imageUrl(file.getName()))
                        .append("\",\"width\":\"").append(size[0]).append("\",\"height\":\"").append(size[1]).append("\"}");
                first = false;
            }
        }
        return json.append("]},\"responseStatus\":200}").toString();
    }

    private static String imageUrl(String name) throws UnsupportedEncodingException {
        return "http://images.stand-in/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static int[] pngSize(File file) throws IOException {
        byte[] b = read(file);
        if (b.length < 24 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') return null;
        return new int[]{(b[16] & 0xff) << 24 | (b[17] & 0xff) << 16 | (b[18] & 0xff) << 8 | (b[19] & 0xff),
                (b[20] & 0xff) << 24 | (b[21] & 0xff) << 16 | (b[22] & 0xff) << 8 | (b[23] & 0xff)};
    }

    private static String param(String query, String name) throws UnsupportedEncodingException {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') line.append((char) c);
        return line.length() == 0 ? null : line.toString();
    }

    private static void skipHeaders(DataInputStream in) throws IOException {
        while (readLine(in) != null) {
        }
    }
}
