// Stand-in for the place-search (geocoder) server that GeoSearchTask asks: a small local HTTP server that
// searches a short list of places by name and answers GET /search/<name>?format=json with a JSON array of
// {display_name, lat, lon}, as the real service does. Start: java -cp target/classes geocoder.GeocoderServer [port]
package geocoder;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class GeocoderServer {

    private static final String[][] PLACES = {
        {"Moscow, Central Federal District, Russia", "55.7522", "37.6156"},
        {"Москва, Центральный федеральный округ, Россия", "55.7522", "37.6156"},
        {"Moscow, Latah County, Idaho, United States", "46.7324", "-117.0002"},
        {"Bryansk, Central Federal District, Russia", "53.2521", "34.3717"},
        {"Saint Petersburg, Northwestern Federal District, Russia", "59.9386", "30.3141"},
        {"London, Greater London, England, United Kingdom", "51.5085", "-0.1257"},
        {"New York, New York, United States", "40.7143", "-74.0060"},
        {"Sydney, New South Wales, Australia", "-33.8679", "151.2073"},
        {"Tokyo, Japan", "35.6895", "139.6917"},
        {"Tromsø, Troms, Norway", "69.6496", "18.9560"}};

    private GeocoderServer() {
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            String query = URLDecoder.decode(path.substring("/search/".length()).replace("+", "%2B"), "UTF-8")
                    .trim().toLowerCase(Locale.ROOT);
            StringBuilder json = new StringBuilder("[");
            for (String[] place : PLACES) {
                if (query.isEmpty() || !place[0].toLowerCase(Locale.ROOT).contains(query)) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"display_name\":\"").append(place[0]).append("\",\"lat\":\"").append(place[1])
                        .append("\",\"lon\":\"").append(place[2]).append("\"}");
            }
            byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Geocoder stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/search/");
    }
}
