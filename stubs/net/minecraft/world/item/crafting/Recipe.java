// Stand-in for Minecraft's recipe (host not available here): type, ingredients and result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    /** getType */
    RecipeType<?> m_6671_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess access);

    /** getIngredients */
    NonNullList<Ingredient> m_7527_();
}
