// Stand-in for Minecraft's shaped crafting recipe (host not available here): ingredients and one result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapedRecipe(ItemStack result, Ingredient... ingredients) {
        this.result = result;
        this.ingredients = NonNullList.m_122780_(ingredients.length, new Ingredient());
        for (int i = 0; i < ingredients.length; i++) this.ingredients.set(i, ingredients[i]);
    }

    @Override
    public boolean m_5598_() {
        return false;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        // This returns a fresh copy on each call. The game's ShapedRecipe returns its own result
        // stack here.
        return result.m_41777_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }
}
