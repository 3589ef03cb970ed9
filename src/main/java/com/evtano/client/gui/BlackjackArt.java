package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Sprite textures for the blackjack screen, together with their source pixel
 * sizes. Every draw call checks {@link #ready} first, so a missing asset is
 * skipped instead of drawn.
 */
public final class BlackjackArt {

    private BlackjackArt() {}

    private static ResourceLocation id(String name) {
        return EvtaNo.id("textures/gui/blackjack/" + name + ".png");
    }

    public static final ResourceLocation WIN_PLATE = id("win_plate");
    public static final ResourceLocation BTN_HIT = id("btn_hit");
    public static final int HIT_W = 552;
    public static final int HIT_H = 176;
    public static final ResourceLocation BTN_STAND = id("btn_stand");
    public static final int STAND_W = 541;
    public static final int STAND_H = 176;
    public static final ResourceLocation BTN_DOUBLE = id("btn_double");
    public static final int DOUBLE_W = 552;
    public static final int DOUBLE_H = 176;
    public static final ResourceLocation BTN_SPLIT = id("btn_split");
    public static final int SPLIT_W = 547;
    public static final int SPLIT_H = 176;
    public static final ResourceLocation BTN_INSURANCE = id("btn_insurance");
    public static final int INS_W = 555;
    public static final int INS_H = 176;
    public static final ResourceLocation[] ACTION_TEX = {BTN_HIT, BTN_STAND, BTN_DOUBLE, BTN_SPLIT};
    public static final int[] ACTION_W = {HIT_W, STAND_W, DOUBLE_W, SPLIT_W};
    public static final int[] ACTION_H = {HIT_H, STAND_H, DOUBLE_H, SPLIT_H};

    public static final ResourceLocation FRAME = id("frame");
    public static final int FRAME_W = 768;
    public static final int FRAME_H = 512;
    /**
     * Normierter Innenrand des Frame-Sprites je Achse (Anteil der
     * Sprite-Breite bzw. -Höhe).
     */
    private static final float KANTE_X = 0.03678f;
    private static final float KANTE_Y = 0.06201f;

    /**
     * Zeichnet den Frame so um das gegebene Panel-Rechteck, dass dessen
     * Innenkante auf dem Rechteck liegt.
     */
    public static void frameAround(GuiGraphics graphics, float x, float y, float w, float h, float alpha) {
        // Skips degenerate panels, invisible alpha and a missing frame texture; nothing is drawn
        // in those cases.
        if (w <= 0 || h <= 0 || alpha <= 0.01f || !ready(FRAME)) {
            return;
        }
        // Sprite-Größe aus der Innenfläche und dem normierten Rand.
        float sheetW = w / (1f - KANTE_X * 2f);
        float sheetH = h / (1f - KANTE_Y * 2f);
        // Rounding both corners and deriving width as rx - lx keeps opposite edges on whole pixels
        // without the size drifting by a rounding step.
        int lx = Math.round(x - sheetW * KANTE_X);
        int ly = Math.round(y - sheetH * KANTE_Y);
        int rx = Math.round(x + w + sheetW * KANTE_X);
        int ry = Math.round(y + h + sheetH * KANTE_Y);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.m_280411_(FRAME, lx, ly, rx - lx, ry - ly, 0f, 0f, FRAME_W, FRAME_H, FRAME_W, FRAME_H);
        graphics.m_280262_();
        // Shader colour is global state; resetting it stops the alpha leaking into later draws.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Breite des Frame-Rands um ein Panel der Größe w×h: die größere der
     * beiden Achsen-Varianten.
     */
    public static float frameCornerInset(float w, float h) {
        // Same rim formula as frameAround, per axis; the larger one is returned so content cleared
        // by it avoids the frame on both axes.
        return Math.max(KANTE_X * w / (1f - KANTE_X * 2f), KANTE_Y * h / (1f - KANTE_Y * 2f));
    }

    public static final ResourceLocation SEAT_BASE = id("seat_base");
    public static final int BASE_W = 512;
    public static final int BASE_H = 259;
    /** Chip-Mittelpunkt auf der Plakette, relativ zu Breite/Höhe. */
    public static final float BASE_CHIP_X = 256f / BASE_W;
    public static final float BASE_CHIP_Y = 0.5f;
    public static final ResourceLocation EMPTY_SLOT = id("empty_slot");
    public static final int EMPTY_W = 384;
    public static final int EMPTY_H = 369;

    public static final ResourceLocation SEAT_OPEN = id("seat_open");
    public static final int OPEN_W = 448;
    public static final int OPEN_H = 313;
    public static final ResourceLocation BTN_REPEAT = id("btn_repeat");
    public static final int REPEAT_W = 512;
    public static final int REPEAT_H = 180;

    public static final ResourceLocation BTN_UNDO = id("btn_undo");
    public static final int UNDO_W = 512;
    public static final int UNDO_H = 207;

    public static final int WIN_W = 560;
    public static final int WIN_H = 160;
    public static final float WIN_TEXT_Y = 0.72f;
    public static final ResourceLocation LOSE_PLATE = id("lose_plate");
    public static final int LOSE_W = 597;
    public static final int LOSE_H = 176;

    private static boolean ready(ResourceLocation texture) {
        return Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent();
    }

    /**
     * Draws {@code texture} (whose full image is {@code srcW×srcH} pixels)
     * uniformly scaled, centered at ({@code cx},{@code cy}) and {@code height}
     * pixels tall, its width derived from the aspect ratio. {@code alpha}
     * multiplies the shader color. Returns the drawn width, or 0 without
     * drawing if the texture is missing.
     */
    public static float draw(GuiGraphics graphics, ResourceLocation texture, int srcW, int srcH,
                             float cx, float cy, float height, float alpha) {
        // Zero or negative height would give a zero or negative width; such calls and invisible
        // ones return 0 like a missing texture.
        if (height <= 0 || alpha <= 0.01f) {
            return 0f;
        }
        if (!ready(texture)) {
            return 0f;
        }
        // Keep the art's aspect ratio so it is only scaled uniformly.
        float width = height * srcW / srcH;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        float x = cx - width / 2f;
        float y = cy - height / 2f;
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        // blit nimmt nur ganzzahlige Positionen; der Sub-Pixel-Rest wird
        // über die Pose verschoben.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x - ix, y - iy, 0f);
        // At least 1 px on each axis so tiny heights still draw; the returned width is the
        // unrounded value.
        graphics.m_280411_(texture, ix, iy, Math.max(1, Math.round(width)), Math.max(1, Math.round(height)),
                0f, 0f, srcW, srcH, srcW, srcH);
        graphics.m_280262_();
        // Pose push and pop must stay paired, or the sub-pixel translate shifts everything drawn
        // afterwards.
        graphics.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return width;
    }

    /** Width of a sprite of the given source size drawn {@code height} pixels tall. */
    public static float widthAt(int srcW, int srcH, float height) {
        // Same aspect formula as draw, for layout without drawing.
        return height * srcW / srcH;
    }
}
