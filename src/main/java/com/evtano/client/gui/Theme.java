package com.evtano.client.gui;

/**
 * Design tokens - ARGB colors, geometry and helpers for the shop GUI.
 */
public final class Theme {
    private Theme() {}

    // -- Base: surfaces and lines -------------------------------------------
    /** Dimming behind the modal window. */
    public static final int SCRIM = 0xC004050B;
    /** Window background gradient, top and bottom. */
    public static final int WINDOW_TOP = 0xF4141828;
    public static final int WINDOW_BOTTOM = 0xF40C0E18;
    /** Highlight of the window rim. */
    public static final int WINDOW_RIM = 0x2EFFFFFF;
    /** 1px window border. */
    public static final int WINDOW_BORDER = 0x40000000;
    public static final int SIDEBAR = 0x38000000;

    /** Panel surface. */
    public static final int TILE = 0x16FFFFFF;
    public static final int TILE_HOVER = 0x2CFFFFFF;
    /** 1px border. */
    public static final int TILE_BORDER = 0x1AFFFFFF;
    /** Recessed wells. */
    public static final int TILE_WELL = 0x30000000;
    /** Input fields. */
    public static final int FIELD = 0x2A000000;
    public static final int FIELD_FOCUSED = 0x38000000;

    // -- Accents ---------------------------------------------------------------
    public static final int NEON_CYAN = 0xFF2BE7FF;
    public static final int NEON_CYAN_SOFT = 0x662BE7FF;
    public static final int NEON_CYAN_DIM = 0x242BE7FF;
    public static final int NEON_MAGENTA = 0xFFFF3FD0;
    public static final int NEON_MAGENTA_SOFT = 0x66FF3FD0;
    public static final int NEON_MAGENTA_DIM = 0x26FF3FD0;
    public static final int NEON_MAGENTA_GLOW = 0x44FF3FD0;
    public static final int NEON_LIME = 0xFF6BFF4A;
    public static final int NEON_LIME_SOFT = 0x666BFF4A;
    public static final int NEON_AMBER = 0xFFFFB03A;
    public static final int NEON_VIOLET = 0xFFA96BFF;
    public static final int NEON_RED = 0xFFFF4B6B;
    public static final int PRISMA_GOLD = 0xFFFFC42E;
    public static final int PRISMA_GOLD_SOFT = 0x66FFC42E;
    public static final int PRISMA_GOLD_DIM = 0x2AFFC42E;
    public static final int PRISMA_RED = 0xFFFF2E3C;
    public static final int PRISMA_RED_SOFT = 0x66FF2E3C;
    public static final int PRISMA_RED_DIM = 0x2AFF2E3C;
    public static final int PRISMA_AMBER = 0xffff8a1e;
    public static final int PRISMA_LIGHT = 0xFFFFF6DE;
    public static final int PRISMA_TEXT = 0xFFFFF6DE;
    public static final int PRISMA_TEXT_DIM = 0xFFE8BE72;
    /** Panel gradient, top and bottom. */
    public static final int PRISMA_PANEL_TOP = 0xE02A0810;
    public static final int PRISMA_PANEL_BOTTOM = 0xE0140309;

    /** Active tab colors. */
    public static final int NEON_TAB_PRISMA = 0xFFFFB627;
    public static final int NEON_TAB_DISCOUNT = 0xFFFFF35C;

    public static final int NEON_TAB_NIGHT = 0xFFB44BFF;

    // -- Palette accent colors ---------------------------------------------------
    public static final int NIGHT_PURPLE = 0xFFB44BFF;
    public static final int SLOT_BLUE = 0xFF2BE7FF;
    public static final int POSITIVE = 0xFF6BFF4A;
    public static final int NEGATIVE = 0xFFFF4B6B;
    public static final int TEXT_PRIMARY = 0xFFF4F6FF;
    public static final int TEXT_SECONDARY = 0xFF98A0BC;
    public static final int TEXT_TERTIARY = 0xFF5F6684;
    /** Dark text on bright buttons. */
    public static final int TEXT_ON_ACCENT = 0xFF07121A;

    // -- Geometry -------------------------------------------
    public static final float RADIUS_WINDOW = 14f;
    public static final float RADIUS_PANEL = 10f;
    public static final float RADIUS_TILE = 9f;
    /**
     * Rounding is expected to clamp the radius to half the shorter side, so 999 gives fully
     * rounded ends at any practical size.
     */
    public static final float RADIUS_PILL = 999f; // large enough to round fully

    public static final int PADDING = 14;
    public static final int GAP = 7;
    public static final int SIDEBAR_WIDTH = 118;
    public static final int HEADER_HEIGHT = 46;
    public static final int FOOTER_HEIGHT = 38;
    public static final int TILE_SIZE = 74;

    /** Color of a slot/panel highlight depending on the day/night shop. */
    public static int itemSlotColor(boolean isNight) {
        return isNight ? NIGHT_PURPLE : SLOT_BLUE;
    }

    /**
     * Rarity color of a drop item by its score: one tone per tier.
     *
     * @return 0 for scores below 3 - no rarity color.
     */
    public static int rarityColor(double score) {
        if (score >= 60) return 0xFFFF3FD0;
        if (score >= 20) return 0xFFA96BFF;
        if (score >= 8)  return 0xFF2BE7FF;
        if (score >= 3)  return 0xFF6BFF4A;
        return 0;
    }

    /**
     * Glow intensity for a rarity score, 0..1: the higher the tier,
     * the stronger the glow. Scores below 3 get none.
     */
    public static float rarityGlow(double score) {
        if (score >= 60) return 1.0f;
        if (score >= 20) return 0.75f;
        if (score >= 8) return 0.5f;
        if (score >= 3) return 0.28f;
        return 0f;
    }

    // -- ARGB helpers --------------------------------------------
    /** Multiplies the alpha channel of an ARGB value by {@code factor} (0..1). */
    public static int withAlpha(int argb, float factor) {
        // The factor is clamped to 0..1 before use, so the result cannot exceed the original
        // alpha. For example, alpha 0xF4 (244) × 0.5 gives 122 (0x7A).
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        // The unsigned shift and the mask keep the sign bit from spreading into the RGB bytes.
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Substitutes the alpha channel with an absolute value {@code alpha} (0..255). */
    public static int alpha(int argb, int alpha) {
        // Values outside 0..255 are clamped instead of wrapping, so 300 becomes 0xFF.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear interpolation of two ARGB colors, t in 0..1. */
    public static int lerp(int from, int to, float t) {
        // Each channel is interpolated on its own, which keeps the result inside the range between
        // the two inputs. For example, with t = 0.5, alpha 0x00 and 0xFF give round(127.5) = 128.
        t = Math.max(0f, Math.min(1f, t));
        int a = Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = Math.round(((from >>> 16) & 0xFF) + (((to >>> 16) & 0xFF) - ((from >>> 16) & 0xFF)) * t);
        int g = Math.round(((from >>> 8) & 0xFF) + (((to >>> 8) & 0xFF) - ((from >>> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
