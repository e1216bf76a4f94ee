/*
 * Collects pending server commands from the commands endpoint and sends each command's result back
 * to it. fetchPending issues a GET and turns the JSON list into ServerCommandTO objects; report
 * posts a result to the command's own URL and makes at most two attempts. Both share the
 * process-wide ApiErrorState flag: a 401 while fetching sets it, and from then on both calls
 * return at once without touching the network. Every request opens its own connection and
 * disconnects it in a finally block.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transport of the command machine: which commands are waiting and how their
 * outcome gets back.
 *
 * It implements CommandTransport so that the portable logic never has to know
 * the body is JSON over HTTPS.
 */
public class CommandService implements CommandTransport {

    /** Delay before the one retry a result report gets. */
    static final long REPORT_RETRY_DELAY_MS = 500L;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public CommandService(PlatformAdapter platform, Gson gson,
                          HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public List<ServerCommandTO> fetchPending() {
        // Once a 401 has been seen, polling stops here so the rejected token is not sent again.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.COMMANDS).toURL();
            connection = connections.createGetConnection(url);
            logIfDevMode("Collecting waiting commands from " + url);

            // The response code is read before ApiCapabilities.observe because reading it
            // completes the request and makes the response headers available.
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            // 404 means nothing is waiting.
            if (responseCode == 404) {
                return Collections.emptyList();
            }
            // Any other non-2xx code, including 401, goes to handleFetchError and yields an empty
            // list.
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }
            return parseCommands(connection);
        } catch (Exception e) {
            // Network, URI and JSON errors all end here: the failure is logged and the caller sees
            // an empty list, the same as when no commands are waiting.
            platform.logSevere("Could not collect commands: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean report(String commandId, CommandResultTO result) {
        // Null arguments and a failed token both return false without a request; false always
        // means the result was not delivered.
        if (commandId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        if (send(commandId, result)) {
            return true;
        }
        // One short pause and a second attempt.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            return false;
        }
        // This is the last attempt, so the whole call can block the calling thread for the pause
        // plus two request times.
        boolean delivered = send(commandId, result);
        if (!delivered) {
            platform.logSevere("The result of command " + commandId
                + " could not be reported. The request stays open in Discord.");
        }
        return delivered;
    }

    private boolean send(String commandId, CommandResultTO result) {
        HttpURLConnection connection = null;
        try {
            // The id goes into the URL, so it is restricted to letters, digits
            // and dashes to keep it from altering the path.
            URL url = new URI(ApiEndpoints.COMMANDS + "/" + encode(commandId)).toURL();
            connection = connections.createPostConnection(url);

            byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming must be set before getOutputStream, and the length is the
            // UTF-8 byte count rather than the string length, so a result containing ü counts that
            // character as two bytes.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing in finally releases the stream even when write throws; that exception
                // still reaches the catch below and the send counts as failed.
                out.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            // 404 means the server no longer knows the command - treat it as
            // delivered so we stop retrying a request that can never be answered.
            if (responseCode == 404) {
                logIfDevMode("Command " + commandId + " is no longer open at the bot.");
                return true;
            }
            // The error body is drained in every case because it is an argument, though it only
            // appears in the log in dev mode; returning false lets report try once more.
            logIfDevMode("Rueckmeldung abgelehnt: HTTP " + responseCode + " "
                + responseReader.drainError(connection));
            return false;
        } catch (Exception e) {
            // Exceptions count as not delivered, like a refusal, and are logged only in dev mode,
            // so report's final severe message is what normally shows.
            logIfDevMode("Rueckmeldung fehlgeschlagen: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<ServerCommandTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        // The error body is drained before the code is checked so it is ready for the log in the
        // non-401 branch.
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            // Setting the flag makes every later fetchPending and report call return at once until
            // ApiErrorState.reset is called.
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Could not collect commands: " + responseCode + " " + body);
        }
        return Collections.emptyList();
    }

    private List<ServerCommandTO> parseCommands(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        Type listType = new TypeToken<List<ServerCommandTO>>() { }.getType();
        List<ServerCommandTO> commands = gson.fromJson(body, listType);
        // Gson returns null for an empty body, which becomes an empty list so callers never
        // receive null.
        return commands != null ? commands : new ArrayList<ServerCommandTO>();
    }

    private String encode(String commandId) {
        // Letters, digits and dashes are kept and every other character is dropped rather than
        // escaped, so two ids that differ only in dropped characters map to the same URL.
        StringBuilder safe = new StringBuilder(commandId.length());
        for (int i = 0; i < commandId.length(); i++) {
            char c = commandId.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-') {
                safe.append(c);
            }
        }
        return safe.toString();
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see the interruption;
            // returning false makes report skip its retry.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void logIfDevMode(String message) {
        // All diagnostic output routed through here is gated by dev mode, while the logSevere
        // calls elsewhere bypass it.
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }
}
