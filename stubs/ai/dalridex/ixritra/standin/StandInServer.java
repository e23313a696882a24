package ai.dalridex.ixritra.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers that cannot be reached here: the shop (OpenCart), the print (GPS) server and the
 * location server. One JDK HTTP server on an ephemeral loopback port (port 0), so parallel runs never collide, with
 * in-memory state. Each part registers its endpoints with {@link #route}; a part is one small class in this package
 * whose {@code register(StandInServer)} is called from the constructor. Requests and replies are JSON (Gson).
 * Data files (templates and their images) are read from {@code stubs/server} under the working directory.
 */
public class StandInServer {

    /** Answers one request: return a {@link Reply}, or any other object to send it as JSON with status 200. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** One request as the handlers see it. */
    public static class Request {
        public final String path;
        public final byte[] body;

        Request(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON body as an object (empty when there is no body). */
        public JsonObject json() {
            JsonObject object = GSON.fromJson(text(), JsonObject.class);
            return object != null ? object : new JsonObject();
        }
    }

    /** A reply with its own status and content type. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final Gson GSON = new Gson();

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final File dataFolder;

    /** Starts the server on a free loopback port, with the data files under {@code stubs/server}. */
    public StandInServer() throws IOException {
        this(new File(System.getProperty("user.dir"), "stubs/server"));
    }

    public StandInServer(File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        ShopTemplates.register(this);
        http.start();
        LocationServer.register(this);
        ShopCart.register(this);
        GpsBooks.register(this);
    }

    /** The base URL, ending in '/', that the app's server settings take. */
    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * Registers a handler for a path (no leading '/'). A path ending in '/' also answers every path below it.
     */
    public StandInServer route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private Handler find(String path) {
        Handler handler = routes.get(path);
        for (String prefix = path; handler == null && prefix.lastIndexOf('/') >= 0; ) {
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            handler = routes.get(prefix + "/");
        }
        return handler;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Handler handler = find(path);
            if (handler == null) {
                reply = error(404, "no endpoint " + path);
            } else {
                Object result = handler.handle(new Request(path, exchange.getRequestBody().readAllBytes()));
                reply = result instanceof Reply ? (Reply) result : Reply.json(200, result);
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A reply of the status with the body {@code {"error": message}}. */
    static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return Reply.json(status, body);
    }
}
