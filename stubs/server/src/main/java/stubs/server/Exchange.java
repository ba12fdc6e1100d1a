// Part of the stand-in servers (stubs.server): one request as the stand-ins see it (host, path, query, form, cookies,
// body) and the answers they give (JSON, JSONP, XML, HTML, PNG).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Exchange {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final HttpExchange http;
    final String method;
    final String host;
    final String path;
    final Map<String, String> query;
    final Map<String, String> cookies = new LinkedHashMap<>();
    final String body;

    private Exchange(HttpExchange http) throws IOException {
        this.http = http;
        method = http.getRequestMethod();
        String hostHeader = http.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
        path = http.getRequestURI().getRawPath();
        query = parseForm(http.getRequestURI().getRawQuery());
        List<String> cookieHeaders = http.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Hands the request to the first stand-in of its host that takes it; other GETs get a page of the shop's site. */
    static void serve(HttpExchange http, Map<String, List<StubServers.Service>> routes, ShopSite site) {
        try (http) {
            Exchange ex = new Exchange(http);
            try {
                for (StubServers.Service service : routes.getOrDefault(ex.host, List.of())) {
                    if (service.handle(ex)) {
                        return;
                    }
                }
                if (routes.containsKey(ex.host) && "GET".equals(ex.method) && !ex.path.startsWith("/api/")) {
                    site.page(ex);
                } else {
                    ex.send(404, "text/plain", "no stand-in for " + ex.host + ex.path);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.send(500, "text/plain", String.valueOf(e));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Parses a query string or a form body: names to their first decoded value. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.putIfAbsent(name, value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A query parameter, or "" when it is missing. */
    String param(String name) {
        return query.getOrDefault(name, "");
    }

    /** The form parameters of a POST body. */
    Map<String, String> form() {
        return parseForm(body);
    }

    void setCookie(String name, String value) {
        http.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Max-Age=31536000");
    }

    void json(Object value) throws IOException {
        send(200, "application/json; charset=utf-8", GSON.toJson(value));
    }

    /** JSON wrapped in the callback the request names (as the JSONP servers do), or plain JSON without one. */
    void jsonp(Object value) throws IOException {
        String callback = param("callback");
        if (callback.isEmpty()) {
            json(value);
        } else {
            send(200, "text/javascript; charset=utf-8", callback + "(" + GSON.toJson(value) + ");");
        }
    }

    void xml(String xml) throws IOException {
        send(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    void send(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** An ordered JSON object from name, value pairs. */
    static Map<String, Object> obj(Object... nameValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }
}
