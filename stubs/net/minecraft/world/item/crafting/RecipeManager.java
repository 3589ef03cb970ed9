// Stand-in for Minecraft's recipe manager (host not available here): the server's recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    public void add(Recipe<?> recipe) {
        recipes.add(recipe);
    }

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        return recipes;
    }
}
