// Stand-in for the ad server: scene config, user init, counters, user accounts and S2S show/award,
// served over HTTP on 127.0.0.1 from stubs/data/adserver.json and what the requests themselves carry;
// any other path is a file of stubs/data (the CP scenes' images).
package com.ixderia.sgsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStub {

    /** The data file, relative to the working directory (the project root). */
    public static final String DATA_FILE = "stubs/data/adserver.json";

    /** One request that reached /api.php. */
    public static final class Request {
        public final String c;
        public final String a;
        public final Map<String, String> params;

        Request(Map<String, String> params) {
            this.c = params.get("c");
            this.a = params.get("a");
            this.params = Collections.unmodifiableMap(params);
        }
    }

    private final JSONObject apps;
    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<Request>();

    private Boolean s2s = null;
    private final JSONObject extraKeys = new JSONObject();
    // appid + "\n" + deviceid -> register time of the first init
    private final Map<String, String> registerTimes = new HashMap<String, String>();
    // kind + "\n" + id -> account id; kind is "platform" or "partner"
    private final Map<String, String> accounts = new HashMap<String, String>();
    // uuid -> account id
    private final Map<String, String> uuidAccounts = new HashMap<String, String>();
    private int nextAccount = 100001;
    // adid -> award answered so far ("" until one arrives)
    private final Map<String, String> shows = new HashMap<String, String>();
    private int nextAdId = 1;

    private AdServerStub(JSONObject apps) throws IOException {
        this.apps = apps;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static AdServerStub start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        JSONObject apps;
        try {
            apps = new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Bad data file " + DATA_FILE + ": " + e.getMessage());
        }
        AdServerStub stub = new AdServerStub(apps);
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The query params of each request with this c and a, oldest first. */
    public List<Map<String, String>> requests(String c, String a) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Request r : received) {
            if (c.equals(r.c) && a.equals(r.a)) {
                list.add(r.params);
            }
        }
        return list;
    }

    /** Overrides every app's enable_s2s in the preload answer. */
    public synchronized void setS2S(boolean enabled) {
        s2s = enabled;
    }

    /** Sets a top-level key of every preload answer (e.g. "gdpr", or "info" to replace the scenes); null removes it. */
    public synchronized void put(String key, Object value) {
        try {
            if (value == null) {
                extraKeys.put(key, JSONObject.NULL);
            } else {
                extraKeys.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"/api.php".equals(path)) {
            File file = new File(new File(DATA_FILE).getParentFile(), path.substring(1));
            if (file.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "application/json", error("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        received.add(new Request(params));
        String answer;
        try {
            answer = answer(params);
        } catch (JSONException e) {
            answer = error(e.getMessage());
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String answer(Map<String, String> p) throws JSONException {
        String route = p.get("c") + "&" + p.get("a");
        if ("adsense&api".equals(route)) {
            return preload(p);
        } else if ("user&init".equals(route)) {
            return init(p);
        } else if ("counter&send".equals(route)) {
            return counter(p);
        } else if ("user&platformRegister".equals(route)) {
            return register("platform", p);
        } else if ("user&partnerRegister".equals(route)) {
            return register("partner", p);
        } else if ("user&platformLogin".equals(route)) {
            return login("platform", p);
        } else if ("user&partnerLogin".equals(route)) {
            return login("partner", p);
        } else if ("user&partnerBind".equals(route)) {
            return bind(p);
        } else if ("adsense&show".equals(route)) {
            return show(p);
        } else if ("adsense&award".equals(route)) {
            return award(p);
        }
        return error("unknown request c=" + p.get("c") + " a=" + p.get("a"));
    }

    private String preload(Map<String, String> p) throws JSONException {
        JSONObject app = apps.optJSONObject(nonNull(p.get("appid")));
        if (app == null) {
            return error("unknown appid");
        }
        JSONObject out = new JSONObject(app.toString());
        JSONObject info = out.optJSONObject("info");
        if (info != null) {
            Iterator<String> it = info.keys();
            while (it.hasNext()) {
                JSONObject scene = info.optJSONObject(it.next());
                if (scene != null && scene.optString("img").startsWith("/")) {
                    scene.put("img", url() + scene.optString("img"));
                }
            }
        }
        if (s2s != null) {
            out.put("enable_s2s", s2s ? "yes" : "no");
        }
        Iterator<String> keys = extraKeys.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = extraKeys.get(key);
            if (value == JSONObject.NULL) {
                out.remove(key);
            } else {
                out.put(key, value);
            }
        }
        return out.toString();
    }

    private String init(Map<String, String> p) throws JSONException {
        String appid = nonNull(p.get("appid"));
        String deviceid = nonNull(p.get("deviceid"));
        if (!apps.has(appid)) {
            return error("unknown appid");
        }
        if (deviceid.length() == 0) {
            return error("missing deviceid");
        }
        String key = appid + "\n" + deviceid;
        String registerTime = registerTimes.get(key);
        if (registerTime == null) {
            registerTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            registerTimes.put(key, registerTime);
        }
        String tgid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new JSONObject().put("tgid", tgid).put("register_time", registerTime)
                .put("publisherid", apps.getJSONObject(appid).optString("publisherid")).toString();
    }

    private String counter(Map<String, String> p) throws JSONException {
        if (nonNull(p.get("name")).length() == 0) {
            return error("missing name");
        }
        String data = p.get("data");
        if (data != null && data.length() > 0) {
            try {
                new JSONObject(data);
            } catch (JSONException e) {
                return error("data is not a JSON object");
            }
        }
        return ok();
    }

    private String register(String kind, Map<String, String> p) throws JSONException {
        String uuid = nonNull(p.get("uuid"));
        String id = nonNull(p.get("id"));
        if (uuid.length() == 0 || id.length() == 0) {
            return error("missing uuid or id");
        }
        String key = kind + "\n" + id;
        if (accounts.containsKey(key)) {
            return error("already registered");
        }
        String account = String.valueOf(nextAccount++);
        accounts.put(key, account);
        uuidAccounts.put(uuid, account);
        return new JSONObject().put("id", account).toString();
    }

    // A login also makes the account the one of this uuid, for a later partnerBind.
    private String login(String kind, Map<String, String> p) throws JSONException {
        String uuid = nonNull(p.get("uuid"));
        String account = accounts.get(kind + "\n" + nonNull(p.get("id")));
        if (account == null) {
            return error("not registered");
        }
        if (uuid.length() > 0) {
            uuidAccounts.put(uuid, account);
        }
        return new JSONObject().put("id", account).toString();
    }

    private String bind(Map<String, String> p) throws JSONException {
        String id = nonNull(p.get("id"));
        if (id.length() == 0) {
            return error("missing id");
        }
        String account = uuidAccounts.get(nonNull(p.get("uuid")));
        if (account == null) {
            return error("no account for uuid");
        }
        String key = "partner\n" + id;
        String bound = accounts.get(key);
        if (bound != null && !bound.equals(account)) {
            return error("already registered");
        }
        accounts.put(key, account);
        return new JSONObject().put("id", account).toString();
    }

    private String show(Map<String, String> p) throws JSONException {
        if (nonNull(p.get("scene")).length() == 0) {
            return error("missing scene");
        }
        String adid = "ad" + (nextAdId++);
        shows.put(adid, "");
        return new JSONObject().put("adid", adid).toString();
    }

    private String award(Map<String, String> p) throws JSONException {
        String adid = nonNull(p.get("adid"));
        if (!shows.containsKey(adid)) {
            return error("unknown adid");
        }
        String award = nonNull(p.get("award"));
        if (!"1".equals(award) && !"0".equals(award)) {
            return error("award must be 1 or 0");
        }
        shows.put(adid, award);
        return ok();
    }

    private static String ok() throws JSONException {
        return new JSONObject().put("ok", "1").toString();
    }

    private static String error(String reason) {
        try {
            return new JSONObject().put("error", reason).toString();
        } catch (JSONException e) {
            return "{\"error\":\"error\"}";
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
