/*
 * Holds the casino screen's colour palette, reel sizes and spin timing, and the maths that turns
 * elapsed spin time into reel position. The static initializer integrates velocity once into the
 * TRAVEL table. travel then reads distance from that table by linear interpolation, so any change
 * to the velocity profile changes the table at class load. rarityOf and percentOf map between this
 * file's Rarity ladder and PrismaManager's tiers. ease is a separate cubic-Bezier easing curve,
 * solved numerically on each call.
 */
package com.evtano.client.gui;

import com.evtano.economy.PrismaManager;

/**
 * VegasCraft case-opening palette, reel geometry and spin-motion curves.
 */
public final class CasinoTheme {

    private CasinoTheme() {
    }

    // --- Surfaces -----------------------------------------------------------

    public static final int BLACK = 0xFF050302;
    public static final int MAHOGANY = 0xFF170D08;
    public static final int MAHOGANY2 = 0xFF241408;
    public static final int BRASS = 0xFFB98A3F;
    public static final int BRASS_BRIGHT = 0xFFF0CD82;
    public static final int BRASS_DARK = 0xFF6E4C1E;
    public static final int AMBER = 0xFFFFB457;
    public static final int IVORY = 0xFFE9DCC0;
    public static final int VELVET = 0xFF3D0A10;
    public static final int VELVET_DEEP = 0xFF220509;
    public static final int EMBER_RED = 0xFFC9432A;
    public static final int FELT = 0xFF0C2B21;
    public static final int TURF = 0xFF20402A;
    public static final int TURF2 = 0xFF1A3624;
    public static final int TURF_DARK = 0xFF12241A;

    // --- Accents ------------------------------------------------------------

    public static final int NEON_PURPLE = 0xFFB14BFF;
    public static final int NEON_PURPLE_BRIGHT = 0xFFD9A0FF;
    public static final int NEON_PURPLE_DEEP = 0xFF6A18B8;
    public static final int MYSTIC = 0xFF5B2A8A;
    public static final int MYSTIC_BRIGHT = 0xFF9B5CF0;

    // --- Fixed dark surfaces ------------------------------------------------

    public static final int SANCTUM_TOP = 0xFF150A1E;
    public static final int SANCTUM_BOTTOM = 0xFF08050C;
    public static final int CASE_TOP = 0xFF1B0E2B;
    public static final int CASE_BOTTOM = 0xFF0C0616;
    public static final int VIEWPORT_TOP = 0xFF0A0410;
    public static final int VIEWPORT_MID = 0xFF16092A;
    public static final int CARD_TOP = 0xFF1D1128;
    public static final int CARD_BOTTOM = 0xFF0D0716;

    // --- Reel geometry ------------------------------------------------------

    public static final float CARD = 124f;
    public static final float CARD_GAP = 10f;
    /**
     * One card plus its gap, so 134 px from one card's left edge to the next.
     */
    public static final float CARD_PITCH = CARD + CARD_GAP;
    public static final float VIEWPORT_H = 158f;
    public static final float VIEWPORT_W = 820f;
    public static final float FADE_W = 110f;
    public static final float MARKER_W = 2f;
    public static final float MARKER_GLOW_W = 104f;
    public static final float GEM = 16f;
    public static final float RIVET = 7f;
    public static final float RARITY_BAR_H = 4f;
    public static final float GEMCORNER = 4f;

    // --- Spin timing --------------------------------------------------------

    public static final int STRIP_LENGTH = 62;
    public static final int TARGET_INDEX_BASE = 48;
    public static final int TARGET_INDEX_SPREAD = 4;
    public static final int IDLE_LENGTH = 14;
    public static final float JITTER_PX = 35f;
    public static final float GEM_PULSE = 1.8f;
    public static final float WINNER_PULSE = 0.85f;
    public static final float BUTTON_PULSE = 2.6f;
    /** Velocity profile phases: accelerate until ACCEL_END, cruise until CRUISE_END, then decelerate. */
    public static final float ACCEL_END = 0.09f;
    public static final float CRUISE_END = 0.63f;
    /** Amplitude of the tail wobble (0 disables it). */
    private static final float WOBBLE_CARDS = 0.0f;
    private static final float WOBBLE_FROM = 0.9f;
    /**
     * TRAVEL has PROFILE_STEPS + 1 entries so that travel can read index + 1 even at index 511.
     */
    private static final int PROFILE_STEPS = 512;
    private static final float[] TRAVEL = new float[PROFILE_STEPS + 1];

    /** Rarity ladder with its accent colour and lookup key. */
    public enum Rarity {
        COMMON(0xFFE7E7EE, "common"),
        UNCOMMON(0xFFFFE066, "uncommon"),
        RARE(0xFF63E6E8, "rare"),
        EPIC(0xFFEF7CF0, "epic"),
        LEGENDARY(0xFFFFB347, "legendary"),
        MYTHIC(0xFFFF6B6B, "mythic");

        public final int color;
        public final String key;

        Rarity(int color, String key) {
            this.color = color;
            this.key = key;
        }
    }

    /** Rarity of a drop, derived from the case tier (night pool = mythic) and value. */
    public static Rarity rarityOf(PrismaManager.Tier tier, long value) {
        // A night-pool case is always mythic, whatever the value; every other tier is ignored and
        // the rarity comes from the value alone.
        if (tier == PrismaManager.Tier.NIGHT_POOL) return Rarity.MYTHIC;
        return switch (PrismaManager.tierForValue(value)) {
            case LEGENDARY -> Rarity.LEGENDARY;
            case EPIC -> Rarity.EPIC;
            case RARE -> Rarity.RARE;
            case UNCOMMON -> Rarity.UNCOMMON;
            // Covers COMMON and any other tier tierForValue might return, such as NIGHT_POOL, so
            // an unmatched tier falls to the lowest rarity.
            default -> Rarity.COMMON;
        };
    }

    /** The matching tier's percent chance for a rarity. */
    public static int percentOf(Rarity rarity) {
        // The switch lists all six rarities with no default, so adding a Rarity constant without a
        // case here stops the build.
        return switch (rarity) {
            case MYTHIC -> PrismaManager.Tier.NIGHT_POOL.percent;
            case LEGENDARY -> PrismaManager.Tier.LEGENDARY.percent;
            case EPIC -> PrismaManager.Tier.EPIC.percent;
            case RARE -> PrismaManager.Tier.RARE.percent;
            case UNCOMMON -> PrismaManager.Tier.UNCOMMON.percent;
            case COMMON -> PrismaManager.Tier.COMMON.percent;
        };
    }

    static {
        float sum = 0f;
        TRAVEL[0] = 0f;
        for (int step = 1; step <= PROFILE_STEPS; step++) {
            // t is the end of segment step; the velocity is sampled at its start, t minus one
            // step, making this a left-rectangle sum in which TRAVEL[1] is velocity(0), which is
            // 0.
            float t = step / (float) PROFILE_STEPS;
            sum += velocity(t - 1f / PROFILE_STEPS);
            TRAVEL[step] = sum; // rectangle rule over each segment
        }
        // The total is positive because the cruise phase alone adds 1 per step. Dividing by it
        // scales the table so TRAVEL[512] is exactly 1 and every entry lies in [0, 1].
        float total = TRAVEL[PROFILE_STEPS];
        for (int step = 0; step <= PROFILE_STEPS; step++) TRAVEL[step] /= total;
    }

    /**
     * Normalised spin velocity: smoothstep acceleration, flat cruise, then a
     * cubic/cosine coast to rest. Always in [0, 1].
     */
    public static float velocity(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 0f;
        if (t < ACCEL_END) {
            // Smoothstep on the acceleration phase; for example, t 0.045 gives k 0.5 and velocity
            // 0.5.
            float k = t / ACCEL_END;
            return k * k * (3f - 2f * k);
        }
        if (t < CRUISE_END) return 1f;
        // At t equal to CRUISE_END, k is 0, so coast and smooth are both 1 and the result is 0.65
        // + 0.35 = 1, matching the cruise with no jump. At t near 1, inv reaches 0 and so does the
        // velocity.
        float k = (t - CRUISE_END) / (1f - CRUISE_END);
        float inv = 1f - k;
        float coast = inv * inv * inv;
        float smooth = 0.5f + 0.5f * (float) Math.cos(k * Math.PI);
        return coast * 0.65f + smooth * 0.35f * inv;
    }

    /** Normalised distance travelled at time {@code t}, including the tail wobble. */
    public static float travel(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        // For example, t 0.5 gives scaled 256, index 256 and frac 0, so base is TRAVEL[256].
        // Because t < 1 here, index is at most 511.
        float scaled = t * PROFILE_STEPS;
        int index = (int) scaled;
        float frac = scaled - index;
        float base = TRAVEL[index] + (TRAVEL[index + 1] - TRAVEL[index]) * frac;
        if (t > WOBBLE_FROM) {
            float k = (t - WOBBLE_FROM) / (1f - WOBBLE_FROM);
            // While WOBBLE_CARDS is 0 this block adds nothing. Otherwise the sine runs one full
            // period over the tail and decays quadratically to 0 at t 1.
            float decay = (1f - k) * (1f - k); // 0 by t=1
            base += WOBBLE_CARDS * (float) Math.sin(k * Math.PI * 2.0) * decay;
        }
        return base;
    }

    /**
     * CSS {@code cubic-bezier(x1,y1,x2,y2)} computed from the control points
     * (.1,.68,.12,1). X(u) is monotonic on [0,1], so bisection is exact enough
     * and needs no per-curve tables.
     */
    public static float ease(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        float x1 = 0.1f, x2 = 0.12f, y1 = 0.68f, y2 = 1f;
        // The search starts at u = t, so the first pass tests x(t) before halving [lo, hi]. Twenty
        // passes shrink the interval to about 2^-20 before y is evaluated at the final u.
        float u = t, lo = 0f, hi = 1f;
        for (int i = 0; i < 20; i++) {
            float x = bezier(u, x1, x2);
            if (x < t) lo = u; else hi = u;
            u = (lo + hi) * 0.5f;
        }
        return bezier(u, y1, y2);
    }

    /**
     * Gives one coordinate of a cubic Bezier whose end points are fixed at 0 and 1, so only the
     * two inner control values are passed in.
     */
    private static float bezier(float u, float p1, float p2) {
        float inv = 1f - u;
        return 3f * inv * inv * u * p1 + 3f * inv * u * u * p2 + u * u * u;
    }
}
