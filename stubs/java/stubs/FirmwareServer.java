/*
 * Serves one version on an ephemeral loopback port and sets mpower.firmware.url to its /latest
 * until stop() clears it; GeocodingService reuses send.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the firmware server (the JDK's HttpServer on loopback). GET /latest answers
 * {"version": ..., "url": ...} for its firmware image, served at /firmware.bin; the image's first
 * line names its version (as PowerDevice reads it when upgrading). It sets mpower.firmware.url.
 */
public final class FirmwareServer {

    public final String version;
    private final HttpServer server;

    public FirmwareServer(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/latest", exchange -> send(exchange, "application/json",
                "{\"version\":\"" + version + "\",\"url\":\"" + base + "/firmware.bin\"}"));
        server.createContext("/firmware.bin", exchange -> send(exchange, "application/octet-stream",
                "MF.v" + version + "\n" + "firmware image ".repeat(200)));
        server.start();
        System.setProperty("mpower.firmware.url", base + "/latest");
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("mpower.firmware.url");
    }
}
