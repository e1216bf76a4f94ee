package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * Reads and clamps the {@code X-MCSync-Poll-After} header.
 */
final class PollInterval {

    static final int DEFAULT_SECONDS = 5;
    static final int MIN_SECONDS = 3;
    static final int MAX_SECONDS = 30;

    private PollInterval() {
    }

    static int fromResponse(HttpURLConnection connection) {
        return clamp(connection.getHeaderField(TransportHeaders.POLL_AFTER));
    }

    /** Missing or unparseable values yield the default; others are clamped to the bounds. */
    static int clamp(String header) {
        if (header == null || header.trim().isEmpty()) {
            return DEFAULT_SECONDS;
        }
        try {
            int seconds = Integer.parseInt(header.trim());
            return Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
        } catch (NumberFormatException ignored) {
            return DEFAULT_SECONDS;
        }
    }
}
