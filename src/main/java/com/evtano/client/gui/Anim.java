package com.evtano.client.gui;

/**
 * Kleine Helfer fuer GUI-Animationen: Begrenzen, Easing-Kurven und ein weicher Verfolger, der einem
 * Zielwert bildratenunabhaengig folgt.
 */
public final class Anim {

    private Anim() {
    }

    /** Begrenzt {@code t} auf 0..1. */
    public static float clamp01(float t) {
        // NaN fails both comparisons and would pass through unchanged, so it is mapped to 0.
        if (!(t > 0f)) {
            return 0f;
        }
        return t < 1f ? t : 1f;
    }

    /**
     * Kubisches Ease-out: schnell am Anfang, langsam am Ende. Example: t = 0.5 gives 1 - 0.125 =
     * 0.875. Input outside 0..1 is clamped first, so the curve never overshoots.
     */
    public static float easeOutCubic(float t) {
        // At t = 0, u is 1 and the result 0; at t = 1, u is 0 and the result 1, so the curve
        // starts and ends exactly on its range.
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    /**
     * Kubisches Ease-in-out: langsam an beiden Enden, am schnellsten in der Mitte. Example: t =
     * 0.25 gives 4 * 0.015625 = 0.0625, and t = 0.5 gives exactly 0.5.
     */
    public static float easeInOutCubic(float t) {
        t = clamp01(t);
        if (t < 0.5f) {
            return 4f * t * t * t;
        }
        // Mirror image of the first half, so both halves meet at 0.5 with the same slope.
        float u = -2f * t + 2f;
        // Example: t = 0.75 gives u = 0.5 and 1 - 0.125 / 2 = 0.9375, the mirror of 0.0625 at t =
        // 0.25.
        return 1f - u * u * u / 2f;
    }

    /**
     * Ein Wert, der seinem Ziel exponentiell nachlaeuft.
     *
     * <p>Jeder Schritt legt den Anteil {@code 1 - exp(-dt / tau)} des Restwegs zurueck, deshalb
     * sieht die Bewegung bei 30 und bei 144 Bildern pro Sekunde gleich aus: nach {@code tau}
     * Sekunden sind etwa 63 % des Wegs geschafft, nach {@code 3 * tau} etwa 95 %.
     */
    public static final class Smooth {
        private final float tau;
        private float value;
        private float target;

        /**
         * @param initial Start- und Zielwert
         * @param tau     Ansprechzeit in Sekunden; 0 oder weniger springt sofort zum Ziel
         */
        public Smooth(float initial, float tau) {
            this.tau = tau;
            this.value = initial;
            this.target = initial;
        }

        /** Setzt ein neues Ziel; der Wert folgt erst mit {@link #update}. */
        public void target(float target) {
            this.target = target;
        }

        public float target() {
            return target;
        }

        /** Setzt Wert und Ziel zugleich, ohne Uebergang. */
        public void snap(float value) {
            this.value = value;
            this.target = value;
        }

        /**
         * Bewegt den Wert um {@code deltaSeconds} auf das Ziel zu und gibt ihn zurueck.
         */
        public float update(float deltaSeconds) {
            // Checked before the exponential: a negative tau would make k negative and push the
            // value away from the target.
            if (tau <= 0f) {
                value = target;
                return value;
            }
            // A zero or negative step (first frame, clock hiccup) leaves the value where it is.
            if (deltaSeconds > 0f) {
                // Example: tau 0.1 and a 60 fps frame (0.0167 s) covers 1 - e^-0.167 ≈ 15% of the gap.
                float k = 1f - (float) Math.exp(-deltaSeconds / tau);
                // With tau and step both positive, k lies between 0 and 1, so the value moves
                // toward the target without passing it.
                value += (target - value) * k;
                // Once the gap is far below a pixel or a colour step it is closed, so hover values
                // settle on exactly 0 or 1 instead of creeping forever.
                if (Math.abs(target - value) < 1.0e-4f) {
                    value = target;
                }
            }
            return value;
        }

        public float value() {
            return value;
        }
    }
}
