package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Skinned player faces. The skin is looked up by NAME among the players in the
 * current level; names not found there fall back to the default skin for their
 * offline UUID.
 */
public final class PlayerHead {

    /** The face's share of its box. */
    private static final float FILL = 0.85f;

    private PlayerHead() {
    }

    private static ResourceLocation skinFor(String name) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, or with a null or empty name, the lookup goes straight to the
        // default skin.
        if (mc.f_91073_ != null && name != null && !name.isEmpty()) {
            for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
                if (name.equals(player.m_36316_().getName())) {
                    return player.m_108560_();
                }
            }
        }
        // The UUID is built the same way as an offline-mode player UUID, so an unknown name always
        // maps to the same default skin. A null name becomes the text "null" here.
        return DefaultPlayerSkin.m_118627_(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }

    /**
     * Draw {@code name}'s face centred in the square box, faded by {@code alpha}.
     */
    public static void draw(GuiGraphics g, String name, float x, float y, float size, float alpha) {
        if (size <= 0 || alpha <= 0.01f) {
            return;
        }
        // The face covers 85% of the box but is never smaller than 8 pixels; e.g. size 20 gives
        // 17.
        int side = Math.max(8, Math.round(size * FILL));
        // Centres the face in the box; for sizes under about 9.4 the 8-pixel minimum overhangs the
        // box evenly.
        int px = Math.round(x + (size - side) / 2f);
        int py = Math.round(y + (size - side) / 2f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // Passes the hat layer as true, so the skin's overlay is drawn over the face.
        PlayerFaceRenderer.m_280029_(g, skinFor(name), px, py, side, true, false);
        g.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
