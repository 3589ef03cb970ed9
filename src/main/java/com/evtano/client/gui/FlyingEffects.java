package com.evtano.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * FlyingEffects (Client) — Münzen und Items fliegen auf einem leichten Bogen vom Start zum Ziel,
 * werden gegen Ende kleiner und ausgeblendet und danach entfernt.
 *
 * Ein Münz-Burst ist auf höchstens 8 Münzen gedeckelt; die Münzen starten leicht gestaffelt.
 */
public final class FlyingEffects {

    private static final float ITEM_DURATION = 0.55f;
    private static final float COIN_DURATION = 0.70f;
    private final List<Flight> flights = new ArrayList<>();
    private final Random random = new Random();

    private static final class Flight {
        /**
         * An empty stack marks a coin flight; spawnItemFlight rejects empty stacks so the two
         * kinds never mix.
         */
        final ItemStack stack; // empty => Münzsymbol
        final float fromX, fromY, toX, toY;
        /** Quadratischer Bezier-Kontrollpunkt für dezente Flugbahn. */
        final float controlX, controlY;
        final float duration;
        /** Verzögerung (s), bevor dieser Flug startet (Burst-Streuung). */
        final float delay;
        /** Bildschirm-Größe des Münzsymbols in Pixel. */
        final float size;
        float age;

        Flight(ItemStack stack, float fromX, float fromY, float toX, float toY,
               float[] control, float duration, float delay, float size) {
            this.stack = stack;
            this.fromX = fromX; this.fromY = fromY;
            this.toX = toX; this.toY = toY;
            this.controlX = control[0]; this.controlY = control[1];
            this.duration = duration;
            this.delay = delay;
            this.size = size;
        }
    }

    /** Startet einen Einzel-Item-Flug. */
    public void spawnItemFlight(ItemStack stack, float fromX, float fromY, float toX, float toY) {
        if (stack.m_41619_()) return;
        flights.add(new Flight(stack, fromX, fromY, toX, toY,
            controlPoint(fromX, fromY, toX, toY, 0.45f), ITEM_DURATION, 0f, 16f));
    }

    /**
     * Coin-Burst: {@code count} Münzen (1 bis 8), die vom Start zum Ziel fliegen, mit gestaffelten
     * Verzögerungen und kleinem Streuungsversatz am Start.
     */
    public void spawnCoinBurst(int count, float fromX, float fromY, float toX, float toY) {
        // Clamps to 1 to 8 coins, so count zero or negative still gives one coin.
        int coins = Math.max(1, Math.min(8, count));
        for (int i = 0; i < coins; i++) {
            // Stagger of 55 ms; the eighth coin starts 0.385 s after the first.
            float delay = i * 0.055f;
            float jitterX = (random.nextFloat() - 0.5f) * 18f;
            float jitterY = (random.nextFloat() - 0.5f) * 12f;
            float bendStroke = 0.35f + random.nextFloat() * 0.5f;
            flights.add(new Flight(ItemStack.f_41583_,
                fromX + jitterX, fromY + jitterY, toX, toY,
                controlPoint(fromX + jitterX, fromY + jitterY, toX, toY, bendStroke),
                COIN_DURATION, delay, 9f));
        }
    }

    /** Dezenter Kontrollpunkt (seitlicher Bogen) für eine Bezier-Flugbahn. */
    private static float[] controlPoint(float fromX, float fromY, float toX, float toY, float bend) {
        float midX = (fromX + toX) / 2f;
        float midY = (fromY + toY) / 2f;
        float dx = toX - fromX, dy = toY - fromY;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0.001f) return new float[]{midX, midY};
        float nx = -dy / length, ny = dx / length; // Normalenrichtung
        // Bend 0.45 shifts the control point 18% of the distance sideways; coin bends of 0.35 to
        // 0.85 give 14% to 34%.
        float offset = length * bend * 0.4f;
        return new float[]{midX + nx * offset, midY + ny * offset};
    }

    /** Schreitet die Flüge um dt Sekunden fort und entfernt beendete. */
    public void update(float dt) {
        Iterator<Flight> it = flights.iterator();
        while (it.hasNext()) {
            Flight flight = it.next();
            flight.age += dt;
            // The age counts the delay too, so a delayed flight lives for delay + duration before
            // it is removed.
            if (flight.age - flight.delay > flight.duration) it.remove();
        }
    }

    public void render(GuiGraphics guiGraphics) {
        for (Flight flight : flights) {
            float local = flight.age - flight.delay;
            if (local < 0f) continue; // Burst startet noch gestaffelt

            float t = Anim.clamp01(local / flight.duration);
            // Eased progress drives the position, while linear t drives fade and cutoff, so the
            // coin slows near the target while still fading out on time.
            float e = Anim.easeOutCubic(t);
            // Quadratische Bezier-Interpolation mit dezentem Bogen (Start → Kontrolle → Ziel).
            float inverse = 1f - e;
            float x = inverse * inverse * flight.fromX + 2f * inverse * e * flight.controlX + e * e * flight.toX;
            float y = inverse * inverse * flight.fromY + 2f * inverse * e * flight.controlY + e * e * flight.toY;
            // Im letzten Viertel ausblenden.
            float fade = t > 0.75f ? 1f - (t - 0.75f) / 0.25f : 1f;
            // leicht schrumpfend, beim Ausblenden zusätzlich kleiner
            float scale = (0.75f + 0.25f * (1f - e)) * (0.5f + fade * 0.5f);

            if (flight.stack.m_41619_()) {
                CoinIcon.drawCentered(guiGraphics, x, y, flight.size * scale, fade);
            } else {
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(x, y, 0f);
                guiGraphics.m_280168_().m_85841_(scale, scale, 1f);
                // An item icon is 16 px, so -8 centres it on the scaled origin.
                guiGraphics.m_280480_(flight.stack, -8, -8);
                guiGraphics.m_280168_().m_85849_();
            }
        }
    }

    public boolean isEmpty() {
        return flights.isEmpty();
    }

    public void clear() {
        flights.clear();
    }
}
