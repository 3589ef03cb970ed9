// Stand-in for Minecraft's AbstractTickableSoundInstance (host not available here): a sound the
// sound manager ticks every client tick until it marks itself stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    /** isStopped */
    public boolean m_7801_() {
        return stopped;
    }

    /** stop: marks the sound finished; the sound manager drops it. */
    protected final void m_119609_() {
        // The game also clears looping here.
        stopped = true;
    }

    /** tick */
    public abstract void m_7788_();
}
