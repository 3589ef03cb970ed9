package com.evtano.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * Text drawn on a translucent background plate, using the player's text
 * background opacity setting.
 */
public final class Nameplate {

    private Nameplate() {
    }

    /** The plate's height at the given scale (one font line, scaled). */
    public static float heightAt(float scale) {
        return Minecraft.m_91087_().f_91062_.f_92710_ * scale;
    }

    /** The width of the text at the given scale. */
    public static float widthAt(String text, float scale) {
        return Minecraft.m_91087_().f_91062_.m_92895_(text) * scale;
    }

    /**
     * Draw centred on {@code cx} with its top at {@code y}, scaled by
     * {@code scale}, in {@code color}.
     */
    public static void draw(GuiGraphics g, String text, float cx, float y, float scale, int color) {
        if (text.isEmpty() || scale <= 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // The player's text background opacity, with 0.25 as the fallback value.
        float opacity = mc.f_91066_.m_92141_(0.25f);
        // Only the alpha byte is set, giving a black plate; e.g. 0.25 becomes 63 (0x3F).
        int background = ((int) (opacity * 255) << 24);

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Translating before scaling keeps cx and y in screen units while the text is laid out in
        // unscaled font units.
        pose.m_252880_(cx, y, 0.0F);
        pose.m_85841_(scale, scale, 1f);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Half the unscaled width to the left centres the text on cx; 0xF000F0 is full-bright
        // light, so the plate is not darkened.
        font.m_272077_(Component.m_237113_(text), -font.m_92895_(text) / 2f, 0f, color,
                false, matrix, g.m_280091_(), Font.DisplayMode.NORMAL, background, 0xF000F0);
        pose.m_85849_();
        // Flushes the buffered text so it lands in order with the blits around it.
        g.m_280262_();
    }
}
