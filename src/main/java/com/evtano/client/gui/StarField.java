package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Animierter Sternenhimmel fuer den VegasCraft High-Stakes-Tisch: Bilder aus einem Sprite-Blatt,
 * als Kacheln waagerecht treibend.
 */
public final class StarField {

    private static final ResourceLocation TEXTURE =
            EvtaNo.id("textures/gui/poker/stars.png");

    /** Bilder im Blatt und Spalten je Zeile. */
    private static final int FRAMES = 24;
    private static final int COLS = 6;

    /** Ein Bild des Felds, in Pixeln. */
    private static final int FRAME_W = 250;
    private static final int FRAME_H = 140;

    /** Groesse des ganzen Blatts. */
    private static final int SHEET_W = COLS * FRAME_W;
    /**
     * The sheet is 6 columns by 4 rows, 1500 x 560 pixels; FRAMES must be a multiple of COLS.
     */
    private static final int SHEET_H = (FRAMES / COLS) * FRAME_H;

    /** Wie lang der Himmel durchlaeuft, bis alles von vorn beginnt. */
    private static final float LOOP_SECONDS = 3.2f;

    /** Aufhellung der Sterne ueber die Shaderfarbe. */
    private static final float HELLER = 1.5f;

    /** Treibgeschwindigkeit in Kachelbreiten je Sekunde. */
    private static final float DRIFT = 0.06f;

    /** Einmal pruefen; {@code null} heisst: noch nicht gefragt. */
    private static Boolean ready;

    private StarField() {
    }

    private static boolean ready() {
        if (ready != null) {
            return ready;
        }
        // Checked once and cached; a missing texture stays off until the class is loaded again.
        ready = Minecraft.m_91087_().m_91098_().m_213713_(TEXTURE).isPresent();
        if (!ready) {
            EvtaNo.LOGGER.warn("VegasCraft: {} is missing - the high stakes table will be drawn "
                    + "without its stars.", TEXTURE);
        }
        return ready;
    }

    /**
     * Zeichnet den Sternenhimmel in den Bereich.
     *
     * @param zeit    sekundenweise Uhrzeit; sie waehlt das Bild und treibt den Himmel
     * @param alpha   Deckkraft von 0 bis 1
     */
    public static void render(GuiGraphics graphics, float x, float y, float w, float h,
                              float zeit, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        if (!ready()) {
            return;
        }

        // 24 frames in 3.2 seconds is 7.5 frames per second. floor with floorMod-like correction
        // keeps negative times in range.
        int frame = (int) Math.floor(zeit / LOOP_SECONDS * FRAMES) % FRAMES;
        if (frame < 0) {
            frame += FRAMES;
        }
        int col = frame % COLS;
        int row = frame / COLS;

        // Kacheln in voller Hoehe, Breite nach dem Seitenverhaeltnis eines Bilds.
        float tileH = h;
        float tileW = tileH * FRAME_W / (float) FRAME_H;
        // Langsames Treiben nach links, eine Kachelbreite je Umlauf.
        float shift = -((zeit * DRIFT) % 1f) * tileW;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Values above 1 in the shader colour brighten the texture; the colour is reset at the end
        // so later drawing is not affected.
        RenderSystem.setShaderColor(HELLER, HELLER, HELLER, alpha);

        UiRender.clipped(graphics, x, y, w, h, () -> {
            // Kacheln von links bis ueber den rechten Rand legen.
            for (float tx = x + shift; tx < x + w; tx += tileW) {
                int x0 = Math.round(tx);
                // Each width is taken from rounded edges, so neighbouring tiles meet without gaps
                // or overlaps.
                int tw = Math.round(tx + tileW) - x0;
                graphics.m_280411_(TEXTURE,
                        x0, Math.round(y), tw, Math.round(h),
                        col * FRAME_W, row * FRAME_H,
                        FRAME_W, FRAME_H,
                        SHEET_W, SHEET_H);
            }
            graphics.m_280262_();
        });

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
