// Stand-in for Minecraft's PlayerFaceRenderer (host not available here): would draw a skin's
// face; draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /** draw(graphics, skin, x, y, size, drawHat, upsideDown) */
    public static void m_280029_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size,
            boolean drawHat, boolean upsideDown) {
    }
}
