package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * FieldQuad — eine schiefe Ebene auf den Bildschirm kleben.
 *
 * of(…) rechnet die projektive Abbildung [0,1]² → vier Bildschirm-Ecken aus; image(…) rendert
 * damit eine Textur in einem fein unterteilten Raster, sodass sie perspektivisch passt.
 */
public final class FieldQuad {

    private FieldQuad() {}

    /** Unterteilung des Elements je Achse beim Zeichnen. */
    private static final int TEILUNG = 8;

    /**
     * Projektive Abbildung [0,1]² → Bildschirm aus vier Ecken als Array (Reihenfolge
     * TL, TR, BR, BL). Ergebnis: {@code [a, b, c, d, e, f, g, h]}.
     */
    public static float[] of(float[] quad) {
        float x0 = quad[0], y0 = quad[1], x1 = quad[2], y1 = quad[3];
        float x2 = quad[4], y2 = quad[5], x3 = quad[6], y3 = quad[7];

        float dx1 = x1 - x2, dx2 = x3 - x2, sx = x0 - x1 + x2 - x3;
        float dy1 = y1 - y2, dy2 = y3 - y2, sy = y0 - y1 + y2 - y3;
        // A zero determinant means the corner points are collinear; dividing by it would give
        // infinite g and h.
        float nen = dx1 * dy2 - dy1 * dx2;
        float g, h;
        // Parallelogramm oder entartetes Viereck: keine perspektivische Verzerrung.
        if (Math.abs(nen) < 1e-7f || (Math.abs(sx) < 1e-7f && Math.abs(sy) < 1e-7f)) {
            g = 0f; h = 0f;
        } else {
            g = (sx * dy2 - sy * dx2) / nen;
            h = (dx1 * sy - dy1 * sx) / nen;
        }

        float a = x1 - x0 + g * x1;
        float d = y1 - y0 + g * y1;
        float gn = x3 - x0 + h * x3;
        float hn = y3 - y0 + h * y3;

        // Layout: x = (a·u + gn·v + x0)/w and y = (d·u + hn·v + y0)/w with w = g·u + h·v + 1. So
        // (0,0) maps to TL, (1,0) to TR and (0,1) to BL; map() reads these indices.
        return new float[] { a, gn, x0, d, hn, y0, g, h };
    }

    /** Bildet den Punkt (u, v) mit der Abbildung auf den Bildschirm ab. */
    public static void map(float[] matrix, float u, float v, float[] out) {
        float w = matrix[6] * u + matrix[7] * v + 1f;
        // Keeps the division finite near the horizon of the projection; the point then lands very
        // far away instead of becoming NaN.
        if (Math.abs(w) < 1e-7f) w = 1e-7f;
        out[0] = (matrix[0] * u + matrix[1] * v + matrix[2]) / w;
        out[1] = (matrix[3] * u + matrix[4] * v + matrix[5]) / w;
    }

    /**
     * Perspektivischer Maßstab in v-Richtung an der Stelle (u, v): Bildschirmlänge je
     * Einheit in v.
     */
    public static float scale(float[] matrix, float u, float v) {
        float[] a = new float[2], b = new float[2];
        // Central difference over ±0.01 in v, divided by the 0.02 span.
        map(matrix, u, v - 0.01f, a);
        map(matrix, u, v + 0.01f, b);
        return (float) Math.hypot(b[0] - a[0], b[1] - a[1]) / 0.02f;
    }

    /**
     * Winkel (Grad) der u-Richtung des Feldes am Bildschirm an der Stelle (u, v).
     */
    public static float angle(float[] matrix, float u, float v) {
        float[] a = new float[2], b = new float[2];
        map(matrix, u - 0.05f, v, a);
        map(matrix, u + 0.05f, v, b);
        return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
    }

    /** Zeichnet die ganze Textur in das Element (u0, v0)–(u1, v1) der Ebene. */
    public static void image(GuiGraphics graphics, ResourceLocation texture, float[] matrix,
                             float u0, float v0, float u1, float v1, float alpha) {
        image(graphics, texture, matrix, u0, v0, u1, v1, 0f, 0f, 1f, 1f, alpha);
    }

    /**
     * Zeichnet den Texturausschnitt (s0, t0)–(s1, t1) in das Element (u0, v0)–(u1, v1) der Ebene.
     * Das Element wird in ein Raster zerlegt, dessen Ecken einzeln abgebildet werden.
     */
    public static void image(GuiGraphics graphics, ResourceLocation texture, float[] matrix,
                             float u0, float v0, float u1, float v1,
                             float s0, float t0, float s1, float t1, float alpha) {
        if (alpha <= 0.004f) return;
        // Flushes pending GUI batches first, because this method draws directly through its own
        // Tesselator buffer and shader state.
        graphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);

        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // The format must match the vertex calls below: position plus texture coordinate per
        // vertex, four vertices per quad.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        float[] p = new float[2];
        // Mapping each cell's corners separately follows the projective curve closely. A single
        // quad would be split into two triangles and visibly kink the texture along the diagonal.
        for (int iy = 0; iy < TEILUNG; iy++) {
            for (int ix = 0; ix < TEILUNG; ix++) {
                float fa = ix / (float) TEILUNG, fb = (ix + 1) / (float) TEILUNG;
                float ga = iy / (float) TEILUNG, gb = (iy + 1) / (float) TEILUNG;
                // Element-Koordinate (bestimmt, WO es am Schirm liegt) …
                float ua = u0 + (u1 - u0) * fa, ub = u0 + (u1 - u0) * fb;
                float va = v0 + (v1 - v0) * ga, vb = v0 + (v1 - v0) * gb;
                // … und Quell-Koordinate (bestimmt, WELCHES Bild man sieht).
                float sa = s0 + (s1 - s0) * fa, sb = s0 + (s1 - s0) * fb;
                float ta = t0 + (t1 - t0) * ga, tb = t0 + (t1 - t0) * gb;
                map(matrix, ua, va, p);
                buffer.m_252986_(pose, p[0], p[1], 0f).m_7421_(sa, ta).m_5752_();
                map(matrix, ua, vb, p);
                buffer.m_252986_(pose, p[0], p[1], 0f).m_7421_(sa, tb).m_5752_();
                map(matrix, ub, vb, p);
                buffer.m_252986_(pose, p[0], p[1], 0f).m_7421_(sb, tb).m_5752_();
                map(matrix, ub, va, p);
                buffer.m_252986_(pose, p[0], p[1], 0f).m_7421_(sb, ta).m_5752_();
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Legt ein Objekt mittig auf die Stelle (u, v) des Feldes. Die Breite wird aus dem
     * Seitenverhältnis und dem örtlichen Verhältnis der Bildschirmlängen in u und v abgeleitet,
     * damit das Objekt am Schirm nicht verzerrt wirkt.
     */
    public static void object(GuiGraphics graphics, ResourceLocation texture, float[] matrix,
                              float u, float v, float hoeheInFeld, float seitenverhaeltnis,
                              float alpha) {
        float[] fuss = new float[2], rechts = new float[2], hinten = new float[2];
        map(matrix, u, v, fuss);
        map(matrix, u + 0.01f, v, rechts);
        map(matrix, u, v + 0.01f, hinten);
        float quer = (float) Math.hypot(rechts[0] - fuss[0], rechts[1] - fuss[1]) / 0.01f;
        float laengs = (float) Math.hypot(hinten[0] - fuss[0], hinten[1] - fuss[1]) / 0.01f;
        // Returns when the field is degenerate at this spot, so the ratio below never divides by
        // near-zero.
        if (quer < 0.01f || laengs < 0.01f) return;

        float hv = hoeheInFeld;
        // Example: aspect 0.5 where one v unit is twice as long on screen as one u unit
        // (laengs/quer = 2) gives hu = 1.0 × hoeheInFeld.
        float hu = hoeheInFeld * seitenverhaeltnis * laengs / quer;
        image(graphics, texture, matrix,
            u - hu / 2f, v - hv / 2f, u + hu / 2f, v + hv / 2f, alpha);
    }

    /**
     * Bildschirm-Ecken eines Elements der Feldebene (Koordinaten in [0,1]²), in der Reihenfolge
     * TL, TR, BR, BL.
     */
    public static void corners(float[] matrix, float u0, float v0, float u1, float v1, float[] out) {
        float[] p = new float[2];
        map(matrix, u0, v0, p); out[0] = p[0]; out[1] = p[1];
        map(matrix, u1, v0, p); out[2] = p[0]; out[3] = p[1];
        map(matrix, u1, v1, p); out[4] = p[0]; out[5] = p[1];
        map(matrix, u0, v1, p); out[6] = p[0]; out[7] = p[1];
    }

    /** Praktischer Weg direkt über die Ecken. */
    public static void warp(GuiGraphics graphics, ResourceLocation texture, float[] ecken, float alpha) {
        image(graphics, texture, of(ecken), 0f, 0f, 1f, 1f, alpha);
    }

    /**
     * Rahmen um ein Element der Ebene herum.
     */
    public static void outline(GuiGraphics graphics, float[] matrix,
                               float u0, float v0, float u1, float v1, float dicke, int farbe) {
        float[][] p = new float[4][2];
        map(matrix, u0, v0, p[0]);
        map(matrix, u1, v0, p[1]);
        map(matrix, u1, v1, p[2]);
        map(matrix, u0, v1, p[3]);
        for (int i = 0; i < 4; i++) {
            linie(graphics, p[i][0], p[i][1], p[(i + 1) % 4][0], p[(i + 1) % 4][1], dicke, farbe);
        }
    }

    private static void linie(GuiGraphics graphics, float x0, float y0, float x1, float y1,
                              float dicke, int farbe) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        if (len < 0.01f) return;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x0, y0, 0f);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float) Math.toDegrees(Math.atan2(dy, dx))));
        // Draws in the rotated local frame: a rectangle len long and about dicke thick, centred on
        // the line.
        graphics.m_280509_(0, Math.round(-dicke / 2f), Math.round(len), Math.round(dicke / 2f), farbe);
        graphics.m_280168_().m_85849_();
    }
}
