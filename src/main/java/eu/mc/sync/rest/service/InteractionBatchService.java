package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Sends interaction batches to Discord API
 */
public class InteractionBatchService {

    /**
     * Interaction batches at least this big are sent with
     * `Content-Encoding: gzip`, if {@link ApiCapabilities} allows it.
     */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public InteractionBatchService(PlatformAdapter platform, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    /**
     * Sends a batch of interactions to the Discord API.
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // Nothing to send counts as delivered, so the caller does not keep an empty batch for
        // retry.
        if (interactions == null || interactions.isEmpty()) return SendOutcome.DELIVERED;
        // A known authentication failure will not fix itself, so the batch is discarded.
        if (ApiErrorState.hasAuthenticationFailed()) return SendOutcome.DISCARD;
        // Checked before any connection is opened. A missing or placeholder token discards the
        // batch instead of retrying it.
        if (!isApiTokenValid()) return SendOutcome.DISCARD;

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGES).toURL();
            connection = connections.createPostConnection(url);
            connection.setRequestProperty(TransportHeaders.BATCH_ID, batchId);

            boolean compressed = sendInteractionData(connection, interactions);
            // handleResponse needs the compression flag so that a 400 or 415 can be blamed on
            // gzip.
            return handleResponse(connection, interactions.size(), compressed);

        } catch (Exception e) {
            platform.logSevere("Error while sending interactions to Discord: " + e.getMessage());
            // Any exception, including URI or I/O failures, keeps the batch for a later attempt
            // rather than dropping it.
            return SendOutcome.RETRY_LATER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Checks if the API token is properly configured
     */
    private boolean isApiTokenValid() {
        String apiToken = platform.getApiToken();

        if (apiToken == null || apiToken.trim().isEmpty() || "YOUR_API_TOKEN".equals(apiToken)) {
            platform.logSevere("Cannot send interactions to Discord: API token is not configured. Please set a valid API token in the configuration file.");
            return false;
        }

        return true;
    }

    /**
     * Sends interaction data to the API endpoint as JSON. Returns true when the
     * body went out gzipped, so the caller can attribute a failure correctly.
     */
    private boolean sendInteractionData(HttpURLConnection connection, List<InteractionTO> interactions) throws Exception {
        String jsonPayload = gson.toJson(interactions);
        byte[] body = jsonPayload.getBytes(StandardCharsets.UTF_8);

        // Small bodies always go out plain. For example, a 1023-byte body is never gzipped, even
        // when the server allows it.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES
            && ApiCapabilities.allowsCompressedRequests();

        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            // The gzipped length is unknown before writing, so chunked mode is used. A chunk
            // length of 0 selects the default chunk size.
            connection.setChunkedStreamingMode(0);
        } else {
            // Streaming mode avoids buffering the payload in the connection.
            connection.setFixedLengthStreamingMode(body.length);
        }

        if (platform.getDevMode()) {
            platform.logInfo("Sending batch POST request to: " + ApiEndpoints.MESSAGES);
            platform.logInfo("Batch size: " + interactions.size() + " interactions"
                + (compress ? " (gzip)" : ""));
            // In dev mode the full uncompressed payload is logged.
            platform.logInfo("JSON payload: " + jsonPayload);
        }

        OutputStream out = connection.getOutputStream();
        try {
            if (compress) {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // Closing the gzip stream writes its trailer. Without it the server would receive
                // a truncated stream. It also closes out, and the finally block covers the failure
                // path.
                gzip.close();
            } else {
                out.write(body, 0, body.length);
            }
        } finally {
            out.close();
        }
        return compress;
    }

    /**
     * Handles the HTTP response from the API
     */
    private SendOutcome handleResponse(HttpURLConnection connection, int batchSize, boolean compressed) throws Exception {
        int responseCode = connection.getResponseCode();
        // Called after getResponseCode so the headers are available. Error responses also update
        // the known protocol version.
        ApiCapabilities.observe(connection);

        if (responseCode >= 200 && responseCode < 300) {
            // Read the response body.
            responseReader.read(connection);

            if (platform.getDevMode()) {
                platform.logInfo("Successfully sent " + batchSize + " interactions to Discord");
            }
            return SendOutcome.DELIVERED;
        }

        // The error body is read for every failure, but only the final fallback logs it.
        String body = responseReader.drainError(connection);

        // A refused gzipped body turns compression off and the batch is retried
        // uncompressed later rather than dropped.
        if (compressed && (responseCode == 400 || responseCode == 415)) {
            ApiCapabilities.disableCompressedRequests();
            platform.logSevere("MC-Sync: compressed requests are not getting through (HTTP "
                + responseCode + "). Es wird ab jetzt unkomprimiert gesendet.");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode == 401) {
            // Sets global state, so later batches are discarded before any request is made.
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
            return SendOutcome.DISCARD;
        }

        // 403 is permanent - drop the batch.
        if (responseCode == 403) {
            platform.logSevere("Error while sending interactions to Discord: Access forbidden (403 Forbidden)");
            return SendOutcome.DISCARD;
        }

        // 429 and server errors are temporary, so the caller retries later.
        if (responseCode == 429) {
            platform.logSevere("Error while sending interactions to Discord: rate limited (429). Retrying later.");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode >= 500) {
            platform.logSevere("Error while sending interactions to Discord: HTTP " + responseCode + ". Retrying later.");
            return SendOutcome.RETRY_LATER;
        }

        // Any other status, such as 3xx or 404, drops the batch.
        platform.logSevere("Error while sending interactions to Discord: HTTP " + responseCode + " " + body);
        return SendOutcome.DISCARD;
    }
}
