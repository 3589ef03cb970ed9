package com.evtano.client;

import com.evtano.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Kasino-/Blackjackmusik: eine dauerhaft kreisende Aufnahme. Endet per {@link #stop()} oder sobald kein
 * Bildschirm mehr offen ist.
 */
public final class BlackjackAmbience {

    /** Verstaerkungsfaktor gegenueber der uebergebenen Musiklautstaerke. */
    private static final float LAUTSTAERKE_REGLER = 2.4f;

    /**
     * Holds at most one loop; it is reset to null by stop(), and a finished instance counts as not
     * running, so start() may replace it.
     */
    private static Schleife laufend;

    private BlackjackAmbience() {}

    /** Effektive Lautstaerke der Schleife aus der Musiklautstaerke. */
    public static float lautstaerke(float musik) {
        // Example: music volume 0.5 gives 0.5 * 2.4 = 1.2.
        return musik * LAUTSTAERKE_REGLER;
    }

    /** Startet die Kasinomusik (Loop). */
    public static void start(float musikLautstaerke) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is nothing to play for, so no loop is started.
        if (mc.f_91074_ == null) return;
        // Schon am Laufen -> nicht doppelt.
        if (laufend != null && !laufend.m_7801_()) return;
        laufend = new Schleife(lautstaerke(musikLautstaerke));
        mc.m_91106_().m_120367_(laufend);
    }

    /** Beendet die Musik kontrolliert. */
    public static void stop() {
        if (laufend == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clearing the repeat flag and marking the instance stopped before removing it keeps the
        // sound manager from restarting it.
        laufend.beenden();
        mc.m_91106_().m_120399_(laufend);
        laufend = null;
    }

    /** Pruefung pro Client-Tick: endet, sobald der Bildschirm geschlossen ist. */
    public static void ernte(Minecraft mc) {
        if (!laeuft()) return;
        // No open screen means the player has left the menu, so the loop is ended on the next
        // tick.
        if (mc.f_91080_ == null) {
            stop();
        }
    }

    public static boolean laeuft() {
        return laufend != null && !laufend.m_7801_();
    }

    /** Anhaltende, nicht positionierte Hintergrundschleife. */
    private static final class Schleife extends AbstractTickableSoundInstance {

        private Schleife(float lautstaerke) {
            super(ModSounds.BLACKJACK_AMBIENCE.get(), SoundSource.RECORDS, SoundInstance.m_235150_());
            // Repeats with no delay and is relative to the listener at the origin with no
            // attenuation, so it sounds the same everywhere.
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = lautstaerke;
            this.f_119574_ = 1.0f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119575_ = 0.0;
            this.f_119576_ = 0.0;
            this.f_119577_ = 0.0;
        }

        void beenden() {
            this.f_119578_ = false;
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            // Keine Aktualisierung pro Tick noetig.
        }
    }
}
