package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The exit button drawn on the casino screens.
 *
 * <p>The bitmap is drawn whole (it carries its own transparent rim). Hover
 * energises it: a smooth 0..1 factor drives a gentle scale-up and a
 * brightening.
 */
public final class ExitButton {

    private ExitButton() {
    }

    private static final ResourceLocation TEXTURE =
            EvtaNo.id("textures/gui/exit.png");

    // Source size of the bitmap in pixels.
    private static final int SRC_W = 123;
    private static final int SRC_H = 48;

    /**
     * Default button height, and the gap from the panel's bottom edge to the
     * button's top edge, both in unscaled units.
     */
    public static final float HEIGHT = 24f;
    public static final float BOTTOM_MARGIN = 28f;
    private static final float HOVER_GROWTH = 0.07f;
    private static final float HOVER_TAU = 0.14f;
    /** Brightness of the button when not hovered. */
    private static final float REST_BRIGHTNESS = 0.82f;

    /** x of the button's left edge when centred on the panel. */
    public static float centredX(float panelX, float panelW, float height) {
        // Width follows from the height, so the button is centred using the same aspect it is
        // drawn with.
        return panelX + (panelW - widthAt(height)) / 2f;
    }

    /** y-position of the button's top edge from the panel's scaled geometry. */
    public static float footerY(float panelY, float panelH, float scale) {
        return panelY + panelH - BOTTOM_MARGIN * scale;
    }

    /** Per-site hover springs, so two exit buttons on one screen don't share state. */
    private static final Map<String, Anim.Smooth> HOVERS = new HashMap<>();

    /**
     * Whether the texture exists, checked once. On a miss nothing is drawn, but
     * {@link #render} still reports hover.
     */
    private static Boolean ready;

    private static boolean ready() {
        if (ready == null) {
            ready = Minecraft.m_91087_().m_91098_()
                    .m_213713_(TEXTURE).isPresent();
            if (!ready) EvtaNo.LOGGER.error(
                    "VegasCraft: the exit button texture is missing ({}); the casino "
                            + "screens will be drawn without a way out on screen.", TEXTURE);
        }
        return ready;
    }

    /** Width the bitmap has at a given height, preserving its aspect. */
    public static float widthAt(float height) {
        return height * SRC_W / (float) SRC_H;
    }

    /**
     * Draws the button with its top-left at ({@code x},{@code y}), {@code height}
     * tall. Returns {@code true} when the mouse is over it, so callers can treat
     * it as a clickable region.
     */
    public static boolean render(GuiGraphics g, String key, float x, float y, float height,
                                 int mouseX, int mouseY, float deltaSeconds, float alpha) {
        float width = widthAt(height);
        // Hover is worked out before any early return, so the button can still be clicked when it
        // is not drawn.
        boolean hovered = mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;

        if (height <= 0f || alpha <= 0.01f || !ready()) return hovered;

        // A spring is created the first time a key is seen and starts fully at rest.
        Anim.Smooth h = HOVERS.computeIfAbsent(key, k -> new Anim.Smooth(0f, HOVER_TAU));
        h.target(hovered ? 1f : 0f);
        float hv = h.update(deltaSeconds);
        // A second smoothstep over the spring's output softens both ends of the hover change.
        float ease = hv * hv * (3f - 2f * hv);               // smoothstep

        // Scale 1 -> 1+GROWTH from the center.
        float s = 1f + HOVER_GROWTH * ease;
        float cx = x + width / 2f;
        float cy = y + height / 2f;
        // Translating, scaling, then translating back grows the button about its centre instead of
        // its top-left corner.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280168_().m_252880_(-cx, -cy, 0f);

        // Brighten from resting toward full as hover rises.
        float bright = REST_BRIGHTNESS + (1f - REST_BRIGHTNESS) * ease;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(bright, bright, bright, alpha);
        // Whole-pixel blit so fractional positions don't resample the rim.
        g.m_280411_(TEXTURE, Math.round(x), Math.round(y), Math.round(width), Math.round(height),
                0f, 0f, SRC_W, SRC_H, SRC_W, SRC_H);
        g.m_280262_();                                      // GL state hygiene
        // Resets the shader colour so the dimming does not spread to later draws.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Pops the matrix pushed for the hover scale; this is skipped on the early return because
        // no push happened then.
        g.m_280168_().m_85849_();
        return hovered;
    }
}
