package eu.mc.sync.rest.service;

/**
 * Header names exchanged with the API for polling, long-poll and stream resume.
 */
public final class TransportHeaders {

    /** Protocol version header. */
    public static final String PROTOCOL = "X-MCSync-Protocol";

    /** Server-suggested poll gap in seconds (response header). */
    public static final String POLL_AFTER = "X-MCSync-Poll-After";

    /** Long-poll hold in seconds (request header). */
    public static final String WAIT = "X-MCSync-Wait";

    /** Present on responses that were held (response header); used to detect an ignored {@link #WAIT}. */
    public static final String WAITED = "X-MCSync-Waited";

    /** Batch id header. */
    public static final String BATCH_ID = "X-MCSync-Batch-Id";

    /** Last received stream event id (request header). */
    public static final String LAST_EVENT_ID = "Last-Event-ID";

    /** Number of commands still pending on the API (response header). */
    public static final String PENDING_COMMANDS = "X-MCSync-Pending-Commands";

    private TransportHeaders() {
    }
}
