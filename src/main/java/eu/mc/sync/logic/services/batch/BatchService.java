/*
 * Buffers interaction events in a bounded lock-free queue and delivers them as batches from one
 * daemon scheduler thread. The scheduler calls tick every three seconds. A tick either retries the
 * single held-back batch once its backoff has passed, or drains the whole queue into a new batch
 * with a fresh random id. A failed batch is kept in pending and blocks new drains until it is
 * delivered, discarded or has used up its attempts. shutdown queues one final flush on that same
 * thread, so it never overlaps a tick.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects events into batches, sends them on a schedule, and retries failed batches.
 * Thread-safe; work is done on its own thread.
 */
public class BatchService {

    /** How often queued events are sent (seconds). */
    static final int FLUSH_INTERVAL_SECONDS = 3;

    /**
     * Cap on queued message objects; beyond this, the oldest are dropped first so memory
     * stays predictable while the API is unavailable.
     */
    static final int MAX_QUEUED = 500;

    /** Maximum delivery attempts for a batch. */
    static final int MAX_ATTEMPTS = 5;

    /**
     * Upper bound in seconds that shutdown waits for the final flush before interrupting the
     * thread.
     */
    static final int SHUTDOWN_FLUSH_SECONDS = 5;

    private final DiscordApi api;
    private final PlatformAdapter platform;
    private final ConcurrentLinkedQueue<InteractionTO> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the queue length separately, because counting a ConcurrentLinkedQueue walks every
     * node; it is incremented after each offer and decremented after each successful poll.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    private final ScheduledExecutorService batchScheduler;
    /**
     * Asked for a delay on each retryable failure and reset whenever a batch settles, so every new
     * batch starts from the initial delay.
     */
    private final BackoffPolicy backoff =
            new BackoffPolicy(TimeUnit.SECONDS.toMillis(3), TimeUnit.MINUTES.toMillis(2));

    /**
     * Holds the batch awaiting retry, or null when none is held. It is read and written only on
     * the scheduler thread, which runs both tick and flushBeforeShutdown.
     */
    private volatile PendingBatch pending;
    // Set after the first local overflow so that the warning is logged only once.
    private volatile boolean warnedAboutOverflow;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this.api = api;
        this.platform = platform;
        // A single thread keeps ticks strictly sequential, so pending and the backoff need no
        // locking.
        this.batchScheduler = Executors.newScheduledThreadPool(1, new BatchThreadFactory());
        startBatchScheduler();
    }

    public void queueInteraction(InteractionTO interaction) {
        messageQueue.offer(interaction);
        queueSize.incrementAndGet();
        // Trimming runs on the caller's thread right after the offer, so the cap applies before
        // the next tick drains.
        trimQueue();
    }

    private void startBatchScheduler() {
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** One step of the delivery cycle. */
    void tick() {
        // scheduleAtFixedRate suppresses all later runs once a task throws, so catching here keeps
        // the schedule alive.
        try {
            if (pending != null) {
                if (pending.isDue(System.currentTimeMillis())) {
                    send(pending);
                }
                // While a batch awaits retry, the queue is not drained; new events stay in the
                // (bounded, oldest-first trimmed) queue.
                return;
            }
            sendNextBatch();
        } catch (RuntimeException e) {
            platform.logSevere("Unexpected error while sending to Discord: " + e.getMessage());
        }
    }

    private void sendNextBatch() {
        List<InteractionTO> batch = drainQueue();
        if (batch.isEmpty()) {
            return;
        }
        // The id stays with the batch across retries, so each attempt of the same events sends the
        // same id.
        send(new PendingBatch(batch, UUID.randomUUID().toString()));
    }

    private void send(PendingBatch batch) {
        // The attempt is counted before sending. With MAX_ATTEMPTS 5, the fifth failure sees
        // attempts 5 >= 5 and gives up, so a batch is sent at most five times.
        batch.recordAttempt();
        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());
        if (outcome == SendOutcome.DELIVERED) {
            settle();
        } else if (outcome == SendOutcome.DISCARD) {
            settle();
        } else {
            if (batch.attempts() >= MAX_ATTEMPTS) {
                platform.logSevere("MC-Sync: gave up on " + batch.size()
                        + " events after " + batch.attempts() + " attempts.");
                settle();
            } else {
                batch.retryAfter(backoff.nextDelayMillis(), System.currentTimeMillis());
                pending = batch;
            }
        }
    }

    /** The current batch is finished with; clear it and reset the backoff. */
    private void settle() {
        pending = null;
        backoff.reset();
    }

    private List<InteractionTO> drainQueue() {
        // The queue is drained in full into one batch, so a batch can hold up to about MAX_QUEUED
        // events.
        List<InteractionTO> batch = new ArrayList<>();
        InteractionTO message;
        while ((message = messageQueue.poll()) != null) {
            queueSize.decrementAndGet();
            batch.add(message);
        }
        return batch;
    }

    private void trimQueue() {
        int dropped = 0;
        // Drops from the head, which holds the oldest events. Example: offering a 501st event
        // makes queueSize 501 > 500, one poll removes the oldest, and dropped becomes 1. The
        // poll-null check ends the loop if a concurrent drain empties the queue first.
        while (queueSize.get() > MAX_QUEUED && messageQueue.poll() != null) {
            queueSize.decrementAndGet();
            dropped++;
        }
        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("MC-Sync: the connection to the API has been down for a while. "
                    + "Older events are being dropped so that memory does not fill up.");
        }
    }

    public void shutdown() {
        if (batchScheduler == null) {
            return;
        }
        // This task is queued before shutdown(). By default a ScheduledThreadPoolExecutor still
        // runs already submitted one-shot tasks after shutdown but cancels the periodic tick, so
        // the flush is the last work done.
        batchScheduler.execute(new Runnable() {
            @Override
            public void run() {
                flushBeforeShutdown();
            }
        });
        batchScheduler.shutdown();
        try {
            if (!batchScheduler.awaitTermination(SHUTDOWN_FLUSH_SECONDS, TimeUnit.SECONDS)) {
                platform.logSevere("MC-Sync: the last batch did not get out -- the API is not answering.");
                // Interrupts the flush if it is still blocked in the API call.
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            batchScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void flushBeforeShutdown() {
        // Sends the held-back batch before the queue, so events go out in their original order.
        // Each gets exactly one attempt, whatever its backoff or attempt count.
        PendingBatch open = pending;
        if (open != null) {
            pending = null;
            api.sendInteractionBatch(open.interactions(), open.batchId());
        }
        List<InteractionTO> remaining = drainQueue();
        if (!remaining.isEmpty()) {
            api.sendInteractionBatch(remaining, UUID.randomUUID().toString());
        }
    }

    private static final class BatchThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mc-sync-batch");
            thread.setDaemon(true);
            return thread;
        }
    }
}
