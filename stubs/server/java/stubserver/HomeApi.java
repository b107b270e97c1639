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
 * Home: own profile, institute settings, push token, the feed with votes and clicks, my courses,
 * live lectures and their chat, recently watched and recommendations, change password, keep-alive.
 */
final class HomeApi {

    static final int FEED_PAGE = 5;
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** Feed ids of questions: the id in octal followed by 8176, as the app builds them. */
    private static final String QUESTION_FEED_SUFFIX = "8176";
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
        server.on("get_feed", StubServer.GET, call -> feed(call, null));
        server.on("get_feed_time_limit", StubServer.GET, call -> feed(call, call.arg(1)));
        server.on("vote", StubServer.POST, this::vote);
        server.on("/api/feed/click/%s", StubServer.POST, this::feedClick);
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

    // ---- feed ----

    /** One page of the user's feed, newest first, after the tracker ("<time>|<feed id>") if given. */
    private Reply feed(Call call, String tracker) {
        Data.User user = call.user();
        Set<Integer> subjects = subscribedSubjects(user.userId);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : data.table("questions")) {
            JsonObject question = element.getAsJsonObject();
            int id = question.get("id").getAsInt();
            JsonObject body = new JsonObject();
            JsonObject both = new JsonObject();
            both.add("question", question(question, user.userId));
            both.add("topanswer", topAnswer(id, user.userId));
            body.add("question", both);
            items.add(feedItem(Integer.toString(id, 8) + QUESTION_FEED_SUFFIX, "disco",
                    question.get("createdAt").getAsString(), body));
        }
        for (JsonElement element : data.table("lectures")) {
            JsonObject lecture = element.getAsJsonObject();
            if (!subjects.contains(lecture.get("subjectId").getAsInt())) {
                continue;
            }
            JsonObject shown = new JsonObject();
            shown.add("topic", lecture.get("topic"));
            shown.add("professorName", lecture.get("professorName"));
            shown.addProperty("type", 0);
            shown.add("ttid", lecture.get("ttid"));
            shown.addProperty("fcid", 0);
            shown.add("videoId", lecture.get("videoId"));
            JsonObject body = new JsonObject();
            body.add("lecture", shown);
            items.add(feedItem("v" + lecture.get("videoId").getAsLong(), "lecture",
                    lecture.get("endTime").getAsString(), body));
        }
        items.sort(Comparator.comparing((JsonObject item) -> trackerOf(item)).reversed());

        JsonArray page = new JsonArray();
        String last = tracker;
        for (JsonObject item : items) {
            if (page.size() == FEED_PAGE) {
                break;
            }
            if (tracker != null && trackerOf(item).compareTo(tracker) >= 0) {
                continue;
            }
            JsonObject shown = item.deepCopy();
            shown.remove("time");
            page.add(shown);
            last = trackerOf(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("tracker", last == null ? "" : last);
        reply.add("data", page);
        return Reply.json(reply);
    }

    private static JsonObject feedItem(String id, String type, String time, JsonObject body) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("feedType", type);
        item.addProperty("time", time);
        item.add("body", body);
        return item;
    }

    private static String trackerOf(JsonObject item) {
        return item.get("time").getAsString() + "|" + item.get("id").getAsString();
    }

    /** A question as the feed cards read it: votes counted, the caller's own vote, the lecture it is about. */
    private JsonObject question(JsonObject row, int userId) {
        int id = row.get("id").getAsInt();
        JsonObject question = new JsonObject();
        question.addProperty("id", id);
        question.add("title", row.get("title"));
        question.add("views", row.get("views"));
        int answers = 0;
        for (JsonElement element : data.table("answers")) {
            if (element.getAsJsonObject().get("questionId").getAsInt() == id) {
                answers++;
            }
        }
        question.addProperty("nAnswers", answers);
        question.addProperty("userVote", userVote(id, userId));
        question.add("votes", votes(id));
        question.add("topics", row.get("topics"));
        question.add("relatedEntityType", row.get("relatedEntityType"));
        question.add("relatedEntityId", row.get("relatedEntityId"));
        question.add("createdBy", createdBy(row.get("userId").getAsInt()));
        if (row.get("relatedEntityType").getAsString().equals("tt")) {
            JsonObject lecture = data.row("lectures", "ttid", row.get("relatedEntityId").getAsLong());
            JsonObject info = new JsonObject();
            info.add("seqNo", lecture.get("seqNo"));
            info.add("topic", lecture.get("topic"));
            info.add("subjectName", data.row("courses", "subjectId", lecture.get("subjectId").getAsLong()).get("subjectName"));
            info.add("professorName", lecture.get("professorName"));
            info.add("ttid", lecture.get("ttid"));
            info.addProperty("fcid", 0);
            info.add("videoId", lecture.get("videoId"));
            JsonObject related = new JsonObject();
            related.add("lecture", info);
            question.add("relatedInfo", related);
        }
        return question;
    }

    /** The answer with the best net votes, or {} when the question has none. */
    private JsonObject topAnswer(int questionId, int userId) {
        JsonObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (JsonElement element : data.table("answers")) {
            JsonObject answer = element.getAsJsonObject();
            if (answer.get("questionId").getAsInt() != questionId) {
                continue;
            }
            int score = net(answer.get("id").getAsInt());
            if (score > bestScore) {
                best = answer;
                bestScore = score;
            }
        }
        JsonObject top = new JsonObject();
        if (best == null) {
            return top;
        }
        int id = best.get("id").getAsInt();
        top.addProperty("id", id);
        top.add("body", best.get("body"));
        top.add("anonymous", best.get("anonymous"));
        top.addProperty("userVote", userVote(id, userId));
        top.add("votes", votes(id));
        top.add("createdBy", best.get("anonymous").getAsInt() == 1 ? new JsonObject() : createdBy(best.get("userId").getAsInt()));
        return top;
    }

    private JsonObject createdBy(int userId) {
        JsonObject user = data.row("users", "userId", userId);
        JsonObject by = new JsonObject();
        by.addProperty("userId", userId);
        by.add("userType", user.get("userType"));
        by.add("fullname", user.get("fullname"));
        by.add("departmentName", user.get("departmentName"));
        by.add("pic", user.get("pic"));
        return by;
    }

    private JsonObject votes(int postId) {
        int up = 0;
        int down = 0;
        for (JsonElement element : data.table("votes")) {
            JsonObject vote = element.getAsJsonObject();
            if (vote.get("postId").getAsInt() == postId) {
                if (vote.get("vote").getAsInt() > 0) {
                    up++;
                } else {
                    down++;
                }
            }
        }
        JsonObject votes = new JsonObject();
        JsonObject upvotes = new JsonObject();
        upvotes.addProperty("count", up);
        JsonObject downvotes = new JsonObject();
        downvotes.addProperty("count", down);
        votes.add("upvotes", upvotes);
        votes.add("downvotes", downvotes);
        return votes;
    }

    private int net(int postId) {
        JsonObject votes = votes(postId);
        return votes.getAsJsonObject("upvotes").get("count").getAsInt()
                - votes.getAsJsonObject("downvotes").get("count").getAsInt();
    }

    private int userVote(int postId, int userId) {
        for (JsonElement element : data.table("votes")) {
            JsonObject vote = element.getAsJsonObject();
            if (vote.get("postId").getAsInt() == postId && vote.get("userId").getAsInt() == userId) {
                return vote.get("vote").getAsInt();
            }
        }
        return 0;
    }

    /** {"vote": 1|0|-1}: the caller's vote on a question or answer becomes that (0 withdraws it). */
    private Reply vote(Call call) {
        Data.User user = call.user();
        int postId = call.intArg(1);
        if (data.row("questions", "id", postId) == null && data.row("answers", "id", postId) == null) {
            return null; // a post of QuestionsApi's table
        }
        if (call.json() == null || !call.json().getAsJsonObject().has("vote")) {
            throw new StubServer.Failure(400, "vote is required");
        }
        int vote = Integer.signum(call.json().getAsJsonObject().get("vote").getAsInt());
        JsonArray votes = data.table("votes");
        for (int i = votes.size() - 1; i >= 0; i--) {
            JsonObject row = votes.get(i).getAsJsonObject();
            if (row.get("postId").getAsInt() == postId && row.get("userId").getAsInt() == user.userId) {
                votes.remove(i);
            }
        }
        if (vote != 0) {
            JsonObject row = new JsonObject();
            row.addProperty("postId", postId);
            row.addProperty("userId", user.userId);
            row.addProperty("vote", vote);
            votes.add(row);
        }
        JsonObject reply = votes(postId);
        reply.addProperty("userVote", vote);
        return Reply.json(reply);
    }

    /** A feed card was opened: its question or lecture counts one more view. */
    private Reply feedClick(Call call) {
        call.user();
        String feedId = call.arg(1);
        JsonObject row = null;
        if (feedId.startsWith("v")) {
            row = data.row("lectures", "videoId", Long.parseLong(feedId.substring(1)));
        } else if (feedId.endsWith(QUESTION_FEED_SUFFIX) && feedId.length() > QUESTION_FEED_SUFFIX.length()) {
            row = data.row("questions", "id",
                    Long.parseLong(feedId.substring(0, feedId.length() - QUESTION_FEED_SUFFIX.length()), 8));
        }
        if (row == null) {
            throw new StubServer.Failure(404, "No such feed item");
        }
        row.addProperty("views", row.get("views").getAsInt() + 1);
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

    /** The caller's subscribed courses with their lecture counts. */
    private Reply subjects(Call call) {
        Data.User user = call.user();
        JsonArray list = new JsonArray();
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (subscription.get("userId").getAsInt() != user.userId) {
                continue;
            }
            JsonObject course = data.row("courses", "subjectId", subscription.get("subjectId").getAsLong()).deepCopy();
            int videos = 0;
            for (JsonElement lecture : data.table("lectures")) {
                if (lecture.getAsJsonObject().get("subjectId").getAsInt() == course.get("subjectId").getAsInt()) {
                    videos++;
                }
            }
            course.addProperty("videoCount", videos);
            course.addProperty("flippedLecturesCount", 0);
            course.addProperty("subscribed", 1);
            list.add(course);
        }
        return Reply.json(list);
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
