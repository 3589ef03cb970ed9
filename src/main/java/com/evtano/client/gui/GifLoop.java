package com.evtano.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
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
 * A short looping animation played from numbered PNG frames
 * ({@code textures/gui/<name>/<name>_NN.png}).
 *
 * Missing frames deactivate that one layer. The rest of the mod is not allowed
 * to discover broken resources by crashing.
 */
public final class GifLoop {

    public static final GifLoop NIGHTSHOP = new GifLoop("nightshop", 30, 512, 288, 8f, true);

    public static final GifLoop CASINO_TAB = new GifLoop("casinotab", 29, 250, 131, 3f, true);

    public static final GifLoop CASINO = new GifLoop("casino1", 48, 500, 500, 18f, false);

    public static final GifLoop RACE_DUST = new GifLoop("racedust", 41, 360, 202, 12f, false);

    private final String name;
    private final ResourceLocation[] frames;
    private final int frameW;
    private final int frameH;
    private final float fps;
    /** When true, blend linearly between neighbouring frames. */
    private final boolean smooth;

    private Boolean ready;
    private boolean filtered;

    private GifLoop(String name, int frameCount, int frameW, int frameH, float fps, boolean smooth) {
        this.name = name;
        this.frameW = frameW;
        this.frameH = frameH;
        this.fps = fps;
        this.smooth = smooth;
        this.frames = new ResourceLocation[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = EvtaNo.id(String.format(
                    "textures/gui/%s/%s_%02d.png", name, name, i));
        }
    }

    /**
     * Checks every frame once and caches the result in the nullable field, so the resource lookups
     * and the error log happen at most once per loop; null means not yet checked.
     */
    private boolean ready() {
        if (ready != null) {
            return ready;
        }
        List<String> missing = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (ResourceLocation frame : frames) {
            if (resources.m_213713_(frame).isEmpty()) {
                missing.add(frame.toString());
            }
        }
        // A single missing frame disables the whole loop rather than leaving a gap in the cycle.
        ready = missing.isEmpty();
        if (!ready) {
            EvtaNo.LOGGER.error("VegasCraft: {} of {} '{}' frames missing, that layer is disabled: {}",
                    missing.size(), frames.length, name, missing);
        }
        return ready;
    }

    /**
     * Draw the loop {@code time} seconds in, stretched to the box.
     */
    public void render(GuiGraphics g, float x, float y, float w, float h, float time, float alpha) {
        draw(g, x, y, w, h, time, alpha, false);
    }

    /**
     * Draw the loop COVERING the box like css {@code background-size: cover} and
     * crop it there. {@code zoom} pushes past the cover size.
     */
    public void renderCover(GuiGraphics g, float x, float y, float w, float h,
                            float time, float alpha, float zoom) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        // The larger of the two ratios makes the frame cover both sides; e.g. a 256x100 box over a
        // 512x288 frame gives max(0.5, 0.347) = 0.5. A zoom below 1 is ignored so the box is never
        // left uncovered.
        float scale = Math.max(w / frameW, h / frameH) * Math.max(1f, zoom);
        float drawW = frameW * scale;
        float drawH = frameH * scale;
        // The oversized frame is centred on the box and the overhang is clipped away.
        UiRender.clipped(g, x, y, w, h, () ->
                draw(g, x + (w - drawW) / 2f, y + (h - drawH) / 2f, drawW, drawH, time, alpha, false));
    }

    /**
     * Draw the loop with ADDITIVE blending ({@code SRC_ALPHA, ONE}): dark texels
     * add nothing to what is underneath and light ones brighten it.
     */
    public void renderAdditive(GuiGraphics g, float x, float y, float w, float h, float time, float alpha) {
        draw(g, x, y, w, h, time, alpha, true);
    }

    private void draw(GuiGraphics g, float x, float y, float w, float h, float time, float alpha, boolean additive) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f || !ready()) {
            return;
        }
        // Whole frames elapsed, wrapped to the frame count; e.g. 2.5 s at 8 fps is frame 20, and
        // 4.0 s is frame 32 % 30 = 2.
        int index = (int) (time * fps) % frames.length;
        // The Java remainder keeps the sign of negative times, so it is moved back into
        // 0..length-1.
        if (index < 0) {
            index += frames.length;
        }
        // Done lazily on the first draw, after the textures exist, and only once per loop.
        if (!filtered) {
            // Switch all frames to linear filtering once.
            TextureManager texManager = Minecraft.m_91087_().m_91097_();
            for (ResourceLocation frame : frames) {
                texManager.m_118506_(frame).m_117960_(true, false);
            }
            filtered = true;
        }
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        g.m_280411_(frames[index], Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                0.0F, 0.0F, frameW, frameH, frameW, frameH);
        if (smooth) {
            // Crossfade into the next frame by the fractional part of the frame time.
            float blend = time * fps - (float) Math.floor(time * fps);
            if (blend > 0.01f) {
                RenderSystem.setShaderColor(1f, 1f, 1f, alpha * blend);
                // Wraps to frame 0 after the last frame so the crossfade loops seamlessly.
                g.m_280411_(frames[(index + 1) % frames.length],
                        Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                        0.0F, 0.0F, frameW, frameH, frameW, frameH);
            }
        }
        // Flushes the batched blits while this blend state and shader colour are still set, before
        // both are reset.
        g.m_280262_();
        // Resets the shared colour and blend state so later GUI drawing is not tinted or additive.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
    }
}
