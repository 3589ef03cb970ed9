// Stand-in for Minecraft's SoundManager (host not available here): no audio; keeps the sounds
// that are playing, ticks the tickable ones, drops finished ones and prints one line per sound
// played or stopped ("[sound] play evtano:shop_buy"). A one-shot sound counts as playing until the
// next tick (no audio engine, so no length is known); looping and tickable sounds play until
// stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        if (playing.contains(sound)) {
            return;
        }
        if (sound instanceof AbstractTickableSoundInstance tickable && tickable.m_7801_()) {
            return;
        }
        playing.add(sound);
        net.minecraft.launch.Output.line("[sound] play " + sound.m_7904_());
    }

    /** stop: ends this sound if it is playing. */
    public void m_120399_(SoundInstance sound) {
        if (playing.remove(sound)) {
            net.minecraft.launch.Output.line("[sound] stop " + sound.m_7904_());
        }
    }

    /** stop(id, category): ends every playing sound matching both; null matches anything. */
    public void m_120386_(ResourceLocation id, SoundSource category) {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if ((id == null || id.equals(sound.m_7904_())) && (category == null || category == sound.getSource())) {
                m_120399_(sound);
            }
        }
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    /**
     * Launcher helper, once per client tick: tickable sounds are ticked, and sounds that stopped
     * themselves or were one-shots are dropped.
     */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                if (!tickable.m_7801_()) {
                    tickable.m_7788_();
                }
                if (tickable.m_7801_()) {
                    m_120399_(sound);
                }
            } else if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }

    /** Launcher helper: the sounds playing now. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }
}
