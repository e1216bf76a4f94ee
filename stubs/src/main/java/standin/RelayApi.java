// Stand-in, not the MC-Sync REST API, which cannot be had here: a small working
// server on loopback for the mod to talk to. Discord messages and commands are
// typed on its standard input (a line starting with / is a command); it prints
// each interaction and each command result it receives. Its /v2 is the stand-in
// of Modrinth (ModrinthFeed).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class RelayApi {

    /**
     * Sent in a header on every /v1 response and in the stream's hello event.
     */
    static final int PROTOCOL = 4;
    static final int HEARTBEAT_SECONDS = 5;
    static final int POLL_AFTER_SECONDS = 5;
    /**
     * Caps X-MCSync-Wait, so a poll that asks for 60 seconds is held for at most 30.
     */
    static final int MAX_HOLD_SECONDS = 30;

    private final Gson gson = new Gson();
    private final String token;
    private final boolean streamOffered;

    // Guarded by this: every Discord message and command, in order, with its seq.
    private final List<JsonObject> events = new ArrayList<>();
    /**
     * Insertion order keeps /v1/commands in typing order. An entry leaves only when its result is
     * posted.
     */
    private final Map<String, String> openCommands = new LinkedHashMap<>();
    /**
     * Count of events already handed out. Poll and stream share it, so events sent on a stream are
     * not repeated by a later poll.
     */
    private long delivered;

    RelayApi(String token, boolean streamOffered) {
        this.token = token;
        this.streamOffered = streamOffered;
    }

    public static void main(String[] args) throws IOException {
        int port = 8099;
        String token = null;
        boolean stream = true;
        ModrinthFeed modrinth = new ModrinthFeed(null);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--token" -> token = args[++i];
                case "--no-stream" -> stream = false;
                case "--releases" -> modrinth = new ModrinthFeed(Paths.get(args[++i]));
                // Any unknown argument forces the usage message below.
                default -> port = -1;
            }
        }
        if (token == null || port < 0) {
            System.out.println("Usage: RelayApi --token TOKEN [--port 8099] [--no-stream] [--releases FOLDER]");
            System.exit(2);
        }
        RelayApi api = new RelayApi(token, stream);
        // Binds to loopback only. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Streams and long polls hold a thread each, so a cached pool keeps them from blocking
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/", api::handle);
        server.createContext("/v2/", modrinth::handle);
        server.start();
        System.out.println("Stand-in API on http://localhost:" + port + "/v1 (Modrinth: /v2)"
                + (stream ? "" : ", no event stream") + ". Type a Discord message, or /command.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Blank lines are skipped. The end of standard input stops the server.
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                api.typed(line.trim());
            }
        }
        server.stop(0);
        System.exit(0);
    }

    /** A line typed as if in Discord. */
    synchronized void typed(String line) {
        JsonObject event = new JsonObject();
        // seq is one-based, so event n sits at index n - 1, and resuming after n starts at index
        // n.
        event.addProperty("seq", (long) events.size() + 1);
        if (line.startsWith("/")) {
            // The id uses the same count: if the third line typed is "/list", it becomes cmd-3
            // with the command "list".
            String id = "cmd-" + (events.size() + 1);
            event.addProperty("type", "command");
            event.addProperty("commandId", id);
            event.addProperty("command", line.substring(1));
            event.addProperty("issuedBy", "Discord");
            openCommands.put(id, line.substring(1));
        } else {
            event.addProperty("type", "message");
            event.addProperty("message", line);
            event.addProperty("created", LocalDateTime.now().toString());
        }
        events.add(event);
        // Wakes held polls and open streams that wait on this object.
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Added before any reply, so 401 and 404 responses carry it too.
        exchange.getResponseHeaders().add("X-MCSync-Protocol", String.valueOf(PROTOCOL));
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println("[API] 401 for " + method + " " + path + ": wrong token");
                reply(exchange, 401, "{\"error\":\"invalid token\"}");
            } else if (method.equals("POST") && path.equals("/v1/messages")) {
                interactions(exchange);
            } else if (method.equals("GET") && path.equals("/v1/message")) {
                poll(exchange);
            } else if (method.equals("GET") && path.equals("/v1/stream") && streamOffered) {
                stream(exchange);
            } else if (method.equals("GET") && path.equals("/v1/commands")) {
                commands(exchange);
            } else if (method.equals("POST") && path.startsWith("/v1/commands/")) {
                result(exchange, path.substring("/v1/commands/".length()));
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private void interactions(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        // The body is unzipped only when Content-Encoding is exactly "gzip".
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        JsonArray batch = gson.fromJson(new InputStreamReader(gzip ? new GZIPInputStream(body) : body,
                StandardCharsets.UTF_8), JsonArray.class);
        System.out.println("[API] Batch " + exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id")
                + (gzip ? " (gzip)" : "") + ", " + batch.size() + " interaction(s):");
        for (JsonElement element : batch) {
            JsonObject interaction = element.getAsJsonObject();
            System.out.println("[API]   " + interaction.get("interactionType").getAsString() + " "
                    + interaction.get("username").getAsString() + ": " + interaction.get("message").getAsString()
                    + " (" + interaction.get("timestamp").getAsString() + ")");
        }
        reply(exchange, 200, "{}");
    }

    /** Messages not handed out yet; held up to the asked wait while there are none. */
    private void poll(HttpExchange exchange) throws IOException, InterruptedException {
        String wait = exchange.getRequestHeaders().getFirst("X-MCSync-Wait");
        JsonArray messages = new JsonArray();
        int pending;
        synchronized (this) {
            if (wait != null) {
                // The wait is given in seconds: "10" holds the poll for up to 10,000 ms.
                long until = System.currentTimeMillis() + Math.min(Integer.parseInt(wait), MAX_HOLD_SECONDS) * 1000L;
                while (events.size() == delivered && System.currentTimeMillis() < until) {
                    // wait(0) would wait without end, so at least 1 ms is passed. The loop checks
                    // again after every wake-up.
                    wait(Math.max(1, until - System.currentTimeMillis()));
                }
                // Echoes the value that was asked for, not the capped value.
                exchange.getResponseHeaders().add("X-MCSync-Waited", wait);
            }
            // Commands are counted as delivered but never returned here. Clients learn of them
            // from the pending count and /v1/commands.
            for (JsonObject event : events.subList((int) delivered, events.size())) {
                if (event.get("type").getAsString().equals("message")) {
                    JsonObject message = new JsonObject();
                    message.add("message", event.get("message"));
                    message.add("created", event.get("created"));
                    messages.add(message);
                }
            }
            delivered = events.size();
            pending = openCommands.size();
        }
        exchange.getResponseHeaders().add("X-MCSync-Poll-After", String.valueOf(POLL_AFTER_SECONDS));
        exchange.getResponseHeaders().add("X-MCSync-Pending-Commands", String.valueOf(pending));
        reply(exchange, 200, gson.toJson(messages));
    }

    /** Server-Sent Events: a hello, then each new event, and heartbeats while it is quiet. */
    private void stream(HttpExchange exchange) throws IOException, InterruptedException {
        String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        long cursor;
        synchronized (this) {
            // Without Last-Event-ID the stream starts at the shared count. A higher id is clamped:
            // id 9 with 4 events resumes at 4.
            cursor = lastEventId == null ? delivered : Math.min(Long.parseLong(lastEventId), events.size());
        }
        System.out.println("[API] Event stream opened" + (lastEventId == null ? "" : ", resuming after " + lastEventId));
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
        // A length of 0 means chunked, so the response stays open for as long as the loop runs.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            send(out, "{\"type\":\"hello\",\"protocol\":" + PROTOCOL + ",\"heartbeatSeconds\":" + HEARTBEAT_SECONDS + "}");
            while (true) {
                List<JsonObject> next;
                synchronized (this) {
                    // A single wait, not a loop: if nothing arrives within the heartbeat time,
                    // next is empty and a heartbeat goes out.
                    if (events.size() == cursor) {
                        wait(HEARTBEAT_SECONDS * 1000L);
                    }
                    next = new ArrayList<>(events.subList((int) cursor, events.size()));
                    cursor = events.size();
                    // Advances the shared count so a later poll skips events already streamed.
                    delivered = Math.max(delivered, cursor);
                }
                if (next.isEmpty()) {
                    send(out, "{\"type\":\"heartbeat\"}");
                }
                for (JsonObject event : next) {
                    send(out, gson.toJson(event));
                }
            }
        } catch (IOException e) {
            System.out.println("[API] Event stream closed");
        }
    }

    private static void send(OutputStream out, String data) throws IOException {
        // An SSE frame: a data line closed by a blank line.
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void commands(HttpExchange exchange) throws IOException {
        JsonArray open = new JsonArray();
        synchronized (this) {
            openCommands.forEach((id, command) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id);
                entry.addProperty("command", command);
                entry.addProperty("issuedBy", "Discord");
                open.add(entry);
            });
        }
        // An empty list gets 404, with the body "[]".
        reply(exchange, open.isEmpty() ? 404 : 200, gson.toJson(open));
    }

    private void result(HttpExchange exchange, String id) throws IOException {
        JsonObject result = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                JsonObject.class);
        String command;
        synchronized (this) {
            // Removing the entry makes a second result for the same id get 404.
            command = openCommands.remove(id);
        }
        if (command == null) {
            reply(exchange, 404, "{\"error\":\"unknown command\"}");
            return;
        }
        System.out.println("[API] Result of " + id + " (" + command + "): " + result.get("status").getAsString()
                + " " + result.get("output").getAsString());
        reply(exchange, 200, "{}");
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The exact length is sent before the body. The exchange is closed in handle's finally.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
