package com.evtano.client;

import com.evtano.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

/**
 * Client-side sounds of the shop - the ones too short for the music system.
 */
public final class ShopSounds {
    /**
     * Random source for picking a purchase sound.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private ShopSounds() {
    }

    /**
     * Purchase feedback for the player.
     * <p>
     * The night shop has its own sound, the other shops pick one at random from the pool.
     */
    public static void playPurchase(boolean nachtshop) {
        if (nachtshop) {
            playUi(ModSounds.NIGHTSHOP_BUY.get(), 1F);
        } else {
            playUi(randomBuy(), 1F);
        }
    }

    /**
     * Picks a random purchase sound from the pool.
     */
    public static net.minecraft.sounds.SoundEvent randomBuy() {
        // The index is drawn in 0 to size-1; an empty BUY list would throw here.
        net.minecraft.sounds.SoundEvent gewaehlt = ModSounds.BUY.get(
                RANDOM.m_188503_(ModSounds.BUY.size())).get();

        com.evtano.EvtaNo.LOGGER.debug("VegasCraft: purchase sound {}",
                gewaehlt.m_11660_());
        return gewaehlt;
    }

    /**
     * Plays a UI sound at the given pitch straight away, if a player is present.
     */
    private static void playUi(SoundEvent sound, float pitch) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a local player nothing plays.
        if (minecraft.f_91074_ == null) {
            return;
        }

        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
    }
}
