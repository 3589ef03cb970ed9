package com.evtano.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The action button: a dark rounded capsule with a glyph and the action word
 * (HIT / STAND / DOUBLE / SPLIT). Tone-coloured (green hit, red stand, gold
 * double, blue split); hover brightens. One shared draw so all four buttons
 * stay consistent.
 */
public final class BlackjackButton {

    private BlackjackButton() {}

    /** Fill/border/text colours and size multipliers per action. */
    public enum Kind {
        HIT(0xFF0E3A1E, 0xFF3FA45C, 0xFFBFF0C8, 1f, 1f),
        STAND(0xFF3A100E, 0xFFA8402F, 0xFFF0C3BB, 1.22f, 0.86f),
        DOUBLE(0xFF2E2206, 0xFFB98A3F, 0xFFFFE9A8, 1.1f, 0.95f),
        SPLIT(0xFF0C1E38, 0xFF3F72A4, 0xFFC3DCF0, 1.1f, 0.95f);

        final int fill;   // dark body
        final int edge;   // border colour
        final int text;
        final float wide; // width multiplier of the base width
        final float tall; // height multiplier of the base height

        Kind(int fill, int edge, int text, float wide, float tall) {
            this.fill = fill;
            this.edge = edge;
            this.text = text;
            this.wide = wide;
            this.tall = tall;
        }
    }

    /** Pill width of this kind for the given base width. */
    public static float widthOf(Kind kind, float base) {
        return base * kind.wide;
    }

    /** Pill height of this kind for the given base height. */
    public static float heightOf(Kind kind, float h) {
        return h * kind.tall;
    }

    /** Draws the pill; returns whether the mouse is over it (for hover sound). */
    public static boolean render(GuiGraphics graphics, Kind kind, String label,
                                 float cx, float cy, float w, float h,
                                 int mouseX, int mouseY, boolean enabled, float alpha) {
        // The pill grows by the kind's multipliers around the given centre, so hit-testing uses
        // the scaled size, not w and h.
        float bw = widthOf(kind, w);
        float bh = h * kind.tall;
        float x = cx - bw / 2f;
        float y = cy - bh / 2f;
        // Hover is computed before the alpha check, so a faded but enabled button still reports
        // hover; a disabled one never does.
        boolean hover = enabled && mouseX >= x && mouseX < x + bw && mouseY >= y && mouseY < y + bh;
        if (alpha <= 0.01f) {
            return hover;
        }
        // Disabled buttons draw at 38% opacity; the hover halo uses the raw alpha but only appears
        // when enabled.
        float a = alpha * (enabled ? 1f : 0.38f);
        float r = bh * 0.3f;
        // Scale factor against a 26-px base height; shadow, halo and border thickness grow with
        // it.
        float s = h / 26f;
        if (hover) {
            UiRender.roundedRect(graphics, x - 3f * s, y - 3f * s, bw + 6f * s, bh + 6f * s,
                    r + 3f * s, Theme.withAlpha(kind.edge, 0.28f * alpha));
        }
        UiRender.roundedRect(graphics, x + s, y + s * 1.6f, bw, bh, r,
                Theme.withAlpha(0xFF000000, 0.5f * a));
        UiRender.roundedRectGradient(graphics, x, y, bw, bh, r,
                Theme.withAlpha(kind.fill, (hover ? 1f : 0.94f) * a),
                Theme.withAlpha(0xFF000000, 0.88f * a));
        // border, thicker on hover
        UiRender.roundedRectOutline(graphics, x, y, bw, bh, r,
                hover ? 2f * s : 1.2f * s,
                Theme.withAlpha(kind.edge, (hover ? 1f : 0.8f) * a));
        // glyph + word, vertically centred
        float glyphX = x + bh * 0.52f;
        float glyphY = y + bh / 2f;
        glyph(graphics, kind, glyphX, glyphY, bh * 0.3f, Theme.withAlpha(kind.text, a));
        // Text scale never starts below 0.55 even on small buttons.
        float ts = Math.max(0.55f, h / 26f);
        float textX = glyphX + bh * 0.4f;
        // Space from the text start to the right edge minus a 5-unit margin; the label is centred
        // inside it.
        float avail = x + bw - textX - 5f * s;
        // Shrinks the label 0.05 at a time until it fits, stopping near 0.4, so a very long label
        // can still overflow.
        while (ts > 0.4f && PrismaFrame.width(label, ts) > avail) {
            ts -= 0.05f;
        }
        PrismaFrame.centered(graphics, label, textX + avail / 2f,
                glyphY - 4.5f * ts, ts, Theme.withAlpha(kind.text, a));
        return hover;
    }

    /** Small glyph: HIT stem with bars, STAND ▬, DOUBLE two stacked outlines, SPLIT two side-by-side outlines */
    private static void glyph(GuiGraphics g, Kind kind, float cx, float cy, float r, int c) {
        // Stroke thickness is at least 1 px so glyphs stay visible at small radii.
        float t = Math.max(1f, r * 0.26f);
        switch (kind) {
            case HIT -> {
                // a vertical stem over a stack of bars narrowing downwards
                UiRender.roundedRect(g, cx - t / 2f, cy - r, t, r * 1.4f, t / 2f, c);
                for (int i = 0; i < 5; i++) {
                    float k = i / 4f;                  // 0..1 down the stack
                    float half = r * 0.62f * (1f - k); // widest at the top
                    UiRender.roundedRect(g, cx - half, cy + r * 0.35f + k * r * 0.55f,
                            half * 2f, t * 0.8f, t / 3f, c);
                }
            }
            case STAND -> UiRender.roundedRect(g, cx - r, cy - t / 2f, r * 2f, t, t / 2f, c);
            case DOUBLE -> {
                UiRender.roundedRectOutline(g, cx - r * 0.85f, cy - r * 0.8f, r * 1.7f, r * 0.8f, r * 0.4f, t * 0.7f, c);
                UiRender.roundedRectOutline(g, cx - r * 0.85f, cy + r * 0.0f, r * 1.7f, r * 0.8f, r * 0.4f, t * 0.7f, c);
            }
            case SPLIT -> {
                UiRender.roundedRectOutline(g, cx - r, cy - r * 0.9f, r * 0.8f, r * 1.8f, t, t * 0.7f, c);
                UiRender.roundedRectOutline(g, cx + r * 0.2f, cy - r * 0.9f, r * 0.8f, r * 1.8f, t, t * 0.7f, c);
            }
        }
    }
}
