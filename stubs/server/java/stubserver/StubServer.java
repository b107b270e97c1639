package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A small working replacement of the institute's REST server. Routes are the app's own path
 * resources (src/main/res/values/api.xml); each area class registers its handlers.
 */
public final class StubServer {

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static final String DEFAULT_API_XML = "src/main/res/values/api.xml";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** Thrown by a handler (or a Call helper) to answer with this status and {"message": ...}. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final Map<String, String> strings;
    private final Data data;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, Path apiXml, Path seed) throws IOException {
        strings = loadStrings(apiXml);
        data = Data.load(seed);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::dispatch);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_API_XML), Paths.get(DEFAULT_SEED));
    }

    public static StubServer start(int port, Path apiXml, Path seed) throws IOException {
        StubServer server = new StubServer(port, apiXml, seed);
        new AuthApi(server);
        new JanusApi(server);
        new ScheduleApi(server);
        new CoursesApi(server);
        new HomeApi(server);
        new QuestionsApi(server);
        new VideoApi(server);
        new OfflineApi(server);
        server.httpServer.start();
        return server;
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public Data data() {
        return data;
    }

    /** The value of a string resource of api.xml. */
    public String string(String name) {
        String value = strings.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No string resource " + name + " in api.xml");
        }
        return value;
    }

    /**
     * Registers a handler for a path resource of api.xml by its name, or for a literal path
     * (one that starts with "/"). Placeholders become the call's args.
     */
    public void on(String resourceOrPath, String method, Handler handler) {
        String template = resourceOrPath.startsWith("/") ? resourceOrPath : string(resourceOrPath);
        routes.add(Route.of(method, template, handler));
        // "/api/feed?to=%s" is tried before "/api/feed", which would match any query.
        routes.sort(Comparator.comparing(route -> !route.withQuery));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Call call = null;
            reply = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                String[] matched = route.match(rawPath, rawQuery);
                if (matched == null) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equals(exchange.getRequestMethod())) {
                    continue;
                }
                if (call == null) {
                    call = new Call(exchange, data, matched);
                } else {
                    call.args = matched;
                }
                // Handlers run one at a time, so they may read and change the data freely. A
                // handler answers null to leave the request to the next route of the same path.
                synchronized (data) {
                    reply = route.handler.handle(call);
                }
                if (reply != null) {
                    break;
                }
            }
            if (reply == null) {
                reply = Reply.message(pathKnown && call == null ? 405 : 404,
                        "No route for " + exchange.getRequestMethod() + " " + rawPath);
            }
        } catch (Failure failure) {
            reply = Reply.message(failure.status, failure.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.message(500, e.toString());
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> loadStrings(Path apiXml) throws IOException {
        Map<String, String> strings = new HashMap<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(apiXml.toFile()).getElementsByTagName("string");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                strings.put(element.getAttribute("name"), androidText(element.getTextContent()));
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read " + apiXml, e);
        }
        return strings;
    }

    // The text aapt would compile: surrounding quotes dropped, backslash escapes resolved.
    private static String androidText(String raw) {
        String text = raw.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path apiXml = Paths.get(args.length > 1 ? args[1] : DEFAULT_API_XML);
        Path seed = Paths.get(args.length > 2 ? args[2] : DEFAULT_SEED);
        StubServer server = start(port, apiXml, seed);
        System.out.println(server.baseUrl());
    }
}
