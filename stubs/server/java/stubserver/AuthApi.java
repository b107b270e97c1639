package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Log in, forgot password, log out and the EULA page. */
final class AuthApi {

    private final Data data;
    private final String idParam;
    private final String passParam;
    private final String deviceIdParam;

    AuthApi(StubServer server) {
        data = server.data();
        idParam = server.string("api_login_id_param");
        passParam = server.string("api_login_pass_param");
        deviceIdParam = server.string("api_login_deviceId_param");
        server.on("login_url", StubServer.POST, this::login);
        server.on("forgot_password", StubServer.POST, this::forgotPassword);
        server.on("logout", StubServer.POST, this::logout);
        server.on("/eula", StubServer.GET, this::eula);
        server.on("/eula/accept", StubServer.POST, this::acceptEula);
    }

    private Reply login(Call call) throws NoSuchAlgorithmException {
        String loginId = call.form(idParam);
        String password = call.form(passParam);
        Data.User user = data.user(loginId);
        // A partner app logs its users in with MD5(user id + device id + the shared secret).
        boolean good = user != null && password != null && (password.equals(user.password)
                || password.equals(md5(loginId + call.form(deviceIdParam) + data.institute.seamlessLoginSecret)));
        if (!good) {
            return Reply.message(401, "Invalid user id or password");
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", data.newSession(user));
        body.addProperty("key", Data.randomHex(16));
        return Reply.json(body);
    }

    private Reply forgotPassword(Call call) {
        Data.User user = data.user(call.form(idParam));
        if (user == null) {
            return Reply.message(400, "No user with that user id");
        }
        return Reply.message(200, "A link to reset the password has been sent to the email of " + user.fullname);
    }

    private Reply logout(Call call) {
        call.user();
        data.endSession(call.token());
        return Reply.json(new JsonObject());
    }

    /**
     * The EULA page for the user of the Bearer cookie the app sets. Accept posts to /eula/accept,
     * which leads on to the app's start (ilc); Decline leads to the login. EulaWebViewActivity ends
     * on either address.
     */
    private Reply eula(Call call) {
        Data.User user = eulaUser(call);
        String page = "<html><body><h1>End user licence agreement</h1>"
                + "<p>" + user.fullname + ", please read and accept the terms of use of " + data.institute.name + ".</p>"
                + "<form method=\"post\" action=\"/eula/accept\"><button>Accept</button>"
                + " <a href=\"/login\">Decline</a></form></body></html>";
        return Reply.raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Records that the cookie's user accepted (the profile's eula becomes 1) and sends the page on to ilc. */
    private Reply acceptEula(Call call) {
        data.row("users", "userId", eulaUser(call).userId).addProperty("eula", 1);
        return Reply.raw(303, "text/html; charset=utf-8", new byte[0]).header("Location", "/ilc/");
    }

    private Data.User eulaUser(Call call) {
        Data.User user = data.userForToken(call.cookie("Bearer"));
        if (user == null) {
            throw new StubServer.Failure(401, "Please log in");
        }
        return user;
    }

    private static String md5(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
