/*
 * Answers /geocode from the places map, keyed by the decoded address parameter, on an ephemeral
 * loopback port named in mpower.geocode.url until stop().
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the geocoding web service (the JDK's HttpServer on loopback): looks the address
 * parameter up in its own table and answers a JSON list of results, each with
 * geometry.location.lat and lng; an unknown address gives no results. It sets mpower.geocode.url.
 */
public final class GeocodingService {

    private final HttpServer server;

    public GeocodingService(Map<String, double[]> places) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geocode", exchange -> {
            String address = null;
            for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                if (parameter.startsWith("address=")) {
                    address = URLDecoder.decode(parameter.substring(8), StandardCharsets.UTF_8);
                }
            }
            double[] place = address == null ? null : places.get(address);
            FirmwareServer.send(exchange, "application/json", place == null
                    ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[{\"geometry\":{\"location\":{\"lat\":" + place[0] + ",\"lng\":" + place[1]
                            + "}}}],\"status\":\"OK\"}");
        });
        server.start();
        System.setProperty("mpower.geocode.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode");
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("mpower.geocode.url");
    }
}
