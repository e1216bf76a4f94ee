// Stand-in, not Forge: a player's chat line.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.EventBus;

/**
 * Unlike Forge's, no player object and no cancelling here.
 */
public class ServerChatEvent {
    public static final EventBus<ServerChatEvent> BUS = new EventBus<>();

    private final String username;
    private final Component message;

    public ServerChatEvent(String username, Component message) {
        this.username = username;
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public Component getMessage() {
        return message;
    }
}
