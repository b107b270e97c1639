/*
 * Wraps one incoming request for a handler, reading everything it needs once in the constructor.
 * The body is read there, so bytes() and json() or form() all see the same content. The body is
 * parsed as JSON only when the Content-Type mentions json and the body is not blank, and as form
 * fields only for application/x-www-form-urlencoded. A field repeated in the query or the form
 * keeps its first value. user() resolves the Bearer token through Data and throws a 401 Failure
 * when there is no token or no session for it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request as a handler sees it: placeholder args, query, form or JSON body, and the caller. */
public final class Call {

    public final String method;
    public final String path;
    private final HttpExchange exchange;
    private final Data data;
    String[] args;
    private final Map<String, String> query;
    private final Map<String, String> form;
    private final JsonElement json;
    private final byte[] bytes;

    Call(HttpExchange exchange, Data data, String[] args) throws IOException {
        this.exchange = exchange;
        this.data = data;
        this.args = args;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        query = parseForm(exchange.getRequestURI().getRawQuery());

        bytes = exchange.getRequestBody().readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        String contentType = header("Content-Type");
        contentType = contentType == null ? "" : contentType.toLowerCase();
        if (contentType.contains("json") && !body.trim().isEmpty()) {
            try {
                json = JsonParser.parseString(body);
            } catch (JsonParseException e) {
                throw new StubServer.Failure(400, "Malformed JSON body");
            }
            form = Collections.emptyMap();
        } else {
            json = null;
            form = contentType.contains("application/x-www-form-urlencoded")
                    ? parseForm(body) : Collections.<String, String>emptyMap();
        }
    }

    /** The value of the n-th placeholder of the route (from 1, as in %1$d). */
    public String arg(int n) {
        return args[n];
    }

    public int intArg(int n) {
        return Integer.parseInt(args[n]);
    }

    public long longArg(int n) {
        return Long.parseLong(args[n]);
    }

    public String query(String name) {
        return query.get(name);
    }

    public String form(String name) {
        return form.get(name);
    }

    /** The parsed JSON body, or null when the request has none. */
    public JsonElement json() {
        return json;
    }

    /** The raw request body (e.g. a multipart upload). */
    public byte[] bytes() {
        return bytes;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The value of the request's cookie of that name, or null. */
    public String cookie(String name) {
        String cookies = header("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The Bearer token of the Authorization header, or null. */
    public String token() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    /** The logged-in user of the Bearer token; answers 401 when there is none. */
    public Data.User user() {
        String token = token();
        if (token == null || token.isEmpty()) {
            throw new StubServer.Failure(401, "Please log in");
        }
        Data.User user = data.userForToken(token);
        if (user == null) {
            throw new StubServer.Failure(401, "Your session has expired, please log in again");
        }
        return user;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
