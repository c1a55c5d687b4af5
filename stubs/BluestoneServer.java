/*
 * Stand-in for the Bluestone server behind http://bluestone.example/merlin/, which can't be had here.
 * It runs in-process on a free port of this machine and points the JVM's HTTP at itself through
 * http.proxyHost and http.proxyPort, so the SDK's URLs stay as written. updateDevice.php keeps one
 * record per device uuid, updateBluestone.php one per beacon mac, a new post replacing the record;
 * each answers "success", or a short error when a field that it needs is missing or empty.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BluestoneServer {

    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> bluestones = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BluestoneServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/merlin/updateDevice.php",
                exchange -> store(exchange, devices, "uuid", "type", "model", "version"));
        server.createContext("/merlin/updateBluestone.php",
                exchange -> store(exchange, bluestones, "mac", "firmware", "battery", "time_alive"));
        server.start();
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops answering; HTTP still points here, so later requests fail. */
    public void stop() {
        server.stop(0);
    }

    private static void store(HttpExchange exchange, Map<String, Map<String, String>> records,
                              String... fields) throws IOException {
        Map<String, String> record = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            record.put(URLDecoder.decode(keyValue[0], UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        String reply = "success";
        for (String field : fields)
            if (record.getOrDefault(field, "").isEmpty())
                reply = "missing " + field;
        if (reply.equals("success"))
            records.put(record.get(fields[0]), record);
        byte[] body = reply.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
