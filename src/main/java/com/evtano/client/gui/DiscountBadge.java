package com.evtano.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Das Eckband einer Rabattkachel: ein bernsteinfarbenes Dreieck oben links mit hellem Schraegstreifen.
 * Die Prozentzahl zeichnet die Kachel selbst.
 */
public final class DiscountBadge {

    /** Verlauf des Dreiecks von der Ecke zur Schraegkante. */
    private static final int CORNER = 0xFFFFB03A;
    private static final int FAR = 0xFFE0701A;
    /** Der helle Streifen quer ueber die Ecke. */
    private static final int STRIPE = 0xFFFFF35C;
    /** Dunkle Kante an der Schraege, hebt das Band von der Kachel ab. */
    private static final int EDGE = 0x80000000;

    private DiscountBadge() {
    }

    /**
     * Zeichnet das Band in ein Quadrat der Kantenlaenge {@code size} ab ({@code x},{@code y}).
     *
     * @param alpha Deckkraft von 0 bis 1
     */
    public static void draw(GuiGraphics g, int x, int y, int size, float alpha) {
        // Nothing is drawn for an empty square or an alpha of 0.01 or less.
        if (size <= 0 || alpha <= 0.01f) {
            return;
        }
        // The stripe runs parallel to the slanted edge between 40% and 55% of the way out; at
        // size 30 that is 12 to 16 pixels from the corner along each side.
        int stripeFrom = Math.round(size * 0.40f);
        // At least one pixel wide: at size 2 both ends round to 1, so the band becomes 1 to 2.
        int stripeTo = Math.max(stripeFrom + 1, Math.round(size * 0.55f));
        // One row per pixel: row r is size - r wide, which builds the triangle in horizontal runs.
        for (int row = 0; row < size; row++) {
            int len = size - row;
            int top = y + row;
            // The fraction runs from 0 to (size - 1) / size, so the last row stops just short of
            // FAR.
            int color = Theme.lerp(CORNER, FAR, row / (float) size);
            g.m_280509_(x, top, x + len, top + 1, Theme.withAlpha(color, alpha));
            // Row r crosses the stripe band where row + column lies inside it.
            int s0 = Math.max(0, stripeFrom - row);
            int s1 = Math.min(len, stripeTo - row);
            if (s1 > s0) {
                g.m_280509_(x + s0, top, x + s1, top + 1, Theme.withAlpha(STRIPE, alpha * 0.85f));
            }
            // The last pixel of each run is the slanted edge.
            g.m_280509_(x + len - 1, top, x + len, top + 1, Theme.withAlpha(EDGE, alpha));
        }
    }
}
