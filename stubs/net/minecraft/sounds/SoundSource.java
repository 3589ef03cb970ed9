// Stand-in for Minecraft's sound categories (host not available here).
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only four values here; the host's enum also has WEATHER, BLOCKS, HOSTILE, NEUTRAL, AMBIENT
     * and VOICE.
     */
    MASTER, MUSIC, RECORDS, PLAYERS
}
