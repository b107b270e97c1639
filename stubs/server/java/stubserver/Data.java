package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server's data: loaded from the seed file at start, then kept and changed in memory. */
public final class Data {

    public static final class Institute {
        public int instituteId;
        public String name;
        public String seamlessLoginSecret;
    }

    public static final class User {
        public int userId;
        public String loginId;
        public String password;
        public String fullname;
        /** 2 = professor, 6 = student. */
        public int userType;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public Institute institute;
    public List<User> users;

    private transient Map<String, User> sessions;
    /**
     * Every top-level array of the seed, kept as JSON rows: users (with their profile fields),
     * courses, subscriptions (userId, subjectId, sessionId), lectures (videoId, ttid, ...), and the
     * tables each area adds.
     */
    private transient JsonObject tables;

    static Data load(Path seed) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            Data data = new Gson().fromJson(json, Data.class);
            data.sessions = new HashMap<>();
            data.tables = json;
            return data;
        }
    }

    /** The rows of a seed table; an absent table starts empty. */
    public synchronized JsonArray table(String name) {
        if (!tables.has(name)) {
            tables.add(name, new JsonArray());
        }
        return tables.getAsJsonArray(name);
    }

    /** The row of the table whose idField equals id, or null. */
    public synchronized JsonObject row(String table, String idField, long id) {
        for (JsonElement row : table(table)) {
            JsonObject object = row.getAsJsonObject();
            if (object.has(idField) && object.get(idField).getAsLong() == id) {
                return object;
            }
        }
        return null;
    }

    /** One more than the largest idField of the table. */
    public synchronized long nextId(String table, String idField) {
        long max = 0;
        for (JsonElement row : table(table)) {
            JsonObject object = row.getAsJsonObject();
            if (object.has(idField)) {
                max = Math.max(max, object.get(idField).getAsLong());
            }
        }
        return max + 1;
    }

    public synchronized User user(String loginId) {
        for (User user : users) {
            if (user.loginId.equals(loginId)) {
                return user;
            }
        }
        return null;
    }

    /** Starts a session for the user and gives its fresh token. */
    public synchronized String newSession(User user) {
        String token = randomHex(32);
        sessions.put(token, user);
        return token;
    }

    /** The user whose session the token is, or null when it is unknown or ended. */
    public synchronized User userForToken(String token) {
        return sessions.get(token);
    }

    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
