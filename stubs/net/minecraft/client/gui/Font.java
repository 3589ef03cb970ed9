// Stand-in for Minecraft's Font (host not available here): measures text deterministically, 6 px
// a character and 9 px a line (colour codes take no width); text drawn in batch into the GUI's
// buffer is recorded by its GuiGraphics.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

public class Font {
    private static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width */
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += CHAR_WIDTH;
        }
        return width;
    }

    /** plainSubstrByWidth: the longest head of the text that fits in maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        return m_92837_(text, maxWidth, false);
    }

    /** plainSubstrByWidth: the longest head (or, with tail, the longest end) that fits in maxWidth. */
    public String m_92837_(String text, int maxWidth, boolean tail) {
        if (m_92895_(text) <= maxWidth) {
            return text;
        }
        // Cut character by character so colour codes keep counting as zero width.
        if (tail) {
            int start = text.length();
            while (start > 0 && m_92895_(text.substring(start - 1)) <= maxWidth) {
                start--;
            }
            return text.substring(start);
        }
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /**
     * drawInBatch: draws nothing; when the buffer belongs to a GuiGraphics the text is recorded
     * there at its position under {@code matrix}. Returns the x after the text.
     */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        String plain = text.getString();
        if (buffers instanceof MultiBufferSource.BufferSource source && source.owner() != null) {
            source.owner().recordText(plain, x, y, color, matrix, this);
        }
        return (int) x + m_92895_(plain) + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL
    }
}
