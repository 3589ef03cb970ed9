package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Renders bot portraits from the face textures bot1..bot25, each fitted into a square
 * cell while keeping its aspect ratio.
 */
public final class BotFace {

    /** Number of face textures bot1..bot25. */
    public static final int COUNT = 25;

    /**
     * Indexed by face number minus one, like the size tables.
     */
    private static final ResourceLocation[] FACE = new ResourceLocation[COUNT];
    /** Source pixel dimensions of faces/bot{n}.png (index = face-1). */
    private static final int[] SRC_W = new int[COUNT];
    private static final int[] SRC_H = new int[COUNT];
    static {
        // Pixel sizes of bot1..bot25 in order; they must match the files, because draw samples the
        // full source rectangle using them.
        final int[][] wh = {
            {688, 743}, {375, 485}, {591, 800}, {591, 800}, {591, 800},
            {373, 335}, {548, 600}, {457, 600}, {700, 700}, {694, 700},
            {673, 700}, {700, 680}, {700, 699}, {700, 687}, {633, 700},
            {700, 693}, {482, 700}, {697, 700}, {619, 699}, {573, 700},
            {700, 652}, {602, 699}, {510, 700}, {629, 700}, {694, 700}};
        for (int i = 0; i < COUNT; i++) {
            FACE[i] = EvtaNo.id("textures/gui/faces/bot" + (i + 1) + ".png");
            SRC_W[i] = wh[i][0];
            SRC_H[i] = wh[i][1];
        }
    }

    private BotFace() {
    }

    /** Lazily checked once: every faces/bot{n}.png must resolve. */
    private static Boolean ready;

    private static boolean ready() {
        if (ready == null) {
            final ResourceManager manager = Minecraft.m_91087_().m_91098_();
            final List<String> missing = new ArrayList<>();
            for (final ResourceLocation face : FACE) {
                // One missing face disables all portraits, because ready is a single flag.
                if (manager.m_213713_(face).isEmpty()) {
                    missing.add(face.toString());
                }
            }
            ready = missing.isEmpty();
            if (!ready) {
                EvtaNo.LOGGER.error("VegasCraft: {} of {} bot portraits are missing; those bots will be drawn without a face: {}",
                        missing.size(), COUNT, missing);
            }
        }
        return ready;
    }

    /** Portrait width in surface space when {@code size} fits it (aspect-preserving):
     *  callers with {@link #fittedHeight} center the cell. */
    public static float fittedWidth(final int faceIndex, final float size) {
        // An out-of-range index falls back to the full square cell.
        if (faceIndex < 0 || faceIndex >= COUNT) {
            return size;
        }
        final float aspect = (float) SRC_W[faceIndex] / SRC_H[faceIndex];
        // For example face index 1 (375x485): aspect ≈ 0.773, so size 100 gives a width of about
        // 77.
        return aspect >= 1f ? size : size * aspect;
    }

    public static float fittedHeight(final int faceIndex, final float size) {
        if (faceIndex < 0 || faceIndex >= COUNT) {
            return size;
        }
        final float aspect = (float) SRC_W[faceIndex] / SRC_H[faceIndex];
        return aspect >= 1f ? size / aspect : size;
    }

    /** Draws face {@code faceIndex} centered in the {@code size x size} cell at {@code (x, y)}. */
    public static void draw(final GuiGraphics graphics, final int faceIndex,
                            final float x, final float y, final float size, final float alpha) {
        // Faces are skipped on a bad index, an empty cell, near-zero alpha or missing textures.
        if (faceIndex < 0 || faceIndex >= COUNT || size <= 0.0f || alpha <= 0.01f
                || !ready()) {
            return;
        }
        // Aspect-preserving fit: the longer side fills the cell, the image is centered.
        final float aspect = (float) SRC_W[faceIndex] / SRC_H[faceIndex];
        final float dw = aspect >= 1f ? size : size * aspect;
        final float dh = aspect >= 1f ? size / aspect : size;
        final float dx = x + (size - dw) / 2.0f;
        final float dy = y + (size - dh) / 2.0f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour carries the alpha, so it must be reset below or later draws would
        // inherit the fade.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
        graphics.m_280411_(FACE[faceIndex], Math.round(dx), Math.round(dy),
                Math.round(dw), Math.round(dh),
                0.0f, 0.0f, SRC_W[faceIndex], SRC_H[faceIndex],
                SRC_W[faceIndex], SRC_H[faceIndex]);
        // Flush before the reset so the batched quad is drawn with this alpha.
        graphics.m_280262_();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
