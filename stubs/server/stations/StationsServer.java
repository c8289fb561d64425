/*
 * Stand-in for the app's stations server (the hosts stations.example), which cannot be had here:
 * a plain-JDK HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy, through the JVM's
 * http.proxyHost and http.proxyPort settings. Each answer is computed from stations.tsv and the
 * request: station lists as XML, the header image URL as text, header and logo placeholder images.
 */
package stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StationsServer {

    private static final Path DIR = Paths.get("stubs", "server", "stations");
    private static final int CC = 0, LISTENERS = 7, UPDATED = 8, URL = 9;
    private static final String[] FIELDS = {"id", "name", "rn", "dial", "type", "image"};

    private static StationsServer sRunning;

    private final HttpServer mServer;
    private final List<String[]> mStations = new ArrayList<>();

    /** Starts the server once and points the JVM's HTTP proxy at it. */
    public static synchronized StationsServer startAsProxy() throws IOException {
        if (sRunning == null) {
            sRunning = new StationsServer();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sRunning.mServer.getAddress().getPort()));
        }
        return sRunning;
    }

    private StationsServer() throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("stations.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                mStations.add(line.split("\t"));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; its path names what is asked.
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String cc = query.getOrDefault("cc", "");
        if (path.equals("/top_listened_stations2.php")) {
            List<String[]> top = country(cc, "");
            top.sort(Comparator.comparingInt((String[] s) -> Integer.parseInt(s[LISTENERS])).reversed());
            send(exchange, 200, "text/xml; charset=utf-8", xml(top));
        } else if (path.equals("/servicio_radios/stations2.php/top_listened_stations2.php")) {
            send(exchange, 200, "text/xml; charset=utf-8", xml(country(cc, query.getOrDefault("lastUpdate", ""))));
        } else if (path.equals("/header_images/header.php") && !country(cc, "").isEmpty()) {
            String url = "http://stations.example/header_images/" + cc + ".png<br/>";
            send(exchange, 200, "text/plain; charset=utf-8", url.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/header_images/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("header.png")));
        } else if (path.startsWith("/logos/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("logo.png")));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The country's stations updated after lastUpdate (ISO dates compare as text). */
    private List<String[]> country(String cc, String lastUpdate) {
        List<String[]> found = new ArrayList<>();
        for (String[] station : mStations) {
            if (station[CC].equals(cc) && station[UPDATED].compareTo(lastUpdate) > 0) {
                found.add(station);
            }
        }
        return found;
    }

    private static byte[] xml(List<String[]> stations) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stations>\n");
        for (String[] station : stations) {
            xml.append("  <station>");
            for (int i = 0; i < FIELDS.length; i++) {
                element(xml, FIELDS[i], station[i + 1]);
            }
            element(xml, "listeners", station[LISTENERS]);
            element(xml, "url", station[URL]);
            xml.append("</station>\n");
        }
        return xml.append("</stations>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void element(StringBuilder xml, String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
