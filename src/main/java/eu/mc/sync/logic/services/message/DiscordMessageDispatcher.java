package eu.mc.sync.logic.services.message;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Broadcasts messages received from Discord to the server, skipping messages
 * that were broadcast recently.
 *
 * Only the message text goes to game chat. The creation time is used for
 * deduplication only.
 *
 * The seen set is bounded so memory use stays flat on a long-running server.
 *
 * The fingerprint is the creation time plus the message text, so two identical
 * messages with the same creation time are treated as one.
 */
public final class DiscordMessageDispatcher {

    /** Maximum number of fingerprints remembered before the oldest is forgotten. */
    static final int MEMORY = 64;

    private final PlatformAdapter platform;
    private final Deque<String> order = new ArrayDeque<>();
    private final Set<String> recent = new HashSet<>();

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Broadcasts a message unless it has just been broadcast.
     *
     * @return true when the message was broadcast, false when it was missing or a duplicate
     */
    public synchronized boolean dispatch(DiscordMessageTO message) {
        if (message == null || message.getMessage() == null) {
            return false;
        }
        String fingerprint = fingerprint(message);
        if (!recent.add(fingerprint)) {
            return false;
        }
        order.addLast(fingerprint);
        while (order.size() > MEMORY) {
            recent.remove(order.removeFirst());
        }
        platform.broadcast(message.getMessage());
        return true;
    }

    private String fingerprint(DiscordMessageTO message) {
        return message.getCreated() + "|" + message.getMessage();
    }
}
