package com.evtano.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The casino sign: a hanging "open" or "closed" board that swings gently, or
 * an "always open" neon plate that pulses. A band of light sweeps across
 * either one.
 */
public final class CasinoSign {

    private static final ResourceLocation OPEN =
            EvtaNo.id("textures/gui/sign/open.png");
    private static final ResourceLocation CLOSED =
            EvtaNo.id("textures/gui/sign/closed.png");
    private static final ResourceLocation ALWAYS =
            EvtaNo.id("textures/gui/sign/alwaysopen.png");

    /** Texture sizes of the three plates; each plate's aspect follows from them. */
    private static final int OPEN_W = 264;
    private static final int CLOSED_W = 242;
    private static final int ALWAYS_W = 266;
    private static final int OPEN_H = 220;
    private static final int CLOSED_H = 220;
    private static final int ALWAYS_H = 220;

    /**
     * The share of each board's width where it hangs, used as the pivot of
     * the swing.
     */
    private static final float OPEN_PIVOT = 0.506f;
    /**
     * The boards have different pivots, so swapping their textures also means changing these
     * values.
     */
    private static final float CLOSED_PIVOT = 0.465f;

    private static final float SWING_DEGREES = 4.5f;
    private static final float SWING_SECONDS = 3.6f;
    private static final float DRIFT_DEGREES = 1.8f;
    private static final float DRIFT_SECONDS = 8.3f;

    /** Vertical slices the light sweep is drawn in. */
    private static final int SHINE_SLICES = 12;
    private static final float SHINE_PERIOD = 3.4f;
    private static final float SHINE_WIDTH = 0.28f;

    /** How bright the light band runs over the neon plate and over the wooden boards. */
    private static final float SHINE_STRENGTH_NEON = 0.6f;
    private static final float SHINE_STRENGTH_BOARD = 0.34f;

    /** Strength and rate of the neon plate's steady pulse. */
    private static final float SHINE_BREATH = 0.16f;
    private static final float BREATH_RATE = 1.5f;

    /**
     * Checked once: a missing plate is logged and no sign is drawn.
     */
    private static Boolean ready;

    private CasinoSign() {
    }

    private static boolean ready() {
        if (ready != null) {
            return ready;
        }
        List<String> missing = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (ResourceLocation sign : new ResourceLocation[]{OPEN, CLOSED, ALWAYS}) {
            if (resources.m_213713_(sign).isEmpty()) {
                missing.add(sign.toString());
            }
        }
        ready = missing.isEmpty();
        if (!ready) {
            EvtaNo.LOGGER.error(
                    "VegasCraft: {} of 3 casino signs missing, the tab will be drawn without one: {}",
                    missing.size(), missing);
        }
        return ready;
    }

    /**
     * The width a plate is drawn at for a height, keeping the plate's texture
     * aspect.
     */
    public static float widthAt(float hoehe, boolean alwaysOpen, boolean open) {
        int w = alwaysOpen ? ALWAYS_W : (open ? OPEN_W : CLOSED_W);
        int h = alwaysOpen ? ALWAYS_H : (open ? OPEN_H : CLOSED_H);
        return hoehe * (w / (float) h);
    }

    /**
     * Draws the sign with its top-left corner at {@code (x, y)}.
     */
    public static void render(GuiGraphics graphics, float x, float y, float height,
            boolean alwaysOpen, boolean open, float time, float alpha) {
        if (height <= 0 || alpha <= 0.01f || !ready()) {
            return;
        }
        if (alwaysOpen) {
            renderNeon(graphics, x, y, height, time, alpha);
        } else {
            renderHanging(graphics, x, y, height, open, time, alpha);
        }
    }

    /**
     * The open or closed board, swinging about its hanging point on the top
     * edge, with the light sweep over it.
     */
    private static void renderHanging(GuiGraphics graphics, float x, float y, float height,
            boolean open, float time, float alpha) {
        ResourceLocation texture = open ? OPEN : CLOSED;
        int srcW = open ? OPEN_W : CLOSED_W;
        int srcH = open ? OPEN_H : CLOSED_H;
        float pivotFraction = open ? OPEN_PIVOT : CLOSED_PIVOT;
        float width = height * (srcW / (float) srcH);

        // Two sines with different periods, so the swing does not repeat exactly.
        float angle = (float) (Math.sin(time * Math.PI * 2 / SWING_SECONDS) * SWING_DEGREES
                + Math.sin(time * Math.PI * 2 / DRIFT_SECONDS) * DRIFT_DEGREES);

        // Rotate about the pivot on the board's top edge.
        float pivotX = x + width * pivotFraction;
        graphics.m_280168_().m_85836_();
        // Translate, rotate, translate back: the board turns about (pivotX, y), and the blit below
        // still uses page coordinates.
        graphics.m_280168_().m_252880_(pivotX, y, 0);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        graphics.m_280168_().m_252880_(-pivotX, -y, 0);

        int dx = Math.round(x);
        int dy = Math.round(y);
        int dw = Math.round(width);
        int dh = Math.round(height);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        graphics.m_280411_(texture, dx, dy, dw, dh, 0, 0, srcW, srcH, srcW, srcH);
        sweep(graphics, texture, dx, dy, dw, dh, srcW, srcH, time, alpha, SHINE_STRENGTH_BOARD, 0f);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // sweep leaves the additive blend set, so it is put back to the default here before
        // anything else is drawn.
        RenderSystem.defaultBlendFunc();

        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws a band of light sliding left to right across {@code texture} every
     * {@value #SHINE_PERIOD} seconds. The texture is redrawn additively in
     * {@value #SHINE_SLICES} vertical slices, each at its own brightness.
     * Leaves the additive blend function set; callers restore it.
     *
     * @param breath brightness added to every slice: zero on the boards, the
     *               pulse on the neon plate.
     */
    private static void sweep(GuiGraphics graphics, ResourceLocation texture,
            int dx, int dy, int dw, int dh, int srcW, int srcH,
            float time, float alpha, float strength, float breath) {
        // head is the band's centre as a share of the width, cycling 0..1 every 3.4 s; with a
        // negative time the remainder would also be negative.
        float head = (time / SHINE_PERIOD) % 1f;
        // Additive blend, so the slices only brighten what is already drawn.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        for (int i = 0; i < SHINE_SLICES; i++) {
            float at = (i + 0.5f) / SHINE_SLICES;
            float d = Math.abs(at - head);
            // Example: at 0.05 with head 0.95 gives d = 0.9, wrapped to 0.1, so the band is lit on
            // both edges at once.
            d = Math.min(d, 1f - d); // wrap: the band leaves one edge and
            //                          comes back in from the other
            float band = Math.max(0f, 1f - d / SHINE_WIDTH);
            // Squared falloff, so the band has a bright centre and soft edges.
            float lit = (band * band * strength + breath) * alpha;
            // Slices that would add less than 1% are skipped, which saves a draw call; on the
            // boards that is most slices.
            if (lit <= 0.01f) {
                continue;
            }
            // Slice edges are rounded from the full width each time, so adjacent slices meet with
            // no gaps and no overlap.
            int sliceX = dx + Math.round(dw * i / (float) SHINE_SLICES);
            int sliceEnd = dx + Math.round(dw * (i + 1) / (float) SHINE_SLICES);
            int u0 = Math.round(srcW * i / (float) SHINE_SLICES);
            int u1 = Math.round(srcW * (i + 1) / (float) SHINE_SLICES);
            // Very narrow plates can round a slice to zero width; those are skipped.
            if (sliceEnd <= sliceX || u1 <= u0) {
                continue;
            }
            // Clamped because breath plus strength can exceed 1; 0.6 + 0.16 at full alpha stays
            // under, but larger constants would not.
            RenderSystem.setShaderColor(1, 1, 1, Math.min(1f, lit));
            graphics.m_280411_(texture, sliceX, dy, sliceEnd - sliceX, dh,
                    u0, 0, u1 - u0, srcH, srcW, srcH);
        }
    }

    /**
     * The always-open neon plate, with the light sweep and a steady pulse over it.
     */
    private static void renderNeon(GuiGraphics graphics, float x, float y, float height,
            float time, float alpha) {
        float width = height * (ALWAYS_W / (float) ALWAYS_H);
        int dx = Math.round(x);
        int dy = Math.round(y);
        int dw = Math.round(width);
        int dh = Math.round(height);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        graphics.m_280411_(ALWAYS, dx, dy, dw, dh, 0, 0, ALWAYS_W, ALWAYS_H, ALWAYS_W, ALWAYS_H);
        // The pulse brightens the whole plate on top of the moving band.
        float breath = (0.5f + 0.5f * (float) Math.sin(time * BREATH_RATE)) * SHINE_BREATH;
        sweep(graphics, ALWAYS, dx, dy, dw, dh, ALWAYS_W, ALWAYS_H,
                time, alpha, SHINE_STRENGTH_NEON, breath);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
    }
}
