// Stand-in for Minecraft's parsed item argument (host not available here): the item named.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;

/**
 * Holds no NBT, unlike Minecraft's.
 */
public record ItemInput(Item item) {
    /** getItem */
    public Item m_120979_() {
        return item;
    }
}
