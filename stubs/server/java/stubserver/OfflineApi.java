package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Offline lectures and the backpack: a lecture's details, play path and its HLS (master playlist,
 * media playlists, AES-128 segments and keys, slide images), the download log, and the backpack
 * of a course, a lecture or the user (global), with uploaded files kept and served back.
 */
final class OfflineApi {

    /** Seconds of lecture per HLS segment. */
    private static final int SEGMENT_SECONDS = 600;
    private static final int[] BANDWIDTHS = {400000, 1200000};
    private static final int TS_PACKET = 188;

    private final Data data;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    /** The AES-128 key of each video's segments. */
    private final Map<Long, byte[]> keys = new HashMap<>();
    /** The bytes of each uploaded backpack file, by backpack id. */
    private final Map<Long, byte[]> files = new HashMap<>();

    OfflineApi(StubServer server) {
        data = server.data();
        baseUrl = "http://127.0.0.1:" + server.port();
        server.on("get_video_params_videoid", StubServer.GET, this::videoParams);
        server.on("/api/videos/paths/play/%d", StubServer.GET, this::playPaths);
        server.on("/download1/hls/%d/master.m3u8", StubServer.GET, this::masterPlaylist);
        server.on("/download1/hls/%1$d/%2$d/index.m3u8", StubServer.GET, this::mediaPlaylist);
        server.on("/download1/hls/%1$d/%2$d/seg%3$d.ts", StubServer.GET, this::segment);
        server.on("/download1/hls/%d/key", StubServer.GET, this::key);
        server.on("/download1/embedded/slides/%1$s/img_%2$d.png", StubServer.GET, call -> png());
        server.on("log_video_download", StubServer.POST, this::logDownload);

        server.on("get_subject_backpack", StubServer.GET, this::backpack);
        server.on("add_reference", StubServer.POST, this::addReference);
        server.on("add_Lecture_reference", StubServer.POST, this::addLectureReference);
        server.on("upload_doc", StubServer.POST, this::upload);
        server.on("upload_lecture_doc", StubServer.POST, this::uploadLecture);
        server.on(server.string("delete_doc") + "%d", "DELETE", this::deleteDoc);
        server.on("/download1/backpack/%1$d/%2$s", StubServer.GET, this::backpackFile);
    }

    // ---- lectures and their HLS

    private JsonObject lecture(long videoId) {
        JsonObject lecture = data.row("lectures", "videoId", videoId);
        if (lecture == null) {
            throw new StubServer.Failure(404, "No video " + videoId);
        }
        return lecture;
    }

    private Reply videoParams(Call call) {
        call.user();
        JsonObject lecture = lecture(call.longArg(1));
        long videoId = lecture.get("videoId").getAsLong();
        int duration = lecture.get("actualDuration").getAsInt();
        JsonObject params = new JsonObject();
        params.addProperty("ttid", lecture.get("ttid").getAsInt());
        params.addProperty("vid", videoId);
        params.addProperty("fcid", 0);
        params.addProperty("subjectid", lecture.get("subjectId").getAsLong());
        params.addProperty("sessionId", lecture.get("sessionId").getAsInt());
        JsonObject course = data.row("courses", "subjectId", lecture.get("subjectId").getAsLong());
        params.addProperty("subject", course == null ? "" : course.get("subjectName").getAsString());
        params.addProperty("filepath", masterUrl(videoId));
        params.addProperty("filepath2", "");
        params.addProperty("startpos", 0);
        params.addProperty("endpos", duration);
        params.addProperty("tapntoggle", lecture.get("tapNToggle").getAsInt());
        params.addProperty("lecturetopic", lecture.get("topic").getAsString());
        params.addProperty("professor", lecture.get("professorName").getAsString());
        params.addProperty("liveStream", lecture.get("liveStream").getAsInt());
        params.add("notes", new JsonArray());
        params.add("bookmarks", new JsonArray());
        JsonArray slides = new JsonArray();
        int slideCount = lecture.get("slideCount").getAsInt();
        for (int i = 1; i <= slideCount; i++) {
            JsonObject slide = new JsonObject();
            slide.addProperty("timepoint", (i - 1) * duration / slideCount);
            slide.addProperty("fileid", String.valueOf(lecture.get("ttid").getAsInt()));
            slide.addProperty("embed_id", i);
            slide.addProperty("end_point", i * duration / slideCount);
            slide.addProperty("editcount", 0);
            slides.add(slide);
        }
        params.add("slides", slides);
        params.add("backpacks", new JsonArray());
        params.add("editingcoords", new JsonArray());
        return Reply.json(params);
    }

    private String masterUrl(long videoId) {
        return baseUrl + "/download1/hls/" + videoId + "/master.m3u8";
    }

    private Reply playPaths(Call call) {
        call.user();
        JsonObject lecture = lecture(call.longArg(1));
        JsonArray paths = new JsonArray();
        JsonObject path = new JsonObject();
        path.addProperty("url", masterUrl(lecture.get("videoId").getAsLong()));
        paths.add(path);
        return Reply.json(paths);
    }

    private Reply masterPlaylist(Call call) {
        long videoId = lecture(call.longArg(1)).get("videoId").getAsLong();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int bandwidth : BANDWIDTHS) {
            // BANDWIDTH last on its line: the app parses the number after it.
            playlist.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bandwidth).append('\n');
            playlist.append(baseUrl).append("/download1/hls/").append(videoId).append('/')
                    .append(bandwidth).append("/index.m3u8\n");
        }
        return Reply.bytes("application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    private int segmentCount(JsonObject lecture) {
        return Math.max(1, (lecture.get("actualDuration").getAsInt() + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
    }

    private Reply mediaPlaylist(Call call) {
        JsonObject lecture = lecture(call.longArg(1));
        long videoId = lecture.get("videoId").getAsLong();
        int bandwidth = bandwidth(call.intArg(2));
        int duration = lecture.get("actualDuration").getAsInt();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:0\n")
                .append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(baseUrl).append("/download1/hls/")
                .append(videoId).append("/key\"\n");
        int segments = segmentCount(lecture);
        for (int i = 0; i < segments; i++) {
            int length = Math.min(SEGMENT_SECONDS, duration - i * SEGMENT_SECONDS);
            playlist.append("#EXTINF:").append(length).append(".0,\n").append(baseUrl).append("/download1/hls/")
                    .append(videoId).append('/').append(bandwidth).append("/seg").append(i).append(".ts\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        return Reply.bytes("application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int bandwidth(int bandwidth) {
        for (int known : BANDWIDTHS) {
            if (known == bandwidth) {
                return bandwidth;
            }
        }
        throw new StubServer.Failure(404, "No variant " + bandwidth);
    }

    private byte[] keyOf(long videoId) {
        return keys.computeIfAbsent(videoId, id -> {
            byte[] key = new byte[16];
            random.nextBytes(key);
            return key;
        });
    }

    private Reply key(Call call) {
        long videoId = lecture(call.longArg(1)).get("videoId").getAsLong();
        return Reply.bytes("application/octet-stream", keyOf(videoId));
    }

    /** MPEG-TS packets (sync byte 0x47) naming the video, variant and segment, AES-128-CBC encrypted. */
    private Reply segment(Call call) throws GeneralSecurityException {
        JsonObject lecture = lecture(call.longArg(1));
        long videoId = lecture.get("videoId").getAsLong();
        int bandwidth = bandwidth(call.intArg(2));
        int index = call.intArg(3);
        if (index < 0 || index >= segmentCount(lecture)) {
            throw new StubServer.Failure(404, "No segment " + index);
        }
        int packets = 2 + bandwidth / 400000;
        byte[] ts = new byte[packets * TS_PACKET];
        byte[] label = ("video " + videoId + " variant " + bandwidth + " segment " + index).getBytes(StandardCharsets.US_ASCII);
        for (int p = 0; p < packets; p++) {
            int start = p * TS_PACKET;
            ts[start] = 0x47;
            ts[start + 1] = 0x01;
            ts[start + 3] = (byte) (0x10 | (p & 0x0f));
            System.arraycopy(label, 0, ts, start + 4, Math.min(label.length, TS_PACKET - 4));
        }
        // No IV in the playlist: the IV is the media sequence number (the sequence starts at 0).
        byte[] iv = new byte[16];
        ByteBuffer.wrap(iv, 8, 8).putLong(index);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyOf(videoId), "AES"), new IvParameterSpec(iv));
        return Reply.bytes("video/mp2t", cipher.doFinal(ts));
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
    private static JsonObject item(JsonObject row) {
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

    /** A small grey PNG (slides). */
    private static Reply png() throws IOException {
        int width = 16;
        int height = 9;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width * 3; x++) {
                raw.write(0xc0);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
            deflater.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return Reply.bytes("image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(typeBytes);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A multipart/form-data body: its plain parameters and its one file part. */
    private static final class Multipart {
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
