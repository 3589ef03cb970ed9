package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evtano.EvtaNo;
import com.evtano.poker.Card;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Renders one poker card from the sprites in {@code textures/gui/cards}.
 *
 * <p>Each face is its own {@code .png} (named by {@link Card#texture()}) at
 * {@value #SRC_W}×{@value #SRC_H}. The backs are named by {@link Back}:
 * {@link Back#NORMAL} is painted at the face size, the others at
 * {@value #GROSS_W}×{@value #GROSS_H}. Any card outside 0..51 is drawn as a back.</p>
 *
 * <p>If any of the textures is missing, nothing is drawn and the missing paths
 * are logged once.</p>
 */
public final class CardArt {

    /** A face card at its native resolution; every face shares it. */
    public static final int SRC_W = 67;
    public static final int SRC_H = 94;

    /** A card's height divided by its width, used by {@link #widthAt}. */
    public static final float ASPECT = (float) SRC_H / SRC_W;

    /** Size of the larger back textures. */
    public static final int GROSS_W = 168;
    public static final int GROSS_H = 235;

    /** The back pattern. {@link #NORMAL} is the everyday back at the card's own size; each other names one table game. */
    public enum Back {
        NORMAL("back", SRC_W, SRC_H),
        VIP("vip_back", GROSS_W, GROSS_H),
        TURNIER("turnier_back", GROSS_W, GROSS_H),
        BLACKJACK("blackjack_back", GROSS_W, GROSS_H);

        private final ResourceLocation textur;
        private final int breite;
        private final int hoehe;

        Back(String datei, int breite, int hoehe) {
            this.textur = EvtaNo.id("textures/gui/cards/" + datei + ".png");
            this.breite = breite;
            this.hoehe = hoehe;
        }
    }

    /** One texture per card, indexed 0..51 as passed to {@link Card#of}. */
    private static final ResourceLocation[] FACES = new ResourceLocation[Card.COUNT];

    static {
        // Card ids run 0..51; the same bound appears in texture and both draw methods, so a deck
        // of another size must change all four places together.
        for (int id = 0; id < Card.COUNT; id++) {
            FACES[id] = EvtaNo.id("textures/gui/cards/" + Card.of(id).texture() + ".png");
        }
    }

    // ── back patterns ──────────────────────────────────────────

    /** {@code back} is the everyday back; each other is one table game's scene. */
    private static ResourceLocation back(Back welche) {
        return welche.textur;
    }

    private CardArt() {
    }

    // ── drawing ────────────────────────────────────────────────

    /**
     * Blits the whole texture into a whole-pixel box and scales that box to the
     * requested fractional size, so the card keeps its exact width and height.
     */
    private static void lege(GuiGraphics graphics, ResourceLocation texture,
            float x, float y, float w, float h, int qw, int qh) {
        // Rounding keeps the blit on whole pixels and the floor of 1 avoids a divide by zero in
        // the scale below, e.g. w = 0.3 rounds to 0 but is drawn as 1 px scaled by 0.3.
        int bw = Math.max(1, Math.round(w));
        int bh = Math.max(1, Math.round(h));
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        // Scaling by w / bw undoes the rounding: a 40.6 px wide card is blitted 41 px wide and
        // shrunk by 40.6 / 41 back to its exact width.
        pose.m_85841_(w / bw, h / bh, 1);
        // The whole source region qw×qh is stretched into the box, so qw and qh must match the
        // texture file's real size or only part of it shows.
        graphics.m_280411_(texture, 0, 0, bw, bh, 0, 0, qw, qh, qw, qh);
        pose.m_85849_();
    }

    private static boolean ready;
    private static boolean geprueft;

    /**
     * Checks once that every card texture exists, and logs the missing ones
     * so the table does not silently render without them.
     */
    private static boolean ready() {
        // The check runs once per session; a texture added later by a resource reload is not
        // picked up, and neither is one removed.
        if (geprueft) {
            return ready;
        }
        geprueft = true;

        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        List<String> fehlend = new ArrayList<>();
        for (Back b : Back.values()) {
            ResourceLocation r = back(b);
            // Backs are checked too, so a single missing back disables every face as well.
            if (resources.m_213713_(r).isEmpty()) {
        fehlend.add(r.toString());
      }
        }
        for (ResourceLocation face : FACES) {
            if (resources.m_213713_(face).isEmpty()) {
        fehlend.add(face.toString());
      }
        }
        ready = fehlend.isEmpty();
        if (!ready) {
            EvtaNo.LOGGER.error(
                    "VegasCraft: {} of {} poker card textures are missing, the table will be drawn without them: {}",
                    fehlend.size(), FACES.length + Back.values().length,
                    fehlend.size() > 6 ? fehlend.subList(0, 6) + " ..." : fehlend);
        }
        return ready;
    }

    /** The face texture for {@code id}, or the normal back when it is out of range. */
    public static ResourceLocation texture(int id) {
        return texture(id, Back.NORMAL);
    }

    /** {@code rueck} only matters when {@code id} is out of range and a back is shown. */
    public static ResourceLocation texture(int id, Back rueck) {
        // Negative ids are out of range as well, so any id below 0 also shows a back.
        return id >= 0 && id < Card.COUNT ? FACES[id] : back(rueck);
    }

    /**
     * The width a card is drawn at for a given height. A card's width and height
     * ratio is fixed, so a caller never picks a width and gets the art stretched to fit it.
     */
    public static float widthAt(float hoehe) {
        return hoehe / ASPECT;
    }

    /** A flat card, or the normal back when {@code id} is out of range. */
    public static void draw(GuiGraphics graphics, int id, float x, float y, float height, float alpha) {
        draw(graphics, id, x, y, height, alpha, Back.NORMAL);
    }

    /** {@code rueck} names which back shows when {@code id} is out of range. */
    public static void draw(GuiGraphics graphics, int id, float x, float y, float height, float alpha, Back rueck) {
        // A card under 1% alpha is skipped rather than drawn nearly invisible.
        if (height <= 0 || alpha <= 0.01F || !ready()) {
            return;
        }
        boolean rueckseite = id < 0 || id >= Card.COUNT;
        ResourceLocation texture = rueckseite ? back(rueck) : FACES[id];
        // Back sizes differ from face sizes, so the source size has to follow the chosen texture;
        // using SRC_W/SRC_H for a VIP back would crop it to its top-left corner.
        int qw = rueckseite ? rueck.breite : SRC_W;
        int qh = rueckseite ? rueck.hoehe : SRC_H;

        float width = widthAt(height);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Alpha fades by darkening the colour channels while the alpha channel stays 1, so a
        // fading card goes toward black instead of turning see-through.
        RenderSystem.setShaderColor(alpha, alpha, alpha, 1);
        lege(graphics, texture, x, y, width, height, qw, qh);
        graphics.m_280262_();
        // The shader colour is global state; resetting it keeps the fade off whatever is drawn
        // next.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** A card with a drop shadow under it. */
    public static void drawRaised(GuiGraphics graphics, int id, float x, float y, float height, float alpha) {
        drawRaised(graphics, id, x, y, height, alpha, Back.NORMAL);
    }

    /** A card with a drop shadow; the width follows from the height and the card's own aspect. */
    public static void drawRaised(GuiGraphics graphics, int id, float x, float y, float height, float alpha, Back rueck) {
        float width = widthAt(height);
        // The shadow is drawn before the ready check in draw, so with textures missing a shadow
        // still appears without a card.
        UiRender.shadow(graphics, x, y, width, height, 1,
                3.0F, Theme.withAlpha(0xFF000000, 0.55F * alpha));
        draw(graphics, id, x, y, height, alpha, rueck);
    }

    /**
     * A card with a drop shadow at an explicit width, e.g. while it is being
     * turned over.
     */
    public static void drawRaised(GuiGraphics graphics, int id, float x, float y,
            float height, float alpha, float width) {
        drawRaised(graphics, id, x, y, height, alpha, width, Back.NORMAL);
    }

    /** {@code rueck} names which back shows when {@code id} is out of range. */
    public static void drawRaised(GuiGraphics graphics, int id, float x, float y,
            float height, float alpha, float width, Back rueck) {
        // Unlike the height-only overload, this one checks readiness before the shadow, so nothing
        // at all is drawn when textures are missing.
        if (height <= 0 || width <= 0 || alpha <= 0.01F || !ready()) {
            return;
        }
        UiRender.shadow(graphics, x, y, width, height, 1,
                3.0F, Theme.withAlpha(0xFF000000, 0.55F * alpha));
        boolean rueckseite = id < 0 || id >= Card.COUNT;
        ResourceLocation texture = rueckseite ? back(rueck) : FACES[id];
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(alpha, alpha, alpha, 1);
        // The width is taken as given, not from widthAt, so the art is squeezed horizontally, e.g.
        // a width near 0 halfway through a flip.
        lege(graphics, texture, x, y, width, height,
                rueckseite ? rueck.breite : SRC_W, rueckseite ? rueck.hoehe : SRC_H);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}
