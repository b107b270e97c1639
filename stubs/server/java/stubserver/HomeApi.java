package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Home: own profile, institute settings, push token, my courses, live lectures and their chat,
 * recently watched and recommendations, change password, keep-alive. The feed is QuestionsApi's.
 */
final class HomeApi {

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Data data;
    private final StubServer server;

    HomeApi(StubServer server) {
        this.server = server;
        data = server.data();
        // Live lectures are seeded relative to the server's clock at start.
        long now = System.currentTimeMillis();
        for (JsonElement element : data.table("liveLectures")) {
            JsonObject row = element.getAsJsonObject();
            if (row.has("startInMinutes")) {
                long start = now + row.remove("startInMinutes").getAsLong() * 60000;
                long end = start + row.remove("minutes").getAsLong() * 60000;
                row.addProperty("startTime", format(start));
                row.addProperty("endTime", format(end));
            }
        }
        server.on("get_user_profile", StubServer.GET, this::profile);
        server.on("get_institute_setting", StubServer.GET, this::instituteSetting);
        server.on("subscribe_notification", StubServer.POST, this::subscribeNotification);
        server.on("get_subjects", StubServer.GET, this::subjects);
        server.on("get_live_lectures", StubServer.GET, this::liveLectures);
        server.on("/api/videoconf/postMessageToChatRoom", StubServer.POST, this::vcMessage);
        server.on("/api/user/recentlyWatched", StubServer.GET, this::recentlyWatched);
        server.on("/api/user/recommendations", StubServer.GET, this::recommendations);
        server.on("change_password", StubServer.POST, this::changePassword);
        server.on("video_keep_alive", StubServer.POST, call -> Reply.json(new JsonObject()));
    }

    private Reply profile(Call call) {
        Data.User user = call.user();
        JsonObject profile = data.row("users", "userId", user.userId).deepCopy();
        profile.remove("password");
        // The app probes this address (or localip) to choose its server.
        profile.addProperty("instance", server.baseUrl());
        return Reply.json(profile);
    }

    private Reply instituteSetting(Call call) {
        Data.User user = call.user();
        int instituteId = data.row("users", "userId", user.userId).get("instituteId").getAsInt();
        JsonObject settings = data.row("instituteSettings", "instituteId", instituteId);
        if (settings == null) {
            throw new StubServer.Failure(404, "No settings for the institute");
        }
        return Reply.json(settings);
    }

    private Reply subscribeNotification(Call call) {
        Data.User user = call.user();
        String token = call.form("deviceToken");
        if (token == null || token.isEmpty()) {
            throw new StubServer.Failure(400, "deviceToken is required");
        }
        JsonArray tokens = data.table("deviceTokens");
        for (JsonElement element : tokens) {
            if (element.getAsJsonObject().get("deviceToken").getAsString().equals(token)) {
                element.getAsJsonObject().addProperty("userId", user.userId);
                return Reply.json(new JsonObject());
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("userId", user.userId);
        row.addProperty("deviceToken", token);
        tokens.add(row);
        return Reply.json(new JsonObject());
    }

    // ---- courses and lectures ----

    private Set<Integer> subscribedSubjects(int userId) {
        Set<Integer> subjects = new HashSet<>();
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("userId").getAsInt() == userId) {
                subjects.add(row.get("subjectId").getAsInt());
            }
        }
        return subjects;
    }

    /** The caller's subscribed courses with their lecture and flipped lecture counts. */
    private Reply subjects(Call call) {
        Data.User user = call.user();
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (subscription.get("userId").getAsInt() != user.userId) {
                continue;
            }
            JsonObject course = data.row("courses", "subjectId", subscription.get("subjectId").getAsLong()).deepCopy();
            course.addProperty("videoCount", count("lectures", course));
            course.addProperty("flippedLecturesCount", count("flipped_lectures", course));
            course.addProperty("subscribed", 1);
            list.add(course);
        }
        return Reply.json(list);
    }

    /** The rows of the table in the course's subject and session. */
    private int count(String table, JsonObject course) {
        int n = 0;
        for (JsonElement element : data.table(table)) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("subjectId").getAsInt() == course.get("subjectId").getAsInt()
                    && row.get("sessionId").getAsInt() == course.get("sessionId").getAsInt()) {
                n++;
            }
        }
        return n;
    }

    /** The caller's lectures of the coming day that have not ended, with the server's clock. */
    private Reply liveLectures(Call call) {
        Data.User user = call.user();
        Set<Integer> subjects = subscribedSubjects(user.userId);
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("liveLectures")) {
            JsonObject row = element.getAsJsonObject();
            long start = parse(row.get("startTime").getAsString()) - row.get("extraVideoLeft").getAsLong() * 60000;
            long end = parse(row.get("endTime").getAsString()) + row.get("extraVideoRight").getAsLong() * 60000;
            if (!subjects.contains(row.get("subjectId").getAsInt()) || end <= now || start > now + DAY_MS) {
                continue;
            }
            JsonObject course = data.row("courses", "subjectId", row.get("subjectId").getAsLong());
            JsonObject lecture = row.deepCopy();
            lecture.add("subjectName", course.get("subjectName"));
            lecture.add("professorName", course.get("professorName"));
            lecture.addProperty("serverTime", format(now));
            list.add(lecture);
        }
        return Reply.json(list);
    }

    /** {id: ttid, message}: a message into the chat of a class that is live now. */
    private Reply vcMessage(Call call) {
        Data.User user = call.user();
        JsonObject body = call.json() == null ? new JsonObject() : call.json().getAsJsonObject();
        if (!body.has("id") || !body.has("message")) {
            throw new StubServer.Failure(400, "id and message are required");
        }
        JsonObject lecture = data.row("liveLectures", "ttid", body.get("id").getAsLong());
        if (lecture == null) {
            throw new StubServer.Failure(404, "No such class");
        }
        long now = System.currentTimeMillis();
        if (parse(lecture.get("startTime").getAsString()) - lecture.get("extraVideoLeft").getAsLong() * 60000 > now
                || parse(lecture.get("endTime").getAsString()) + lecture.get("extraVideoRight").getAsLong() * 60000 < now) {
            throw new StubServer.Failure(400, "The class is not live");
        }
        JsonObject message = new JsonObject();
        message.add("ttid", lecture.get("ttid"));
        message.addProperty("userId", user.userId);
        message.addProperty("fullname", user.fullname);
        message.add("message", body.get("message"));
        message.addProperty("time", format(now));
        data.table("vcMessages").add(message);
        return Reply.json(message);
    }

    private JsonObject watchedLecture(JsonObject lecture, long lastPosition) {
        JsonObject shown = new JsonObject();
        shown.add("subjectName", data.row("courses", "subjectId", lecture.get("subjectId").getAsLong()).get("subjectName"));
        shown.add("professorName", lecture.get("professorName"));
        shown.addProperty("lastPosition", lastPosition);
        shown.add("actualDuration", lecture.get("actualDuration"));
        shown.add("views", lecture.get("views"));
        shown.add("startTime", lecture.get("startTime"));
        shown.add("ttid", lecture.get("ttid"));
        shown.add("seqNo", lecture.get("seqNo"));
        shown.add("topic", lecture.get("topic"));
        shown.addProperty("fcid", 0);
        shown.add("videoId", lecture.get("videoId"));
        return shown;
    }

    /** The caller's watched lectures, last watched first. */
    private Reply recentlyWatched(Call call) {
        Data.User user = call.user();
        List<JsonObject> watched = new ArrayList<>();
        for (JsonElement element : data.table("watched")) {
            if (element.getAsJsonObject().get("userId").getAsInt() == user.userId) {
                watched.add(element.getAsJsonObject());
            }
        }
        watched.sort(Comparator.comparing((JsonObject row) -> row.get("watchedAt").getAsString()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject row : watched) {
            JsonObject lecture = data.row("lectures", "videoId", row.get("videoId").getAsLong());
            list.add(watchedLecture(lecture, row.get("lastPosition").getAsLong()));
        }
        return Reply.json(list);
    }

    /** Lectures of the caller's courses not watched yet, most viewed first. */
    private Reply recommendations(Call call) {
        Data.User user = call.user();
        Set<Integer> subjects = subscribedSubjects(user.userId);
        Set<Long> watched = new HashSet<>();
        for (JsonElement element : data.table("watched")) {
            if (element.getAsJsonObject().get("userId").getAsInt() == user.userId) {
                watched.add(element.getAsJsonObject().get("videoId").getAsLong());
            }
        }
        List<JsonObject> lectures = new ArrayList<>();
        for (JsonElement element : data.table("lectures")) {
            JsonObject lecture = element.getAsJsonObject();
            if (subjects.contains(lecture.get("subjectId").getAsInt()) && !watched.contains(lecture.get("videoId").getAsLong())) {
                lectures.add(lecture);
            }
        }
        lectures.sort(Comparator.comparing((JsonObject lecture) -> lecture.get("views").getAsInt()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject lecture : lectures) {
            list.add(watchedLecture(lecture, 0));
        }
        return Reply.json(list);
    }

    /** {currentpassword, newpassword}: the current one must match. */
    private Reply changePassword(Call call) {
        Data.User user = call.user();
        JsonObject body = call.json() == null ? new JsonObject() : call.json().getAsJsonObject();
        if (!body.has("currentpassword") || !body.has("newpassword")) {
            throw new StubServer.Failure(400, "currentpassword and newpassword are required");
        }
        if (!body.get("currentpassword").getAsString().equals(user.password)) {
            throw new StubServer.Failure(400, "The current password is wrong");
        }
        user.password = body.get("newpassword").getAsString();
        data.row("users", "userId", user.userId).addProperty("password", user.password);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return Reply.json(reply);
    }

    static String format(long millis) {
        return new SimpleDateFormat(TIME).format(new Date(millis));
    }

    private static long parse(String time) {
        try {
            return new SimpleDateFormat(TIME).parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new StubServer.Failure(500, "Bad time " + time);
        }
    }
}
