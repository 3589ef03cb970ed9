package com.evtano.client.gui;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Funken, die in einem Feld auftauchen, kurz stehen, leicht treiben und wieder verblassen.
 *
 * <p>Ort, Tempo und Groesse jedes Funkens folgen aus der Saat, so zeigt dasselbe Feld jedes Bild
 * dieselben Funken; nur die Zeit bewegt sie.
 */
public final class SparkleField {

    /** Funken im Feld bei voller Staerke. */
    private static final int MAX_PER_TILE = 5;

    /** Lebensdauer eines Funkens in Sekunden beim Grundtempo. */
    private static final float CYCLE = 1.9f;

    private SparkleField() {
    }

    /**
     * Streut die Funken in das Feld.
     *
     * @param seed      die Saat der Funken, etwa aus {@link #seedFor}
     * @param color     die Farbe der Funken
     * @param intensity wie dicht und hell die Funken sind (0..1)
     * @param time      sekundenweise Uhrzeit
     * @param alpha     Deckkraft von 0 bis 1
     */
    public static void render(GuiGraphics graphics, float x, float y, float w, float h, int seed, int color,
                              float intensity, float time, float alpha) {
        if (intensity <= 0.01f || alpha <= 0.01f) {
            return;
        }
        // At least one spark is drawn for any intensity above 0.01. Example: intensity 0.5 gives
        // round(2.5) = 3.
        int count = Math.max(1, Math.round(MAX_PER_TILE * intensity));
        // Multiplying by a long constant spreads nearby seeds apart. Seed 0, which a null key also
        // gives, still yields a fixed spark pattern.
        Random random = new Random(seed * 2654435769L);
        for (int i = 0; i < count; i++) {
            // The 3-pixel inset keeps sparks off the edge; on areas narrower than 6 pixels the
            // range shrinks to 1.
            float homeX = x + 3f + random.nextFloat() * Math.max(1f, w - 6f);
            float homeY = y + 3f + random.nextFloat() * Math.max(1f, h - 6f);
            float phase = random.nextFloat();
            float speed = 0.75f + random.nextFloat() * 0.6f;
            float maxSize = 1.6f + random.nextFloat() * 2.1f;
            float drift = (random.nextFloat() - 0.5f) * 4f;

            // Ein Leben: schnell aufleuchten, kurz stehen, langsam verblassen.
            float life = (time * speed / CYCLE + phase) % 1f;
            float envelope;
            // The life splits into 18% fading in, 27% holding, then 55% fading out.
            if (life < 0.18f) {
                envelope = Anim.easeOutCubic(life / 0.18f);
            } else if (life < 0.45f) {
                envelope = 1f;
            } else {
                envelope = 1f - Anim.easeInOutCubic((life - 0.45f) / 0.55f);
            }
            if (envelope <= 0.02f) {
                continue;
            }
            float size = maxSize * envelope * (0.6f + intensity * 0.4f);
            float rise = life * drift;
            // The sign of the drift picks the turning direction, so sparks drifting up and down
            // spin opposite ways.
            float rotation = (time * 0.6f + phase * 6.28f) * (drift > 0f ? 1f : -1f);
            UiRender.sparkle(graphics, homeX, homeY + rise, size, rotation,
                    Theme.withAlpha(color, envelope * intensity * alpha));
        }
    }

    /** Eine Saat aus einem Schluessel; {@code null} ergibt 0. */
    public static int seedFor(Object key) {
        return key == null ? 0 : key.hashCode();
    }
}
