package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.Collections;
import java.util.List;

/**
 * One batch of events awaiting delivery.
 *
 * <p>The events and their batch id are kept together, so a retry re-sends the batch with the
 * *same* id.
 */
final class PendingBatch {

    private final List<InteractionTO> interactions;
    private final String batchId;
    private int attempts;
    // Absolute time (ms since epoch) before which this batch must not be retried; 0 = now.
    private long retryNotBefore;

    PendingBatch(List<InteractionTO> interactions, String batchId) {
        this.interactions = Collections.unmodifiableList(interactions);
        this.batchId = batchId;
    }

    List<InteractionTO> interactions() {
        return interactions;
    }

    String batchId() {
        return batchId;
    }

    int attempts() {
        return attempts;
    }

    int size() {
        return interactions.size();
    }

    void recordAttempt() {
        attempts += 1;
    }

    void retryAfter(long delayMillis, long nowMillis) {
        retryNotBefore = nowMillis + delayMillis;
    }

    boolean isDue(long nowMillis) {
        return nowMillis >= retryNotBefore;
    }
}
