// Stand-in, not Minecraft: how something died, e.g. "fell from a high place".
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String how;

    public DamageSource(String how) {
        this.how = how;
    }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        return Component.literal(victim.getName().getString() + " " + how);
    }
}
