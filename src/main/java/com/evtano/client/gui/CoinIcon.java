package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws the gold-coin GUI texture. */
public final class CoinIcon {

    private CoinIcon() {
    }

    public static final ResourceLocation TEXTURE = EvtaNo.id("textures/gui/coin.png");
    private static final int SOURCE_SIZE = 16;

    /**
     * Draws the coin in a {@code size} square at ({@code x},{@code y}) at the
     * given alpha. Render state is set up and restored here.
     */
    public static void draw(GuiGraphics g, float x, float y, float size, float alpha) {
        // Skips the render state changes entirely when the coin would be invisible.
        if (alpha <= 0.01f) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, alpha));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        // Scales the 16 px source to the requested size; for example, size 8 gives 0.5.
        float scale = size / SOURCE_SIZE;
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280163_(TEXTURE, 0, 0, 0f, 0f, SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE);
        g.m_280168_().m_85849_();
        g.m_280262_();
        // Resets the shader colour so the alpha does not tint what is drawn next.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** As {@link #draw}, centred on ({@code cx},{@code cy}). */
    public static void drawCentered(GuiGraphics g, float cx, float cy, float size, float alpha) {
        draw(g, cx - size / 2f, cy - size / 2f, size, alpha);
    }
}
