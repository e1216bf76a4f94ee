/*
 * Runs the event stream on a single background daemon thread. That thread repeatedly opens a
 * StreamSession, reads until it closes, then sleeps per the backoff and reconnects. start and stop
 * are synchronized, while state, session and worker are volatile because caller threads and the
 * worker read and write them. The same backoff and cursor serve every session. A connection that
 * lasts at least thirty seconds resets the backoff. An UNAUTHORIZED or UNSUPPORTED outcome ends
 * the loop and leaves that state in place, so isViable turns false. A loop whose worker field
 * names another thread stops touching shared state.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamSession;
import eu.mc.sync.rest.stream.StreamState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Owns the lifecycle of the event stream.
 *
 * <p>A daemon thread opens stream sessions that hand incoming messages to
 * {@link DiscordMessageDispatcher}, reconnecting with a backoff when a session ends.
 *
 * <p>An unauthorized or unsupported outcome stops the worker instead of reconnecting forever.
 */
public class StreamService {

    private static final long INITIAL_RETRY_MS = 1000L;
    private static final long MAX_RETRY_MS = 60000L;

    // A connection that survived this long earned a reset of the backoff.
    private static final long STABLE_CONNECTION_MS = 30000L;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final RemoteCommandService commands;

    /**
     * Both outlive individual sessions: delays keep growing across quick reconnects, and each new
     * session is handed the same cursor.
     */
    private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
    private final StreamCursor cursor = new StreamCursor();
    /**
     * Counts only opens that returned CONNECTED, not attempts.
     */
    private final AtomicLong connects = new AtomicLong();

    private volatile StreamState state = StreamState.DISABLED;
    private volatile boolean running;
    private volatile StreamSession session;
    private volatile Thread worker;

    public StreamService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
            HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
            RemoteCommandService commands) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.commands = commands;
    }

    public synchronized void start() {
        // A second start while running is a no-op, so only one worker is created per start/stop
        // cycle.
        if (running) {
            return;
        }
        running = true;
        state = StreamState.CONNECTING;

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "mc-sync-stream");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        running = false;
        state = StreamState.DISABLED;

        // Closing the open session lets a blocking read end, and interrupting the worker breaks
        // its backoff sleep.
        StreamSession open = session;
        if (open != null) {
            open.close();
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public StreamState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == StreamState.CONNECTED;
    }

    /** Successful connections so far. */
    public long connectCount() {
        return connects.get();
    }

    /** Whether the stream is worth keeping. False once an outcome makes retrying pointless. */
    public boolean isViable() {
        return state != StreamState.UNSUPPORTED && state != StreamState.UNAUTHORIZED;
    }

    private void loop() {
        while (running && !isReplaced()) {
            long startedAt = System.currentTimeMillis();

            try {
                runSession();
            } catch (InterruptedIOException e) {
                logIfDevMode("Event stream interrupted: " + e.getMessage());
            } catch (IOException e) {
                logIfDevMode("Event stream dropped: " + e.getMessage());
            } catch (RuntimeException e) {
                platform.logSevere("Unexpected error in the event stream: " + e.getMessage());
            } finally {
                // Cleanup runs after every attempt, whether the session ended normally, threw, or
                // never connected.
                endSession(startedAt);
            }

            // Stops when stop was called or the outcome made retrying pointless; otherwise it
            // waits before the next attempt.
            if (!running || !isViable()) {
                break;
            }
            // An interrupted sleep, as caused by stop, ends the loop with the interrupt flag
            // restored.
            if (!sleep(backoff.nextDelayMillis())) {
                break;
            }
        }

        // Terminal states are left visible after exit. Otherwise the state becomes DISABLED,
        // unless a newer worker now owns it.
        if (isViable() && !isReplaced()) {
            state = StreamState.DISABLED;
        }
    }

    private void runSession() throws IOException {
        StreamSession current = new StreamSession(platform, gson, connections, responseReader,
                dispatcher, cursor, commands);
        // The session is published before open, so stop can close it even while it is still
        // connecting.
        session = current;

        SessionOutcome outcome = current.open();
        // Outcomes other than UNAUTHORIZED and UNSUPPORTED map to CONNECTING, so the loop retries
        // after the backoff.
        if (outcome != SessionOutcome.CONNECTED) {
            state = stateFor(outcome);
            return;
        }

        state = StreamState.CONNECTED;
        connects.incrementAndGet();
        logIfDevMode("Event stream is up (" + ApiEndpoints.STREAM + ")");

        // The supplier reads running on each check, so stop ends the read loop without this thread
        // being polled otherwise.
        current.readUntilClosed(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return running;
            }
        });
    }

    private void endSession(long startedAt) {
        // The session and state belong to the newer worker now.
        if (isReplaced()) {
            return;
        }
        // startedAt includes the time spent opening. For example, a drop after 45 seconds
        // connected resets the backoff, while a drop after 10 seconds lets the next delay keep
        // growing.
        if (state == StreamState.CONNECTED && System.currentTimeMillis() - startedAt >= STABLE_CONNECTION_MS) {
            backoff.reset();
        }

        StreamSession open = session;
        session = null;
        if (open != null) {
            open.close();
        }

        // Between attempts isConnected reports false; terminal states set by stateFor are kept
        // unchanged.
        if (state == StreamState.CONNECTED) {
            state = StreamState.CONNECTING;
        }
    }

    /** Whether start() has handed the stream to a newer worker than the calling one. */
    private boolean isReplaced() {
        Thread current = worker;
        // After stop clears the field it is null, which counts as not replaced.
        return current != null && current != Thread.currentThread();
    }

    private StreamState stateFor(SessionOutcome outcome) {
        switch (outcome) {
            case UNAUTHORIZED:
                // Also sets the shared authentication flag, so message polling in the same package
                // stops making requests too.
                ApiErrorState.markAuthenticationFailed();
                return StreamState.UNAUTHORIZED;
            case UNSUPPORTED:
                return StreamState.UNSUPPORTED;
            default:
                return StreamState.CONNECTING;
        }
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }
}
