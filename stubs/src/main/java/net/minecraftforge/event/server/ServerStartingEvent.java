// Stand-in, not Forge: posted by the host when the server starts.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.EventBus;

public class ServerStartingEvent {
    public static final EventBus<ServerStartingEvent> BUS = new EventBus<>();

    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
