package eu.mc.sync.platform;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridges waiting worker threads to the server's main (tick) thread.
 *
 * The schedulers are handed in rather than referenced, so this class does not
 * depend on any particular server platform.
 */
public final class MainThread {

    /** How long work on the worker thread waits for the server. */
    public static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private MainThread() {
    }

    /** A scheduler runs the given task on the server's main thread. */
    public interface Scheduler {
        void run(Runnable task);
    }

    /** Work that touches server state and returns its outcome. */
    public interface Work {
        CommandOutcome call();
    }

    /**
     * Hands the work to the scheduler and waits up to the given number of
     * seconds for its result.
     *
     * A scheduler failure or a failure of the work is returned as a failed
     * outcome rather than thrown.
     */
    public static CommandOutcome call(final Scheduler scheduler, final Work work, int timeoutSeconds) {
        final AtomicReference<CommandOutcome> result = new AtomicReference<CommandOutcome>();
        final CountDownLatch done = new CountDownLatch(1);
        try {
            scheduler.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.set(work.call());
                    } catch (Throwable t) {
                        result.set(CommandOutcome.failed(describe(t)));
                    } finally {
                        done.countDown();
                    }
                }
            });
        } catch (RuntimeException e) {
            return CommandOutcome.failed(describe(e));
        }
        try {
            if (!done.await(timeoutSeconds, TimeUnit.SECONDS)) {
                return CommandOutcome.failed(
                    "The server did not run the command within " + timeoutSeconds + " seconds.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CommandOutcome.failed("Interrupted while waiting for the server.");
        }
        CommandOutcome outcome = result.get();
        return outcome == null ? CommandOutcome.failed("No result from the server.") : outcome;
    }

    private static String describe(Throwable t) {
        String message = t.getMessage();
        return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
    }
}
