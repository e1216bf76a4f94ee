/*
 * Turns Forge login, logout, death, chat and advancement events into the shared logic's plain
 * event objects, passing only names and rendered text so that logic needs no Minecraft types. Each
 * listener forwards one event type to one McSyncCommon handler.
 */
package eu.mc.sync.forge;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Registers Forge event bus listeners and delegates to the common logic.
 */
public final class ForgeEventListener {

    private ForgeEventListener() {}

    public static void register(McSyncCommon common) {

        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            // The ServerPlayer pattern check skips any other entity and gives typed access to the
            // player's name.
            if (event.getEntity() instanceof ServerPlayer player) {
                common.onJoin(new PlayerJoinEvent(player.getName().getString()));
            }
        });

        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                common.onQuit(new PlayerQuitEvent(player.getName().getString()));
            }
        });

        // LivingDeathEvent fires for every living entity, so only server players pass on, with the
        // death message rendered to a string for the dying player.
        LivingDeathEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                String message = event.getSource().getLocalizedDeathMessage(player).getString();
                common.onDeath(new PlayerDeathEvent(player.getName().getString(), message));
            }
        });

        ServerChatEvent.BUS.addListener(event -> {
            // Chat needs no entity check, because the username and message text come straight from
            // the event.
            common.onChat(new ChatEvent(event.getUsername(), event.getMessage().getString()));
        });

        AdvancementEvent.AdvancementEarnEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The advancement is sent as its namespace:path resource id, not as its displayed
                // title.
                String advancementKey = event.getAdvancement().id().toString();
                common.onAdvancement(new PlayerAdvancementDoneEvent(player.getName().getString(), advancementKey));
            }
        });
    }
}
