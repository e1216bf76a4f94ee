// Stand-in, not Forge: posted by the host when the server stops.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.EventBus;

public class ServerStoppingEvent {
    public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();
}
