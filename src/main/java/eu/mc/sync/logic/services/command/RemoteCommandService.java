/*
 * Runs console commands that arrive from Discord, either handed in directly through submit or
 * fetched in bulk through drainPending. Both paths queue work on one single-thread executor, so
 * commands run one at a time in the order they were queued. For each command, execute first drops
 * ids seen among the last 128 accepted. It then checks the command against the policy, runs it
 * through the platform, and reports a forbidden, unsupported, ok or failed result back through the
 * transport.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Fetches commands intended for this server and executes them on its own thread.
 */
public class RemoteCommandService {

    /** How many already-seen command ids to remember for duplicate protection. */
    static final int MEMORY = 128;

    static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

    private final PlatformAdapter platform;
    private final CommandTransport transport;
    private final CommandPolicy policy;
    private final ExecutorService worker;
    /**
     * order and executed together form a bounded seen-set: the set answers lookups, and the deque
     * records insertion order for eviction.
     */
    private final Deque<String> order = new ArrayDeque<>();
    private final Set<String> executed = new HashSet<>();

    public RemoteCommandService(PlatformAdapter platform, CommandTransport transport) {
        this(platform, transport,
                new CommandPolicy(platform.getCommandMode(), platform.getAllowedCommands()));
    }

    /**
     * Lets a caller supply the policy instead of building it from the platform's command mode and
     * allowed list.
     */
    RemoteCommandService(PlatformAdapter platform, CommandTransport transport, CommandPolicy policy) {
        this.platform = platform;
        this.transport = transport;
        this.policy = policy;
        // One daemon thread means commands never run concurrently with each other.
        this.worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mc-sync-commands");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Executes a command that did not come through {@link #drainPending()}. */
    public void submit(final ServerCommandTO command) {
        if (command == null || !command.isComplete()) {
            return;
        }
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    execute(command);
                }
            });
        } catch (RuntimeException e) {
            // After shutdown, execute throws RejectedExecutionException, which is a
            // RuntimeException, so late commands are only logged in dev mode.
            logIfDevMode("Command no longer accepted: " + e.getMessage());
        }
    }

    /** Fetches the pending commands and runs them; returns quickly, the work happens elsewhere. */
    public void drainPending() {
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    fetchAndExecute();
                }
            });
        } catch (RuntimeException e) {
            logIfDevMode("Command collection no longer accepted: " + e.getMessage());
        }
    }

    public void shutdown() {
        worker.shutdown();
        try {
            // Already queued commands may still run for up to five seconds. After that,
            // shutdownNow interrupts the running one and discards the rest.
            if (!worker.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                worker.shutdownNow();
            }
        } catch (InterruptedException e) {
            worker.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void fetchAndExecute() {
        List<ServerCommandTO> pending = transport.fetchPending();
        if (pending == null) {
            return;
        }
        for (ServerCommandTO command : pending) {
            if (command != null && command.isComplete()) {
                execute(command);
            }
        }
    }

    void execute(ServerCommandTO command) {
        // The id is remembered before the policy check, so a rejected id is also refused if it is
        // sent again.
        if (!rememberOrSkip(command.getId())) {
            logIfDevMode("Command " + command.getId() + " was already here; not running it twice.");
            return;
        }

        if (!policy.allows(command.getCommand())) {
            platform.logInfo("Command from Discord rejected (" + policy.getMode() + "): "
                    + command.getCommand());
            // The rejection is reported back, so the sender learns the outcome without the command
            // being run.
            transport.report(command.getId(), CommandResultTO.forbidden(policy.rejectionReason(command.getCommand())));
            return;
        }

        platform.logInfo("Command from Discord" + issuedBy(command) + ": " + command.getCommand());
        CommandOutcome outcome = executeSafely(command.getCommand());

        if (!outcome.isSupported()) {
            transport.report(command.getId(),
                    CommandResultTO.unsupported("This build of MC-Sync cannot run commands on this platform."));
        } else if (outcome.isSuccess()) {
            transport.report(command.getId(), CommandResultTO.ok(outcome.getOutput()));
        } else {
            transport.report(command.getId(), CommandResultTO.failed(outcome.getOutput()));
        }
    }

    private CommandOutcome executeSafely(String command) {
        try {
            CommandOutcome outcome = platform.executeConsoleCommand(command);
            // A null outcome from the platform is treated as unsupported rather than failing on
            // the next line.
            return outcome == null ? CommandOutcome.unsupported() : outcome;
        } catch (Throwable t) {
            // A command that throws must not take the worker down with it.
            String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            platform.logSevere("Command from Discord failed: " + message);
            return CommandOutcome.failed(message);
        }
    }

    /** @return true when the id had not been seen before */
    private synchronized boolean rememberOrSkip(String id) {
        // Synchronized because execute can be called from threads other than the worker. Example:
        // after 129 distinct ids, the first is evicted from both structures, and that id would
        // then run again.
        if (!executed.add(id)) {
            return false;
        }
        order.addLast(id);
        while (order.size() > MEMORY) {
            executed.remove(order.removeFirst());
        }
        return true;
    }

    private String issuedBy(ServerCommandTO command) {
        String name = command.getIssuedBy();
        // Builds the suffix for the log line: a non-empty name yields " von " plus the name, while
        // null or empty yields nothing.
        return name == null || name.isEmpty() ? "" : " von " + name;
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) {
            platform.logInfo(message);
        }
    }
}
