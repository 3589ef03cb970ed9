/*
 * Draws rounded rectangles, gradients, outlines, top rims, shadows, glows, four-point sparkles,
 * progress bars, scissor clips and a rotating item for GUI screens. The shape routines get a ring
 * of points from perimeter, which walks four corner arcs and stores each point with its outward
 * unit normal. They then feed that ring as fans or strips through vertex into the shared
 * tesselator buffer. Each buffer draw is bracketed by begin and end, which set and then reset
 * blending and culling. Coordinates are mapped through the current matrix of g, so pose transforms
 * apply.
 */
package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class UiRender {

    /**
     * Width in GUI units of the fading edge strip in drawFill; each ring point is pushed out along
     * its normal by this much.
     */
    private static final float FEATHER = 0.75f;
    /**
     * Z distance used as the pivot in spinningItem: translate out, rotate, then translate back.
     */
    private static final float ITEM_RENDER_DEPTH = 150f;

    private UiRender() {}

    public static void roundedRect(GuiGraphics g, float x, float y, float w, float h, float radius, int color) {
        roundedRectGradient(g, x, y, w, h, radius, color, color);
    }

    /**
     * Radii run clockwise from top-left, and each is clamped separately to half the smaller side.
     * With w 20 and h 10, tl 8 becomes 5 while tr 3 stays 3.
     */
    public static void roundedRectCorners(GuiGraphics g, float x, float y, float w, float h, float tl, float tr,
            float br, float bl, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        drawFill(g, perimeter(x, y, w, h, tl, tr, br, bl), x, y, w, h, color, color);
    }

    public static void horizontalGradient(GuiGraphics g, float x, float y, float w, float h, int left, int right) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The two left vertices take left and the two right take right, so colour is interpolated
        // across x only.
        vertex(buf, m, x, y, left);
        vertex(buf, m, x, y + h, left);
        vertex(buf, m, x + w, y + h, right);
        vertex(buf, m, x + w, y, right);
        Tesselator.m_85913_().m_85914_();
        end();
    }

    public static void roundedRectGradient(GuiGraphics g, float x, float y, float w, float h, float radius,
            int top, int bottom) {
        if (w <= 0 || h <= 0) {
            return;
        }

        float r = clampRadius(radius, w, h);
        drawFill(g, perimeter(x, y, w, h, r), x, y, w, h, top, bottom);
    }

    private static void drawFill(GuiGraphics g, float[] ring, float x, float y, float w, float h,
            int top, int bottom) {
        // Each ring point uses four floats (x, y, nx, ny), so n is the point count.
        int n = ring.length / 4;
        if (n < 3) {
            return;
        }

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();

        buf.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        // The fan centre sits at the vertical midpoint, so it gets the colour halfway between top
        // and bottom.
        int fillCenter = Theme.lerp(top, bottom, 0.5f);
        vertex(buf, m, x + w / 2f, y + h / 2f, fillCenter);
        // Running i up to n inclusive revisits point 0 through i % n, which closes the fan. A
        // single fan from the centre covers the shape because a rounded rectangle is convex.
        for (int i = 0; i <= n; i++) {
            int k = (i % n) * 4;
            float px = ring[k];
            float py = ring[k + 1];
            vertex(buf, m, px, py, gradientAt(top, bottom, y, h, py));
        }
        Tesselator.m_85913_().m_85914_();

        // Thin outward strip fading to transparent, softens the edge
        buf.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int i = 0; i <= n; i++) {
            int k = (i % n) * 4;
            float px = ring[k];
            float py = ring[k + 1];
            float nx = ring[k + 2];
            float ny = ring[k + 3];
            // The inner vertex reuses the fill's edge colour so the seam matches. The outer vertex
            // is FEATHER units out along the normal.
            int solid = gradientAt(top, bottom, y, h, py);
            vertex(buf, m, px, py, solid);
            vertex(buf, m, px + nx * FEATHER, py + ny * FEATHER, Theme.alpha(solid, 0));
        }
        Tesselator.m_85913_().m_85914_();

        end();
    }

    public static void roundedRectOutline(GuiGraphics g, float x, float y, float w, float h, float radius,
            float width, int color) {
        if (w <= 0 || h <= 0 || width <= 0) {
            return;
        }
        float r = clampRadius(radius, w, h);
        float[] outer = perimeter(x, y, w, h, r);
        int n = outer.length / 4;
        if (n < 3) {
            return;
        }

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        // Each outer point is paired with one moved width units inward along its normal, so the
        // band stays inside the rectangle. With radius 4 and width 1, the inner corner arcs have
        // radius 3.
        for (int i = 0; i <= n; i++) {
            int k = (i % n) * 4;
            float px = outer[k];
            float py = outer[k + 1];
            float nx = outer[k + 2];
            float ny = outer[k + 3];
            vertex(buf, m, px, py, color);
            vertex(buf, m, px - nx * width, py - ny * width, color);
        }
        Tesselator.m_85913_().m_85914_();
        end();
    }

    public static void topRim(GuiGraphics g, float x, float y, float w, float h, float radius, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        float r = clampRadius(radius, w, h);
        float[] outer = perimeter(x, y, w, h, r);
        int n = outer.length / 4;
        if (n < 3) {
            return;
        }

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int i = 0; i <= n; i++) {
            int k = (i % n) * 4;
            float px = outer[k];
            float py = outer[k + 1];
            float nx = outer[k + 2];
            float ny = outer[k + 3];
            // Only edges whose normal points upward get lit
            float facing = Anim.clamp01(-ny);
            // Squaring narrows the falloff. The top edge (ny -1) gives 1, a 45-degree corner point
            // gives about 0.5, and the side edges give 0.
            facing = facing * facing;
            int lit = Theme.withAlpha(color, facing);
            vertex(buf, m, px, py, lit);
            // The inner vertex sits one unit inside along the normal, so the lit band is one unit
            // thick.
            vertex(buf, m, px - nx, py - ny, Theme.alpha(lit, 0));
        }
        Tesselator.m_85913_().m_85914_();
        end();
    }

    public static void shadow(GuiGraphics g, float x, float y, float w, float h, float radius,
            float spread, int color) {
        if (w <= 0 || h <= 0 || spread <= 0) {
            return;
        }
        // There are at least three rings; spread 6 gives six rings, each one unit larger than the
        // next.
        int rings = Math.max(3, Math.round(spread));

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        // Rings run outermost first, so smaller fans blend on top of larger ones and alpha builds
        // up toward the centre.
        for (int i = rings; i >= 1; i--) {
            float expand = spread * i / rings;
            // For spread 6, i = 6 gives expand 6 and alpha factor 0, while i = 1 gives expand 1
            // and a = (5/6)^2 ≈ 0.69.
            float t = 1f - (float) i / rings;
            float a = t * t;
            float sx = x - expand;
            // The shadow is shifted down by a quarter of spread, so spread 8 drops it by 2 units.
            float sy = y - expand + spread * 0.25f;
            float sw = w + expand * 2f;
            float sh = h + expand * 2f;
            float sr = clampRadius(radius + expand, sw, sh);
            float[] ring = perimeter(sx, sy, sw, sh, sr);
            int n = ring.length / 4;
            if (n < 3) {
                continue;
            }
            // Alpha is divided by the ring count so the stacked rings stay faint. For six rings
            // the innermost gets about 0.69 / 6 * 2.2 ≈ 0.25.
            int centre = Theme.withAlpha(color, a / rings * 2.2f);
            buf.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
            vertex(buf, m, sx + sw / 2f, sy + sh / 2f, centre);
            for (int k = 0; k <= n; k++) {
                int idx = (k % n) * 4;
                vertex(buf, m, ring[idx], ring[idx + 1], centre);
            }
            Tesselator.m_85913_().m_85914_();
        }
        end();
    }

    public static void glow(GuiGraphics g, float x, float y, float w, float h, float radius,
            float spread, int color, float intensity) {
        if (w <= 0 || h <= 0 || spread <= 0 || intensity <= 0.01f) {
            return;
        }
        int rings = Math.max(3, Math.round(spread));

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        for (int i = rings; i >= 1; i--) {
            // Intensity scales both how far each ring reaches and, below, its alpha.
            float expand = spread * i / rings * intensity;
            float t = 1f - (float) i / rings;
            // A cubic falloff keeps the outer rings fainter than the squared curve used by shadow.
            float a = t * t * t;
            float ex = x - expand;
            float ey = y - expand;
            float ew = w + expand * 2f;
            float eh = h + expand * 2f;
            float er = clampRadius(radius + expand, ew, eh);
            float[] ring = perimeter(ex, ey, ew, eh, er);
            int n = ring.length / 4;
            if (n < 3) {
                continue;
            }
            int soft = Theme.withAlpha(color, a * intensity * 0.55f);
            buf.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            for (int k = 0; k <= n; k++) {
                int idx = (k % n) * 4;
                float px = ring[idx];
                float py = ring[idx + 1];
                float nx = ring[idx + 2];
                float ny = ring[idx + 3];
                // The outer vertex is transparent, and the inner one steps back by expand to the
                // original rectangle edge in full soft colour.
                vertex(buf, m, px, py, Theme.alpha(soft, 0));
                vertex(buf, m, px - nx * expand, py - ny * expand, soft);
            }
            Tesselator.m_85913_().m_85914_();
        }
        end();
    }

    public static void sparkle(GuiGraphics g, float cx, float cy, float len, float angle, int color) {
        if (len <= 0.05f) {
            return;
        }
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();

        // Width is at least 0.35; len 10 gives 1.6.
        float width = Math.max(0.35f, len * 0.16f);

        int core = color;
        int tip = Theme.alpha(color, 0);

        // Two perpendicular diamond spokes forming a four-point star
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < 2; i++) {
            // The second spoke is rotated a quarter turn, which forms the cross.
            double a = angle + i * Math.PI / 2.0;
            float dx = (float) Math.cos(a);
            float dy = (float) Math.sin(a);
            // (px, py) is the spoke direction turned 90 degrees and scaled to width.
            float px = -dy * width;
            float py = dx * width;
            // The vertex order tip, side, tip, side makes each quad a diamond, solid at the middle
            // and fading at both tips.
            vertex(buf, m, cx - dx * len, cy - dy * len, tip);
            vertex(buf, m, cx + px, cy + py, core);
            vertex(buf, m, cx + dx * len, cy + dy * len, tip);
            vertex(buf, m, cx - px, cy - py, core);
        }
        Tesselator.m_85913_().m_85914_();
        end();
    }

    public static void progressBar(GuiGraphics g, float x, float y, float w, float h, float progress,
            int trackColor, int fillColor) {
        // A radius of h / 2 makes both ends fully round.
        float pill = h / 2f;
        roundedRect(g, x, y, w, h, pill, trackColor);
        float fill = w * Anim.clamp01(progress);
        // The fill is skipped until it is wider than half the height. With h 6 and w 100, progress
        // 0.02 gives a fill of 2, which is not drawn.
        if (fill > h * 0.5f) {
            roundedRect(g, x, y, fill, h, pill, fillColor);
        }
    }

    public static void clipped(GuiGraphics g, float x, float y, float w, float h, Runnable body) {
        scissor(g, x, y, w, h);
        // The closing call in finally runs even when body throws, so the clip set by scissor is
        // not left behind.
        try {
            body.run();
        } finally {
            g.m_280618_();
        }
    }

    public static void scissor(GuiGraphics g, float x, float y, float w, float h) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Both corners go through the current matrix, so translated or scaled poses clip where the
        // box is actually drawn. Results are rounded to whole pixels.
        Vector3f tl = m.transformPosition(new Vector3f(x, y, 0));
        Vector3f br = m.transformPosition(new Vector3f(x + w, y + h, 0));
        g.m_280588_(Math.round(tl.x), Math.round(tl.y), Math.round(br.x), Math.round(br.y));
    }

    public static void spinningItem(GuiGraphics g, ItemStack stack, float cx, float cy, float size, float degrees) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        // Only x and y are scaled, so depth is untouched by size.
        g.m_280168_().m_85841_(size, size, 1f);

        // Rotate around the item's render depth so it spins in place
        g.m_280168_().m_252880_(0, 0, ITEM_RENDER_DEPTH);
        g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(degrees));
        g.m_280168_().m_252880_(0, 0, -ITEM_RENDER_DEPTH);
        // The -8 offset centres a 16-unit item icon on (cx, cy).
        g.m_280480_(stack, -8, -8);
        g.m_280168_().m_85849_();
    }

    public static void scrim(GuiGraphics g, int width, int height, float amount) {
        // Covers the area from (0, 0) to (width, height), with Theme.SCRIM's alpha set from
        // amount.
        g.m_280509_(0, 0, width, height, Theme.withAlpha(Theme.SCRIM, amount));
    }

    private static float[] perimeter(float x, float y, float w, float h, float r) {
        return perimeter(x, y, w, h, r, r, r, r);
    }

    // Returns (x, y, nx, ny) per point, clockwise from the top-left corner
    private static float[] perimeter(float x, float y, float w, float h,
            float tl, float tr, float br, float bl) {
        // Radii are clamped again here so callers may pass any value.
        tl = clampRadius(tl, w, h);
        tr = clampRadius(tr, w, h);
        br = clampRadius(br, w, h);
        bl = clampRadius(bl, w, h);

        int seg0 = segmentsFor(tl);
        int seg1 = segmentsFor(tr);
        int seg2 = segmentsFor(br);
        int seg3 = segmentsFor(bl);
        // The array is sized to the exact point count, so the four arcs fill it with no gaps.
        float[] out = new float[(seg0 + seg1 + seg2 + seg3) * 4];
        int c = 0;

        // Screen y grows downward, so 270 degrees points up and the arcs run clockwise on screen.
        // Normals are (cos, sin) and face outward.
        c = arc(out, c, x + tl, y + tl, tl, 180f, 270f, seg0);

        c = arc(out, c, x + w - tr, y + tr, tr, 270f, 360f, seg1);

        c = arc(out, c, x + w - br, y + h - br, br, 0f, 90f, seg2);

        // The returned index is not needed because this arc fills the array to its end.
        arc(out, c, x + bl, y + h - bl, bl, 90f, 180f, seg3);
        return out;
    }

    private static int arc(float[] out, int c, float cx, float cy, float r, float fromDeg, float toDeg, int seg) {
        for (int k = 0; k < seg; k++) {
            // f runs from 0 to 1 inclusive, so the points land on both end angles. The seg == 1
            // case puts its single point at fromDeg.
            float f = seg == 1 ? 0f : k / (float) (seg - 1);
            double a = Math.toRadians(fromDeg + (toDeg - fromDeg) * f);
            float nx = (float) Math.cos(a);
            float ny = (float) Math.sin(a);
            out[c++] = cx + nx * r;
            out[c++] = cy + ny * r;
            out[c++] = nx;
            out[c++] = ny;
        }
        return c;
    }

    private static int segmentsFor(float radius) {
        // Larger radii get more points, capped at 18. A radius of 4 gives round(6) + 2 = 8, the
        // 0.01 floor gives 2, and a radius of 12 gives 20, capped to 18.
        return Math.max(2, Math.min(18, Math.round(radius * 1.5f) + 2));
    }

    private static float clampRadius(float radius, float w, float h) {
        // The radius is kept between 0.01 and half the smaller side. Radius 10 on a 30 × 8 box
        // becomes 4.
        return Math.max(0.01f, Math.min(radius, Math.min(w, h) / 2f));
    }

    private static int gradientAt(int top, int bottom, float y, float h, float py) {
        if (top == bottom) {
            return top;
        }
        // The colour is interpolated by vertical position. With y 10, h 20 and py 15, t = 0.25;
        // the h <= 0 guard avoids dividing by zero.
        return Theme.lerp(top, bottom, h <= 0 ? 0f : (py - y) / h);
    }

    private static void vertex(BufferBuilder buf, Matrix4f m, float x, float y, int argb) {
        // Unpacks ARGB. The unsigned shift plus mask keeps alpha in 0 to 255 even when the top bit
        // is set.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int gr = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        buf.m_252986_(m, x, y, 0).m_6122_(r, gr, b, a).m_5752_();
    }

    private static void begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is disabled so fans and strips are drawn whatever their winding order.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    private static void end() {
        // Culling is turned back on and blending off, whatever state was in effect before begin.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
