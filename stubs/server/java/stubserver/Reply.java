package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/** A JSON answer: a status and its body. */
public final class Reply {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String body;
    /** Response headers besides Content-Type, e.g. a Location. */
    final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();

    private Reply(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static Reply json(Object body) {
        return json(200, body);
    }

    public static Reply json(int status, Object body) {
        return new Reply(status, GSON.toJson(body));
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(status, body);
    }
}
