package com.evtano.client.gui;

import com.evtano.EvtaNo;

import net.minecraft.resources.ResourceLocation;

/**
 * Where blackjack table furniture stands, kept apart from the drawing code.
 *
 * <p>Positions and sizes are fractions of the table panel; the seven seats
 * are indexed 0..6 and out-of-range indices are clamped.
 */
public final class BlackjackLayout {

    private BlackjackLayout() {}

    /** Rotation of each seat's betting box on the table, in degrees. */
    public static final float[] BOX_ANGLE = {
        63.08f, 43.71f, 22.33f, 0f, -22.15f, -43.16f, -61.46f
    };

    /** Length and width of each seat's betting box as fractions of the panel height. */
    public static final float[][] BOX_SIZE = {
        {0.12953f, 0.05921f},
        {0.13532f, 0.08508f},
        {0.11922f, 0.10404f},
        {0.10866f, 0.12017f},
        {0.12097f, 0.10632f},
        {0.13110f, 0.08458f},
        {0.12805f, 0.05931f}
    };

    /** Card height as a fraction of the panel height. */
    public static final float CARD_HEIGHT = 0.098f;

    public static final float BOX_W = 0.0893f;
    public static final float BOX_H = 0.0812f;

    /**
     * The seat argument is unused; every seat gets the same card height.
     */
    public static float cardHeight(int seat, float panelH) {
        return CARD_HEIGHT * panelH;
    }

    /** Four corners of each seat's felt quad, as x/y pairs of panel fractions. */
    public static final float[][] QUAD = {
        {0.1796f, 0.4650f, 0.2134f, 0.5000f, 0.1430f, 0.5571f, 0.1112f, 0.5157f},
        {0.2362f, 0.5424f, 0.2866f, 0.5681f, 0.2293f, 0.6538f, 0.1754f, 0.6206f},
        {0.3384f, 0.5875f, 0.4006f, 0.6050f, 0.3646f, 0.7026f, 0.3018f, 0.6823f},
        {0.4648f, 0.6096f, 0.5338f, 0.6114f, 0.5373f, 0.7182f, 0.4579f, 0.7173f},
        {0.5981f, 0.6041f, 0.6581f, 0.5884f, 0.6968f, 0.6842f, 0.6312f, 0.7035f},
        {0.7134f, 0.5691f, 0.7638f, 0.5424f, 0.8239f, 0.6206f, 0.7693f, 0.6538f},
        {0.7873f, 0.5000f, 0.8204f, 0.4650f, 0.8888f, 0.5166f, 0.8577f, 0.5571f},
    };

    private static final float[] PERSPECTIVE = berechnePerspektive();

    /**
     * Perspektive je Feld = gemittelte Länge / gemittelte Breite des
     * Trapezes, normiert auf das mittlere Feld.
     */
    private static float[] berechnePerspektive() {
        float[] roh = new float[QUAD.length];
        for (int i = 0; i < QUAD.length; i++) {
            float[] q = QUAD[i];
            float quer = (kante(q, 0, 1) + kante(q, 3, 2)) / 2f;
            float laengs = (kante(q, 0, 3) + kante(q, 1, 2)) / 2f;
            roh[i] = laengs / quer;
        }
        // Normalised on the middle seat, index 3, so it yields exactly 1.0.
        float mitte = roh[QUAD.length / 2];
        float[] out = new float[QUAD.length];
        for (int i = 0; i < QUAD.length; i++) {
            out[i] = roh[i] / mitte;
        }
        return out;
    }

    private static float kante(float[] q, int a, int b) {
        // Panel fractions are scaled to the 900×600 design size first, otherwise the ratio would
        // ignore the panel's aspect.
        float dx = (q[2 * a] - q[2 * b]) * DESIGN_W;
        float dy = (q[2 * a + 1] - q[2 * b + 1]) * DESIGN_H;
        return (float) Math.hypot(dx, dy);
    }

    /** Perspektive eines Feldes: 1.0 = mittleres Feld. */
    public static float perspective(int seat) {
        return PERSPECTIVE[clamp(seat)];
    }

    /** Felt quad scaled into panel pixels: four corners as x/y pairs. */
    public static float[] quad(int seat, float px, float py, float pw, float ph) {
        float[] q = QUAD[clamp(seat)];
        return new float[] {
            px + q[0] * pw, py + q[1] * ph, px + q[2] * pw, py + q[3] * ph,
            px + q[4] * pw, py + q[5] * ph, px + q[6] * pw, py + q[7] * ph
        };
    }

    public static final float[][] BOX = {
        {0.1650f, 0.5076f}, {0.2311f, 0.5950f}, {0.3527f, 0.6422f}, {0.4979f, 0.6639f},
        {0.6470f, 0.6448f}, {0.7672f, 0.5941f}, {0.8362f, 0.5073f},
    };

    /**
     * Holds the same values as BOX_ANGLE; the two arrays are separate, so changing one does not
     * change the other.
     */
    public static final float[] BASE_ANGLE = {
        63.08f, 43.71f, 22.33f, 0f, -22.15f, -43.16f, -61.46f
    };

    public static float baseAngle(int seat) {
        return BASE_ANGLE[clamp(seat)];
    }

    private static int clamp(int seat) {
        // Any seat index outside 0..6 maps to the nearest end seat instead of throwing.
        return Math.max(0, Math.min(6, seat));
    }

    public static final float[] SHOE = {0.8111f, 0.3117f};
    public static final float[] DEALER = {0.5f, 0.3600f};
    public static final float DESIGN_W = 900f;
    public static final float DESIGN_H = 600f;
    public static final int IMAGE_W = 1448;
    public static final int IMAGE_H = 1086;
    public static final ResourceLocation TABLE = EvtaNo.id("textures/gui/blackjack/table.png");

    public static float boxX(int seat, float px, float pw) {
        return px + BOX[clamp(seat)][0] * pw;
    }

    /** Mittelpunkt eines Sitzes (Feld-Mitte). */
    public static float boxY(int seat, float py, float ph) {
        return py + BOX[clamp(seat)][1] * ph;
    }

    /** Halbe Feldmaße (Länge/Breite) aus {@link #BOX_SIZE}. */
    public static float boxHalfLength(int seat, float panelH) {
        return BOX_SIZE[clamp(seat)][0] * panelH / 2f;
    }

    public static float boxHalfWidth(int seat, float panelH) {
        return BOX_SIZE[clamp(seat)][1] * panelH / 2f;
    }

    public static float boxAngle(int seat) {
        return BOX_ANGLE[clamp(seat)];
    }

    /** Feldwinkel: Box-Winkel plus 90°. */
    public static float fieldAngle(int seat) {
        return boxAngle(seat) + 90f;
    }

    public static float shoeX(float px, float pw) {
        return px + SHOE[0] * pw;
    }

    public static float shoeY(float py, float ph) {
        return py + SHOE[1] * ph;
    }

    /** Uniform fit: the layout design size inside the screen margins, never distorted. */
    public static float scale(int width, int height) {
        // Reserves 24 px horizontally and 16 px vertically for margins, and never scales above 1.
        // Example: 700×900 gives min(676/900, 1) ≈ 0.751.
        float sx = Math.min(width - 24, DESIGN_W) / DESIGN_W;
        float sy = Math.min(height - 16, DESIGN_H) / DESIGN_H;
        return Math.min(sx, sy);
    }
}
