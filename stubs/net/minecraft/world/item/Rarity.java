// Stand-in for Minecraft's item rarity (host not available here).
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
