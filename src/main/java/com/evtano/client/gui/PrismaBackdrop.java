package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.evtano.EvtaNo;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The shared "prisma" backdrop: a flipbook read from a folder of per-frame PNGs, with shooting
 * prisma coins layered over it.
 *
 * <p>Drop it onto any screen as a panel's background:</p>
 * <pre>
 *   PrismaBackdrop.render(g, panelX, panelY, panelW, panelH, screenTime, alpha);
 * </pre>
 *
 * <p>Frames live one-per-file as {@code assets/evtano/textures/gui/prisma_bg/frame_NN.png}
 * (NN = 00..{@value #FRAME_COUNT}-1), each {@value #FRAME_W}x{@value #FRAME_H}. They step at
 * {@value #FPS} fps and are stretched to whatever rect the panel asks for, so callers never have
 * to know the art's size. Missing frames are skipped (and logged once) rather than throwing.</p>
 */
public final class PrismaBackdrop {

    /** Number of frames in the flipbook. */
    public static final int FRAME_COUNT = 74;
    /** Per-frame size the PNGs ship at. */
    private static final int FRAME_W = 540;
    /**
     * Frames are drawn at this source size and scaled to the panel, so changing it needs matching
     * PNGs.
     */
    private static final int FRAME_H = 394;
    /** Flipbook playback rate. */
    private static final float FPS = 20f;

    /**
     * Built once; index i maps to frame_ii with two-digit zero padding, e.g. frame_07.
     */
    private static final ResourceLocation[] FRAMES = new ResourceLocation[FRAME_COUNT];
    static {
        for (int i = 0; i < FRAME_COUNT; i++) {
            FRAMES[i] = EvtaNo.id(String.format("textures/gui/prisma_bg/frame_%02d.png", i));
        }
    }

    private static final ResourceLocation COIN_1 = EvtaNo.id("textures/gui/prismacoin1.png");
    private static final ResourceLocation COIN_2 = EvtaNo.id("textures/gui/prismacoin2.png");
    /** Source size of the coin art; each coin is scaled to its size from this. */
    private static final int COIN_SOURCE = 500;
    private static final int SHOOTING_STARS = 14;

    /** Frames already reported missing, so each logs at most once. */
    private static final boolean[] REPORTED = new boolean[FRAME_COUNT];

    private PrismaBackdrop() {}

    /**
     * Draws the backdrop into {@code (x, y, w, h)} at {@code alpha}, advancing both the flipbook and
     * the coin drift with {@code time} (pass the screen's running time). Safe to call every frame;
     * a zero/invisible rect draws nothing and absent frames are skipped.
     */
    public static void render(GuiGraphics g, float x, float y, float w, float h,
                              float time, float alpha) {
        // Near-invisible alpha (0.01 or less) is treated as nothing to draw.
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        renderFrame(g, x, y, w, h, time, alpha);
        renderShootingCoins(g, x, y, w, h, time, alpha);
    }

    private static void renderFrame(GuiGraphics g, float x, float y, float w, float h,
                                    float time, float alpha) {
        // Wraps the flipbook; at 20 fps and 74 frames one loop takes 3.7 s. A negative time would
        // give a negative remainder, fixed below.
        int frame = (int) (time * FPS) % FRAME_COUNT;
        if (frame < 0) {
            frame += FRAME_COUNT;
        }
        ResourceLocation tex = FRAMES[frame];
        if (!frameExists(tex, frame)) {
            return;
        }
        // Stretch the source-sized frame onto the rect with a pose scale.
        float sx = w / (float) FRAME_W;
        float sy = h / (float) FRAME_H;
        UiRender.scissor(g, x, y, w, h);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour is global state and is reset to white after drawing, or later draws
        // would inherit the alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(sx, sy, 1f);
        g.m_280163_(tex, 0, 0, 0f, 0f, FRAME_W, FRAME_H, FRAME_W, FRAME_H);
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        g.m_280618_();
    }

    private static boolean frameExists(ResourceLocation tex, int index) {
        Minecraft mc = Minecraft.m_91087_();
        // Checked every frame through the resource manager; a missing frame just leaves that tick
        // blank.
        if (mc.m_91098_().m_213713_(tex).isPresent()) {
            return true;
        }
        if (!REPORTED[index]) {
            REPORTED[index] = true;
            EvtaNo.LOGGER.error("VegasCraft: prisma backdrop frame {} is missing ({}). "
                    + "The animation will skip this frame.", index, tex);
        }
        return false;
    }

    // ===== Shooting prisma coins =====

    /**
     * A handful of coins, each pinned to a stable lane that sweeps left-to-right on its own phase, so
     * they read as independent meteors rather than a synchronised sprite sheet. All geometry is derived
     * deterministically from a fixed seed plus {@code time} - no per-instance state, and reloading the
     * screen can't desync a coin from where it "should" be.
     */
    private static void renderShootingCoins(GuiGraphics g, float x, float y, float w, float h,
                                            float time, float alpha) {
        // A fixed seed gives every coin the same lane, speed, size and spin on each call, so the
        // coins move only with time.
        Random rng = new Random(10098624L);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (int i = 0; i < SHOOTING_STARS; i++) {
            float lane = rng.nextFloat();          // home height 0..1 across the panel
            float speed = 0.10f + rng.nextFloat() * 0.22f;
            float size = 9f + rng.nextFloat() * 13f;
            float phase = rng.nextFloat();          // desynchronises the sweep
            float tilt = 0.18f + rng.nextFloat() * 0.30f;
            float spin = (rng.nextFloat() - 0.5f) * 180f; // degrees per second

            // 0..1 sweep across the whole panel, wrapped.
            float t = (phase + time * speed) % 1f;
            // The path starts one coin size left of the panel and ends one size right, so coins
            // enter and leave fully off-edge.
            float cx = x - size + t * (w + size * 2f);
            float cy = y + lane * h + t * h * tilt - h * tilt * 0.5f;

            // Skip coins that have drifted off-panel vertically; horizontal is handled by the wrap.
            if (cy < y - size || cy > y + h + size) {
                continue;
            }

            // Fade in at the ends so they don't pop into existence at the panel edges.
            float fade = Math.min(t / 0.10f, (1f - t) / 0.15f);
            fade = Anim.clamp01(fade) * alpha;
            if (fade <= 0.03f) {
                continue;
            }

            // Alternates the two coin textures by index.
            ResourceLocation tex = (i % 2 == 0) ? COIN_1 : COIN_2;
            RenderSystem.setShaderColor(1f, 1f, 1f, fade);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0f);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(time * spin));
            float s = size / COIN_SOURCE;
            g.m_280168_().m_85841_(s, s, 1f);
            // Blit centred on the pivot so the coin spins about its middle.
            g.m_280163_(tex, -COIN_SOURCE / 2, -COIN_SOURCE / 2, 0f, 0f,
                    COIN_SOURCE, COIN_SOURCE, COIN_SOURCE, COIN_SOURCE);
            g.m_280168_().m_85849_();
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
