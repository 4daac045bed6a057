package com.briviria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Briviria ping server, which can't be had here: a small HTTPS server on this
 * machine, at the port of the URL in the system property briviria.server.url (the one the SDK
 * posts to). Its certificate is the self-signed one for localhost and 127.0.0.1 in the key store
 * named by javax.net.ssl.trustStore, which the build makes with keytool.
 *
 * POST /webService/submitSessionData with "data=<json>": a package with api_key gets a new
 * instance_uuid, one with an instance_uuid that this server issued is accepted, any other is
 * refused with 403. Accepted answers carry result and ping_interval_seconds.
 */
public class PingServer {

    /** Every package received, accepted or not, in order. */
    public final List<JSONObject> packages = Collections.synchronizedList(new ArrayList<>());
    public volatile int pingIntervalSeconds;

    // kept across restarts, as a real server keeps the instances it issued
    private static final Set<String> instances = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public PingServer(int pingIntervalSeconds) throws Exception {
        this.pingIntervalSeconds = pingIntervalSeconds;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        int port = URI.create(System.getProperty("briviria.server.url")).getPort();
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/webService/submitSessionData", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject answer = new JSONObject();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("data=")) {
                throw new IllegalArgumentException("not a ping package");
            }
            JSONObject pack = new JSONObject(body.substring("data=".length()));
            packages.add(pack);
            log(pack);
            if (pack.has("instance_uuid")) {
                if (!instances.contains(pack.getString("instance_uuid"))) {
                    status = 403;
                }
            } else if (pack.has("api_key")) {
                String instanceUuid = UUID.randomUUID().toString();
                instances.add(instanceUuid);
                answer.put("instance_uuid", instanceUuid);
            } else {
                status = 403;
            }
            answer.put("result", status == 200 ? "ok" : "refused");
            answer.put("ping_interval_seconds", pingIntervalSeconds);
            reply = answer.toString();
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // no keep-alive, so that no client holds a connection to a server that was stopped
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(JSONObject pack) {
        JSONArray events = pack.optJSONArray("events");
        JSONArray exceptions = pack.optJSONArray("exceptions");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !event.has("event_type")) {
                continue; // records of earlier pings carry no event of their own
            }
            JSONObject environment = event.optJSONObject("environment");
            List<String> keys = new ArrayList<>();
            if (environment != null) {
                environment.keys().forEachRemaining(keys::add);
                Collections.sort(keys);
            }
            System.out.println("[ping server] " + event.optString("event_type")
                    + " #" + event.optLong("event_client_num")
                    + " environment " + keys
                    + " exceptions " + (exceptions == null ? 0 : exceptions.length()));
        }
    }
}
