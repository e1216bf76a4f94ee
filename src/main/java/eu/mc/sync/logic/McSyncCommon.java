package eu.mc.sync.logic;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.service.EventCoordinator;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.update.UpdateService;

/**
 * Main entry point for the MC-Sync common logic.
 * <p>
 * Each loader's mod entry point instantiates this class and delegates
 * lifecycle calls ({@link #init()}, {@link #shutdown()}) and game events
 * ({@link #onJoin}, {@link #onQuit}, {@link #onDeath}, {@link #onChat},
 * {@link #onAdvancement}) to it. The platform adapter handles loader-specific
 * details like configuration and broadcasting.
 */
public class McSyncCommon {

    private final PlatformAdapter platform;
    private final InteractionService interactionService;
    private final DownstreamService downstreamService;
    private final EventCoordinator eventCoordinator;
    private final UpdateService updateService;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;

        DiscordApi api = new DiscordApi(platform);
        this.interactionService = new InteractionService(platform, api);
        this.downstreamService = new DownstreamService(platform, api);
        this.eventCoordinator = new EventCoordinator(platform, interactionService);
        this.updateService = new UpdateService(platform, JsonUtils.createGson());
    }

    /**
     * Initializes the common logic. Called when the server starts.
     */
    public void init() {
        logIfDevMode("Initializing " + BuildInfo.get() + " ...");
        downstreamService.start();
        updateService.checkInBackground();
        logIfDevMode("McSync Common initialized successfully!");
    }

    /**
     * Shuts down the common logic. Called during server shutdown.
     */
    public void shutdown() {
        logIfDevMode("Shutting down McSync Common...");
        interactionService.shutdown();
        downstreamService.shutdown();
        logIfDevMode("McSync Common shut down successfully!");
    }

    /**
     * Dispatches a player join event to the common logic.
     */
    public void onJoin(PlayerJoinEvent event) {
        eventCoordinator.handleJoin(event);
    }

    /**
     * Dispatches a player quit event to the common logic.
     */
    public void onQuit(PlayerQuitEvent event) {
        eventCoordinator.handleQuit(event);
    }

    /**
     * Dispatches a player death event to the common logic.
     */
    public void onDeath(PlayerDeathEvent event) {
        eventCoordinator.handleDeath(event);
    }

    /**
     * Dispatches a chat message event to the common logic.
     */
    public void onChat(ChatEvent event) {
        eventCoordinator.handleChat(event);
    }

    /**
     * Dispatches a player advancement event to the common logic.
     */
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        eventCoordinator.handleAdvancement(event);
    }

    private void logIfDevMode(String message) {
        if (platform.getDevMode()) platform.logInfo(message);
    }
}
