// Stand-in for the integrated Minecraft server (host not available here): the overworld, the
// player list, recipes, the tick counter and saving of world data.
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList players = new PlayerList();
    private final RecipeManager recipes = new RecipeManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Path worldFolder;
    private int tickCount;

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(seed, worldFolder.resolve("data"));
    }

    public Path worldFolder() {
        return worldFolder;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return players;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipes;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** Advances the tick counter and the world clocks by one tick. */
    public void advanceTick() {
        tickCount++;
        overworld.tickTime();
    }

    /** Writes the world's dirty data. */
    public void saveAll() {
        // Only overworld data storage is written; the game also saves chunks, players and other
        // dimensions.
        overworld.m_8895_().m_78151_();
    }
}
