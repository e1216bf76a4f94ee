/*
 * Backs the loader-neutral platform interface with Forge. Settings come from one properties file
 * loaded at construction, and logging goes to a log4j logger. Broadcasts and console commands use
 * a server reference that is set after construction, so until then broadcasts are dropped and
 * commands report failure.
 */
package eu.mc.sync.forge;

import eu.mc.sync.config.FileConfig;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge implementation of {@link PlatformAdapter}.
 */
public class ForgePlatformAdapter implements PlatformAdapter {

    private static final Logger LOGGER = LogManager.getLogger("MC-Sync");

    private final FileConfig config;
    private MinecraftServer server;

    public ForgePlatformAdapter() {
        // The config is read or created once, under Forge's config directory, and read errors only
        // get logged. Settings that did not load fall back to the getters' defaults.
        this.config = FileConfig.loadOrCreate(
                FMLPaths.CONFIGDIR.get().resolve("mc-sync.properties"),
                LOGGER::error
        );
    }

    /**
     * Sets the MinecraftServer reference used for broadcasts and console
     * commands.
     */
    void setServer(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public String getApiToken() {
        return config.getApiToken();
    }

    @Override
    public void logInfo(String message) {
        LOGGER.info(message);
    }

    @Override
    public void logSevere(String message) {
        LOGGER.error(message);
    }

    @Override
    public void broadcast(String message) {
        // Both null checks let a broadcast before the server is ready do nothing. The message is
        // sent as a system message with overlay false, so it shows in chat.
        if (server != null && server.getPlayerList() != null) {
            server.getPlayerList().broadcastSystemMessage(
                Component.literal(message), false);
        }
    }

    @Override
    public boolean getDevMode() {
        return config.isDevMode();
    }

    @Override
    public String getUpdateMode() {
        return config.getUpdateMode();
    }

    @Override
    public String getCommandMode() {
        return config.getCommandMode();
    }

    @Override
    public String getAllowedCommands() {
        return config.getAllowedCommands();
    }

    @Override
    public CommandOutcome executeConsoleCommand(String command) {
        // Runs the command as the server console on the server thread.
        final MinecraftServer current = server;
        // The field is copied into an effectively final local so both anonymous classes capture
        // the same server.
        if (current == null) {
            return CommandOutcome.failed("The Minecraft server is not running right now.");
        }
        // The scheduler queues tasks on the server thread through execute, and the work runs the
        // command with the console's source, bounded by the default timeout.
        return MainThread.call(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                current.execute(task);
            }
        }, new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                current.getCommands().performPrefixedCommand(current.createCommandSourceStack(), command);
                return CommandOutcome.of(true);
            }
        }, MainThread.DEFAULT_TIMEOUT_SECONDS);
    }
}
