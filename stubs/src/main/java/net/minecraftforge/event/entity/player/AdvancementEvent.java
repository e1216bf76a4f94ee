// Stand-in, not Forge: a player earned an advancement.
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventBus;

/**
 * Forge also has an AdvancementProgressEvent beside AdvancementEarnEvent; this stub has only the
 * earn event.
 */
public class AdvancementEvent extends PlayerEvent {
    private final AdvancementHolder advancement;

    public AdvancementEvent(Player player, AdvancementHolder advancement) {
        super(player);
        this.advancement = advancement;
    }

    public AdvancementHolder getAdvancement() {
        return advancement;
    }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public static final EventBus<AdvancementEarnEvent> BUS = new EventBus<>();

        public AdvancementEarnEvent(Player player, AdvancementHolder advancement) {
            super(player, advancement);
        }
    }
}
