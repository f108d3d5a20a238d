// Stand-in for the points server that the points SDK's requests call: user state and sign-up by
// email, the dialog's four pages, check-in days, credit orders, and the app icons it serves itself.
// Served over HTTP on 127.0.0.1 from stubs/data/points-server.json and each device's state here.
package com.pelnotra.data.stub;

import com.pelnotra.data.sdk.utils.AesHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PointsServerStub {

    /** The data file, relative to the working directory (the project root). */
    public static final String DATA_FILE = "stubs/data/points-server.json";

    private static final class Device {
        String email = "";
        int unclaimed;
        double total;
        int number;
        int checkedDays;
        String lastCheckIn = "";
        final Map<String, Integer> earnedOn = new HashMap<String, Integer>();
        boolean paid;
    }

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Device> devices = new HashMap<String, Device>();
    // transactionId -> deviceId
    private final Map<String, String> transactions = new HashMap<String, String>();
    private int registered = 0;

    private PointsServerStub(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static PointsServerStub start() throws IOException, JSONException {
        return new PointsServerStub(new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8)));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A device's credit orders go through only once this is set: the payment itself is not here. */
    public synchronized void setPaid(String deviceId, boolean paid) {
        device(deviceId).paid = paid;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/icons/")) {
            File icon = new File(new File(DATA_FILE).getParentFile(), path.substring(1));
            if (!icon.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, 200, Files.readAllBytes(icon.toPath()));
            return;
        }
        String appId = exchange.getRequestHeaders().getFirst("PelnoTra-App-ID");
        if (!known(appId)) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        boolean get = "GET".equals(method);
        JSONObject reply;
        if (get && path.equals("/api/user/getHints")) {
            reply = hints(device(query(exchange, "deviceId")));
        } else if (get && path.equals("/api/user/checkInPopup")) {
            reply = checkInPopup(device(query(exchange, "deviceId")));
        } else if (get && path.equals("/api/user/doCheckIn")) {
            reply = doCheckIn(device(query(exchange, "deviceId")));
        } else if (!get && path.startsWith("/api/")) {
            JSONObject body;
            try {
                body = new JSONObject(AesHelper.decrypt(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), appId));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Device device = device(body.optString("deviceId"));
            if (path.equals("/api/user/state")) {
                reply = userState(device, body);
            } else if (path.equals("/api/transaction/consumeCredits")) {
                reply = consumeCredits(device, body);
            } else if (path.equals("/api/transaction/confirmConsumingCredits")) {
                reply = confirm(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } else {
            exchange.sendResponseHeaders(get ? 404 : 405, -1);
            return;
        }
        if (reply == null) {
            // nothing to show: the device has not signed up
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        send(exchange, 200, AesHelper.encrypt(reply.toString(), appId).getBytes(StandardCharsets.UTF_8));
    }

    /** Each ask for hints follows an ad: its points wait for the sign-up, or are the reward shown. */
    private JSONObject hints(Device device) throws JSONException {
        int perAd = data.getInt("pointsPerAd");
        JSONObject pages = data.getJSONObject("pages");
        JSONObject reply = new JSONObject();
        if (device.number == 0) {
            device.unclaimed += perAd;
            reply.put("state", "1");
        } else {
            credit(device, perAd);
            reply.put("state", "2").put("email", device.email);
        }
        reply.put("earnPage", copy(pages.getJSONObject("earnPage")).put("score", device.unclaimed));
        reply.put("noticePage", pages.getJSONObject("noticePage"));
        reply.put("resultPage", copy(pages.getJSONObject("resultPage")).put("coinCount", perAd));
        return reply;
    }

    private JSONObject checkInPopup(Device device) throws JSONException {
        if (device.number == 0) {
            return null;
        }
        Integer yesterday = device.earnedOn.get(day(-1));
        JSONObject summary = copy(data.getJSONObject("pages").getJSONObject("summaryPage"))
                .put("totalScore", device.total)
                .put("yesterdayScore", yesterday == null ? 0 : yesterday)
                .put("number", String.valueOf(device.number))
                .put("invitationCode", String.format(Locale.US, "INV%04d", device.number));
        JSONArray points = data.getJSONArray("checkInPoints");
        JSONArray coins = new JSONArray();
        boolean open = !day(0).equals(device.lastCheckIn);
        for (int i = 0; i < points.length(); i++) {
            coins.put(new JSONObject()
                    .put("days", String.valueOf(i + 1))
                    .put("points", String.valueOf(points.getInt(i)))
                    .put("pending", open && i == device.checkedDays % points.length() ? 1 : 0));
        }
        JSONArray apps = new JSONArray();
        JSONArray list = data.getJSONArray("apps");
        for (int i = 0; i < list.length(); i++) {
            apps.put(new JSONObject()
                    .put("iconUrl", baseUrl() + "/" + list.getJSONObject(i).getString("icon"))
                    .put("linkUrl", list.getJSONObject(i).getString("link")));
        }
        return new JSONObject().put("state", "2").put("email", device.email)
                .put("summaryPage", summary).put("coins", coins).put("apps", apps);
    }

    /** One check-in a day, for the next day of the week's row; "state" "0" when there is none. */
    private JSONObject doCheckIn(Device device) throws JSONException {
        if (device.number == 0 || day(0).equals(device.lastCheckIn)) {
            return new JSONObject().put("state", "0");
        }
        JSONArray points = data.getJSONArray("checkInPoints");
        int earned = points.getInt(device.checkedDays % points.length());
        credit(device, earned);
        device.checkedDays++;
        device.lastCheckIn = day(0);
        return new JSONObject().put("state", "2").put("points", earned);
    }

    /** Signs the device up with its email; the points it earned so far become its own. */
    private JSONObject userState(Device device, JSONObject body) throws JSONException {
        String email = body.optString("email");
        if (email.isEmpty()) {
            return new JSONObject().put("code", "0").put("message", "Email is required");
        }
        for (Device other : devices.values()) {
            if (other != device && email.equalsIgnoreCase(other.email)) {
                return new JSONObject().put("code", "2").put("message", "Email is already in use");
            }
        }
        if (device.number == 0) {
            device.number = ++registered;
            credit(device, device.unclaimed);
            device.unclaimed = 0;
        }
        device.email = email;
        return new JSONObject().put("code", "1");
    }

    private JSONObject consumeCredits(Device device, JSONObject body) throws JSONException {
        if (!device.paid) {
            return new JSONObject().put("code", "2").put("message", "Payment not completed");
        }
        String id = "T" + (transactions.size() + 1);
        transactions.put(id, body.optString("deviceId"));
        return new JSONObject().put("code", "0").put("transactionId", id).put("userData", body.optString("userData"));
    }

    private JSONObject confirm(JSONObject body) throws JSONException {
        String id = body.optString("transactionId");
        if (!body.optString("deviceId").equals(transactions.get(id))) {
            return new JSONObject().put("code", "3").put("message", "Unknown transaction " + id);
        }
        return new JSONObject().put("code", "0").put("transactionId", id);
    }

    private boolean known(String appId) throws JSONException {
        JSONArray appIds = data.getJSONArray("appIds");
        for (int i = 0; i < appIds.length(); i++) {
            if (appIds.getString(i).equals(appId)) {
                return true;
            }
        }
        return false;
    }

    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device();
            devices.put(deviceId, device);
        }
        return device;
    }

    private static void credit(Device device, int points) {
        device.total += points;
        Integer today = device.earnedOn.get(day(0));
        device.earnedOn.put(day(0), (today == null ? 0 : today) + points);
    }

    /** The date offset days from today, e.g. -1 for yesterday. */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, byte[] out) throws IOException {
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }
}
