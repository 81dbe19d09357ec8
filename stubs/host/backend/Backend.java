// Stand-in for the app's backend server, which is not available here: a small working
// replacement on the JDK's HTTP server, on a free port of this machine. It keeps its state in
// memory, seeded from data.json beside it, and answers each endpoint that the app calls in the
// shapes its screens read.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Backend {
    private static final String DATA = "stubs/host/backend/data.json";
    private static Backend instance;

    private final HttpServer server;
    /** The state: apps' vehicle types, users by token, forms and orders. */
    public JSONObject data;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts the backend once, points the app at it (the setting borneolink.backend) and seeds it anew. */
    public static synchronized Backend start() throws IOException, JSONException {
        if (instance == null) {
            instance = new Backend();
            System.setProperty("borneolink.backend", "http://localhost:" + instance.server.getAddress().getPort() + "/");
        }
        instance.data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        return instance;
    }

    public JSONObject user(String token) throws JSONException {
        return data.getJSONObject("users").optJSONObject(token);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> params = new HashMap<String, String>();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                body = (path.startsWith("/api/app/courrier_icon/")
                        ? icons(path.substring("/api/app/courrier_icon/".length()), exchange.getRequestHeaders().getFirst("Authorization"))
                        : handle(path, params)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject icons(String appUid, String authorization) throws JSONException {
        JSONObject out = new JSONObject();
        boolean known = false;
        JSONObject users = data.getJSONObject("users");
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            known |= ("Bearer " + users.getJSONObject(it.next()).getString("bearer")).equals(authorization);
        }
        JSONArray icons = data.getJSONObject("apps").optJSONArray(appUid);
        out.put("success", known && icons != null);
        if (!known) {
            out.put("message", "Unauthenticated.");
        } else if (icons == null) {
            out.put("message", "Unknown app " + appUid);
        } else {
            out.put("data", icons);
        }
        return out;
    }

    private JSONObject handle(String path, Map<String, String> p) throws JSONException {
        String token = p.get("token");
        JSONObject user = token == null ? null : user(token);
        if (user == null) {
            return error("Your session has ended, please sign in again");
        }
        JSONObject account = user.optJSONObject("account");
        JSONObject out = new JSONObject().put("error", false);
        JSONObject form = data.getJSONObject("forms").optJSONObject(String.valueOf(p.get("view_uid")));
        if (path.startsWith("/form/") && form == null) {
            return error("Form not found");
        }

        switch (path) {
            case "/account/driver/view":
                if (account != null) {
                    account = new JSONObject(account.toString()).put("order", activeOrder(token));
                }
                return out.put("account", account == null ? JSONObject.NULL : account)
                        .put("driver_register_form_flag", user.optInt("driver_register_form_flag"))
                        .put("driver_register_form_view_uid", user.opt("driver_register_form_view_uid"));
            case "/form/view": {
                JSONObject answers = user.optJSONObject("answers");
                return out.put("form", form).put("filled", answers != null && answers.has(p.get("view_uid")));
            }
            case "/form/save": {
                JSONObject answers = new JSONObject(p.get("answers"));
                JSONArray fields = form.getJSONArray("fields");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    if (field.getBoolean("required") && answers.optString(field.getString("uid")).isEmpty()) {
                        return error(field.getString("label") + " cannot be empty");
                    }
                }
                if (!user.has("answers")) {
                    user.put("answers", new JSONObject());
                }
                user.getJSONObject("answers").put(p.get("view_uid"), answers);
                return out.put("message", "Form saved");
            }
            case "/order/view": {
                JSONObject order = data.getJSONObject("orders").optJSONObject(String.valueOf(p.get("unique_id")));
                if (order == null || ("1".equals(p.get("driver_flag")) && !token.equals(order.getString("driver")))) {
                    return error("Order not found");
                }
                return out.put("order", order);
            }
        }

        if (account == null) {
            return error("You have no driver account");
        }
        switch (path) {
            case "/account/driver/update":
                if (p.get("driver_license_plate").isEmpty() || p.get("driver_model").isEmpty()) {
                    return error("License plate and vehicle model are required");
                }
                for (String key : new String[]{"driver_license_plate", "driver_model", "driver_lat", "driver_lng"}) {
                    account.put(key, p.get(key));
                }
                account.put("driver_status", Integer.parseInt(p.get("driver_status")));
                account.put("driver_type", Integer.parseInt(p.get("driver_type")));
                return out.put("message", "Your driver application has been sent");
            case "/account/driver/update_order":
            case "/account/driver/update_location":
                if (account.getInt("driver_status") != 2) {
                    return error("Your driver account is not approved yet");
                }
                account.put("driver_lat", p.get("driver_lat")).put("driver_lng", p.get("driver_lng"));
                JSONObject echo = new JSONObject().put("driver_lat", account.get("driver_lat")).put("driver_lng", account.get("driver_lng"));
                if (path.endsWith("order")) {
                    account.put("driver_order", Integer.parseInt(p.get("driver_order")));
                    out.put("message", account.getInt("driver_order") == 1 ? "You now take orders" : "You no longer take orders");
                    echo.put("driver_order", account.getInt("driver_order"));
                }
                return out.put("result", new JSONObject().put("account", echo));
        }
        return error("Not found: " + path);
    }

    /** The driver's order that is not delivered yet, if any, as the account view carries it. */
    private Object activeOrder(String token) throws JSONException {
        JSONObject orders = data.getJSONObject("orders");
        for (Iterator<String> it = orders.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject order = orders.getJSONObject(uid);
            if (token.equals(order.getString("driver")) && !"Delivered".equals(order.getString("order_status"))) {
                return new JSONObject().put("unique_id", uid).put("order_no", order.getString("order_no"));
            }
        }
        return JSONObject.NULL;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }
}
