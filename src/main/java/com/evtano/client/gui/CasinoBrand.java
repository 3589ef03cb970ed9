package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.evtano.EvtaNo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The casino's name, letter-spaced, between two little diamonds.
 *
 * <p>The text comes from the lang file and is drawn through {@link PrismaFrame}.
 * If a diamond texture is missing, the name is drawn alone.</p>
 */
public final class CasinoBrand {

    /** The two charms, the left one tilted against the right. */
    private static final ResourceLocation DIAMOND_LEFT = EvtaNo.id("textures/gui/diamond_a.png");
    private static final ResourceLocation DIAMOND_RIGHT = EvtaNo.id("textures/gui/diamond_b.png");

    private static final int LEFT_W = 300;
    private static final int LEFT_H = 324;
    private static final int RIGHT_W = 300;
    /**
     * The right charm is taller than the left, yet both are laid out with the left charm's aspect;
     * only drawCharm uses RIGHT_H, to get the drawn height.
     */
    private static final int RIGHT_H = 354;

    /** A charm's height as a multiple of the text line height. */
    private static final float CHARM_HEIGHT = 1.9f;

    /** How far from the name a charm stands, as a multiple of the charm height. */
    private static final float CHARM_GAP = 0.55f;

    /** Degrees each charm is tilted, mirrored between the two. */
    private static final float CHARM_TILT = 7f;

    /** How far a charm bobs up and down, as a multiple of the charm height. */
    private static final float CHARM_DRIFT = 0.22f;

    /** Whether both charm textures exist; {@code null} until checked. */
    private static Boolean ready;

    private CasinoBrand() {
    }

    /** Checked once; a missing charm is logged and the charms are skipped. */
    private static boolean charmsReady() {
        if (ready != null) {
            return ready;
        }
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // The result is cached even when false, so the check and the error log happen only once.
        ready = resources.m_213713_(DIAMOND_LEFT).isPresent()
                && resources.m_213713_(DIAMOND_RIGHT).isPresent();
        if (!ready) {
            EvtaNo.LOGGER.error(
                    "VegasCraft: a casino charm texture is missing ({} / {}); "
                            + "the house name will be drawn without them.",
                    DIAMOND_LEFT, DIAMOND_RIGHT);
        }
        return ready;
    }

    /** The name, without decoration. */
    public static String text() {
        return Component.m_237115_("gui.evtano.prismashop.crest").getString();
    }

    /** Whole crest, charms and both gaps included, at this scale. */
    public static float widthAt(float scale) {
        // The width is measured on the spaced text, because that is what render draws.
        float text = PrismaFrame.width(spaced(text()), scale);
        float charm = charmHeight(scale) * (LEFT_W / (float) LEFT_H);
        float gap = charmHeight(scale) * CHARM_GAP;
        return text + (charm + gap) * 2;
    }

    /** The taller of the text line (9 px) and the charms. */
    public static float heightAt(float scale) {
        return Math.max(9.0F * scale, charmHeight(scale));
    }

    /**
     * How far the charms reach above the text line, since they are centred on
     * the middle of the 9 px line.
     */
    public static float topOverhang(float scale) {
        // At scale 1 a charm is 17.1 px tall, so it overhangs the 9 px line by 8.55 − 4.5 = 4.05
        // px; it never goes below 0.
        return Math.max(0, charmHeight(scale) / 2 - 4.5F * scale);
    }

    private static float charmHeight(float scale) {
        return 9.0F * scale * CHARM_HEIGHT;
    }

    /**
     * @param cx    the page's centre, and so this crest's
     * @param bandY the top of the band, before its overhang
     * @param scale the heading's scale
     */
    public static void render(GuiGraphics graphics, float cx, float bandY, float scale,
            int colour, float time, float alpha) {
        // Shifting down by the overhang keeps the charms' tops inside the band that starts at
        // bandY.
        float y = bandY + topOverhang(scale);

        String name = text();
        PrismaFrame.centered(graphics, spaced(name), cx, y, scale, Theme.withAlpha(colour, alpha));

        if (!charmsReady()) {
            return;
        }
        float half = PrismaFrame.width(spaced(name), scale) / 2;
        float charmH = charmHeight(scale);
        float charmW = charmH * (LEFT_W / (float) LEFT_H);
        float gap = charmH * CHARM_GAP;

        // Centre the charms vertically on the middle of the text line.
        float mid = y + 4.5F * scale - charmH / 2;

        drawCharm(graphics, DIAMOND_LEFT, LEFT_W, LEFT_H,
                cx - half - gap - charmW,
                mid + (float) Math.sin(time * 1.1) * CHARM_DRIFT * charmH,
                charmW, -CHARM_TILT, time, alpha);
        drawCharm(graphics, DIAMOND_RIGHT, RIGHT_W, RIGHT_H,
                cx + half + gap,
                mid + (float) Math.sin(time * 1.1 + 1.7) * CHARM_DRIFT * charmH,
                charmW, CHARM_TILT, time, alpha);
    }

    /** Puts one space between every two characters of the name. */
    private static String spaced(String text) {
        // Capacity 2n is one more than the 2n−1 characters produced; an empty name gives an empty
        // string.
        StringBuilder out = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    /**
     * Draws a charm scaled and tilted about its own middle, with a sparkle on it.
     */
    private static void drawCharm(GuiGraphics graphics, ResourceLocation texture,
            int srcW, int srcH, float x, float y, float w, float tilt, float time, float alpha) {
        float h = w * srcH / (float) srcW;
        graphics.m_280168_().m_85836_();
        // Moving to the charm's centre first makes the tilt turn the charm about its own middle,
        // not its corner.
        graphics.m_280168_().m_252880_(x + w / 2, y + h / 2, 0);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
        graphics.m_280168_().m_85841_(w / srcW, h / srcH, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        // The blit is drawn at native texture size around the origin; the scale above brings it to
        // w×h.
        graphics.m_280163_(texture, -srcW / 2, -srcH / 2, 0, 0, srcW, srcH, srcW, srcH);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        graphics.m_280168_().m_85849_();

        // A pulsing sparkle near the charm's upper right.
        UiRender.sparkle(graphics, x + w * 0.7f, y + h * 0.25f,
                3f + 1.5f * (float) Math.sin(time * 2.3),
                time, Theme.withAlpha(0xFFFFFFFF, 0.8f * alpha));
    }
}
