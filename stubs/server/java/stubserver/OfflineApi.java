package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


/**
 * Offline lectures and the backpack: the download log (the lecture's HLS is VideoApi's), and the
 * backpack of a course, a lecture or the user (global), with uploaded files kept and served back.
 */
final class OfflineApi {

    private final Data data;
    /** The bytes of each uploaded backpack file, by backpack id. */
    private final Map<Long, byte[]> files = new HashMap<>();

    OfflineApi(StubServer server) {
        data = server.data();
        server.on("log_video_download", StubServer.POST, this::logDownload);

        server.on("get_subject_backpack", StubServer.GET, this::backpack);
        server.on("add_reference", StubServer.POST, this::addReference);
        server.on("add_Lecture_reference", StubServer.POST, this::addLectureReference);
        server.on("upload_doc", StubServer.POST, this::upload);
        server.on("upload_lecture_doc", StubServer.POST, this::uploadLecture);
        server.on(server.string("delete_doc") + "%d", "DELETE", this::deleteDoc);
        server.on("/download1/backpack/%1$d/%2$s", StubServer.GET, this::backpackFile);
    }

    private JsonObject lecture(long videoId) {
        JsonObject lecture = data.row("lectures", "videoId", videoId);
        if (lecture == null) {
            throw new StubServer.Failure(404, "No video " + videoId);
        }
        return lecture;
    }


    private Reply logDownload(Call call) {
        Data.User user = call.user();
        long videoId = lecture(call.longArg(1)).get("videoId").getAsLong();
        JsonObject log = new JsonObject();
        log.addProperty("userId", user.userId);
        log.addProperty("videoId", videoId);
        log.addProperty("action", call.arg(2));
        JsonElement body = call.json();
        log.addProperty("ttd", body != null && body.isJsonObject() && body.getAsJsonObject().has("ttd")
                ? body.getAsJsonObject().get("ttd").getAsLong() : 0);
        data.table("videoDownloads").add(log);
        return Reply.json(new JsonObject());
    }

    // ---- backpack

    /** Items of a course (with its lectures' items), or with ids 0,0 the user's own global backpack. */
    private Reply backpack(Call call) {
        Data.User user = call.user();
        int subjectId = call.intArg(1);
        int sessionId = call.intArg(2);
        JsonArray items = new JsonArray();
        for (JsonElement element : data.table("backpack")) {
            JsonObject row = element.getAsJsonObject();
            boolean global = subjectId == 0 && sessionId == 0;
            if (row.get("subjectId").getAsInt() == subjectId && row.get("sessionId").getAsInt() == sessionId
                    && (!global || row.get("ownerId").getAsInt() == user.userId)) {
                items.add(item(row));
            }
        }
        return Reply.json(items);
    }

    /** The row as the app reads a Backpack. */
    static JsonObject item(JsonObject row) {
        JsonObject item = new JsonObject();
        for (String field : new String[]{"id", "fileName", "description", "filePath", "fileLength",
                "createdBy", "fileDate", "mimetype", "thumbnail", "timepoint", "videoId"}) {
            item.add(field, row.get(field));
        }
        return item;
    }

    private JsonObject newRow(Data.User user, int subjectId, int sessionId, long videoId, double timepoint,
                              String description) {
        JsonObject row = new JsonObject();
        row.addProperty("id", data.nextId("backpack", "id"));
        row.addProperty("subjectId", subjectId);
        row.addProperty("sessionId", sessionId);
        row.addProperty("videoId", videoId);
        row.addProperty("ownerId", user.userId);
        row.addProperty("description", description);
        JsonObject createdBy = new JsonObject();
        createdBy.addProperty("fullname", user.fullname);
        row.add("createdBy", createdBy);
        row.addProperty("fileDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        row.addProperty("timepoint", timepoint);
        row.addProperty("thumbnail", "");
        return row;
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new StubServer.Failure(400, "The " + name + " is required");
        }
        return value;
    }

    private Reply reference(Call call, int subjectId, int sessionId, long videoId, double timepoint) {
        Data.User user = call.user();
        String url = required(call.form("url"), "url");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new StubServer.Failure(400, "Only web addresses can be added");
        }
        String description = call.form("description") == null ? "" : call.form("description");
        JsonObject row = newRow(user, subjectId, sessionId, videoId, timepoint, description);
        row.addProperty("fileName", url);
        row.addProperty("filePath", url);
        row.addProperty("fileLength", 0);
        row.addProperty("mimetype", "URL");
        data.table("backpack").add(row);
        return Reply.json(item(row));
    }

    private Reply addReference(Call call) {
        return reference(call, call.intArg(1), call.intArg(2), 0, 0);
    }

    private Reply addLectureReference(Call call) {
        JsonObject lecture = lecture(call.longArg(1));
        return reference(call, lecture.get("subjectId").getAsInt(), lecture.get("sessionId").getAsInt(),
                lecture.get("videoId").getAsLong(), timepoint(call.form("timepoint")));
    }

    private static double timepoint(String value) {
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private Reply store(Call call, int subjectId, int sessionId, long videoId) throws IOException {
        Data.User user = call.user();
        Multipart multipart = Multipart.parse(call.header("Content-Type"), call.bytes());
        if (multipart.fileName == null) {
            throw new StubServer.Failure(400, "No file in the part \"backpack\"");
        }
        JsonObject row = newRow(user, subjectId, sessionId, videoId, timepoint(multipart.params.get("timepoint")),
                required(multipart.params.get("description"), "description"));
        long id = row.get("id").getAsLong();
        String fileName = multipart.fileName.replaceAll("[/\\\\]", "_");
        String filePath = "/download1/backpack/" + id + "/" + fileName;
        String mimetype = mimetype(fileName);
        row.addProperty("fileName", fileName);
        row.addProperty("filePath", filePath);
        row.addProperty("fileLength", multipart.file.length);
        row.addProperty("mimetype", mimetype);
        if (mimetype.startsWith("image/")) {
            row.addProperty("thumbnail", filePath);
        }
        files.put(id, multipart.file);
        data.table("backpack").add(row);
        return Reply.json(item(row));
    }

    private Reply upload(Call call) throws IOException {
        return store(call, call.intArg(1), call.intArg(2), 0);
    }

    private Reply uploadLecture(Call call) throws IOException {
        JsonObject lecture = lecture(call.longArg(1));
        return store(call, lecture.get("subjectId").getAsInt(), lecture.get("sessionId").getAsInt(),
                lecture.get("videoId").getAsLong());
    }

    private static String mimetype(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        String[][] types = {{".pdf", "application/pdf"}, {".png", "image/png"}, {".jpg", "image/jpeg"},
                {".jpeg", "image/jpeg"}, {".doc", "application/msword"}, {".docx", "application/msword"},
                {".ppt", "application/vnd.ms-powerpoint"}, {".pptx", "application/vnd.ms-powerpoint"},
                {".xls", "application/vnd.ms-excel"}, {".xlsx", "application/vnd.ms-excel"},
                {".mp4", "video/mp4"}, {".txt", "text/plain"}};
        for (String[] type : types) {
            if (name.endsWith(type[0])) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    private Reply deleteDoc(Call call) {
        Data.User user = call.user();
        long id = call.longArg(1);
        JsonArray rows = data.table("backpack");
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            if (row.get("id").getAsLong() == id) {
                if (row.get("ownerId").getAsInt() != user.userId && user.userType != 2) {
                    throw new StubServer.Failure(403, "Only its owner can delete this document");
                }
                rows.remove(i);
                files.remove(id);
                return Reply.json(new JsonObject());
            }
        }
        throw new StubServer.Failure(404, "No document " + id);
    }

    /** A stored file at its filePath; a seeded item serves its text. */
    private Reply backpackFile(Call call) {
        long id = call.longArg(1);
        JsonObject row = data.row("backpack", "id", id);
        if (row == null || !row.get("filePath").getAsString().equals(call.path)) {
            throw new StubServer.Failure(404, "No file " + call.path);
        }
        byte[] bytes = files.containsKey(id) ? files.get(id)
                : row.has("text") ? row.get("text").getAsString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        return Reply.bytes(row.get("mimetype").getAsString(), bytes);
    }

    // ---- helpers

    /** A multipart/form-data body: its plain parameters and its one file part. */
    static final class Multipart {
        final Map<String, String> params = new HashMap<>();
        String fileName;
        byte[] file;

        static Multipart parse(String contentType, byte[] body) {
            if (contentType == null || !contentType.contains("boundary=")) {
                throw new StubServer.Failure(400, "Not a multipart upload");
            }
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Multipart multipart = new Multipart();
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length;
                if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;
                }
                partStart += 2;
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    multipart.fileName = fileName;
                    multipart.file = content;
                } else if (name != null) {
                    multipart.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
            return multipart;
        }

        private static String attribute(String headers, String name) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return matcher.find() ? matcher.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
