/*
 * Ties the shared sync logic to the Forge server lifecycle: each server start builds a fresh
 * adapter and McSyncCommon, initialises it and hooks game events to it; each server stop shuts
 * that instance down.
 */
package eu.mc.sync.forge;

import eu.mc.sync.logic.McSyncCommon;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge mod entry point. Registers the common logic on the server starting
 * event and cleans up on server stopping.
 */
@Mod("mcsync")
public class ForgeEntrypoint {

    private McSyncCommon common;

    public ForgeEntrypoint() {
        ServerStartingEvent.BUS.addListener(this::onServerStarting);
        ServerStoppingEvent.BUS.addListener(this::onServerStopping);
    }

    private void onServerStarting(ServerStartingEvent event) {
        ForgePlatformAdapter adapter = new ForgePlatformAdapter();
        adapter.setServer(event.getServer());
        common = new McSyncCommon(adapter);
        common.init();
        ForgeEventListener.register(common);
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // The null check turns a stop without a prior start into a no-op, and clearing the field
        // prevents a second shutdown.
        if (common != null) {
            common.shutdown();
            common = null;
        }
    }
}
