package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Die Vegascraft Symbole fuer die Walzen des Spielautomaten.
 *
 * <p>Sechzehn Motive liegen bereit, jedes mit eigener Textur und deren Pixelmassen.
 * {@link #MACHINE_ORDER} ist die Reihe, die der Automat dreht.
 */
public enum SlotSymbols {

    /**
     * The width and height values must match the pixel size of the PNG files, because draw passes
     * them as the texture size.
     */
    LEMON("lemon", 160, 133),
    PLUM("plum", 142, 160),
    WATERMELON("watermelon", 160, 150),
    COIN("coin", 157, 160),
    CHERRY("cherry", 147, 160),
    BANANA("banana", 344, 344),
    SEVEN("seven", 142, 160),
    CLOVER("clover", 328, 324),
    HORSESHOE("horseshoe", 308, 328),
    DIAMOND("diamond", 160, 135),
    BAR("bar", 160, 84),
    APPLE("apple", 360, 376),
    QUESTION("question", 260, 412),
    ORANGE("orange", 151, 160),
    GRAPES("grapes", 292, 412),
    BELL("bell", 132, 160);

    /** Die Reihe auf den Walzen des Automaten, von Kirsche bis Diamant. */
    public static final SlotSymbols[] MACHINE_ORDER = {
            CHERRY, LEMON, ORANGE, PLUM, WATERMELON, BELL, SEVEN, BAR, COIN, DIAMOND
    };
    /** Eine weitere Reihe aus zehn Symbolen. */
    public static final SlotSymbols[] REEL_ORDER = {
            CHERRY, LEMON, WATERMELON, SEVEN, BELL, CLOVER, GRAPES, ORANGE, BAR, PLUM
    };

    /** Die Textur des Symbols. */
    public final ResourceLocation texture;

    /** Breite der Textur in Pixeln. */
    public final int width;

    /** Hoehe der Textur in Pixeln. */
    public final int height;

    SlotSymbols(final String png, final int breite, final int hoehe) {
        // The texture path is built from the name, so every constant needs a matching
        // slot_<name>.png file.
        this.texture = EvtaNo.id("textures/gui/slot/slot_" + png + ".png");
        this.width = breite;
        this.height = hoehe;
    }

    /**
     * Zeichnet das Motiv mittig auf ({@code cx}, {@code cy}).
     *
     * <p>Das Bild wird mit seinem groessten Mass auf {@code size} abgebildet, die andere Achse folgt
     * dem Seitenverhaeltnis.
     *
     * @param alpha Deckkraft von 0 bis 1
     */
    public void draw(GuiGraphics graphics, float cx, float cy, float size, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        // The scale factor maps the larger side onto size. For BAR (160 x 84) at size 40 it is
        // 0.25, giving 40 x 21.
        final float mass = size / Math.max(width, height);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour carries the alpha and is reset at the end, so later drawing is not
        // left faded.
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, alpha));
        // The pose push here has to be matched by the pop after the blit, or the translate and
        // scale would leak into every later draw.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0f);
        graphics.m_280168_().m_85841_(mass, mass, 1f);
        // Drawing from minus half the width and height centres the image on the translated origin;
        // integer division cuts off half a pixel when a side is odd.
        graphics.m_280163_(texture, -width / 2, -height / 2, 0f, 0f, width, height, width, height);
        graphics.m_280168_().m_85849_();
        graphics.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
