// Stand-in for Minecraft's crafting recipe (host not available here): a crafting-table recipe.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
    /** isSpecial */
    boolean m_5598_();

    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }
}
