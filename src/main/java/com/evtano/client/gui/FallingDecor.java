package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * FallingDecor — fallender Geld-, Chip- und Diamantenregen als Hintergrund-Szenenschmuck,
 * dazu ein langsam durchlaufender VIP-Hintergrund.
 *
 * Die Stücke fallen langsam von oben nach unten, verteilt über die Fläche, mit leichter
 * Seitwärtsbewegung, und werden oben und unten weich ein- und ausgeblendet.
 */
public final class FallingDecor {

    private FallingDecor() {}

    private static final String[] MONEY = {
        "stack_bundle", "stack_diagonal", "stack_flat_wide", "stack_large_2rows",
        "stack_medium_horizontal_1", "stack_medium_horizontal_2", "stack_small_front",
        "stack_vertical_tall"
    };
    private static final ResourceLocation DIAMOND = EvtaNo.id("textures/gui/poker/decor/diamond.png");
    private static final ResourceLocation VIP_DRIFT = EvtaNo.id("textures/gui/poker/decor/vip_drift.png");
    /**
     * The VIP texture's pixel size; the crop and the UV scaling in vipBackdrop assume exactly
     * these dimensions.
     */
    private static final int DRIFT_W = 1672, DRIFT_H = 940;
    // Pixelgrößen der Geld-PNGs, in der Reihenfolge von MONEY
    private static final int[][] MONEY_SIZE = {
        {289,224}, {162,303}, {297,166}, {277,235},
        {285,134}, {282,132}, {279,292}, {306,265}
    };

    private static final ResourceLocation CHIP = EvtaNo.id("textures/gui/poker/turnier_chip.png");
    private static final int CHIP_W = 256, CHIP_H = 256;
    private static final int DIAMOND_W = 839, DIAMOND_H = 693;
    private static final int PIECES = 5;
    /** Sekunden, in denen ein Stück einmal von ganz oben nach ganz unten fällt (langsames Dahintreiben). */
    private static final float FALL_SECONDS = 22.0f;
    private static final float SWAY = 0.16f;
    /** Wie breit die Stücke relativ zur Flächenbreite. */
    private static final float PIECE_SIZE = 0.055f;

    public enum Art { GELD, DIAMANT, CHIP }

    /** Zwischenspeicher, ob eine Textur in den Ressourcen vorhanden ist. */
    private static final Map<ResourceLocation, Boolean> DA = new HashMap<>();
    /** Drehgeschwindigkeit der Chips. */
    private static final float CHIP_DREHUNG = 0.75f;
    /** Kleinste sichtbare Breite eines sich drehenden Chips. */
    private static final float KANTE = 0.14f;
    /** Verkleinerung der Geldpäckchen gegenüber der Grundgröße. */
    private static final float KLEINSTER = 0.686f;
    private static final int CHIP_PIECES = 7;
    private static final int GELD_HINTER_TISCH = 6;
    private static final int DIAMANT_HINTER_TISCH = 5;

    public static void vergiss() {
        DA.clear();
    }

    /**
     * Caches the answer per texture, including "missing", so the resource manager is only asked
     * once until vergiss() clears the cache.
     */
    private static boolean ready(ResourceLocation texture) {
        Boolean bekannt = DA.get(texture);
        if (bekannt != null) return bekannt;
        boolean da = Minecraft.m_91087_().m_91098_()
            .m_213713_(texture).isPresent();
        DA.put(texture, da);
        return da;
    }

    /**
     * VIP-Hintergrund: ein zentrierter Ausschnitt der VIP-Textur im Seitenverhältnis der Fläche,
     * der langsam vertikal durch die Textur wandert.
     */
    public static void vipBackdrop(GuiGraphics graphics, float x, float y, float w, float h,
                                   float time, float alpha) {
        // Skips zero-sized areas and near-invisible alpha so no blend state is changed for
        // nothing.
        if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
        if (!ready(VIP_DRIFT)) return;
        // Zentrierter Ausschnitt im Seitenverhältnis der Fläche aus der 1672x940-Textur (kein Quetschen).
        float want = w / Math.max(1f, h);
        // Takes the largest crop with the area's aspect ratio. Example: a 400x100 area (want 4)
        // gives srcW = min(1672, 3760) = 1672 and srcH = min(940, 418) = 418.
        float srcW = Math.min(DRIFT_W, DRIFT_H * want);
        float srcH = Math.min(DRIFT_H, DRIFT_W / Math.max(0.001f, want));
        float u = (DRIFT_W - srcW) / 2f;
        // sehr langsames Dahintreiben (alle ~88s ein voller Durchlauf)
        float travel = (time / 88.0f) % 1.0f;
        // Only the leftover texture height is travelled. With srcH 418 the crop moves through 522
        // pixels; when the crop already fills the whole height it stays put.
        float v = travel * (DRIFT_H - srcH);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Deckkraft über die Shaderfarbe
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        UiRender.clipped(graphics, x, y, w, h, () -> {
            graphics.m_280411_(VIP_DRIFT, Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                u, v, Math.max(1, Math.round(srcW)), Math.max(1, Math.round(srcH)),
                DRIFT_W, DRIFT_H);
            // Flushes the batched draw inside the clip, before the shader colour is reset.
            graphics.m_280262_();
        });
        // Resets the shader colour because it is global state and would otherwise tint later GUI
        // drawing.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** alpha: 0..1 — für den Hintergrund typischerweise gering. */
    public static void money(GuiGraphics graphics, float x, float y, float w, float h,
                             float time, float alpha, long seed) {
        fall(graphics, x, y, w, h, time, alpha, seed, Art.GELD, PIECES,
            FALL_SECONDS, PIECE_SIZE);
    }

    /** Chip-Regen (Turnier-Chips) als Szenenschmuck, gleiche Fall-Mechanik. */
    public static void chips(GuiGraphics graphics, float x, float y, float w, float h,
                             float time, float alpha, long seed) {
        fall(graphics, x, y, w, h, time, alpha, seed, Art.CHIP, CHIP_PIECES, FALL_SECONDS, PIECE_SIZE * 0.75f);
    }

    /** Chip-Regen hinter dem Pokertisch: mehr, kleinere und langsamere Chips. */
    public static void chipsBehindTable(GuiGraphics graphics, float x, float y, float w, float h,
                                        float time, float alpha, long seed) {
        fall(graphics, x, y, w, h, time, alpha, seed, Art.CHIP, 12, FALL_SECONDS * 1.6f, PIECE_SIZE * 0.6f);
    }

    /** Diamant-Regen als Szenenschmuck, gleiche Fall-Mechanik wie money()/chips(). */
    public static void diamonds(GuiGraphics graphics, float x, float y, float w, float h,
                                float time, float alpha, long seed) {
        fall(graphics, x, y, w, h, time, alpha, seed, Art.DIAMANT, PIECES,
            FALL_SECONDS, PIECE_SIZE * 0.66f);
    }

    /**
     * Geld- oder Diamantregen hinter dem Pokertisch: langsamer und kleiner als der normale Regen.
     */
    public static void behindTable(GuiGraphics graphics, float x, float y, float w, float h,
                                   float time, float alpha, long seed, boolean isMoney) {
        fall(graphics, x, y, w, h, time, alpha, seed,
            isMoney ? Art.GELD : Art.DIAMANT,
            isMoney ? GELD_HINTER_TISCH : DIAMANT_HINTER_TISCH, FALL_SECONDS * 1.6f, PIECE_SIZE * 0.8f);
    }

    /**
     * Seitliche Verschiebung als Anteil der Flächenbreite zur Zeit {@code time}.
     */
    static float swayAt(float time, float swayHz, float phase) {
        return (float) Math.sin(time * swayHz * Math.PI * 2.0 + phase * 6.283) * SWAY;
    }

    /** Tempo des Schunkelns je Objekt (0.06 … 0.11 Hz). */
    static float swayHzFor(float rnd) {
        return 0.06f + rnd * 0.05f;
    }

    /**
     * Fall-Engine: jedes Stück fällt in {@code fallSeconds} einmal von oben nach unten und
     * beginnt dann von vorn. Lage, Phase und Schwanken kommen aus einem je Stück festen Seed.
     */
    private static void fall(GuiGraphics graphics, float x, float y, float w, float h,
                             float time, float alpha, long seed, Art art, int pieces,
                             float fallSeconds, float sizeShare) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
        final boolean isMoney = (art == Art.GELD);
        // Art-spezifische Textur für Diamanten und Chips; Geld wählt je Stück eine eigene
        final ResourceLocation stein = art == Art.DIAMANT ? DIAMOND : CHIP;
        if (art == Art.DIAMANT && !ready(DIAMOND)) return;
        if (art == Art.CHIP && !ready(CHIP)) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (int i = 0; i < pieces; i++) {
            // Seeding per piece from seed and index keeps every piece's texture, lane, phase and
            // sway the same from frame to frame, so pieces move smoothly instead of jumping.
            Random rng = new Random(seed * 31L + i);
            // nextInt(1) is always 0, but the call still advances the generator, so chips and
            // diamonds draw the following random values in the same order as money.
            int which = rng.nextInt(isMoney ? MONEY.length : 1);
            final ResourceLocation texture = isMoney
                ? EvtaNo.id("textures/gui/poker/decor/" + MONEY[which] + ".png") : stein;
            // A missing money variant only drops that piece; a missing diamond or chip texture
            // returned earlier and drops the whole effect.
            if (isMoney && !ready(texture)) continue; // diese Variante fehlt
            final int srcW = isMoney ? MONEY_SIZE[which][0]
                           : art == Art.DIAMANT ? DIAMOND_W : CHIP_W;
            final int srcH = isMoney ? MONEY_SIZE[which][1]
                           : art == Art.DIAMANT ? DIAMOND_H : CHIP_H;

            float phase = rng.nextFloat();
            // Phase staggers the pieces so they do not all fall in step. Time must be
            // non-negative, because Java's % keeps the sign and a negative t would place pieces
            // above the area.
            float t = ((time / fallSeconds) + phase) % 1.0f; // 0 oben → 1 unten, durchlaufend

            // Größe seitenverhältnisbewusst aus dem Anteil der Flächenbreite.
            float streuung = isMoney ? 1f : 0.85f + rng.nextFloat() * 0.3f;
            float size = w * sizeShare * streuung;
            float dw, dh;
            if (isMoney) {
                // Auf das geometrische Mittel der Seiten normiert, damit alle Päckchen
                // ungefähr gleich viel Fläche einnehmen.
                float geometrisch = (float) Math.sqrt((double) srcW * srcH);
                dw = size * KLEINSTER * srcW / geometrisch;
                dh = size * KLEINSTER * srcH / geometrisch;
            } else {
                float laenger = Math.max(srcW, srcH);
                dw = size * srcW / laenger;
                dh = size * srcH / laenger;
            }

            // Spur gleichmäßig über die Breite gestreut, dazu das seitliche Schwanken.
            float lane = 0.08f + rng.nextFloat() * 0.84f;
            float sw = swayAt(time, swayHzFor(rng.nextFloat()), phase);
            float px = x + (lane + sw) * w - dw / 2f;
            // The path runs from one piece height above the area to fully below it, so pieces
            // enter and leave off the edge.
            float py = y - dh + t * (h + dh * 2f);

            // Oben weich einblenden, unten weich ausblenden.
            float deckung = Math.min(1f, Math.min(t, 1f - t) * 6f);
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha * deckung * 0.75f);
            // Auf ganzen Pixeln zeichnen, den Bruchteil über die Matrix verschieben.
            int ix = (int) Math.floor(px), iy = (int) Math.floor(py);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(px - ix, py - iy, 0f);
            // Der Chip dreht sich um die senkrechte Achse: nur die Breite wird skaliert.
            if (art == Art.CHIP) {
                float tempo = CHIP_DREHUNG * (0.7f + phase * 0.6f);
                float kosinus = (float) Math.cos(time * tempo + phase * 6.2832f);
                // Nie ganz auf null schrumpfen.
                float schmal = Math.max(KANTE, Math.abs(kosinus));
                // Skalierung um die Chipmitte.
                float cx = ix + dw / 2f;
                // Scaling x by schmal around cx requires the offset cx*(1-schmal) first; without
                // it the chip would shrink toward x = 0.
                graphics.m_280168_().m_252880_(cx * (1f - schmal), 0f, 0f);
                graphics.m_280168_().m_85841_(schmal, 1f, 1f);
            }
            graphics.m_280411_(texture, ix, iy, Math.max(1, Math.round(dw)), Math.max(1, Math.round(dh)),
                0f, 0f, srcW, srcH, srcW, srcH);
            // Flushes each piece while its own shader colour is still set.
            graphics.m_280262_();
            // The pop must match the push above for every piece, or the pose stack grows each
            // frame.
            graphics.m_280168_().m_85849_();
        }
        // A final flush after the loop sends anything still batched before the shader colour is
        // reset.
        graphics.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
