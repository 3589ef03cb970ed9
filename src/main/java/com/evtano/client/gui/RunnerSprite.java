package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The runners, drawn as <em>motion</em> rather than as a sticker that slides.
 *
 * <p>The cycle is three poses — A, B, C, then B again — so it comes back on itself
 * and loops forever. The sprite is tinted toward the runner's colour, and when the
 * textures are missing a plain block is drawn instead.
 */
public final class RunnerSprite {
    private RunnerSprite() {}

    /**
     * The array order matters: frameFor returns 0, 1 and 2 as A, B and C.
     */
    private static final ResourceLocation[] FRAMES = {
            EvtaNo.id("textures/gui/runner/runner_a.png"),
            EvtaNo.id("textures/gui/runner/runner_b.png"),
            EvtaNo.id("textures/gui/runner/runner_c.png")
    };

    public static final int FRAME_COUNT = FRAMES.length;

    // Pixel size of each frame texture.
    private static final int SRC_W = 94;
    /**
     * These sizes give both the aspect ratio and the source region of the blit, so they must match
     * the texture files.
     */
    private static final int SRC_H = 104;

    /** Seconds each pose is held; a full A-B-C-B loop takes four of them. */
    private static final float STRIDE_SECONDS = 0.096f;

    /** The bob, as a fraction of sprite height, at a full stride. */
    private static final float BOB = 0.035f;

    /**
     * The lowest a colour channel of the tint goes — the tint only ever spreads
     * between this and 1, so a dark colour never blacks the sprite out.
     */
    private static final float TINT_FLOOR = 0.45f;

    /**
     * null means not checked yet. After the first check this holds the answer for every later
     * call.
     */
    private static Boolean ready;
    private static boolean filtered;

    /** A stride phase that shows the middle pose. */
    public static final float REST = 0.25f;

    private static boolean ready() {
        if (ready != null) {
            return ready;
        }
        // Checked once; the result is kept for the rest of the session.
        List<String> missing = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (ResourceLocation frame : FRAMES) {
            if (resources.m_213713_(frame).isEmpty()) {
                missing.add(frame.toString());
            }
        }
        // All three frames must be present. With only one missing, no sprite is drawn at all.
        ready = missing.isEmpty();
        if (!ready) {
            EvtaNo.LOGGER.error("VegasCraft: {} of {} runner phases missing, the race will draw plain markers instead: {}",
                    missing.size(), FRAMES.length, missing);
        }
        return ready;
    }

    /** Switches the frame textures to linear filtering without mipmaps, once. */
    private static void ensureFiltered() {
        if (filtered) {
            return;
        }
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation frame : FRAMES) {
            manager.m_118506_(frame).m_117960_(true, false);
        }
        filtered = true;
    }

    /**
     * Where in a stride the runner is at {@code seconds}, from 0 up to 1: 0 is the
     * first pose, 0.5 the third, and the quarters between them the middle pose.
     */
    public static float strideAt(float seconds) {
        // For example, 1.0 second is 1 / 0.384 = 2.604 cycles, giving a phase of 0.604.
        float cycles = seconds / (STRIDE_SECONDS * 4f) % 1f;
        // Java's remainder is signed, so a negative time gives a negative phase.
        return cycles < 0f ? cycles + 1f : cycles;
    }

    /** Which drawn pose a stride plays: A, B, C, B across its four quarters. */
    private static int frameFor(float stride) {
        // The % 4 sends a stride of exactly 1 to the first pose. REST (0.25) lands in quarter 1,
        // which is B.
        int quarter = (int) (stride * 4f) % 4;
        return switch (quarter) {
            case 0 -> 0;
            case 2 -> 2;
            default -> 1;
        };
    }

    /**
     * A runner {@code height} tall, its left edge at {@code x} and vertically centred
     * on {@code y}. {@code glow} adds a halo and a coloured bar under the feet;
     * {@code tired} darkens the sprite.
     */
    public static void draw(GuiGraphics graphics, float x, float y, float height, float stride,
                            int color, float glow, boolean tired, float alpha) {
        // Keeps the texture's aspect ratio: a height of 52 gives a width of 47.
        float width = height * (SRC_W / (float) SRC_H);
        // The body rises and falls twice per stride, once on each step.
        float lift = (float) Math.sin(stride * Math.PI * 4) * height * BOB;
        float top = y - height / 2f + lift;
        if (glow > 0.01f) {
            UiRender.glow(graphics, x - width * .15f, top - height * .10f, width * 1.3f, height * 1.2f,
                    height * .30f, height * .34f, color, glow * 0.55f * alpha);
            UiRender.glow(graphics, x + width * .1f, top + height * .15f, width * .8f, height * .7f,
                    height * .2f, height * .16f, color, glow * alpha);
            // A coloured bar under the feet.
            float barW = width * 1.05f;
            // The bar is never thinner than 2 pixels, even on small runners.
            float barH = Math.max(2f, height * .16f);
            float barX = x + (width - barW) / 2f;
            // Placing the bar at 94% of the height lets it tuck slightly under the feet.
            float barY = top + height * 0.94f;
            UiRender.glow(graphics, barX, barY, barW, barH, barH / 2f,
                    barH * 1.6f, color, 0.9f * alpha);
            UiRender.roundedRect(graphics, barX, barY, barW, barH, barH / 2f,
                    Theme.withAlpha(color, 0.95f * alpha));
            UiRender.roundedRectOutline(graphics, barX, barY, barW, barH, barH / 2f,
                    Math.max(1f, barH * 0.25f), Theme.withAlpha(0xFF000000, 0.55f * alpha));
        }
        if (!ready()) {
            // Keep the board a board rather than a row of nothing.
            UiRender.roundedRect(graphics, x, top, width, height, height * 0.15f, Theme.withAlpha(color, alpha));
            return;
        }
        ensureFiltered();

        // Blending is enabled before the textured draw, so the alpha passed to the shader colour
        // and the sprite's transparent pixels take effect.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The colour is a wash rather than a recolour: each channel is lifted to at
        // least TINT_FLOOR, and a tired runner is darkened on top.
        float shade = tired ? 0.72f : 1f;
        float floor = TINT_FLOOR;
        // A channel of 0 becomes 0.45 and 255 stays 1. A tired runner multiplies these by 0.72, so
        // 0.45 becomes 0.324.
        float r = shade * (floor + (1f - floor) * ((color >> 16 & 0xFF) / 255f));
        float g = shade * (floor + (1f - floor) * ((color >> 8 & 0xFF) / 255f));
        float b = shade * (floor + (1f - floor) * ((color & 0xFF) / 255f));
        // The shader colour is shared render state, so it must be reset to white after the blit.
        RenderSystem.setShaderColor(r, g, b, alpha);
        // Position and size are rounded to whole pixels for this call, so the sub-pixel part of
        // the bob is lost.
        graphics.m_280411_(FRAMES[frameFor(stride)], Math.round(x), Math.round(top),
                Math.round(width), Math.round(height), 0, 0, SRC_W, SRC_H, SRC_W, SRC_H);
        graphics.m_280262_();
        // Without this reset, everything drawn afterwards would carry the runner's tint and alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
