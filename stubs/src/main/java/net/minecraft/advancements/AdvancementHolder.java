// Stand-in, not Minecraft: an advancement, known by its id such as minecraft:story/mine_stone.
package net.minecraft.advancements;

public record AdvancementHolder(String id) {
}
