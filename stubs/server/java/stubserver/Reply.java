package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/** A JSON answer: a status and its body. */
public final class Reply {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String body;
    final byte[] bytes;
    final String contentType;

    private Reply(int status, String body) {
        this(status, body, null, "application/json; charset=utf-8");
    }

    private Reply(int status, String body, byte[] bytes, String contentType) {
        this.status = status;
        this.body = body;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    /** A body that is not JSON: a playlist, a media segment, a key, an image or a file. */
    public static Reply bytes(String contentType, byte[] bytes) {
        return new Reply(200, null, bytes, contentType);
    }

    public static Reply json(Object body) {
        return json(200, body);
    }

    public static Reply json(int status, Object body) {
        return new Reply(status, GSON.toJson(body));
    }

    public static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(status, body);
    }
}
