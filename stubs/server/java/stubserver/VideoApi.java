/*
 * Answers the lecture player's routes from the shared seed tables and writes notes, bookmarks,
 * ratings, topics, views and reports straight into them. Video details are refused unless the user
 * has userType 2 or is subscribed to the course, and also once the user's recorded plays reach the
 * video's quota. The HLS media is generated here: a master playlist of three variants, media
 * playlists of six equal segments, and segments of MPEG-TS packets that hold only headers and 0xFF
 * filler, encrypted with a random per-video key. These keys live only in memory, so a restart
 * gives every video a new key.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The lecture player's calls: video details (by video id or timetable id), play paths and the
 * server's own encrypted HLS media, slides, notes, bookmarks, ratings, topic changes, related
 * videos, the recorded chat, and the usage and played reports. A lecture's questions are
 * QuestionsApi's.
 */
final class VideoApi {

    private static final int SEGMENTS = 6;
    private static final int TS_PACKETS = 8;
    /** A 1x1 PNG: every slide image. */
    private static final byte[] SLIDE_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final StubServer server;
    private final Data data;
    /** The AES-128 key of each video's media, made when first asked for. */
    private final Map<Long, byte[]> keys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    VideoApi(StubServer server) {
        this.server = server;
        data = server.data();
        server.on("get_video_params_videoid", StubServer.GET, call -> details(call, lecture("videoId", call.longArg(1))));
        server.on("get_video_params", StubServer.GET, call -> details(call, lecture("ttid", call.longArg(1))));
        server.on("get_video_params_videoid_truncated", StubServer.GET, this::summary);
        server.on("/api/auth/device-token", StubServer.POST, this::deviceToken);
        server.on("/api/videos/paths/play/%d", StubServer.GET, this::playPaths);
        server.on("/media/%d/master.m3u8", StubServer.GET, this::master);
        server.on("/media/%d/%d.m3u8", StubServer.GET, this::mediaPlaylist);
        server.on("/media/%d/key", StubServer.GET, call -> Reply.raw(200, "application/octet-stream", key(call.longArg(1))));
        server.on("/media/%d/%d/%d.ts", StubServer.GET, this::segment);
        server.on("/download1/embedded/slides/%s/img_%d.png", StubServer.GET, call -> Reply.raw(200, "image/png", SLIDE_PNG));
        server.on("post_note", StubServer.POST, call -> addNotepad(call, "note"));
        server.on("post_bookmark", StubServer.POST, call -> addNotepad(call, "bookmark"));
        server.on("post_video_rating", StubServer.POST, this::rate);
        server.on("post_video_topic", StubServer.POST, call -> setTopic(lecture("videoId", call.longArg(1)), call.form("topic")));
        server.on("post_video_topic_from_lessonplan", StubServer.POST, this::setTopicFromPlan);
        server.on("get_lessonplan_topics", StubServer.GET, this::planTopics);
        server.on("get_related_videos", StubServer.GET, this::related);
        server.on("/api/videos/%d/youtube/", StubServer.GET, this::relatedYoutube);
        server.on("get_chat", StubServer.GET, this::chat);
        server.on("save_content_usage", StubServer.POST, call -> report(call, "usage", formJson(call, "position", "duration", "viewNum", "speed", "url", "url2", "youtube")));
        server.on("save_content_usage_yt", StubServer.POST, call -> report(call, "youtubeUsage", call.json()));
        server.on("video_played", StubServer.POST, this::played);
        server.on("yt_video_played", StubServer.POST, call -> report(call, "youtubePlayed", call.json()));
        server.on("video_not_played", StubServer.POST, call -> report(call, "notPlayed", call.json()));
    }

    private JsonObject lecture(String field, long id) {
        JsonObject lecture = data.row("lectures", field, id);
        if (lecture == null) {
            throw new StubServer.Failure(404, "No such video");
        }
        return lecture;
    }

    private Reply details(Call call, JsonObject lecture) {
        Data.User user = call.user();
        long videoId = lecture.get("videoId").getAsLong();
        if (user.userType != 2 && !subscribed(user.userId, lecture.get("subjectId").getAsInt())) {
            return word(403, "unAuthorized");
        }
        JsonObject quota = data.row("videoQuotas", "videoId", videoId);
        if (quota != null && views(user.userId, videoId) >= quota.get("maxViews").getAsInt()) {
            return word(403, "maxViewsConsumed");
        }
        JsonObject course = data.row("courses", "subjectId", lecture.get("subjectId").getAsLong());
        JsonObject body = new JsonObject();
        body.addProperty("vid", videoId);
        body.addProperty("ttid", lecture.get("ttid").getAsInt());
        body.addProperty("fcid", 0);
        body.addProperty("subjectid", lecture.get("subjectId").getAsLong());
        body.addProperty("sessionId", lecture.get("sessionId").getAsInt());
        body.addProperty("subject", course == null ? "" : course.get("subjectName").getAsString());
        body.addProperty("filepath", server.baseUrl() + "/media/" + videoId + "/master.m3u8");
        body.addProperty("startpos", 0);
        body.addProperty("endpos", lecture.get("actualDuration").getAsInt());
        body.addProperty("tapntoggle", lecture.get("tapNToggle").getAsInt());
        body.addProperty("lecturetopic", lecture.get("topic").getAsString());
        body.addProperty("professor", lecture.get("professorName").getAsString());
        body.addProperty("liveStream", lecture.get("liveStream").getAsInt());
        JsonArray notes = new JsonArray();
        JsonArray bookmarks = new JsonArray();
        for (JsonElement element : data.table("videoNotepad")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("videoId").getAsLong() == videoId
                    && (entry.get("userId").getAsInt() == user.userId || entry.get("shared").getAsInt() == 1)) {
                (entry.get("kind").getAsString().equals("note") ? notes : bookmarks).add(notepadEntry(entry));
            }
        }
        body.add("notes", notes);
        body.add("bookmarks", bookmarks);
        body.add("slides", ofVideo("videoSlides", videoId));
        JsonArray backpacks = new JsonArray();
        for (JsonElement element : data.table("backpack")) {
            if (element.getAsJsonObject().get("videoId").getAsLong() == videoId) {
                backpacks.add(OfflineApi.item(element.getAsJsonObject()));
            }
        }
        body.add("backpacks", backpacks);
        body.add("rating", rating(videoId, user.userId));
        body.add("editingcoords", ofVideo("videoEdits", videoId));
        return Reply.json(body);
    }

    /** The video's rows of the table (slides, edited-out ranges), without their videoId. */
    private JsonArray ofVideo(String table, long videoId) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : data.table(table)) {
            if (element.getAsJsonObject().get("videoId").getAsLong() == videoId) {
                JsonObject copy = element.getAsJsonObject().deepCopy();
                copy.remove("videoId");
                rows.add(copy);
            }
        }
        return rows;
    }

    private boolean subscribed(int userId, int subjectId) {
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("userId").getAsInt() == userId && row.get("subjectId").getAsInt() == subjectId) {
                return true;
            }
        }
        return false;
    }

    private int views(int userId, long videoId) {
        int views = 0;
        for (JsonElement element : data.table("videoViews")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("userId").getAsInt() == userId && row.get("videoId").getAsLong() == videoId) {
                views++;
            }
        }
        return views;
    }

    private static Reply word(int status, String word) {
        return Reply.raw(status, "text/plain", word.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject notepadEntry(JsonObject entry) {
        JsonObject out = new JsonObject();
        out.addProperty("startPos", entry.get("startPos").getAsFloat());
        out.addProperty("endPos", entry.get("endPos").getAsFloat());
        out.addProperty("description", entry.get("description").getAsString());
        out.addProperty("shared", entry.get("shared").getAsInt());
        out.addProperty("updatedDate", entry.get("updatedDate").getAsString());
        out.addProperty("videoId", entry.get("videoId").getAsInt());
        JsonObject author = data.row("users", "userId", entry.get("userId").getAsLong());
        JsonObject createdBy = new JsonObject();
        createdBy.addProperty("fullname", author.get("fullname").getAsString());
        createdBy.addProperty("pic", author.get("pic").getAsString());
        out.add("createdBy", createdBy);
        return out;
    }

    private JsonObject rating(long videoId, int userId) {
        double sum = 0;
        int count = 0;
        double own = 0;
        for (JsonElement element : data.table("videoRatings")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("videoId").getAsLong() == videoId) {
                sum += row.get("rating").getAsDouble();
                count++;
                if (row.get("userId").getAsInt() == userId) {
                    own = row.get("rating").getAsDouble();
                }
            }
        }
        JsonObject rating = new JsonObject();
        // The average is rounded to one decimal: ratings 4 and 5 give 4.5 and stay 4.5, while 4, 4
        // and 5 give 4.333, then 43.33, rounded to 43, shown as 4.3.
        rating.addProperty("avgrating", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
        rating.addProperty("userrating", own);
        rating.addProperty("nStudents", count);
        rating.addProperty("videoid", videoId);
        return rating;
    }

    private Reply summary(Call call) {
        call.user();
        JsonObject lecture = lecture("videoId", call.longArg(1));
        boolean youtube = lecture.get("youtube").getAsBoolean();
        JsonObject body = new JsonObject();
        body.addProperty("youtube", youtube);
        body.addProperty("videoId", youtube ? lecture.get("youtubeKey").getAsString() : lecture.get("videoId").getAsString());
        body.addProperty("id", lecture.get("videoId").getAsInt());
        return Reply.json(body);
    }

    /** A partner app's token exchanged for a fresh session of the same user. */
    private Reply deviceToken(Call call) {
        JsonObject body = new JsonObject();
        body.addProperty("token", data.newSession(call.user()));
        return Reply.json(body);
    }

    private Reply playPaths(Call call) {
        call.user();
        long videoId = lecture("videoId", call.longArg(1)).get("videoId").getAsLong();
        JsonArray paths = new JsonArray();
        JsonObject path = new JsonObject();
        path.addProperty("url", server.baseUrl() + "/media/" + videoId + "/master.m3u8");
        paths.add(path);
        return Reply.json(paths);
    }

    private Reply master(Call call) {
        long videoId = lecture("videoId", call.longArg(1)).get("videoId").getAsLong();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        int[][] variants = {{360, 400000}, {480, 800000}, {720, 1500000}};
        for (int[] variant : variants) {
            playlist.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,RESOLUTION=").append(variant[0] * 16 / 9).append('x')
                    .append(variant[0]).append(",BANDWIDTH=").append(variant[1]).append('\n')
                    .append(server.baseUrl()).append("/media/").append(videoId).append('/').append(variant[0]).append(".m3u8\n");
        }
        return text(playlist.toString());
    }

    private Reply mediaPlaylist(Call call) {
        JsonObject lecture = lecture("videoId", call.longArg(1));
        long videoId = lecture.get("videoId").getAsLong();
        // Each segment is a sixth of the lecture: an actualDuration of 300 gives segments of 50.0
        // seconds and a target duration of 50, and 301 gives 50.1666… with a target of 51.
        double segmentSecs = lecture.get("actualDuration").getAsDouble() / SEGMENTS;
        String base = server.baseUrl() + "/media/" + videoId;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((int) Math.ceil(segmentSecs)).append("\n#EXT-X-MEDIA-SEQUENCE:0\n")
                .append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(base).append("/key\"\n");
        for (int i = 0; i < SEGMENTS; i++) {
            playlist.append("#EXTINF:").append(segmentSecs).append(",\n")
                    .append(base).append('/').append(call.arg(2)).append('/').append(i).append(".ts\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        return text(playlist.toString());
    }

    private static Reply text(String text) {
        return Reply.raw(200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] key(long videoId) {
        lecture("videoId", videoId);
        return keys.computeIfAbsent(videoId, id -> {
            byte[] key = new byte[16];
            random.nextBytes(key);
            return key;
        });
    }

    /** MPEG-TS packets (sync byte, PID, continuity counter), AES-128-CBC with the sequence number as IV. */
    private Reply segment(Call call) throws GeneralSecurityException {
        long videoId = call.longArg(1);
        int sequence = call.intArg(3);
        if (sequence < 0 || sequence >= SEGMENTS) {
            throw new StubServer.Failure(404, "No such segment");
        }
        byte[] ts = new byte[188 * TS_PACKETS];
        for (int i = 0; i < TS_PACKETS; i++) {
            int at = i * 188;
            ts[at] = 0x47;
            ts[at + 1] = 0x01;
            ts[at + 2] = 0x00;
            // The continuity counter runs on across segments: in segment 2 the packets count from
            // 16 to 23, kept to the low four bits, which gives 0 to 7.
            ts[at + 3] = (byte) (0x10 | ((sequence * TS_PACKETS + i) & 0x0f));
            for (int j = 4; j < 188; j++) {
                ts[at + j] = (byte) 0xff;
            }
        }
        byte[] iv = new byte[16];
        iv[12] = (byte) (sequence >>> 24);
        iv[13] = (byte) (sequence >>> 16);
        iv[14] = (byte) (sequence >>> 8);
        iv[15] = (byte) sequence;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(videoId), "AES"), new IvParameterSpec(iv));
        return Reply.raw(200, "video/mp2t", cipher.doFinal(ts));
    }

    private Reply addNotepad(Call call, String kind) {
        Data.User user = call.user();
        long videoId = lecture("videoId", call.longArg(1)).get("videoId").getAsLong();
        String description = call.form("description");
        if (description == null || description.trim().isEmpty()) {
            throw new StubServer.Failure(400, "A description is required");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", data.nextId("videoNotepad", "id"));
        entry.addProperty("videoId", videoId);
        entry.addProperty("userId", user.userId);
        entry.addProperty("kind", kind);
        entry.addProperty("startPos", Float.parseFloat(call.form("startpos")));
        entry.addProperty("endPos", kind.equals("note") ? 0 : Float.parseFloat(call.form("endpos")));
        entry.addProperty("description", description);
        entry.addProperty("shared", "true".equals(call.form("shared")) ? 1 : 0);
        entry.addProperty("updatedDate", now());
        data.table("videoNotepad").add(entry);
        return Reply.json(notepadEntry(entry));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Reply rate(Call call) {
        Data.User user = call.user();
        long videoId = lecture("videoId", call.longArg(1)).get("videoId").getAsLong();
        double value = Double.parseDouble(call.form("rating"));
        JsonObject row = null;
        for (JsonElement element : data.table("videoRatings")) {
            JsonObject candidate = element.getAsJsonObject();
            if (candidate.get("videoId").getAsLong() == videoId && candidate.get("userId").getAsInt() == user.userId) {
                row = candidate;
            }
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("videoId", videoId);
            row.addProperty("userId", user.userId);
            data.table("videoRatings").add(row);
        }
        row.addProperty("rating", value);
        return Reply.json(rating(videoId, user.userId));
    }

    private Reply setTopic(JsonObject lecture, String topic) {
        if (topic == null || topic.trim().isEmpty()) {
            throw new StubServer.Failure(400, "A topic is required");
        }
        lecture.addProperty("topic", topic);
        return Reply.json(lecture);
    }

    private Reply setTopicFromPlan(Call call) {
        call.user();
        JsonObject lecture = lecture("ttid", Long.parseLong(call.form("ttid")));
        JsonObject plan = data.row("lessonPlanTopics", "id", Long.parseLong(call.form("planId")));
        if (plan == null) {
            throw new StubServer.Failure(404, "No such lesson plan topic");
        }
        lecture.addProperty("planId", plan.get("id").getAsInt());
        return setTopic(lecture, call.form("topic"));
    }

    private Reply planTopics(Call call) {
        call.user();
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("lessonPlanTopics")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("subjectId").getAsInt() == call.intArg(1)) {
                JsonObject topic = new JsonObject();
                topic.addProperty("id", row.get("id").getAsInt());
                topic.addProperty("topic", row.get("topic").getAsString());
                list.add(topic);
            }
        }
        return Reply.json(list);
    }

    /** The other recorded lectures of the same course. */
    private Reply related(Call call) {
        call.user();
        JsonObject lecture = lecture("videoId", call.longArg(1));
        JsonObject course = data.row("courses", "subjectId", lecture.get("subjectId").getAsLong());
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("lectures")) {
            JsonObject other = element.getAsJsonObject();
            if (other == lecture || other.get("subjectId").getAsInt() != lecture.get("subjectId").getAsInt()
                    || other.get("youtube").getAsBoolean()) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("videoId", other.get("videoId").getAsInt());
            item.addProperty("ttid", other.get("ttid").getAsInt());
            item.addProperty("fcid", 0);
            item.addProperty("topic", other.get("topic").getAsString());
            item.addProperty("seqNo", other.get("seqNo").getAsInt());
            item.addProperty("startTime", other.get("startTime").getAsString());
            item.addProperty("actualDuration", other.get("actualDuration").getAsInt());
            item.addProperty("views", other.get("views").getAsInt());
            item.addProperty("slideCount", other.get("slideCount").getAsInt());
            item.addProperty("tapNToggle", other.get("tapNToggle").getAsInt());
            item.addProperty("subjectName", course.get("subjectName").getAsString());
            item.addProperty("professorName", other.get("professorName").getAsString());
            list.add(item);
        }
        return Reply.json(list);
    }

    /** The YouTube lectures of the same course. */
    private Reply relatedYoutube(Call call) {
        call.user();
        JsonObject lecture = lecture("videoId", call.longArg(1));
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("lectures")) {
            JsonObject other = element.getAsJsonObject();
            if (other.get("subjectId").getAsInt() == lecture.get("subjectId").getAsInt()
                    && other.get("youtube").getAsBoolean()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", other.get("videoId").getAsInt());
                item.addProperty("videoId", other.get("youtubeKey").getAsString());
                item.addProperty("title", other.get("topic").getAsString());
                item.addProperty("description", other.get("professorName").getAsString());
                item.addProperty("hqthumbnail", server.baseUrl() + "/download1/embedded/thumbnails/" + other.get("ttid").getAsInt() + ".jpg");
                list.add(item);
            }
        }
        return Reply.json(list);
    }

    /** The chat of a live-streamed lecture, by its timetable id. */
    private Reply chat(Call call) {
        call.user();
        lecture("ttid", call.longArg(1));
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("lectureChat")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("ttid").getAsLong() == call.longArg(1)) {
                JsonObject message = row.deepCopy();
                message.remove("ttid");
                list.add(message);
            }
        }
        return Reply.json(list);
    }

    private static JsonObject formJson(Call call, String... names) {
        JsonObject values = new JsonObject();
        for (String name : names) {
            if (call.form(name) != null) {
                values.addProperty(name, call.form(name));
            }
        }
        return values;
    }

    /** Stores a report (usage, played, not played) of the caller about a video. */
    private Reply report(Call call, String kind, JsonElement values) {
        Data.User user = call.user();
        JsonObject row = new JsonObject();
        row.addProperty("kind", kind);
        row.addProperty("videoId", call.longArg(1));
        row.addProperty("userId", user.userId);
        row.add("values", values == null ? new JsonObject() : values);
        data.table("videoReports").add(row);
        return Reply.json(new JsonObject());
    }

    /** A play counts as a view of the video, which the view quota counts. */
    private Reply played(Call call) {
        Data.User user = call.user();
        JsonObject view = new JsonObject();
        view.addProperty("userId", user.userId);
        view.addProperty("videoId", call.longArg(1));
        data.table("videoViews").add(view);
        return report(call, "played", call.json());
    }
}
