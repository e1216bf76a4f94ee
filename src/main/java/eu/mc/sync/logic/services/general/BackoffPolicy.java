package eu.mc.sync.logic.services.general;

import java.util.Random;

/**
 * Generic exponential back-off with jitter.
 *
 * Exponential growth with a ceiling and random jitter keeps several clients
 * that failed at the same moment from retrying in lock-step.
 */
public final class BackoffPolicy {

    private final long initialMillis;
    private final long maxMillis;
    private final Random random;
    private int failures;

    public BackoffPolicy(long initialMillis, long maxMillis) {
        this(initialMillis, maxMillis, new Random());
    }

    /** Package-private constructor that takes the source of the jitter. */
    BackoffPolicy(long initialMillis, long maxMillis, Random random) {
        this.initialMillis = initialMillis;
        this.maxMillis = maxMillis;
        this.random = random;
    }

    /**
     * The delay for the next attempt and records the failure.
     * The initial delay, doubled per earlier failure and capped at the maximum,
     * each plus up to 20% jitter.
     * Jitter is added after capping, so the delay never gets shorter but can
     * be up to 20% longer than the maximum.
     */
    public long nextDelayMillis() {
        long base = initialMillis;
        for (int i = 0; i < failures && base < maxMillis; i++) {
            base = Math.min(base * 2, maxMillis);
        }
        failures++;
        long jitter = (long) (base * 0.2 * random.nextDouble());
        return Math.min(base + jitter, maxMillis + (long) (maxMillis * 0.2));
    }

    /** Call on success, the next failure starts at the initial delay again. */
    public void reset() {
        failures = 0;
    }

    public int failureCount() {
        return failures;
    }
}
