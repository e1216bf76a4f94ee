/*
 * Turns player events from the platform into interaction records and queues them for batched
 * sending. Each handler builds an InteractionTO from four values: the player name, the current
 * time from TimestampService, a fixed type string and a text. It then queues the record with the
 * BatchService that the constructor creates from the API client and the platform adapter. Join and
 * quit use fixed texts, death and chat carry the event's own text, and advancements carry a
 * translated key. shutdown passes the stop on to that same BatchService.
 */
package eu.mc.sync.logic.services.interaction;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.general.TimestampService;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

public class InteractionService {

    private final DiscordApi api;
    private final BatchService batchService;

    public InteractionService(PlatformAdapter platform, DiscordApi api) {
        this.api = api;
        // The batch service is built here and owned by this instance, which is why shutdown below
        // forwards to it.
        this.batchService = new BatchService(api, platform);
    }

    public void handleJoin(PlayerJoinEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "join",
            "joined the server"
        );
        batchService.queueInteraction(interaction);
    }

    public void handleQuit(PlayerQuitEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "leave",
            "left the server"
        );
        batchService.queueInteraction(interaction);
    }

    public void handleDeath(PlayerDeathEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "death",
            event.getDeathMessage()
        );
        batchService.queueInteraction(interaction);
    }

    public void handleChat(ChatEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "message",
            event.getMessage()
        );
        batchService.queueInteraction(interaction);
    }

    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        // Keys that count as recipe unlocks are dropped before anything is created or queued.
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        
        // The queued text is the translated key, not the raw advancement key carried by the event.
        String translatableKey = AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey());
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "advancement",
            translatableKey
        );
        batchService.queueInteraction(interaction);
    }

    public void shutdown() {
        batchService.shutdown();
    }
}
