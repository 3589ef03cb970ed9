package com.evtano.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Ein additiv geblendetes Funkeln aus Einzelbildern, das als Schleife ueber einem Bereich laeuft.
 */
public final class SparkleOverlay {

    /** So viele Bilder liegen unter {@code textures/gui/funkel/funkel_NN.png} bereit. */
    public static final int FRAME_COUNT = 47;

    /** Groesse eines Einzelbilds in Pixeln (16:9). */
    private static final int FRAME_W = 400;
    private static final int FRAME_H = 225;

    /** Bilder je Sekunde. */
    private static final float FPS = 18f;

    private static final ResourceLocation[] FRAMES = new ResourceLocation[FRAME_COUNT];

    static {
        for (int i = 0; i < FRAME_COUNT; i++) {
            FRAMES[i] = EvtaNo.id(String.format("textures/gui/funkel/funkel_%02d.png", i));
        }
    }

    /** Einmal prüfen, keine Aufsuche je Bild. {@code null} heisst: noch nicht gefragt. */
    private static Boolean ready;

    /** Wer ein Fehlen schon gemeldet hat, muss nicht jeden Frame dasselbe schreien. */
    private static final boolean[] REPORTED = new boolean[FRAME_COUNT];

    /** Prueft einmal, ob alle Bilder vorhanden sind. */
    private static boolean ready() {
        // The result is cached, including a negative one, so frames added after a resource reload
        // are not seen again.
        if (ready != null) {
            return ready;
        }
        List<String> missing = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (ResourceLocation frame : FRAMES) {
            if (resources.m_213713_(frame).isEmpty()) {
                missing.add(frame.toString());
            }
        }
        ready = missing.isEmpty();
        if (!ready) {
            // Einmal laut sagen, welche Bilder fehlen.
            EvtaNo.LOGGER.error("VegasCraft: {} of {} frames missing, layer disabled: {}",
                    missing.size(), FRAMES.length, missing);
        }
        return ready;
    }

    private SparkleOverlay() {
    }

    /**
     * Legt das Funkeln über den Bereich.
     *
     * @param sekunde sekundenweise Uhrzeit, das Bild ist eine Funktion von ihr, kein Zustand
     * @param alpha   0 (unsichtbar) bis 1 (voll), der Erscheinungsablauf des Panels
     */
    public static void render(GuiGraphics graphics, float x, float y, float w, float h, float sekunde, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        if (!ready()) {
            return;
        }

        // The cast truncates toward zero, so negative times come back as negative indices and need
        // the correction below.
        int index = (int) (sekunde * FPS) % FRAME_COUNT;
        if (index < 0) {
            // Negative Zeiten ergeben einen negativen Rest; zurueck in den gueltigen Bereich.
            index += FRAME_COUNT;
        }
        ResourceLocation frame = FRAMES[index];

        Minecraft minecraft = Minecraft.m_91087_();
        // This per-frame lookup only runs after ready() has succeeded, so it catches frames that
        // went missing later; each one is logged only once.
        if (minecraft.m_91098_().m_213713_(frame).isEmpty()) {
            if (!REPORTED[index]) {
                REPORTED[index] = true;
                EvtaNo.LOGGER.error("VegasCraft: sparkle frame {} is missing ({})", index, frame);
            }
            return;
        }

        // Additives Blenden: das Funkeln hellt nur auf.
        RenderSystem.enableBlend();
        // Blending with SRC_ALPHA over ONE adds the frame's colour to the background, so black
        // parts of the frame change nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.m_280411_(frame,
                Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                0f, 0f, FRAME_W, FRAME_H, FRAME_W, FRAME_H);
        graphics.m_280262_();
        // Farbe und Blendfunktion zuruecksetzen, sonst gelten sie fuer alles Folgende.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Restores the standard blending; without this, everything drawn afterwards would be
        // additive as well.
        RenderSystem.defaultBlendFunc();
    }
}
