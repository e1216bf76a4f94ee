package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections to the API. Every request carries the token and the
 * User-Agent and has connect and read timeouts.
 */
public class HttpConnectionService {

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 15_000;

    /** Read time on top of a long-poll hold, so a held answer is not cut off. */
    static final int LONG_POLL_SLACK_MS = 10_000;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    public HttpURLConnection createGetConnection(URL url) throws IOException {
        return open(url, "GET", READ_TIMEOUT_MS);
    }

    /** A POST with a JSON body; the caller writes it. */
    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "POST", READ_TIMEOUT_MS);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        return connection;
    }

    /** A GET that asks the API to hold the answer up to {@code waitSeconds}. */
    public HttpURLConnection createLongPollConnection(URL url, int waitSeconds) throws IOException {
        HttpURLConnection connection = open(url, "GET", waitSeconds * 1000 + LONG_POLL_SLACK_MS);
        connection.setRequestProperty(TransportHeaders.WAIT, String.valueOf(waitSeconds));
        return connection;
    }

    /** A GET for the event stream, resuming after {@code lastEventId} when it is not null. */
    public HttpURLConnection createStreamConnection(URL url, String lastEventId) throws IOException {
        HttpURLConnection connection = open(url, "GET", ApiCapabilities.streamReadTimeoutMillis());
        connection.setRequestProperty("Accept", "text/event-stream");
        if (lastEventId != null) {
            connection.setRequestProperty(TransportHeaders.LAST_EVENT_ID, lastEventId);
        }
        return connection;
    }

    private HttpURLConnection open(URL url, String method, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        return connection;
    }
}
