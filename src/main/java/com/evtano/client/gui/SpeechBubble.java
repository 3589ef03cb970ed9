package com.evtano.client.gui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Sprechblasen der Spieler am Pokertisch.
 *
 * <p>Alle Texte sind Uebersetzungsschluessel, {@value #LINES} Varianten je Moment.
 */
public final class SpeechBubble {

    /** Anlaesse, zu denen ein Spieler etwas sagt. */
    public enum Moment {
        FOLD, CALL, RAISE, ALL_IN, WIN, LOSE, BIG_WIN, BAD_BEAT
    }

    /** Wo die Blase zum Rahmen des Spielers sitzt. */
    public enum Corner {
        ABOVE_LEFT, ABOVE_RIGHT, BELOW_RIGHT, BELOW_LEFT, BELOW
    }

    /** Textvarianten je Moment. */
    private static final int LINES = 20;

    private SpeechBubble() {
    }

    /**
     * Waehlt die Ecke fuer den Platz {@code index} aus Sicht des Platzes {@code selbst}.
     */
    public static Corner cornerFor(int index, int selbst) {
        // End seats always get the bubble below, before the top row and the neighbour check are
        // tried.
        if (PokerFelt.endSeat(index)) {
            return Corner.BELOW;
        }
        if (PokerFelt.topRow(index)) {
            return PokerFelt.leftHalf(index) ? Corner.ABOVE_LEFT : Corner.ABOVE_RIGHT;
        }
        // Only the seat to the right of the viewer gets the bubble below right; all other lower
        // seats get below left.
        int rightSeat = rightOf(selbst);
        return index == rightSeat ? Corner.BELOW_RIGHT : Corner.BELOW_LEFT;
    }

    /** Der Platz rechts vom Platz {@code selbst}, oder -1, wenn es keinen gibt. */
    private static int rightOf(int selbst) {
        // A negative seat, such as a spectator, has no right-hand neighbour.
        if (selbst < 0) {
            return -1;
        }
        return switch (selbst) {
            case 1 -> 0;
            case 0 -> 5;
            case 2 -> 3;
            default -> -1;
        };
    }

    /**
     * Liefert eine uebersetzte Zeile fuer den Moment; {@code selection} waehlt die Variante.
     */
    public static String line(Moment moment, int selection) {
        String key = "gui.evtano.poker.say." + moment.name().toLowerCase(Locale.ROOT)
                + "." + (Math.floorMod(selection, LINES) + 1);
        return Component.m_237115_(key).getString();
    }

    /**
     * Deckkraft der Blase: voll bis zwei Drittel der Lebenszeit, danach ausblenden.
     *
     * @return 0, wenn die Lebenszeit abgelaufen ist
     */
    public static float alphaAt(float age, float lifetime) {
        // Given a lifetime of zero or less, this always returns 0 and so avoids the division
        // below.
        if (age >= lifetime) {
            return 0f;
        }
        // Example with a lifetime of 3: full until 2.01, then the alpha falls linearly to 0 at 3.
        float fade = age > lifetime * 0.67f
                ? 1f - (age - lifetime * 0.67f) / (lifetime * 0.33f) : 1f;
        return Math.max(0f, Math.min(1f, fade));
    }

    /**
     * Zeichnet die Blase am Rahmen des Spielers, innerhalb des Panels gehalten.
     *
     * @param text  der Text; bei leerem Text wird nichts gezeichnet
     * @param age   Alter der Blase
     * @param lifetime Lebenszeit der Blase
     * @return {@code false}, wenn nichts gezeichnet wurde
     */
    public static boolean render(GuiGraphics graphics, String text, Corner corner,
                                 float frameX, float frameY, float frameW, float frameH,
                                 float panelX, float panelY, float panelW, float panelH, float s,
                                 float age, float lifetime) {
        // When the lifetime is zero or less this returns before the division by lifetime * 0.2f.
        if (age >= lifetime || text.isEmpty()) {
            return false;
        }

        // Beim Erscheinen waechst die Blase auf volle Groesse.
        float einblenden = Math.min(1f, age / (lifetime * 0.2f));
        float aus = 1f - (1f - einblenden) * (1f - einblenden);
        float scale = (0.72f + 0.28f * aus);
        float alpha = alphaAt(age, lifetime);

        // The text scale never drops below 0.5, however small s is.
        float baseScale = Math.max(0.5f, 0.55f * s * 1.4f);
        float textScale = baseScale * scale;
        float w = PrismaFrame.width(text, textScale) + 10f * s;
        float h = 9f * textScale + 7f * s;

        float gap = 4f * s;
        float x;
        float y;
        switch (corner) {
            case ABOVE_RIGHT, ABOVE_LEFT -> {
                // With HORIZONTAL_FRACTION at 1.0, the centre of an upper bubble sits a full frame
                // width to the side of the frame's centre.
                x = frameX + frameW / 2f + (corner == Corner.ABOVE_RIGHT
                        ? frameW * HORIZONTAL_FRACTION : -frameW * HORIZONTAL_FRACTION) - w / 2f;
                y = frameY + frameH * RISE_FRACTION - h / 2f;
            }
            case BELOW_RIGHT -> {
                x = frameX + frameW - w * 0.15f;
                y = frameY + frameH + gap;
            }
            case BELOW_LEFT -> {
                x = frameX - w * 0.85f;
                y = frameY + frameH + gap;
            }
            default -> {
                x = frameX + (frameW - w) / 2f;
                y = frameY + frameH + gap;
            }
        }

        // Die Blase bleibt innerhalb des Panels.
        x = Math.max(panelX + 2f * s, Math.min(x, panelX + panelW - w - 2f * s));
        y = Math.max(panelY + 2f * s, Math.min(y, panelY + panelH - h - 2f * s));

        UiRender.roundedRect(graphics, x, y, w, h, 2f * s,
                Theme.withAlpha(0xFF250809, 0.94f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 2f * s, 1f,
                Theme.withAlpha(0xFFA33A36, alpha));

        PrismaFrame.centered(graphics, text, x + w / 2f,
                y + (h - 9f * textScale) / 2f, textScale, Theme.withAlpha(0xFFE6E2D4, alpha));
        return true;
    }

    /** Seitlicher Versatz der oberen Blasen, in Rahmenbreiten. */
    private static final float HORIZONTAL_FRACTION = 1.0f;

    /** Hoehe der oberen Blasen, als Anteil der Rahmenhoehe. */
    private static final float RISE_FRACTION = 0.10f;
}
