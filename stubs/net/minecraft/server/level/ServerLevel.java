// Stand-in for Minecraft's server world (host not available here): the overworld's clocks,
// seed, random and data storage.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel {
    private final long seed;
    private final RandomSource random;
    private final DimensionDataStorage storage;
    private long gameTime;
    private long dayTime;

    public ServerLevel(long seed, Path dataFolder) {
        this.seed = seed;
        this.random = new RandomSource(seed);
        this.storage = new DimensionDataStorage(dataFolder);
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }

    /** setDayTime */
    public void m_8615_(long time) {
        this.dayTime = time;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return random;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return storage;
    }

    /** One world tick: both clocks advance. */
    public void tickTime() {
        gameTime++;
        // Day time always advances here; the game halts it when doDaylightCycle is false.
        dayTime++;
    }
}
