package com.evtano.poker;

/**
 * Each named opponent gets a stable style derived from its name: some are
 * tight-aggressive, some loose-passive, some bluff often, some barely ever.
 * Same name -> same persona every hand and every session, so the bots have
 * recognizable tendencies to read - without storing anything.
 */
public record Persona(double tightness,
                      double aggression,
                      double bluffiness,
                      double stubbornness) {

    /** Stable persona from a hash of the name. */
    public static Persona of(final String name) {
        // The hash is deterministic and involves no random seed, so the same name always yields
        // the same persona. A null name gives the starting value unchanged.
        long h = -7046029254386353131L;
        for (int i = 0; i < (name == null ? 0 : name.length()); i++) {
            h ^= name.charAt(i);
            h *= 0x100000001b3L;
            // The shift mixes the high bits back in, so the fields read from different bit
            // positions do not all depend on the last character alone.
            h ^= h >>> 27;
        }
        return new Persona(
            0.80 + spread(h, 11) * 0.45,    // tightness  0.80..1.25
            0.75 + spread(h, 23) * 0.55,    // aggression 0.75..1.30
            0.55 + spread(h, 37) * 0.95,    // bluffiness 0.55..1.50
            0.80 + spread(h, 51) * 0.45);   // stubbornness 0.80..1.25
    }

    private static double spread(final long h, final int shift) {
        // 10 bits of the hash, scaled to 0..1
        return ((h >>> shift) & 1023) / 1023.0;
    }

    /** Neutral persona. */
    public static final Persona AVERAGE = new Persona(1.0, 1.0, 1.0, 1.0);
}
