package com.evtano.client.gui;

import com.evtano.EvtaNo;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Die Logik der VegasCraft Walzen: welcher Stand, welcher Stopp, welches Symbol im Fenster steht.
 *
 * <p>Jede Walze dreht die Reihe ({@link SlotSymbols#MACHINE_ORDER}) {@link #RUNDEN} volle Male und
 * dann genau so weit, dass das Ziel im Fenster haelt.
 *
 * <p>Jede Walze laeuft {@link #VERSATZ} Sekunden laenger als ihre Vorgaengerin, die Walzen halten
 * also nacheinander.
 *
 * <p>Bis auf {@link #render} reine Mathematik, ohne jedes Zutun von Minecraft.
 */
public final class SlotMachine {

    /** Walzenzahl der Maschine. */
    public static final int WALZEN = 3;

    /** Die Reihe, vom Vorbeifliegen bis zum Stopp. */
    private static final SlotSymbols[] REIHE = SlotSymbols.MACHINE_ORDER;
    /** Laufzeit der ersten Walze in Sekunden. */
    private static final float DREH = 1.5f;
    /** Zeitversatz der Walzen in Sekunden. */
    private static final float VERSATZ = 0.28f;
    /** Stillstand nach dem letzten Halt, bevor der Durchlauf neu beginnt. */
    private static final float HALT = 1.0f;
    /** Volle Umlaeufe der Reihe je Walze vor dem Stopp. */
    private static final int RUNDEN = 3;

    private SlotMachine() {
    }

    /** Laenge eines ganzen Durchlaufs in Sekunden, samt Stillstand nach dem letzten Halt. */
    public static float zyklus() {
        // One cycle with the constants shown: 1.5 + 2 * 0.28 + 1.0 = 3.06 seconds, so the last
        // reel still stands for one second before the wrap.
        return DREH + (WALZEN - 1) * VERSATZ + HALT;
    }

    /** Sekunden, nach denen die Walze mit dieser Nummer steht. */
    public static float dauer(int walze) {
        // Reel 0 stops at 1.5 s, reel 1 at 1.78 s and reel 2 at 2.06 s.
        return DREH + walze * VERSATZ;
    }

    /** Wo das Symbol in der Reihe sitzt. Ein fehlendes faellt auf Kirsch und sagt es laut. */
    public static int zielIndex(SlotSymbols ziel) {
        // Linear scan over a ten-symbol row; the first match wins, so a duplicate in the row would
        // always resolve to its earlier position.
        for (int i = 0; i < REIHE.length; i++) {
            if (REIHE[i] == ziel) {
                return i;
            }
        }
        // Reached for any symbol outside MACHINE_ORDER, such as CLOVER or GRAPES, and for null; it
        // logs and returns index 0 instead of throwing.
        EvtaNo.LOGGER.error("VegasCraft: {} steht nicht in der Reihe des Spielautomaten; "
                + "die Walzen fallen auf {} statt darauf.", ziel, REIHE[0]);
        return 0;
    }

    /** Startstand in Strip-Feldern. */
    public static int start(int walze) {
        // Each reel starts a few fields further on (0, 3, 6), so the three windows never show the
        // same picture while they spin.
        return walze * WALZEN;
    }

    /**
     * Endstand in Strip-Feldern: nach den vollen Runden genau so weit, dass das Ziel sitzt.
     */
    public static int ende(int walze, SlotSymbols ziel) {
        int anfang = start(walze);
        // floorMod keeps the remaining distance in 0..length-1 even when the target lies before
        // the start. Example: target index 1, reel 2 starting at 6 gives floorMod(-5, 10) = 5.
        int rest = Math.floorMod(zielIndex(ziel) - anfang, REIHE.length);
        // With that example the end is 6 + 3 * 10 + 5 = 41, and 41 mod 10 = 1 puts the target in
        // the window.
        return anfang + RUNDEN * REIHE.length + rest;
    }

    /** Ease-out cubic mit sanftem Anlauf: 0 startet fast reglos, 1 steht. */
    public static float kurve(float p) {
        // Progress is clamped, so once t passes the reel's duration the reel holds exactly at its
        // end position.
        float u = Math.max(0f, Math.min(1f, p));
        // A smoothstep is fed into the cubic ease-out, so the motion starts softly instead of
        // jumping to full speed at p = 0.
        float stufe = u * u * (3f - 2f * u);
        float rest = 1f - stufe;
        return 1f - rest * rest * rest;
    }

    /** Der Walzenstand in Strip-Feldern (kann gebrochen sein). */
    public static float stand(int walze, SlotSymbols ziel, float t) {
        float anfang = start(walze);
        float schluss = ende(walze, ziel);
        // Both ends are integers and the curve is exactly 1 at the end, so the final position is a
        // whole field with no fractional offset.
        return anfang + (schluss - anfang) * kurve(t / dauer(walze));
    }

    /** Welches Symbol die Walze nach dem Halt im Fenster zeigt. */
    public static SlotSymbols gefallen(int walze, SlotSymbols ziel) {
        // This is the symbol at the end position, the same one the window shows at rest.
        return REIHE[Math.floorMod(ende(walze, ziel), REIHE.length)];
    }

    /**
     * Zeichnet die ganze Maschine: Schacht, drei Walzen in je einem Fenster und den Schein darum.
     *
     * @param s       Skalierung, nur fuer den Schein
     * @param zeit    sekundenweise Uhrzeit; sie dreht die Walzen, solange sie steigt
     * @param ziel    das Symbol, auf dem alle Walzen halten
     * @param alpha   Deckkraft von 0 bis 1
     */
    public static void render(GuiGraphics graphics, float x, float y, float w, float h,
                              float s, float zeit, SlotSymbols ziel, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        // Der Schacht ist breiter als hoch: drei Walzen in einer Reihe.
        float rand = Math.max(1f, Math.min(w, h) * 0.09f);
        float innenW = w - rand * 2;
        float innenH = h - rand * 2;
        if (innenW <= 0 || innenH <= 0) {
            return;
        }
        // Moeglichst grosse Faecher, die in Breite und Hoehe passen; die Luecke ist ein Anteil der
        // Fachgroesse.
        float luft = 0.14f;
        // The row needs WALZEN compartments plus two gaps of luft * fach each; WALZEN - 1 would be
        // enough for the row itself, so this leaves a little extra horizontal room.
        float fach = Math.min(innenW / (WALZEN + 2 * luft), innenH);
        // Compartments under three pixels are not drawn at all, since the one-pixel scissor inset
        // on each side would leave almost nothing visible.
        if (fach < 3f) {
            return;
        }
        float spalt = fach * luft;
        float reihe = WALZEN * fach + (WALZEN - 1) * spalt;
        float gw = reihe + rand * 2;
        float gh = fach + rand * 2;
        float gx = x + (w - gw) / 2f;
        float gy = y + (h - gh) / 2f;
        float sx = gx + rand;
        float sy = gy + rand;
        float ecke = Math.min(rand, fach * 0.18f);

        // Der Schacht: dunkelbrauner Verlauf, goldene Einfassung und eine Glanzlinie oben.
        UiRender.roundedRectGradient(graphics, gx, gy, gw, gh, ecke,
                Theme.withAlpha(0xFF4A3618, 0.97f * alpha), Theme.withAlpha(0xFF1C1309, 0.97f * alpha));
        UiRender.roundedRectOutline(graphics, gx, gy, gw, gh, ecke, 1f,
                Theme.withAlpha(0xFFB98A3F, alpha));
        UiRender.roundedRect(graphics, gx + ecke, gy + 1f, gw - 2 * ecke, Math.max(1f, rand * 0.18f),
                0f, Theme.withAlpha(0xFFF0CD82, 0.45f * alpha));

        // Taking the time modulo the cycle restarts every reel from its start position; a negative
        // time gives a negative remainder, and the clamp in kurve then holds the start position.
        float t = (zeit % zyklus());
        for (int i = 0; i < WALZEN; i++) {
            float bx = sx + i * (fach + spalt);
            // Das Fenster, aus dem das Symbol steigt und in dem es verschwindet.
            UiRender.roundedRect(graphics, bx, sy, fach, fach, ecke * 0.6f, Theme.withAlpha(0xFF07040A, alpha));
            // The scissor keeps the symbols above and below inside the window. It must be closed
            // by the matching call further down before the next reel opens its own.
            UiRender.scissor(graphics, bx + 1, sy + 1, fach - 2, fach - 2);

            float u = stand(i, ziel, t);
            float bruch = u - (float) Math.floor(u);
            int grund = (int) Math.floor(u);
            // Three neighbouring symbols (above, centre, below) cover the window while the row
            // moves by a fractional field.
            for (int k = -1; k <= 1; k++) {
                float py = sy + (k + bruch) * fach;
                // grund - k with floorMod maps any position, including ones far beyond the row
                // length, back into the row.
                REIHE[Math.floorMod(grund - k, REIHE.length)]
                        .draw(graphics, bx + fach / 2f, py + fach / 2f, fach * 0.78f, alpha);
            }
            graphics.m_280618_();

            // Glanz auf dem oberen Teil des Fensters.
            UiRender.roundedRectGradient(graphics, bx, sy, fach, fach * 0.42f, ecke * 0.6f,
                    Theme.withAlpha(0xFFFFFFFF, 0.10f * alpha), Theme.withAlpha(0xFFFFFFFF, 0f));
        }
        // Goldener Schein um den Schacht.
        UiRender.glow(graphics, gx, gy, gw, gh, ecke, 3f * s, 0xFFFFB457, 0.25f * alpha);
    }
}
