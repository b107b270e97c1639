/*
 * Registers the course routes on the server in the constructor, and answers each one from the JSON
 * rows of the shared Data tables. Every handler except image first calls call.user(), so a request
 * without a valid session gets a 401 before anything else runs. Handlers that take a subject and
 * session look the course up through course(), which throws a 404 Failure when no course matches.
 * subscribe and unsubscribe add rows to or remove rows from the subscriptions table, and catalog
 * and subjectInfo read that same table to report the subscribed flag. image builds its grey
 * placeholder PNG on the first call and keeps it for later ones.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The course calls: the catalogue, a course's info and subscribers, subscribing, its lectures,
 * lesson plan, flipped lectures, bookmarks and related YouTube videos, a video's
 * summary, placeholder cover and thumbnail images, and the profile pictures users uploaded.
 */
final class CoursesApi {

    private static final int YOUTUBE_PAGE_SIZE = 3;

    private final Data data;
    private byte[] placeholderPng;

    CoursesApi(StubServer server) {
        data = server.data();
        server.on("get_catalog", StubServer.POST, this::catalog);
        server.on("get_subject_info", StubServer.GET, this::subjectInfo);
        server.on("subscribe_course", StubServer.POST, this::subscribe);
        server.on("unsubscribe_course", StubServer.POST, this::unsubscribe);
        server.on("get_lectures", StubServer.GET, this::lectures);
        server.on("get_lesson_plan", StubServer.GET, this::lessonPlan);
        server.on("get_flipped_lectures", StubServer.GET, this::flippedLectures);
        server.on("get_subjects_bookmarks", StubServer.GET, this::bookmarks);
        server.on("/api/subjects/youtube-references/%d/%d?page=%d", StubServer.GET, this::youtubeReferences);
        server.on("get_video_params_videoid_truncated", StubServer.GET, this::videoSummary);
        server.on("/download1/embedded/thumbnails/%s", StubServer.GET, this::image);
        server.on("/download1/images/%s/%s", StubServer.GET, this::image);
    }

    /**
     * Search hits in pages: the name contains the search text (any case), and the course's
     * session, department and professor are among those asked for; aggregations count the hits.
     */
    private Reply catalog(Call call) {
        Data.User user = call.user();
        JsonObject body = call.json() != null && call.json().isJsonObject()
                ? call.json().getAsJsonObject() : new JsonObject();
        int pageSize = body.has("pageSize") ? body.get("pageSize").getAsInt() : 10;
        int pageNumber = body.has("pageNumber") ? body.get("pageNumber").getAsInt() : 1;
        JsonObject params = body.has("searchParams") ? body.getAsJsonObject("searchParams") : new JsonObject();
        String name = params.has("name") ? params.get("name").getAsString().toLowerCase(Locale.ROOT) : null;

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.table("courses")) {
            JsonObject course = element.getAsJsonObject();
            if (name != null && !course.get("subjectName").getAsString().toLowerCase(Locale.ROOT).contains(name)) {
                continue;
            }
            if (!among(params, "sessions", course.get("sessionName").getAsString())
                    || !among(params, "departments", course.get("department").getAsString())
                    || !among(params, "professors", course.get("professorName").getAsString())) {
                continue;
            }
            found.add(course);
        }

        JsonArray hits = new JsonArray();
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        for (int i = from; i < found.size() && i < from + pageSize; i++) {
            JsonObject course = found.get(i);
            int subjectId = course.get("subjectId").getAsInt();
            int sessionId = course.get("sessionId").getAsInt();
            JsonObject source = new JsonObject();
            source.addProperty("id", subjectId);
            source.addProperty("sessionid", sessionId);
            source.addProperty("name", course.get("subjectName").getAsString());
            source.addProperty("professor", course.get("professorName").getAsString());
            source.addProperty("session", course.get("sessionName").getAsString());
            source.addProperty("lectures", lecturesOf(subjectId, sessionId).size());
            source.addProperty("subscribed", subscription(user.userId, subjectId, sessionId) != null ? 1 : 0);
            source.addProperty("professorImageUrl", course.get("professorImageUrl").getAsString());
            JsonObject hit = new JsonObject();
            hit.addProperty("_id", subjectId + "-" + sessionId);
            hit.add("_source", source);
            hits.add(hit);
        }

        JsonObject hitsObject = new JsonObject();
        hitsObject.addProperty("total", found.size());
        hitsObject.add("hits", hits);
        JsonObject aggregations = new JsonObject();
        aggregations.add("sessions", buckets(found, "sessionName"));
        aggregations.add("departments", buckets(found, "department"));
        aggregations.add("professors", buckets(found, "professorName"));
        JsonObject reply = new JsonObject();
        reply.add("hits", hitsObject);
        reply.add("aggregations", aggregations);
        return Reply.json(reply);
    }

    private static boolean among(JsonObject params, String key, String value) {
        if (!params.has(key)) {
            return true;
        }
        for (JsonElement wanted : params.getAsJsonArray(key)) {
            if (wanted.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject buckets(List<JsonObject> courses, String field) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject course : courses) {
            counts.merge(course.get(field).getAsString(), 1, Integer::sum);
        }
        JsonArray buckets = new JsonArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            JsonObject bucket = new JsonObject();
            bucket.addProperty("key", entry.getKey());
            bucket.addProperty("doc_count", entry.getValue());
            buckets.add(bucket);
        }
        JsonObject object = new JsonObject();
        object.add("buckets", buckets);
        return object;
    }

    /** The course's info for the caller, with everyone subscribed to it. */
    private Reply subjectInfo(Call call) {
        Data.User user = call.user();
        JsonObject course = course(call.intArg(1), call.intArg(2));
        int subjectId = course.get("subjectId").getAsInt();
        int sessionId = course.get("sessionId").getAsInt();
        JsonObject info = new JsonObject();
        info.addProperty("subjectId", subjectId);
        info.addProperty("sessionId", sessionId);
        info.addProperty("subjectName", course.get("subjectName").getAsString());
        info.addProperty("subscribed", subscription(user.userId, subjectId, sessionId) != null ? 1 : 0);
        info.addProperty("lessonPlanAvailable", course.get("lessonPlanAvailable").getAsInt());
        info.addProperty("subjectDescription", course.get("subjectDescription").getAsString());
        // The app shows it at server + "/" + coverpic.
        info.addProperty("coverpic", course.get("coverpic").getAsString().replaceFirst("^/+", ""));
        JsonArray subscribers = new JsonArray();
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("subjectId").getAsInt() != subjectId || row.get("sessionId").getAsInt() != sessionId) {
                continue;
            }
            JsonObject profile = data.row("users", "userId", row.get("userId").getAsLong());
            if (profile == null) {
                continue;
            }
            JsonObject subscriber = new JsonObject();
            subscriber.addProperty("userId", profile.get("userId").getAsInt());
            subscriber.addProperty("fullname", profile.get("fullname").getAsString());
            subscriber.addProperty("departmentName", profile.get("departmentName").getAsString());
            subscriber.addProperty("pic", profile.get("pic").getAsString());
            subscriber.addProperty("userType", profile.get("userType").getAsInt());
            subscribers.add(subscriber);
        }
        info.add("subscribers", subscribers);
        return Reply.json(info);
    }

    private Reply subscribe(Call call) {
        Data.User user = call.user();
        JsonObject course = course(call.intArg(1), call.intArg(2));
        int subjectId = course.get("subjectId").getAsInt();
        int sessionId = course.get("sessionId").getAsInt();
        if (subscription(user.userId, subjectId, sessionId) == null) {
            JsonObject row = new JsonObject();
            row.addProperty("userId", user.userId);
            row.addProperty("subjectId", subjectId);
            row.addProperty("sessionId", sessionId);
            data.table("subscriptions").add(row);
        }
        return Reply.message(200, "Subscribed to " + course.get("subjectName").getAsString());
    }

    private Reply unsubscribe(Call call) {
        Data.User user = call.user();
        JsonObject course = course(call.intArg(1), call.intArg(2));
        JsonObject row = subscription(user.userId, course.get("subjectId").getAsInt(), course.get("sessionId").getAsInt());
        if (row == null) {
            return Reply.message(400, "You are not subscribed to " + course.get("subjectName").getAsString());
        }
        data.table("subscriptions").remove(row);
        return Reply.message(200, "Unsubscribed from " + course.get("subjectName").getAsString());
    }

    private Reply lectures(Call call) {
        call.user();
        JsonObject course = course(call.intArg(1), call.intArg(2));
        JsonArray lectures = new JsonArray();
        for (JsonObject lecture : lecturesOf(call.intArg(1), call.intArg(2))) {
            lectures.add(lecture(lecture, course));
        }
        return Reply.json(lectures);
    }

    /** Units of the course's plan, each topic with the lectures recorded for it (maybe none). */
    private Reply lessonPlan(Call call) {
        call.user();
        JsonObject course = course(call.intArg(1), call.intArg(2));
        JsonArray units = new JsonArray();
        for (JsonElement element : data.table("lesson_plan")) {
            JsonObject unit = element.getAsJsonObject();
            if (unit.get("subjectId").getAsInt() != call.intArg(1) || unit.get("sessionId").getAsInt() != call.intArg(2)) {
                continue;
            }
            JsonArray topics = new JsonArray();
            for (JsonElement topicElement : unit.getAsJsonArray("topics")) {
                JsonObject topic = topicElement.getAsJsonObject();
                JsonArray lectures = new JsonArray();
                for (JsonElement videoId : topic.getAsJsonArray("videoIds")) {
                    JsonObject lecture = data.row("lectures", "videoId", videoId.getAsLong());
                    if (lecture != null) {
                        lectures.add(lecture(lecture, course));
                    }
                }
                JsonObject lectureTopic = new JsonObject();
                lectureTopic.addProperty("topicId", topic.get("topicId").getAsInt());
                lectureTopic.addProperty("topic", topic.get("topic").getAsString());
                lectureTopic.add("lectures", lectures);
                topics.add(lectureTopic);
            }
            JsonObject lectureUnit = new JsonObject();
            lectureUnit.addProperty("unitId", unit.get("unitId").getAsInt());
            lectureUnit.addProperty("unitName", unit.get("unitName").getAsString());
            lectureUnit.add("lectureTopics", topics);
            units.add(lectureUnit);
        }
        return Reply.json(units);
    }

    /** The course's flipped lectures grouped by category, in the order of the table. */
    private Reply flippedLectures(Call call) {
        call.user();
        course(call.intArg(1), call.intArg(2));
        Map<Integer, JsonObject> categories = new LinkedHashMap<>();
        for (JsonObject flipped : flippedOf(call.intArg(1), call.intArg(2))) {
            int categoryId = flipped.get("categoryId").getAsInt();
            JsonObject category = categories.get(categoryId);
            if (category == null) {
                category = new JsonObject();
                category.addProperty("categoryId", categoryId);
                category.addProperty("categoryTitle", flipped.get("categoryTitle").getAsString());
                category.add("lectures", new JsonArray());
                categories.put(categoryId, category);
            }
            JsonObject lecture = new JsonObject();
            lecture.addProperty("videoId", flipped.get("videoId").getAsLong());
            lecture.addProperty("fcid", flipped.get("fcid").getAsInt());
            lecture.addProperty("topic", flipped.get("topic").getAsString());
            lecture.addProperty("startTime", flipped.get("startTime").getAsString());
            lecture.addProperty("tapNToggle", flipped.get("tapNToggle").getAsInt());
            lecture.addProperty("views", flipped.get("views").getAsInt());
            lecture.addProperty("actualDuration", flipped.get("actualDuration").getAsFloat());
            lecture.addProperty("lastPosition", 0);
            lecture.addProperty("status", flipped.get("status").getAsInt());
            JsonObject createdBy = new JsonObject();
            JsonObject author = data.row("users", "userId", flipped.get("createdBy").getAsLong());
            createdBy.addProperty("fullname", author != null ? author.get("fullname").getAsString()
                    : course(call.intArg(1), call.intArg(2)).get("professorName").getAsString());
            lecture.add("createdBy", createdBy);
            category.getAsJsonArray("lectures").add(lecture);
        }
        JsonArray reply = new JsonArray();
        categories.values().forEach(reply::add);
        return Reply.json(reply);
    }

    /** The caller's bookmarks in the course's lectures. */
    private Reply bookmarks(Call call) {
        Data.User user = call.user();
        course(call.intArg(1), call.intArg(2));
        JsonArray reply = new JsonArray();
        for (JsonObject lecture : lecturesOf(call.intArg(1), call.intArg(2))) {
            long videoId = lecture.get("videoId").getAsLong();
            for (JsonElement element : data.table("videoNotepad")) {
                JsonObject bookmark = element.getAsJsonObject();
                if (!bookmark.get("kind").getAsString().equals("bookmark")
                        || bookmark.get("userId").getAsInt() != user.userId || bookmark.get("videoId").getAsLong() != videoId) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("id", bookmark.get("id").getAsInt());
                row.addProperty("bookmarkName", bookmark.get("description").getAsString());
                row.addProperty("topic", lecture.get("topic").getAsString());
                row.addProperty("startTime", lecture.get("startTime").getAsString());
                row.addProperty("startPos", bookmark.get("startPos").getAsInt());
                row.addProperty("endPos", bookmark.get("endPos").getAsInt());
                row.addProperty("ttid", lecture.get("ttid").getAsInt());
                row.addProperty("videoId", videoId);
                reply.add(row);
            }
        }
        return Reply.json(reply);
    }

    /** The course's related YouTube videos, a few per page, pages from 0. */
    private Reply youtubeReferences(Call call) {
        call.user();
        int subjectId = call.intArg(1);
        int sessionId = call.intArg(2);
        int page = call.intArg(3);
        List<JsonObject> references = new ArrayList<>();
        for (JsonElement element : data.table("youtube_references")) {
            JsonObject reference = element.getAsJsonObject();
            if (reference.get("subjectId").getAsInt() == subjectId && reference.get("sessionId").getAsInt() == sessionId) {
                references.add(reference);
            }
        }
        JsonArray items = new JsonArray();
        for (int i = page * YOUTUBE_PAGE_SIZE; i >= 0 && i < references.size() && i < (page + 1) * YOUTUBE_PAGE_SIZE; i++) {
            JsonObject reference = references.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", reference.get("id").getAsInt());
            item.addProperty("videoId", reference.get("videoId").getAsString());
            item.addProperty("title", reference.get("title").getAsString());
            item.addProperty("description", reference.get("description").getAsString());
            item.addProperty("channel", reference.get("channel").getAsString());
            item.addProperty("hqthumbnail", youtubeThumbnail(call, reference.get("id").getAsInt()));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("page", page);
        reply.add("data", items);
        return Reply.json(reply);
    }

    /** The full address of a YouTube reference's thumbnail, as the app loads it. */
    static String youtubeThumbnail(Call call, int id) {
        return "http://" + call.header("Host") + "/download1/embedded/thumbnails/yt" + id + ".jpg";
    }

    /** Whether a lecture or flipped lecture plays on YouTube, and its key there. */
    private Reply videoSummary(Call call) {
        call.user();
        long videoId = call.longArg(1);
        JsonObject video = data.row("lectures", "videoId", videoId);
        if (video == null) {
            video = data.row("flipped_lectures", "videoId", videoId);
        }
        if (video == null) {
            return Reply.message(404, "No video " + videoId);
        }
        boolean youtube = video.has("youtube") && video.get("youtube").getAsBoolean();
        JsonObject reply = new JsonObject();
        reply.addProperty("youtube", youtube);
        reply.addProperty("videoId", youtube ? video.get("youtubeKey").getAsString() : Long.toString(videoId));
        reply.addProperty("id", videoId);
        return Reply.json(reply);
    }

    /**
     * An uploaded profile picture as it was sent; any other cover, profile picture or thumbnail:
     * one plain placeholder PNG.
     */
    private Reply image(Call call) throws IOException {
        for (JsonElement row : data.table("profilePics")) {
            if (row.getAsJsonObject().get("url").getAsString().equals(call.path)) {
                return Reply.bytes("image/jpeg", Base64.getDecoder().decode(row.getAsJsonObject().get("jpeg").getAsString()));
            }
        }
        if (placeholderPng == null) {
            BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, new Color(0x9e, 0x9e, 0x9e).getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            placeholderPng = png.toByteArray();
        }
        return Reply.bytes("image/png", placeholderPng);
    }

    private JsonObject course(int subjectId, int sessionId) {
        for (JsonElement element : data.table("courses")) {
            JsonObject course = element.getAsJsonObject();
            if (course.get("subjectId").getAsInt() == subjectId && course.get("sessionId").getAsInt() == sessionId) {
                return course;
            }
        }
        throw new StubServer.Failure(404, "No course " + subjectId + " in session " + sessionId);
    }

    private JsonObject subscription(int userId, int subjectId, int sessionId) {
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("userId").getAsInt() == userId && row.get("subjectId").getAsInt() == subjectId
                    && row.get("sessionId").getAsInt() == sessionId) {
                return row;
            }
        }
        return null;
    }

    /** The course's recorded lectures (not its flipped ones), by sequence number. */
    private List<JsonObject> lecturesOf(int subjectId, int sessionId) {
        List<JsonObject> lectures = new ArrayList<>();
        for (JsonElement element : data.table("lectures")) {
            JsonObject lecture = element.getAsJsonObject();
            if (lecture.get("subjectId").getAsInt() == subjectId && lecture.get("sessionId").getAsInt() == sessionId) {
                lectures.add(lecture);
            }
        }
        lectures.sort((a, b) -> Integer.compare(a.get("seqNo").getAsInt(), b.get("seqNo").getAsInt()));
        return lectures;
    }

    private List<JsonObject> flippedOf(int subjectId, int sessionId) {
        List<JsonObject> flipped = new ArrayList<>();
        for (JsonElement element : data.table("flipped_lectures")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("subjectId").getAsInt() == subjectId && row.get("sessionId").getAsInt() == sessionId) {
                flipped.add(row);
            }
        }
        return flipped;
    }

    /** A lecture row as the app's Lecture model reads it. */
    private static JsonObject lecture(JsonObject row, JsonObject course) {
        JsonObject lecture = new JsonObject();
        lecture.addProperty("ttid", row.get("ttid").getAsInt());
        lecture.addProperty("active", 1);
        lecture.addProperty("status", row.get("status").getAsInt());
        lecture.addProperty("videoId", row.get("videoId").getAsLong());
        lecture.addProperty("subjectId", course.get("subjectId").getAsInt());
        lecture.addProperty("subjectName", course.get("subjectName").getAsString());
        lecture.addProperty("sessionId", course.get("sessionId").getAsInt());
        lecture.addProperty("sessionName", course.get("sessionName").getAsString());
        lecture.addProperty("topic", row.get("topic").getAsString());
        lecture.addProperty("professorId", row.get("professorId").getAsInt());
        lecture.addProperty("professorName", row.get("professorName").getAsString());
        lecture.addProperty("professorImageUrl", course.get("professorImageUrl").getAsString());
        lecture.addProperty("departmentId", course.get("departmentId").getAsInt());
        lecture.addProperty("department", course.get("department").getAsString());
        lecture.addProperty("instituteId", course.get("instituteId").getAsInt());
        lecture.addProperty("institute", course.get("institute").getAsString());
        lecture.addProperty("startTime", row.get("startTime").getAsString());
        lecture.addProperty("endTime", row.get("endTime").getAsString());
        lecture.addProperty("actualDuration", row.get("actualDuration").getAsFloat());
        lecture.addProperty("tapNToggle", row.get("tapNToggle").getAsInt());
        lecture.addProperty("slideCount", row.get("slideCount").getAsInt());
        lecture.addProperty("noaudio", row.get("noaudio").getAsInt());
        lecture.addProperty("views", row.get("views").getAsInt());
        lecture.addProperty("documentCount", row.get("documentCount").getAsInt());
        lecture.addProperty("seqNo", row.get("seqNo").getAsInt());
        lecture.addProperty("lastPosition", 0);
        return lecture;
    }
}
