/*
 * Fetches queued Discord messages from the API over HTTP, either as a plain GET or as a long-poll
 * that asks the API to hold the request open, and hands each parsed message to the dispatcher
 * oldest first. Each fetch collapses into a Fetch value carrying the messages, the clamped poll
 * gap from the response header, the pending command count and whether the hold was honoured. The
 * public methods return the gap the caller should wait before calling again. Package-wide state
 * lives in ApiCapabilities and ApiErrorState: a 401 marks authentication failed, after which
 * fetches return an empty result without opening a connection, and an empty immediate answer to a
 * held request disables long-polling.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageService {

    /** Poll gap in seconds used when no response could be read. */
    public static final int DEFAULT_POLL_SECONDS = 5;

    /** How long, in seconds, a long-poll asks the API to hold the request. */
    static final int WAIT_SECONDS = 25;

    /** The poll gap used after a long-poll was held. */
    static final int AFTER_WAIT_SECONDS = 1;

    /**
     * Sorts ascending by creation time, and messages without one go after those with one. For
     * example, a null left and a set right give Boolean.compare(true, false) = 1, so left sorts
     * later; two nulls compare equal.
     */
    private static final Comparator<DiscordMessageTO> OLDEST_FIRST = new Comparator<DiscordMessageTO>() {
        @Override
        public int compare(DiscordMessageTO left, DiscordMessageTO right) {
            if (left.getCreated() == null || right.getCreated() == null) {
                return Boolean.compare(left.getCreated() == null, right.getCreated() == null);
            }
            return left.getCreated().compareTo(right.getCreated());
        }
    };

    /**
     * A no-op used when no callback is supplied, so broadcast can call run without a null check.
     */
    private static final Runnable IGNORE_PENDING_COMMANDS = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final Runnable onPendingCommands;

    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher) {
        this(platform, gson, connections, responseReader, dispatcher, IGNORE_PENDING_COMMANDS);
    }

    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher, Runnable onPendingCommands) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.onPendingCommands = onPendingCommands == null ? IGNORE_PENDING_COMMANDS : onPendingCommands;
    }

    /** Polls once without waiting. Returns the suggested poll gap in seconds. */
    public int broadcastMessagesFromDiscord() {
        // A wait of zero selects a plain GET connection instead of a long-poll.
        return broadcast(fetchDiscordMessages(0));
    }

    /**
     * Long-polls Discord, holding the request up to {@link #WAIT_SECONDS} when it is allowed.
     * Falls back to a plain poll once the API ignores the hold.
     *
     * @return the number of seconds to wait before the next call
     */
    public int awaitMessagesFromDiscord() {
        if (!ApiCapabilities.allowsLongPoll()) {
            return broadcastMessagesFromDiscord();
        }

        Fetch fetch = fetchDiscordMessages(WAIT_SECONDS);
        broadcast(fetch);

        // A held response already spent the wait on the API side, so the next call comes after one
        // second. Otherwise the clamped header value applies; for example, a header of "45"
        // becomes 30 and a missing one becomes 5.
        return fetch.waited ? AFTER_WAIT_SECONDS : fetch.pollAfterSeconds;
    }

    /** Delivers oldest first and signals when the API reports pending commands. */
    private int broadcast(Fetch fetch) {
        // Sorts the fetched list in place, so dispatch order follows creation time rather than
        // response order.
        Collections.sort(fetch.messages, OLDEST_FIRST);
        for (DiscordMessageTO msg : fetch.messages) {
            dispatcher.dispatch(msg);
        }
        // The count is never negative because pendingCommands clamps it, so only a positive header
        // value triggers the callback.
        if (fetch.pendingCommands > 0) {
            onPendingCommands.run();
        }
        return fetch.pollAfterSeconds;
    }

    private Fetch fetchDiscordMessages(int waitSeconds) {
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Fetch.nothing();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGE).toURL();
            connection = waitSeconds > 0 ? connections.createLongPollConnection(url, waitSeconds) : connections.createGetConnection(url);
            logRequestIfDevMode(url, waitSeconds);

            return processMessageResponse(connection, waitSeconds);
        } catch (Exception e) {
            platform.logSevere("Error while fetching messages: " + e.getMessage());
            return Fetch.nothing();
        } finally {
            // Runs on every path, including after an error body was drained or parsing threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Fetch processMessageResponse(HttpURLConnection connection, int waitSeconds) throws Exception {
        // Headers are read for every status code, so error responses still carry the server's poll
        // gap.
        int responseCode = connection.getResponseCode();
        ApiCapabilities.observe(connection);

        int pollAfterSeconds = PollInterval.fromResponse(connection);
        int pendingCommands = pendingCommands(connection);
        // Only the presence of the header counts, not its value, and only when a hold was
        // requested.
        boolean waited = waitSeconds > 0 && connection.getHeaderField(TransportHeaders.WAITED) != null;

        if (responseCode >= 200 && responseCode < 300) {
            List<DiscordMessageTO> messages = parseMessages(connection);
            noteIgnoredWait(waitSeconds, waited, messages.isEmpty());
            return new Fetch(messages, pollAfterSeconds, pendingCommands, waited);
        }

        // The error body is read before logging so its text can be included in the message for
        // non-401 codes.
        String responseBody = responseReader.drainError(connection);
        if (responseCode == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Error while fetching messages: " + responseCode + " " + responseBody);
        }
        // Error responses keep the server's poll gap but report no pending commands and no hold,
        // so awaitMessagesFromDiscord returns that gap.
        return new Fetch(new ArrayList<DiscordMessageTO>(), pollAfterSeconds, 0, false);
    }

    /**
     * An empty, unheld response despite a requested hold means the API answered immediately,
     * so long-polling is disabled.
     */
    private void noteIgnoredWait(int waitSeconds, boolean waited, boolean empty) {
        // For example, a wait of 25 with no waited header and an empty list disables long-polling.
        // An immediate non-empty answer does not, because the API may simply have had messages
        // ready.
        if (waitSeconds > 0 && !waited && empty) {
            ApiCapabilities.disableLongPoll();
            logIfDevMode("The API answered a held request right away; falling back to the suggested interval.");
        }
    }

    private int pendingCommands(HttpURLConnection connection) {
        String header = connection.getHeaderField(TransportHeaders.PENDING_COMMANDS);
        // A missing or blank header, an unparseable value such as "abc", and a negative value such
        // as "-3" all yield 0.
        if (header == null || header.trim().isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(header.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private List<DiscordMessageTO> parseMessages(HttpURLConnection connection) throws Exception {
        String responseBody = responseReader.read(connection);
        Type listType = new TypeToken<List<DiscordMessageTO>>() {
        }.getType();

        List<DiscordMessageTO> messages = gson.fromJson(responseBody, listType);
        // Gson returns null for an empty body, which becomes an empty list so callers can sort and
        // iterate without a check.
        return messages != null ? messages : new ArrayList<DiscordMessageTO>();
    }

    private void logRequestIfDevMode(URL url, int waitSeconds) {
        if (platform.getDevMode()) {
            platform.logInfo(waitSeconds > 0 ? "Sending GET request to: " + url + " (waiting up to " + waitSeconds + "s)" : "Sending GET request to: " + url);
        }
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }

    /**
     * An immutable result of one fetch, shared by the plain and long-poll paths.
     */
    private static final class Fetch {
        private final List<DiscordMessageTO> messages;
        private final int pollAfterSeconds;
        private final int pendingCommands;
        private final boolean waited;

        private Fetch(List<DiscordMessageTO> messages, int pollAfterSeconds, int pendingCommands, boolean waited) {
            this.messages = messages;
            this.pollAfterSeconds = pollAfterSeconds;
            this.pendingCommands = pendingCommands;
            this.waited = waited;
        }

        /**
         * Used when no response was read at all, so the caller falls back to the default
         * five-second gap.
         */
        private static Fetch nothing() {
            return new Fetch(new ArrayList<DiscordMessageTO>(), DEFAULT_POLL_SECONDS, 0, false);
        }
    }
}
