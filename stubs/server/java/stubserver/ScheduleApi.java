package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The timetable: server time, the week's schedule, master data, adding, editing and deleting
 * scheduled lectures, and the ongoing recording's audio, pause points and topic.
 *
 * The timetable ("timetable" table) is built at start from the seed's lectures and its
 * "schedules" rows, moved by whole weeks so that the seed's first week is the server's current
 * week.
 */
final class ScheduleApi {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Data data;

    ScheduleApi(StubServer server) {
        data = server.data();
        buildTimetable();
        server.on("get_server_time", StubServer.GET, this::serverTime);
        server.on("get_schedules", StubServer.GET, this::schedules);
        server.on("get_master_data", StubServer.GET, this::masterData);
        server.on("get_lecture_info", StubServer.GET, this::lectureInfo);
        server.on("post_schedule_add", StubServer.POST, this::add);
        server.on("post_schedule_edit", StubServer.POST, this::edit);
        server.on("post_schedule_delete", StubServer.POST, this::delete);
        server.on("get_audio_info", StubServer.GET, this::audioInfo);
        server.on("post_pre_edits", StubServer.POST, this::preEdits);
        server.on("edit_lecture_topic", StubServer.POST, this::editTopic);
    }

    private void buildTimetable() {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.table("lectures")) {
            JsonObject lecture = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("ttid", lecture.get("ttid").getAsLong());
            row.addProperty("subjectId", lecture.get("subjectId").getAsInt());
            row.addProperty("sessionId", lecture.get("sessionId").getAsInt());
            row.addProperty("topic", lecture.get("topic").getAsString());
            row.addProperty("professorId", lecture.get("professorId").getAsInt());
            row.addProperty("professorName", lecture.get("professorName").getAsString());
            row.addProperty("startTime", lecture.get("startTime").getAsString());
            row.addProperty("endTime", lecture.get("endTime").getAsString());
            row.addProperty("classroomId", classroomId(lecture.get("classroom").getAsString()));
            row.addProperty("type", lecture.get("liveStream").getAsInt() == 1 ? 3 : 0);
            row.addProperty("status", lecture.get("status").getAsInt());
            row.addProperty("videoId", lecture.get("videoId").getAsString());
            rows.add(row);
        }
        for (JsonElement element : data.table("schedules")) {
            rows.add(element.getAsJsonObject().deepCopy());
        }
        LocalDate first = null;
        for (JsonObject row : rows) {
            LocalDate day = time(row, "startTime").toLocalDate();
            first = first == null || day.isBefore(first) ? day : first;
        }
        long days = first == null ? 0 : ChronoUnit.WEEKS.between(monday(first), monday(LocalDate.now())) * 7;
        JsonArray timetable = data.table("timetable");
        for (JsonObject row : rows) {
            row.addProperty("startTime", TIME.format(time(row, "startTime").plusDays(days)));
            row.addProperty("endTime", TIME.format(time(row, "endTime").plusDays(days)));
            row.addProperty("paused", false);
            timetable.add(row);
        }
    }

    private Reply serverTime(Call call) {
        call.user();
        JsonObject body = new JsonObject();
        body.addProperty("serverTime", TIME.format(LocalDateTime.now()));
        return Reply.json(body);
    }

    /** The user's lectures (a professor's own, a student's subscribed courses') from one date up to another. */
    private Reply schedules(Call call) {
        Data.User user = call.user();
        LocalDateTime from = LocalDate.parse(call.arg(1)).atStartOfDay();
        LocalDateTime to = LocalDate.parse(call.arg(2)).atStartOfDay();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.table("timetable")) {
            JsonObject row = element.getAsJsonObject();
            LocalDateTime start = time(row, "startTime");
            if (start.isBefore(from) || !start.isBefore(to) || !sees(user, row)) {
                continue;
            }
            rows.add(row);
        }
        rows.sort(Comparator.comparing(row -> row.get("startTime").getAsString()));
        JsonArray body = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject course = data.row("courses", "subjectId", row.get("subjectId").getAsLong());
            JsonObject info = new JsonObject();
            int classroomId = row.get("classroomId").getAsInt();
            info.addProperty("classroomId", classroomId);
            JsonObject classroom = data.row("classrooms", "classroomId", classroomId);
            info.add("classroomName", classroom == null ? JsonNull.INSTANCE : classroom.get("classroomName"));
            info.add("subjectName", course.get("subjectName"));
            info.add("topic", row.get("topic"));
            info.add("professorName", row.get("professorName"));
            info.add("startTime", row.get("startTime"));
            info.add("endTime", row.get("endTime"));
            info.add("subjectId", row.get("subjectId"));
            info.add("sessionId", row.get("sessionId"));
            info.add("videoId", row.has("videoId") ? row.get("videoId") : JsonNull.INSTANCE);
            JsonObject entry = new JsonObject();
            entry.add("ttid", row.get("ttid"));
            entry.add("startTime", row.get("startTime"));
            entry.add("endTime", row.get("endTime"));
            entry.add("status", row.get("status"));
            entry.add("lectureInfo", info);
            body.add(entry);
        }
        return Reply.jsonWithNulls(body);
    }

    /** The professor's courses and the institute's classrooms. */
    private Reply masterData(Call call) {
        Data.User user = call.user();
        JsonArray subjects = new JsonArray();
        for (JsonElement element : data.table("courses")) {
            JsonObject course = element.getAsJsonObject();
            if (course.get("professorId").getAsInt() == user.userId) {
                JsonObject subject = new JsonObject();
                subject.add("subjectName", course.get("subjectName"));
                subject.add("subjectId", course.get("subjectId"));
                subjects.add(subject);
            }
        }
        JsonObject body = new JsonObject();
        body.add("allSubjects", subjects);
        body.add("classRooms", data.table("classrooms").deepCopy());
        return Reply.json(body);
    }

    private Reply lectureInfo(Call call) {
        call.user();
        JsonObject row = lecture(call.longArg(1));
        JsonObject body = new JsonObject();
        body.add("topic", row.get("topic"));
        body.add("subjectId", row.get("subjectId"));
        body.add("classroomId", row.get("classroomId"));
        body.add("livestream", row.get("type"));
        body.add("startTime", row.get("startTime"));
        body.add("endTime", row.get("endTime"));
        return Reply.json(body);
    }

    private Reply add(Call call) {
        Data.User user = call.user();
        JsonObject request = call.json().getAsJsonObject();
        String error = check(user, request);
        if (error != null) {
            return answer(false, "error", error, null);
        }
        JsonObject row = new JsonObject();
        row.addProperty("ttid", data.nextId("timetable", "ttid"));
        row.addProperty("professorId", user.userId);
        row.addProperty("professorName", user.fullname);
        row.addProperty("status", 0);
        row.addProperty("paused", false);
        apply(row, request);
        if (conflicts(row)) {
            return answer(true, "conflict", "The classroom is taken at that time", null);
        }
        data.table("timetable").add(row);
        return answer(true, "ok", "Lecture scheduled", 1);
    }

    private Reply edit(Call call) {
        Data.User user = call.user();
        JsonObject row = lecture(call.longArg(1));
        JsonObject request = call.json().getAsJsonObject();
        String error = check(user, request);
        if (error == null && row.get("professorId").getAsInt() != user.userId) {
            error = "This lecture is not yours";
        }
        if (error != null) {
            return answer(false, "error", error, null);
        }
        JsonObject changed = row.deepCopy();
        apply(changed, request);
        if (changed.equals(row)) {
            return answer(true, "ok", "Nothing changed", 0);
        }
        if (conflicts(changed)) {
            return answer(true, "conflict", "The classroom is taken at that time", 0);
        }
        for (String field : changed.keySet()) {
            row.add(field, changed.get(field));
        }
        return answer(true, "ok", "Lecture updated", 1);
    }

    private Reply delete(Call call) {
        Data.User user = call.user();
        JsonArray timetable = data.table("timetable");
        int removed = 0;
        for (int i = timetable.size() - 1; i >= 0; i--) {
            JsonObject row = timetable.get(i).getAsJsonObject();
            if (row.get("ttid").getAsLong() == call.longArg(1) && row.get("professorId").getAsInt() == user.userId) {
                timetable.remove(i);
                removed++;
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.addProperty("result", removed);
        return Reply.json(body);
    }

    /** Audio comes in while the lecture runs and its recording is not paused. */
    private Reply audioInfo(Call call) {
        call.user();
        JsonObject row = lecture(call.longArg(1));
        LocalDateTime now = LocalDateTime.now();
        boolean running = !now.isBefore(time(row, "startTime")) && now.isBefore(time(row, "endTime"));
        JsonObject body = new JsonObject();
        body.addProperty("audio", running && !row.get("paused").getAsBoolean());
        return Reply.json(body);
    }

    /** pausePlay carries the state before the toggle: "0" (recording) pauses, "1" (paused) resumes. */
    private Reply preEdits(Call call) {
        call.user();
        JsonObject row = lecture(Long.parseLong(call.arg(1)));
        JsonObject request = call.json().getAsJsonObject();
        JsonObject point = new JsonObject();
        point.add("timePoint", request.get("timePoint"));
        point.add("pausePlay", request.get("pausePlay"));
        if (!row.has("preEdits")) {
            row.add("preEdits", new JsonArray());
        }
        row.getAsJsonArray("preEdits").add(point);
        row.addProperty("paused", "0".equals(request.get("pausePlay").getAsString()));
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("paused", row.get("paused"));
        return Reply.json(body);
    }

    private Reply editTopic(Call call) {
        call.user();
        String topic = call.form("topic");
        if (topic == null || topic.isEmpty()) {
            return Reply.message(400, "The topic is empty");
        }
        JsonObject row = lecture(call.longArg(1));
        row.addProperty("topic", topic);
        JsonObject recorded = data.row("lectures", "ttid", call.longArg(1));
        if (recorded != null) {
            recorded.addProperty("topic", topic);
        }
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.addProperty("topic", topic);
        return Reply.json(body);
    }

    /** The reason a schedule request is refused, or null. */
    private String check(Data.User user, JsonObject request) {
        if (user.userType != 2) {
            return "Only professors can schedule lectures";
        }
        JsonObject course = data.row("courses", "subjectId", request.get("subjectId").getAsLong());
        if (course == null || course.get("professorId").getAsInt() != user.userId) {
            return "You do not teach this course";
        }
        int classroomId = request.get("classroomId").getAsInt();
        if (classroomId != 0 && data.row("classrooms", "classroomId", classroomId) == null) {
            return "No such classroom";
        }
        String date = request.get("date").getAsString();
        LocalDateTime start = LocalDateTime.parse(date + " " + request.get("time1").getAsString(), TIME);
        LocalDateTime end = LocalDateTime.parse(date + " " + request.get("time2").getAsString(), TIME);
        if (!end.isAfter(start)) {
            return "The end time must be after the start time";
        }
        return null;
    }

    private void apply(JsonObject row, JsonObject request) {
        int subjectId = request.get("subjectId").getAsInt();
        String date = request.get("date").getAsString();
        row.addProperty("subjectId", subjectId);
        row.add("sessionId", data.row("courses", "subjectId", subjectId).get("sessionId"));
        row.addProperty("topic", request.get("topic").getAsString());
        row.addProperty("startTime", date + " " + request.get("time1").getAsString());
        row.addProperty("endTime", date + " " + request.get("time2").getAsString());
        row.addProperty("classroomId", request.get("classroomId").getAsInt());
        row.addProperty("type", request.get("type").getAsInt());
    }

    /** Whether another lecture in the same real classroom overlaps the row's time. */
    private boolean conflicts(JsonObject row) {
        int classroomId = row.get("classroomId").getAsInt();
        if (classroomId == 0) {
            return false;
        }
        for (JsonElement element : data.table("timetable")) {
            JsonObject other = element.getAsJsonObject();
            if (other.get("ttid").getAsLong() != row.get("ttid").getAsLong()
                    && other.get("classroomId").getAsInt() == classroomId
                    && time(other, "startTime").isBefore(time(row, "endTime"))
                    && time(row, "startTime").isBefore(time(other, "endTime"))) {
                return true;
            }
        }
        return false;
    }

    private boolean sees(Data.User user, JsonObject row) {
        if (user.userType == 2) {
            return row.get("professorId").getAsInt() == user.userId;
        }
        for (JsonElement element : data.table("subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (subscription.get("userId").getAsInt() == user.userId
                    && subscription.get("subjectId").getAsInt() == row.get("subjectId").getAsInt()) {
                return true;
            }
        }
        return false;
    }

    private JsonObject lecture(long ttid) {
        JsonObject row = data.row("timetable", "ttid", ttid);
        if (row == null) {
            throw new StubServer.Failure(404, "No lecture " + ttid);
        }
        return row;
    }

    private int classroomId(String name) {
        for (JsonElement element : data.table("classrooms")) {
            JsonObject classroom = element.getAsJsonObject();
            if (classroom.get("classroomName").getAsString().equals(name)) {
                return classroom.get("classroomId").getAsInt();
            }
        }
        return 0;
    }

    private static Reply answer(boolean success, String status, String message, Integer result) {
        JsonObject inner = new JsonObject();
        inner.addProperty("status", status);
        inner.addProperty("message", message);
        if (result != null) {
            inner.addProperty("result", result);
        }
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.add("message", inner);
        return Reply.json(body);
    }

    private static LocalDateTime time(JsonObject row, String field) {
        return LocalDateTime.parse(row.get(field).getAsString(), TIME);
    }

    private static LocalDate monday(LocalDate day) {
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }
}
