/*
 * Stand-in for the weather provider (a Dark Sky-style forecast service) and the reverse geocoder
 * (a Google-geocoder-style service), which can't be had. It serves the files of a data folder:
 *   GET /forecast/{lat},{lng}[,{time}]  -> <data>/forecast/<file naming the same lat,lng to 4 decimals>, else 404
 *   GET /geocode?latlng={lat},{lng}     -> <data>/geocode/<file naming the same lat,lng>, else ZERO_RESULTS
 * The time of a forecast request is not used: a place has one forecast file.
 * Run: java stubs/server/StandInServer.java [port (8089)] [data dir (stubs/data)]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class StandInServer {

    private static final String ZERO_RESULTS = "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";

    private final HttpServer server;
    private final File dataDir;

    private StandInServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Serves dataDir on 127.0.0.1; port 0 takes a free port (see getPort()). */
    public static StandInServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer stub = new StandInServer(http, dataDir);
        http.createContext("/forecast/", stub::forecast);
        http.createContext("/geocode", stub::geocode);
        http.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:{port} */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void forecast(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/forecast/".length()).split(",");
        File file = parts.length >= 2 ? find(new File(dataDir, "forecast"), parts[0], parts[1]) : null;
        if (file == null) {
            send(exchange, 404, "{\"code\":404,\"error\":\"no forecast for this place\"}");
        } else {
            send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private void geocode(HttpExchange exchange) throws IOException {
        String latlng = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("latlng=")) {
                    latlng = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8.name());
                }
            }
        }
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        File file = parts.length == 2 ? find(new File(dataDir, "geocode"), parts[0], parts[1]) : null;
        send(exchange, 200, file == null ? ZERO_RESULTS
                : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The .json file in dir whose name ("lat,lng.json") holds the same coordinates to 4 decimals. */
    private static File find(File dir, String lat, String lng) {
        String wanted = key(lat, lng);
        File[] files = dir.listFiles();
        if (wanted == null || files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".json")) {
                String[] parts = name.substring(0, name.length() - 5).split(",");
                if (parts.length == 2 && wanted.equals(key(parts[0], parts[1]))) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String key(String lat, String lng) {
        try {
            return String.format(Locale.US, "%.4f,%.4f",
                    Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StandInServer stub = start(port, data);
        System.out.println("Stand-in weather/geocode server on " + stub.getBaseUrl()
                + " serving " + data.getAbsolutePath());
    }
}
