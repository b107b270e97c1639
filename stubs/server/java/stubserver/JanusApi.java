/*
 * Answers the Janus HTTP API from in-memory tables and carries no media, whereas a real Janus
 * gateway relays RTP between peers over ICE and DTLS.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * A small Janus gateway over its HTTP REST API with long-poll, as the live class (vclib) speaks it:
 * sessions, plugin handles, an event queue per session, the audiobridge and videoroom plugins with
 * rooms named by a live class's ttid, and an SDP answer for each offer. Its state is kept in the data
 * tables janusSessions, janusHandles, audiobridgeParticipants and videoroomPublishers.
 */
final class JanusApi {

    static final String AUDIOBRIDGE = "janus.plugin.audiobridge";
    static final String VIDEOROOM = "janus.plugin.videoroom";
    /** How long a long-poll waits for an event before answering keepalive. */
    static final long POLL_MILLIS = 3000;

    private final Data data;
    private final Random random = new Random();
    private final Map<Long, Deque<JsonObject>> events = new HashMap<>();

    JanusApi(StubServer server) {
        data = server.data();
        server.on("/janus", StubServer.POST, this::create);
        server.on("/janus/%d", StubServer.POST, this::sessionRequest);
        server.on("/janus/%d", StubServer.GET, this::longPoll);
        server.on("/janus/%d/%d", StubServer.POST, this::handleRequest);
    }

    private Reply create(Call call) {
        JsonObject request = call.json().getAsJsonObject();
        if (!"create".equals(string(request, "janus"))) {
            return error(null, request, 453, "Unhandled request '" + string(request, "janus") + "' at this path");
        }
        // Sessions made here never expire, whereas Janus destroys a session once its session
        // timeout passes with no keepalive or other request.
        long sessionId = newId();
        JsonObject session = new JsonObject();
        session.addProperty("id", sessionId);
        data.table("janusSessions").add(session);
        events.put(sessionId, new ArrayDeque<>());
        JsonObject reply = reply("success", null, request);
        JsonObject body = new JsonObject();
        body.addProperty("id", sessionId);
        reply.add("data", body);
        return Reply.json(reply);
    }

    private Reply sessionRequest(Call call) {
        long sessionId = call.longArg(1);
        JsonObject request = call.json().getAsJsonObject();
        if (!events.containsKey(sessionId)) {
            return error(sessionId, request, 458, "No such session " + sessionId);
        }
        String janus = string(request, "janus");
        if ("keepalive".equals(janus)) {
            return Reply.json(reply("ack", sessionId, request));
        }
        if ("destroy".equals(janus)) {
            for (JsonElement handle : rows("janusHandles", "sessionId", sessionId)) {
                removeHandle(handle.getAsJsonObject().get("id").getAsLong());
            }
            remove("janusSessions", "id", sessionId);
            events.remove(sessionId);
            data.notifyAll();
            return Reply.json(reply("success", sessionId, request));
        }
        if ("attach".equals(janus)) {
            String plugin = string(request, "plugin");
            if (!AUDIOBRIDGE.equals(plugin) && !VIDEOROOM.equals(plugin)) {
                return error(sessionId, request, 460, "No such plugin '" + plugin + "'");
            }
            long handleId = newId();
            JsonObject handle = new JsonObject();
            handle.addProperty("id", handleId);
            handle.addProperty("sessionId", sessionId);
            handle.addProperty("plugin", plugin);
            handle.add("candidates", new JsonArray());
            handle.addProperty("trickleCompleted", false);
            data.table("janusHandles").add(handle);
            JsonObject reply = reply("success", sessionId, request);
            JsonObject body = new JsonObject();
            body.addProperty("id", handleId);
            reply.add("data", body);
            return Reply.json(reply);
        }
        return error(sessionId, request, 453, "Unhandled request '" + janus + "' at this path");
    }

    private Reply handleRequest(Call call) {
        long sessionId = call.longArg(1);
        long handleId = call.longArg(2);
        JsonObject request = call.json().getAsJsonObject();
        if (!events.containsKey(sessionId)) {
            return error(sessionId, request, 458, "No such session " + sessionId);
        }
        JsonObject handle = data.row("janusHandles", "id", handleId);
        if (handle == null || handle.get("sessionId").getAsLong() != sessionId) {
            return error(sessionId, request, 459, "No such handle " + handleId + " in session " + sessionId);
        }
        String janus = string(request, "janus");
        if ("trickle".equals(janus)) {
            JsonObject candidate = request.getAsJsonObject("candidate");
            if (candidate.has("completed") && candidate.get("completed").getAsBoolean()) {
                handle.addProperty("trickleCompleted", true);
            } else {
                handle.getAsJsonArray("candidates").add(string(candidate, "candidate"));
            }
            return Reply.json(reply("ack", sessionId, request));
        }
        if ("detach".equals(janus)) {
            removeHandle(handleId);
            JsonObject detached = new JsonObject();
            detached.addProperty("janus", "detached");
            detached.addProperty("session_id", sessionId);
            detached.addProperty("sender", handleId);
            queue(sessionId, detached);
            return Reply.json(reply("success", sessionId, request));
        }
        if ("message".equals(janus)) {
            JsonObject body = request.getAsJsonObject("body");
            JsonObject jsep = request.has("jsep") ? request.getAsJsonObject("jsep") : null;
            JsonObject event = reply("event", sessionId, request);
            event.addProperty("sender", handleId);
            JsonObject pluginData = new JsonObject();
            pluginData.addProperty("plugin", string(handle, "plugin"));
            pluginData.add("data", AUDIOBRIDGE.equals(string(handle, "plugin"))
                    ? audioBridge(handle, body) : videoRoom(handle, body));
            event.add("plugindata", pluginData);
            if (jsep != null && "offer".equals(string(jsep, "type")) && !pluginData.getAsJsonObject("data").has("error")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("type", "answer");
                answer.addProperty("sdp", answer(string(jsep, "sdp")));
                event.add("jsep", answer);
            }
            queue(sessionId, event);
            return Reply.json(reply("ack", sessionId, request));
        }
        return error(sessionId, request, 453, "Unhandled request '" + janus + "' at this path");
    }

    /** Holds the GET until an event is queued for the session, or answers keepalive. */
    private Reply longPoll(Call call) {
        long sessionId = call.longArg(1);
        String max = call.query("maxEv") != null ? call.query("maxEv") : call.query("maxev");
        int maxEvents = max == null ? 1 : Math.max(1, Integer.parseInt(max));
        long end = System.currentTimeMillis() + POLL_MILLIS;
        while (events.containsKey(sessionId) && events.get(sessionId).isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                data.wait(left);
            } catch (InterruptedException stopping) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Deque<JsonObject> queue = events.get(sessionId);
        if (queue == null) {
            return error(sessionId, null, 458, "No such session " + sessionId);
        }
        if (queue.isEmpty()) {
            JsonObject keepalive = new JsonObject();
            keepalive.addProperty("janus", "keepalive");
            return Reply.json(keepalive);
        }
        if (maxEvents == 1) {
            return Reply.json(queue.poll());
        }
        JsonArray list = new JsonArray();
        while (!queue.isEmpty() && list.size() < maxEvents) {
            list.add(queue.poll());
        }
        return Reply.json(list);
    }

    private JsonObject audioBridge(JsonObject handle, JsonObject body) {
        String request = string(body, "request");
        long handleId = handle.get("id").getAsLong();
        JsonObject result = new JsonObject();
        result.addProperty("audiobridge", "event");
        JsonObject participant = data.row("audiobridgeParticipants", "handleId", handleId);
        if ("join".equals(request)) {
            long room = body.get("room").getAsLong();
            // In this stub a room exists only as a live class's ttid; Janus knows only the rooms
            // in its plugin configuration or made by a create request, and this stub answers
            // create as an unknown request.
            if (!roomExists(room)) {
                return pluginError(result, 485, "No such room (" + room + ")");
            }
            if (participant != null) {
                return pluginError(result, 491, "Already in a room (" + participant.get("room").getAsLong() + ")");
            }
            participant = new JsonObject();
            participant.addProperty("id", data.nextId("audiobridgeParticipants", "id"));
            participant.addProperty("handleId", handleId);
            participant.addProperty("sessionId", handle.get("sessionId").getAsLong());
            participant.addProperty("room", room);
            // The pin is stored but never checked, whereas Janus refuses a join with a wrong pin
            // to a room that has one.
            participant.addProperty("pin", string(body, "pin"));
            participant.addProperty("listenonly", bool(body, "listenonly", false));
            participant.addProperty("muted", bool(body, "muted", false));
            participant.addProperty("cr_audio", bool(body, "cr_audio", false));
            participant.addProperty("quality", body.has("quality") ? body.get("quality").getAsInt() : 4);
            participant.addProperty("user_type", string(body, "user_type"));
            JsonArray others = new JsonArray();
            for (JsonElement row : rows("audiobridgeParticipants", "room", room)) {
                others.add(summary(row.getAsJsonObject()));
            }
            // Only the joining handle's session gets an event here; the Janus audiobridge also
            // tells the room's other participants about the join.
            data.table("audiobridgeParticipants").add(participant);
            result.addProperty("audiobridge", "joined");
            result.addProperty("room", room);
            result.addProperty("id", participant.get("id").getAsLong());
            result.add("participants", others);
            return result;
        }
        if ("configure".equals(request)) {
            if (participant == null) {
                return pluginError(result, 482, "Can't configure (not in a room)");
            }
            for (String field : new String[]{"muted", "cr_audio"}) {
                if (body.has(field)) {
                    participant.addProperty(field, body.get(field).getAsBoolean());
                }
            }
            result.addProperty("room", participant.get("room").getAsLong());
            result.addProperty("result", "ok");
            return result;
        }
        return pluginError(result, 481, "Unknown request '" + request + "'");
    }

    private JsonObject videoRoom(JsonObject handle, JsonObject body) {
        String request = string(body, "request");
        long handleId = handle.get("id").getAsLong();
        JsonObject result = new JsonObject();
        result.addProperty("videoroom", "event");
        JsonObject publisher = data.row("videoroomPublishers", "handleId", handleId);
        if ("join".equals(request)) {
            long room = body.get("room").getAsLong();
            if (!roomExists(room)) {
                return pluginError(result, 426, "No such room (" + room + ")");
            }
            // Only publishers can join in this stub; the Janus videoroom also accepts subscriber
            // handles.
            if (!"publisher".equals(string(body, "ptype"))) {
                return pluginError(result, 430, "Invalid element (ptype)");
            }
            if (publisher != null) {
                return pluginError(result, 425, "Already in as a publisher on this handle");
            }
            publisher = new JsonObject();
            publisher.addProperty("id", data.nextId("videoroomPublishers", "id"));
            publisher.addProperty("handleId", handleId);
            publisher.addProperty("sessionId", handle.get("sessionId").getAsLong());
            publisher.addProperty("room", room);
            publisher.addProperty("pin", string(body, "pin"));
            publisher.addProperty("display", string(body, "display"));
            publisher.addProperty("configured", false);
            JsonArray others = new JsonArray();
            for (JsonElement row : rows("videoroomPublishers", "room", room)) {
                JsonObject other = new JsonObject();
                other.addProperty("id", row.getAsJsonObject().get("id").getAsLong());
                other.addProperty("display", string(row.getAsJsonObject(), "display"));
                others.add(other);
            }
            data.table("videoroomPublishers").add(publisher);
            result.addProperty("videoroom", "joined");
            result.addProperty("room", room);
            result.addProperty("id", publisher.get("id").getAsLong());
            result.addProperty("private_id", random.nextInt(Integer.MAX_VALUE));
            result.add("publishers", others);
            return result;
        }
        if ("configure".equals(request)) {
            if (publisher == null) {
                return pluginError(result, 433, "Can't configure (not joined as a publisher)");
            }
            for (String field : new String[]{"record", "audio", "video"}) {
                if (body.has(field)) {
                    publisher.addProperty(field, body.get(field).getAsBoolean());
                }
            }
            if (body.has("filename")) {
                publisher.addProperty("filename", string(body, "filename"));
            }
            publisher.addProperty("configured", true);
            result.addProperty("room", publisher.get("room").getAsLong());
            result.addProperty("configured", "ok");
            return result;
        }
        return pluginError(result, 423, "Unknown request '" + request + "'");
    }

    /** A room is a live class's ttid. */
    private boolean roomExists(long room) {
        return data.row("liveLectures", "ttid", room) != null;
    }

    /**
     * The answer to an offer: each m-line with the direction turned round, the gateway's own ICE
     * credentials and fingerprint, and the offer's mids.
     */
    static String answer(String offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(Math.abs(offer.hashCode())).append(" 1 IN IP4 127.0.0.1\r\n")
                .append("s=Janus stub\r\n")
                .append("t=0 0\r\n");
        String ufrag = Data.randomHex(2);
        String pwd = Data.randomHex(12);
        // The fingerprint is random bytes, not the hash of a certificate, and the candidate added
        // below is fixed, so no ICE or DTLS session can follow; Janus answers with its own
        // certificate's fingerprint and the candidates it gathers.
        String fingerprint = Data.randomHex(32).toUpperCase().replaceAll("(..)(?!$)", "$1:");
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=group:") || line.startsWith("a=msid-semantic")) {
                sdp.append(line).append("\r\n");
            } else if (line.startsWith("m=")) {
                sdp.append(line).append("\r\n")
                        .append("c=IN IP4 127.0.0.1\r\n")
                        .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                        .append("a=ice-pwd:").append(pwd).append("\r\n")
                        .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                        .append("a=setup:active\r\n");
            } else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")
                    || line.startsWith("a=fmtp:") || line.equals("a=rtcp-mux")) {
                sdp.append(line).append("\r\n");
            } else if (line.equals("a=sendonly")) {
                sdp.append("a=recvonly\r\n");
            } else if (line.equals("a=recvonly")) {
                sdp.append("a=sendonly\r\n");
            } else if (line.equals("a=sendrecv") || line.equals("a=inactive")) {
                sdp.append(line).append("\r\n");
            }
        }
        // Janus sends webrtcup and media events once ICE and DTLS complete; this stub never queues
        // them.
        sdp.append("a=candidate:1 1 udp 2015363327 127.0.0.1 10000 typ host\r\n")
                .append("a=end-of-candidates\r\n");
        return sdp.toString();
    }

    private void removeHandle(long handleId) {
        remove("janusHandles", "id", handleId);
        remove("audiobridgeParticipants", "handleId", handleId);
        remove("videoroomPublishers", "handleId", handleId);
    }

    private void queue(long sessionId, JsonObject event) {
        events.get(sessionId).add(event);
        data.notifyAll();
    }

    private JsonArray rows(String table, String field, long value) {
        JsonArray found = new JsonArray();
        for (JsonElement row : data.table(table)) {
            if (row.getAsJsonObject().get(field).getAsLong() == value) {
                found.add(row);
            }
        }
        return found;
    }

    private void remove(String table, String field, long value) {
        for (Iterator<JsonElement> it = data.table(table).iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get(field).getAsLong() == value) {
                it.remove();
            }
        }
    }

    private JsonObject summary(JsonObject participant) {
        JsonObject summary = new JsonObject();
        summary.addProperty("id", participant.get("id").getAsLong());
        summary.addProperty("muted", participant.get("listenonly").getAsBoolean() || participant.get("muted").getAsBoolean());
        return summary;
    }

    private static JsonObject pluginError(JsonObject result, int code, String reason) {
        result.addProperty("error_code", code);
        result.addProperty("error", reason);
        return result;
    }

    private static JsonObject reply(String janus, Long sessionId, JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("janus", janus);
        if (sessionId != null) {
            reply.addProperty("session_id", sessionId);
        }
        if (request != null && request.has("transaction")) {
            reply.addProperty("transaction", string(request, "transaction"));
        }
        return reply;
    }

    private static Reply error(Long sessionId, JsonObject request, int code, String reason) {
        JsonObject reply = reply("error", sessionId, request);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("reason", reason);
        reply.add("error", error);
        return Reply.json(reply);
    }

    private long newId() {
        return 1 + random.nextInt(Integer.MAX_VALUE - 1);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static boolean bool(JsonObject object, String name, boolean fallback) {
        return object.has(name) ? object.get(name).getAsBoolean() : fallback;
    }
}
