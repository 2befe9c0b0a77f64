/*
 * A plain stand-in of the ad network's server, for tests and the example on this machine. It is
 * not the real server: it serves the frames of frames.json over HTTPS on 127.0.0.1:443, and the
 * SDK's fixed hosts reach it through the hosts file and the truststore beside this file.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {

    private static final String DIR = "stubs/adserver/";
    private static final String IMP_URL = "https://sh.adnetwork.example/imp?frame=";
    private static final Map<String, String> CONFIG_KINDS = new HashMap<>();

    static {
        CONFIG_KINDS.put("/ga/b", "banner");
        CONFIG_KINDS.put("/ga/i", "interstitial");
        CONFIG_KINDS.put("/ga/fpb", "fullscreen_banner");
        CONFIG_KINDS.put("/ga/fpi", "fullscreen_interstitial");
    }

    private final JSONObject mFrames;
    private final HttpsServer mServer;
    private final Map<String, Integer> mNextAd = new HashMap<>();
    /** Each impression received: "FRAME/AD" for an ad, "FRAME/noad" for a frame without one. */
    public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
    /** The path and query of each request received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private AdServer() throws Exception {
        mFrames = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "frames.json")),
                StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
    }

    /** Starts a server with the frames of frames.json; stop() it when done. */
    public static AdServer start() throws Exception {
        AdServer server = new AdServer();
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        requests.add(path + "?" + query);
        String frameId = params.get(path.equals("/imp") ? "frame" : "frameid");
        JSONObject frame = frameId == null ? null : mFrames.optJSONObject(frameId);
        try {
            if (frame == null) {
                send(exchange, 404, "");
            } else if (path.equals("/imp")) {
                impressions.add(frameId + "/" + params.get("ad"));
                send(exchange, 200, "");
            } else if (CONFIG_KINDS.containsKey(path)) {
                if (!CONFIG_KINDS.get(path).equals(frame.getString("kind"))) {
                    send(exchange, 404, "");
                    return;
                }
                JSONObject config = new JSONObject(frame.getJSONObject("config").toString());
                config.put("no_ad_url", IMP_URL + frameId + "&ad=noad");
                send(exchange, 200, config.toString());
            } else if (path.equals("/ga") || path.equals("/ga/native/v1")) {
                boolean nativeAd = frame.getString("kind").equals("native");
                JSONObject ad = nativeAd == path.equals("/ga/native/v1") ? nextAd(frameId, frame) : null;
                if (ad == null) {
                    send(exchange, 204, "");
                } else {
                    send(exchange, 200, (path.equals("/ga") ? new JSONObject().put("ad", ad) : ad).toString());
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException e) {
            send(exchange, 500, e.getMessage());
        }
    }

    /** The frame's ads in turn, each with an imp_url that names frame and ad; null when none. */
    private synchronized JSONObject nextAd(String frameId, JSONObject frame) throws JSONException {
        JSONArray ads = frame.getJSONArray("ads");
        if (ads.length() == 0) {
            return null;
        }
        int index = mNextAd.getOrDefault(frameId, 0) % ads.length();
        mNextAd.put(frameId, index + 1);
        JSONObject ad = new JSONObject(ads.getJSONObject(index).toString());
        return ad.put("imp_url", IMP_URL + frameId + "&ad=" + index);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
