// Stand-in for Minecraft's recipe ingredient (host not available here): the stacks that fit one slot.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    private final ItemStack[] options;

    public Ingredient(ItemStack... options) {
        this.options = options;
    }

    /** isEmpty */
    public boolean m_43947_() {
        return options.length == 0;
    }

    /** getItems */
    public ItemStack[] m_43908_() {
        return options.clone();
    }
}
