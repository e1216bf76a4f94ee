package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * What the server can and cannot do, as far as this client has observed.
 *
 * The server states its protocol version in a response header. A client that
 * never sees it assumes the oldest server and does not use compressed request
 * bodies or long polling.
 */
public final class ApiCapabilities {

    /** First protocol version with Content-Encoding: gzip on request bodies. */
    static final int PROTOCOL_WITH_COMPRESSION = 2;

    /** First protocol version with long polling. */
    static final int PROTOCOL_WITH_LONG_POLL = 4;

    /** Heartbeat interval assumed before the server has said otherwise. */
    static final int DEFAULT_HEARTBEAT_SECONDS = 25;

    /** Heartbeats that may be missed before a silent connection is considered dead. */
    static final int MISSED_HEARTBEATS_TOLERATED = 2;

    /** Extra seconds added on top of the missed heartbeats. */
    static final int SLACK_SECONDS = 20;

    /** Floor for the stream read timeout. */
    static final int MIN_STREAM_READ_TIMEOUT_MS = 30_000;

    /** Ceiling for the stream read timeout. */
    static final int MAX_STREAM_READ_TIMEOUT_MS = 5 * 60_000;

    /**
     * This state is static, so every client in the JVM shares it. Volatile makes a write from one
     * thread visible to the others. Both flags only go from false to true until reset() is called.
     */
    private static volatile int protocolVersion = 0;
    private static volatile boolean compressedRequestsRejected = false;
    private static volatile boolean longPollIgnored = false;
    private static volatile int heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;

    private ApiCapabilities() {
    }

    /** Records what a response claims about the server. Cheap; call on every response. */
    public static void observe(HttpURLConnection connection) {
        String header = connection.getHeaderField(TransportHeaders.PROTOCOL);
        if (header == null) {
            return;
        }
        try {
            // Surrounding whitespace is tolerated. A non-numeric header leaves the known version
            // unchanged.
            int seen = Integer.parseInt(header.trim());
            // The highest version ever seen, never a downgrade.
            if (seen > protocolVersion) {
                protocolVersion = seen;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Whether request bodies may be sent gzipped: only once the server has
     * announced a protocol that accepts it, and never after a refusal.
     */
    public static boolean allowsCompressedRequests() {
        return !compressedRequestsRejected
            && protocolVersion >= PROTOCOL_WITH_COMPRESSION;
    }

    /** The server refused a gzipped body; compression stays off from now on. */
    public static void disableCompressedRequests() {
        compressedRequestsRejected = true;
    }

    /**
     * Whether long polling may be used. The server must have announced a
     * protocol that has it.
     */
    public static boolean allowsLongPoll() {
        // Once disabled, long polling can only come back through reset(), even if a later response
        // announces a newer protocol.
        return !longPollIgnored && protocolVersion >= PROTOCOL_WITH_LONG_POLL;
    }

    /** Long polling stays off from now on. */
    public static void disableLongPoll() {
        longPollIgnored = true;
    }

    /** Records the heartbeat the server announced. Ignores unusable values. */
    public static void observeHeartbeat(Integer seconds) {
        // A null, zero or negative value keeps the previous heartbeat.
        if (seconds != null && seconds > 0) {
            heartbeatSeconds = seconds;
        }
    }

    /**
     * How long one open of the stream may stand silent before it is considered
     * dead: two missed heartbeats plus slack, clamped to the floor and ceiling.
     */
    public static int streamReadTimeoutMillis() {
        // With the default of 25 s: 25*2+20 = 70 s, giving 70000 ms. A heartbeat of 5 gives 30 s,
        // which equals the floor. A heartbeat of 200 gives 420 s, which the ceiling caps at 300000
        // ms. The long keeps a huge heartbeat from overflowing before the clamp.
        long timeoutSeconds = (long) heartbeatSeconds * MISSED_HEARTBEATS_TOLERATED + SLACK_SECONDS;
        return (int) Math.max(MIN_STREAM_READ_TIMEOUT_MS,
            Math.min(MAX_STREAM_READ_TIMEOUT_MS, timeoutSeconds * 1000));
    }

    public static int getProtocolVersion() {
        return protocolVersion;
    }

    /** Restores the initial state. */
    public static void reset() {
        // Also clears the refusal flags, so compression and long polling may be used again once a
        // version is observed.
        protocolVersion = 0;
        compressedRequestsRejected = false;
        longPollIgnored = false;
        heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;
    }
}
