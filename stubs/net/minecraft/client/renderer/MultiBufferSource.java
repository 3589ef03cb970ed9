// Stand-in for Minecraft's MultiBufferSource (host not available here): the batch target text is
// drawn into; the GUI's buffer source knows its GuiGraphics so text drawn through it is recorded.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {

    class BufferSource implements MultiBufferSource {
        private final GuiGraphics owner;

        public BufferSource(GuiGraphics owner) {
            this.owner = owner;
        }

        /** The GuiGraphics this buffer belongs to (records the text drawn into it). */
        public GuiGraphics owner() {
            return owner;
        }
    }
}
