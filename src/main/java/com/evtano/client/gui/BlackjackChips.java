package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;
import com.evtano.economy.BlackjackManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Chip sprites and the stacks drawn from them (largest denomination at the
 * bottom, smaller ones on top).
 */
public final class BlackjackChips {

    private BlackjackChips() {}

    /**
     * Face values of the chip sprites; each one names its texture
     * {@code chip_<face>.png}.
     */
    public static final int[] FACE = {1, 5, 10, 25, 50, 100, 500, 1000, 5000};
    /** Wallet values of the chips, taken from {@link BlackjackManager#CHIPS}. */
    public static final long[] VALUE = BlackjackManager.CHIPS;

    /** Source resolution of the sprites. */
    private static final int SRC = 256;

    /** Max discs drawn in a stack. */
    private static final int MAX_STACK = 5;
    /** Vertical step as a fraction of a chip's size between stacked discs. */
    private static final float STACK_STEP = 0.13f;

    private static ResourceLocation texture(int index) {
        return EvtaNo.id("textures/gui/blackjack/chips/chip_" + FACE[index] + ".png");
    }

    private static boolean ready(ResourceLocation texture) {
        return Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent();
    }

    /** Draws one chip centred at (cx,cy), {@code size} pixels across. */
    public static void draw(GuiGraphics graphics, int index, float cx, float cy, float size, float alpha) {
        // Out-of-range indices, non-positive sizes and invisible alpha are ignored rather than
        // throwing.
        if (index < 0 || index >= FACE.length || size <= 0 || alpha <= 0.01f) {
            return;
        }
        // A missing chip texture is skipped; there is no drawn fallback.
        ResourceLocation texture = texture(index);
        if (!ready(texture)) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        float x = cx - size / 2f;
        float y = cy - size / 2f;
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        // Ganzzahlige Position für blit, der Sub-Pixel-Rest über die Pose.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x - ix, y - iy, 0f);
        // Sprites are square, so the same rounded size (at least 1 px) is used for both axes.
        graphics.m_280411_(texture, ix, iy, Math.max(1, Math.round(size)), Math.max(1, Math.round(size)), 0f, 0f, SRC, SRC, SRC, SRC);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Decomposes an amount into chip counts, high values first, at most
     * {@link #MAX_STACK} discs per denomination; any remainder is left out.
     */
    public static int[] breakDown(long amount) {
        int[] count = new int[VALUE.length];
        // Negative amounts are treated as zero, giving all-zero counts.
        long rest = Math.max(0, amount);
        for (int i = VALUE.length - 1; i >= 0; i--) {
            // Non-positive chip values are skipped, which also avoids dividing by zero.
            if (VALUE[i] <= 0) {
                continue;
            }
            long n = rest / VALUE[i];
            // Capped per denomination, so large amounts are under-represented. Example, if values
            // were 1,5,10,25: 40 gives 1×25, 1×10, 1×5.
            n = Math.min(n, MAX_STACK);
            count[i] = (int) n;
            rest -= n * VALUE[i];
        }
        return count;
    }

    /**
     * Draws the amount as a pile of at most {@link #MAX_STACK} discs, larger
     * denominations at the bottom.
     */
    public static void drawStack(GuiGraphics graphics, long amount, float cx, float cy,
                                 float size, float alpha) {
        if (amount <= 0) {
            return;
        }
        int[] count = breakDown(amount);
        int drawn = 0;
        // Draws highest value first so large chips sit at the bottom; each disc rises by 13% of
        // the chip size.
        for (int i = VALUE.length - 1; i >= 0; i--) {
            for (int k = 0; k < count[i]; k++) {
                draw(graphics, i, cx, cy - drawn * size * STACK_STEP, size, alpha);
                // Stops at five discs in total, not per denomination.
                if (++drawn >= MAX_STACK) {
                    return;
                }
            }
        }
    }

    /**
     * The index of the largest chip value <= the amount; -1 when even the
     * smallest chip is larger.
     */
    public static int largestFitting(long amount) {
        // Relies on VALUE being in ascending order; searching from the top returns the largest
        // fit.
        for (int i = VALUE.length - 1; i >= 0; i--) {
            if (VALUE[i] <= amount) {
                return i;
            }
        }
        return -1;
    }
}
