package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evtano.EvtaNo;
import com.evtano.economy.PokerManager;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The poker panel's backing picture, one per stakes level, plus the door
 * game's backdrop.
 *
 * Nothing is drawn when the base backdrop texture is missing.
 */
public final class PokerBackdrop {

    private static final ResourceLocation GREEN = EvtaNo.id("textures/gui/poker_backdrop.png");
    private static final ResourceLocation RED = EvtaNo.id("textures/gui/poker/red_backdrop.png");
    private static final ResourceLocation TURNIER = EvtaNo.id("textures/gui/poker/turnier_backdrop.png");
    private static final int TURNIER_W = 1448;
    private static final int TURNIER_H = 1086;
    public static final int SRC_W = 1200;
    public static final int SRC_H = 750;
    private static final int RED_W = 1448;
    private static final int RED_H = 1086;

    private static final ResourceLocation DOOR = EvtaNo.id("textures/gui/doorgame/backdrop.png");
    private static final int DOOR_W = 1448;
    private static final int DOOR_H = 1086;

    /** Opacity of the additive casino animation over the tournament backdrop. */
    private static final float TURNIER_GIF_ALPHA = 0.45f;

    /**
     * Null until the first check, then caches whether the base green backdrop exists.
     */
    private static Boolean ready;

    private PokerBackdrop() {
    }

    /**
     * Only the green texture is checked; when it is missing, every backdrop is skipped, the red,
     * tournament and door ones included.
     */
    private static boolean ready() {
        if (ready != null) {
            return ready;
        }
        ready = Minecraft.m_91087_().m_91098_()
                .m_213713_(GREEN).isPresent();
        if (!ready) {
            EvtaNo.LOGGER.error(
                    "VegasCraft: the poker backdrop is missing ({}); the panel will be drawn on its plain felt instead.",
                    GREEN);
        }
        return ready;
    }

    /** As {@link #render(GuiGraphics, float, float, float, float, float, PokerManager.Stakes)}, at low stakes. */
    public static void render(GuiGraphics g, float x, float y, float w, float h, float alpha) {
        render(g, x, y, w, h, alpha, PokerManager.Stakes.LOW);
    }

    /**
     * The door game's backdrop.
     */
    public static void renderDoorGame(GuiGraphics g, float x, float y, float w, float h, float alpha) {
        zeichne(g, x, y, w, h, alpha, DOOR, DOOR_W, DOOR_H, false);
    }

    /**
     * Draw the backdrop cropped to the BOX's shape -- {@code background-size:
     * cover}. {@code alpha} fades the layer. {@code stakes} picks the picture:
     * high stakes the red one, tournament its own with the casino animation
     * added on top.
     */
    public static void render(GuiGraphics g, float x, float y, float w, float h,
                              float alpha, PokerManager.Stakes stakes) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f || !ready()) {
            return;
        }
        boolean high = stakes == PokerManager.Stakes.HIGH;
        boolean turnier = stakes == PokerManager.Stakes.TOURNAMENT;
        ResourceLocation texture = turnier
                ? TURNIER : high ? RED : GREEN;
        int srcW = turnier ? TURNIER_W : high ? RED_W : SRC_W;
        int srcH = turnier ? TURNIER_H : high ? RED_H : SRC_H;
        zeichne(g, x, y, w, h, alpha, texture, srcW, srcH, turnier);
    }

    private static void zeichne(GuiGraphics g, float x, float y, float w, float h, float alpha,
                                ResourceLocation texture, int srcW, int srcH, boolean turnier) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f || !ready()) {
            return;
        }
        int dw = Math.round(w);
        int dh = Math.round(h);
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // Center-crop the source to the destination's aspect ratio.
        float k = Math.min((float) srcW / dw, (float) srcH / dh);
        // Clamped so float rounding never samples past the texture's edge.
        int useW = Math.min(srcW, Math.round(dw * k));
        int useH = Math.min(srcH, Math.round(dh * k));
        float u = (srcW - useW) / 2f;
        float v = (srcH - useH) / 2f;

        // Blit at integer size, then scale it onto the exact float box.
        UiRender.scissor(g, x, y, w, h);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0f);
        // Stretches the integer-sized blit onto the fractional box, so edges do not jitter as the
        // box animates.
        pose.m_85841_(w / dw, h / dh, 1f);
        g.m_280411_(texture, 0, 0, dw, dh, u, v, useW, useH, srcW, srcH);
        g.m_280262_();
        pose.m_85849_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        if (turnier) {
            // Additive casino animation over the tournament backdrop.
            GifLoop.CASINO.renderAdditive(g, x, y, w, h,
                    Util.m_137550_() / 1000f,
                    TURNIER_GIF_ALPHA * alpha);
        }
        g.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Ends the scissor opened above; it must stay paired with that call.
        g.m_280618_();
    }
}
