package com.evtano.client;

import com.evtano.ModSounds;

/**
 * Die Hintergrundmusik eines laufenden Turniers.
 * <p>
 * Die Lieder rotieren in fester Reihenfolge, nicht zufaellig. Am Finaltisch laeuft ein eigenes
 * Stueck in Schleife.
 */
public final class TurnierMusik {
    /**
     * Lautstaerke der Turniermusik.
     */
    private static final float LAUTSTAERKE = 0.75F;

    /**
     * Einblendzeit des ersten Lieds in Sekunden.
     */
    private static final float EINBLENDEN = 5F;

    /* ==================================================================================== */
    /* Auf "gleich laut" angeglichen                                                         */
    /* ==================================================================================== */

    /**
     * Lautstaerkefaktor je Turnierlied, damit alle etwa gleich laut klingen.
     */
    private static final float[] ANGLEICHUNG = {
            0.5924f,
            0.9000f,
            0.5940f,
            0.7215f,
    };

    /**
     * Ob gerade die Finaltisch-Musik laeuft.
     */
    private static boolean amFinalTable;

    /**
     * Ob wir im Turnier sind und die Turnierlieder laufen sollen.
     */
    private static boolean imTurnier;

    /**
     * Das naechste Lied in der Rotation.
     */
    private static int naechstesLied;

    private TurnierMusik() {
    }

    /* ==================================================================================== */
    /* Ein- und Ausschalten                                                                  */
    /* ==================================================================================== */

    /**
     * Das Turnier beginnt; das erste Lied wird eingeblendet.
     */
    public static void an() {
        imTurnier = true;
        // Only marks the next song to fade in; the song itself starts on the next tick.
        erstesStueck = true;
    }

    /**
     * Das Turnier endet - die Musik wird sofort gestoppt.
     */
    public static void aus() {
        imTurnier = false;
        amFinalTable = false;
        // Cuts the music without a fade; the rotation position is kept until vergiss.
        ShopMusic.stopImmediately();
    }

    /* ==================================================================================== */
    /* Steuerung                                                                             */
    /* ==================================================================================== */

    /**
     * Fuehrt die Musik - jeden Tick aufrufen.
     *
     * @return true, solange die Finaltisch-Musik laufen soll
     */
    public static boolean tick(net.minecraft.client.Minecraft minecraft) {
        boolean soll = sollLaufen();

        // The final table music loops and is started once on entering; leaving cuts it.
        if (soll && !amFinalTable) {
            amFinalTable = true;
            com.evtano.EvtaNo.LOGGER.info(
                    "VegasCraft: final table reached - switching to the final table music");
            ShopMusic.play(ModSounds.TOURNAMENT_FINAL_MUSIC.get(), LAUTSTAERKE);
        } else if (!soll && amFinalTable) {
            amFinalTable = false;
            com.evtano.EvtaNo.LOGGER.info(
                    "VegasCraft: left the final table - stopping the final table music");
            ShopMusic.stopImmediately();
        }

        /*
         * Ausgeschieden - die Musik wird gestoppt.
         */
        if (imTurnier && !nochDabei()) {
            imTurnier = false;
            com.evtano.EvtaNo.LOGGER.info(
                    "VegasCraft: out of the tournament - stopping the music");
            ShopMusic.stopImmediately();
            return false;
        }

        // A new rotation song starts only once the previous one has ended or is fading, and never
        // at the final table.
        if (imTurnier && !soll && !ShopMusic.laeuft()) {
            /*
             * Naechstes Lied der Rotation, das erste mit Einblendzeit.
             */
            var lied = ModSounds.TURNIER_LIEDER.get(naechstesLied);
            // ANGLEICHUNG is indexed by the same position as TURNIER_LIEDER, so both must have the
            // same length and order.
            float angleich = ANGLEICHUNG[naechstesLied];
            // Wraps around: with four songs the order is 0, 1, 2, 3, 0 and so on.
            naechstesLied = (naechstesLied + 1) % ModSounds.TURNIER_LIEDER.size();

            ShopMusic.playEinmal(lied.get(), LAUTSTAERKE * angleich,
                    erstesStueck ? EINBLENDEN : 0F);
            erstesStueck = false;
        }

        /*
         * Die Vanilla-Musik darf nicht dazwischenspielen.
         */
        if (soll || imTurnier) {
            // Called every tick, because the game may start its own music again at any time.
            unterdrueckeMinecraftMusik(minecraft);
        }

        return soll;
    }

    /**
     * Ob das naechste Lied das erste des Turniers ist.
     */
    private static boolean erstesStueck;

    public static boolean amFinalTable(boolean laeuft, boolean dabei, int tische, long stack) {
        // Only with exactly one table left and chips in hand; a rebuy alone does not count here.
        return laeuft && dabei && tische == 1 && stack > 0L;
    }

    /**
     * Ob wir noch im Turnier stehen - nicht ausgeschieden, und das Turnier laeuft noch.
     */
    private static boolean nochDabei() {
        var t = com.evtano.client.ClientShopState.turnier();

        if (t == null || !t.laeuft()) {
            return false;
        }

        /*
         * Dabei ist, wer noch Chips hat oder noch nachkaufen kann.
         */
        if (!t.dabei()) {
            return false;
        }

        // Zero chips still counts as in the tournament while a rebuy is possible.
        return t.meinStack() > 0L || t.rebuy();
    }

    private static boolean sollLaufen() {
        var t = com.evtano.client.ClientShopState.turnier();

        if (t == null) {
            return false;
        }

        return amFinalTable(t.laeuft(), t.dabei(), t.tische(), t.meinStack());
    }

    /* ==================================================================================== */
    /* Vanilla-Musik                                                                         */
    /* ==================================================================================== */

    /**
     * Minecraft spielt seine eigene Hintergrundmusik nach eigenem Zeitplan.
     * <p>
     * Stoppt alle laufenden Klaenge der Kategorie MUSIC.
     */
    public static void unterdrueckeMinecraftMusik(net.minecraft.client.Minecraft minecraft) {
        // A null sound id stops every sound of the category, not one in particular.
        minecraft.m_91106_().m_120386_(null, net.minecraft.sounds.SoundSource.MUSIC);
    }

    /**
     * Setzt den Zustand zurueck; die Rotation beginnt wieder beim ersten Lied.
     */
    public static void vergiss() {
        amFinalTable = false;
        imTurnier = false;
        naechstesLied = 0;
        // erstesStueck stays false, so after vergiss the next song only fades in if an is called
        // first.
        erstesStueck = false;
    }
}
