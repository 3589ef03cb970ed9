// Stand-in for Minecraft's recipe types (host not available here).
package net.minecraft.world.item.crafting;

public final class RecipeType<T> {
    /** crafting */
    public static final RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>();
}
