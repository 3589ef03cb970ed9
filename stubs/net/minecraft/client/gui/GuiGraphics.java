// Stand-in for Minecraft's GuiGraphics (host not available here): draws nothing, but keeps a real
// pose stack and scissor stack and records every string drawn in this frame with its on-screen
// position (after the pose transform), skipping text wholly outside the active scissor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    /** A string drawn this frame: its text, screen position (top-left) and ARGB colour. */
    public record DrawnText(String text, int x, int y, int color) {
        @Override
        public String toString() {
            return "(" + x + "," + y + ") " + text;
        }
    }

    private record Rect(int x0, int y0, int x1, int y1) {
        Rect intersect(Rect o) {
            return new Rect(Math.max(x0, o.x0), Math.max(y0, o.y0), Math.min(x1, o.x1), Math.min(y1, o.y1));
        }
    }

    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(this);
    private final Deque<Rect> scissors = new ArrayDeque<>();
    private final List<DrawnText> drawn = new ArrayList<>();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush */
    public void m_280262_() {
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawString: records the text; returns the x after it. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            // Null text gives x here; the game returns 0.
            return x;
        }
        recordText(text, x, y, color, pose.m_85850_().m_252922_(), font);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /** blit(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations: the stack size, when it is not 1, at the slot's lower right. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_() || stack.m_41613_() == 1) {
            return;
        }
        String count = String.valueOf(stack.m_41613_());
        recordText(count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, 0xFFFFFFFF,
                pose.m_85850_().m_252922_(), font);
    }

    /** renderComponentTooltip: each line is recorded beside the mouse. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            recordText(line.getString(), mouseX + 12, y, 0xFFFFFFFF, pose.m_85850_().m_252922_(), font);
            // Every line moves down 10 here; the game adds 2 more after the first line and moves
            // the box to keep it on screen.
            y += 10;
        }
    }

    /** enableScissor (screen coordinates); nested areas intersect. */
    public void m_280588_(int x0, int y0, int x1, int y1) {
        Rect rect = new Rect(x0, y0, x1, y1);
        scissors.push(scissors.isEmpty() ? rect : scissors.peek().intersect(rect));
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    // ------------------------------------------------------------------
    // Recording (stand-in only)
    // ------------------------------------------------------------------

    /**
     * Records text drawn at (x, y) under {@code matrix}; text whose box lies wholly outside the
     * active scissor area is not visible and is left out.
     */
    public void recordText(String text, float x, float y, int color, Matrix4f matrix, Font font) {
        if (text.isEmpty()) {
            return;
        }
        Vector3f topLeft = matrix.transformPosition(new Vector3f(x, y, 0));
        Vector3f bottomRight = matrix.transformPosition(
                new Vector3f(x + font.m_92895_(text), y + font.f_92710_, 0));
        if (!scissors.isEmpty()) {
            Rect clip = scissors.peek();
            float minX = Math.min(topLeft.x, bottomRight.x);
            float maxX = Math.max(topLeft.x, bottomRight.x);
            float minY = Math.min(topLeft.y, bottomRight.y);
            float maxY = Math.max(topLeft.y, bottomRight.y);
            if (maxX <= clip.x0 || minX >= clip.x1 || maxY <= clip.y0 || minY >= clip.y1) {
                return;
            }
        }
        drawn.add(new DrawnText(text, Math.round(topLeft.x), Math.round(topLeft.y), color));
    }

    /** Everything drawn as text in this frame, in drawing order. */
    public List<DrawnText> drawnText() {
        return Collections.unmodifiableList(drawn);
    }

    /** The strings drawn in this frame, in drawing order. */
    public List<String> drawnStrings() {
        List<String> out = new ArrayList<>(drawn.size());
        for (DrawnText text : drawn) {
            out.add(text.text());
        }
        return out;
    }
}
