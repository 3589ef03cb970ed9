// Stand-in for Minecraft's SoundInstance (host not available here): what a playing sound tells
// the sound manager - its sound id, category, volume and whether it loops.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** createUnseededRandom */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    /** getLocation */
    ResourceLocation m_7904_();

    /** getVolume */
    float m_7769_();

    SoundSource getSource();

    boolean isLooping();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
