package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Bitmaps for the door game: the room backdrop, the doors, the doorman, the
 * police walk cycle and the caught stamp.
 *
 * <p>Every texture is probed before it is drawn; a missing one is logged once
 * and simply skipped.
 */
public final class DoorArt {

    private DoorArt() {
    }

    // --- Room ----------------------------------------------------------------

    private static final ResourceLocation ROOM =
            EvtaNo.id("textures/gui/doorgame/room.png");

    private static final ResourceLocation DOORS =
            EvtaNo.id("textures/gui/doorgame/doors.png");

    private static final ResourceLocation DOORMAN =
            EvtaNo.id("textures/gui/doorgame/doorman.png");

    private static final ResourceLocation POLICE =
            EvtaNo.id("textures/gui/doorgame/police_walk.png");

    public static final int ROOM_W = 1024;
    public static final int ROOM_H = 576;

    // --- Doors ---------------------------------------------------------------
    // One texture per door style.

    private static final ResourceLocation[] DOOR_TEXTURE = {
        EvtaNo.id("textures/gui/doorgame/door_mangrove.png"),
        EvtaNo.id("textures/gui/doorgame/door_pale.png"),
        EvtaNo.id("textures/gui/doorgame/door_spruce.png"),
        EvtaNo.id("textures/gui/doorgame/door_warped.png")
    };

    /** Source size {width, height} of each door texture. */
    private static final int[][] DOOR_SIZE = {
        { 16, 32 }, { 16, 32 }, { 16, 31 }, { 16, 32 }
    };

    // --- Doorman -------------------------------------------------------------

    public static final int DOORMAN_W = 933;
    public static final int DOORMAN_H = 861;

    /** Source rectangle {x, y, w, h} within the doorman texture. */
    public static final int[] DOORMAN_RECT = { 0, 0, 933, 861 };

    // --- Police walk cycle ---------------------------------------------------

    public static final int POLICE_FRAMES = 8;

    /** Frames sit side by side in one sheet. */
    public static final int POLICE_FRAME_W = 181;

    public static final int POLICE_FRAME_H = 241;

    public static final int POLICE_SHEET_W = 1448;

    // --- Helpers -------------------------------------------------------------

    private static final Set<ResourceLocation> READY = new HashSet<>();

    /** Report each missing texture once. */
    private static final Set<ResourceLocation> REPORTED_MISSING = new HashSet<>();

    /** Fraction of the room still visible at full depth; 0.2 means a 5x zoom. */
    private static final float KEEP_DEEPEST = 0.2f;

    /**
     * Keeps probing a missing texture each call, but only the first miss is logged, because
     * REPORTED_MISSING.add returns false after that.
     */
    private static boolean ready(ResourceLocation texture) {
        if (!READY.contains(texture)) {
            boolean present = Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent();
            if (present) {
                READY.add(texture);
            } else if (REPORTED_MISSING.add(texture)) {
                EvtaNo.LOGGER.warn("VegasCraft: door game texture {} is missing - it will not be drawn", texture);
            }
        }
        return READY.contains(texture);
    }

    /**
     * Draws a texture region at an alpha, skipping it when the size is empty,
     * the alpha negligible or the texture missing.
     */
    private static void blit(GuiGraphics g, ResourceLocation texture, float x, float y, float w, float h,
                             int sx, int sy, int sw, int sh, int fileW, int fileH, float alpha) {
        // Also skips drawing when the texture is missing, so callers never need to check for it.
        if (w <= 0f || h <= 0f || alpha <= 0.01f || !ready(texture)) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // Whole-pixel coordinates.
        g.m_280411_(texture, Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                sx, sy, sw, sh, fileW, fileH);
        g.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    // --- Room ----------------------------------------------------------------

    /**
     * Draws the room zoomed towards its centre; {@code zoom} is the depth, 0..1.
     */
    public static void room(GuiGraphics g, float x, float y, float w, float h, float zoom) {
        float t = Math.max(0f, Math.min(1f, zoom));
        // keep is the visible fraction of the room: 1 at depth 0 and 0.2 at depth 1, where
        // zoomFactorAt returns 5.
        float keep = 1f / zoomFactorAt(t);                  // 1 ... 0.2

        // The crop never shrinks below 16 source pixels on a side.
        int sw = Math.max(16, Math.round(ROOM_W * keep));
        int sh = Math.max(16, Math.round(ROOM_H * keep));

        // Crop centred on the room.
        int sx = (ROOM_W - sw) / 2;
        int sy = (ROOM_H - sh) / 2;

        blit(g, ROOM, x, y, w, h, sx, sy, sw, sh, ROOM_W, ROOM_H, 1f);
    }

    /**
     * Magnification of the room at a depth: 1 at depth 0, {@code 1/KEEP_DEEPEST}
     * at depth 1. Exponential, so equal steps in depth feel like equal steps forward.
     */
    public static float zoomFactorAt(float depth) {
        float t = Math.max(0f, Math.min(1f, depth));
        // 0.2^-t, so depth 0.5 gives about 2.24x, the geometric midpoint between 1x and 5x.
        return 1f / (float) Math.pow(KEEP_DEEPEST, t);
    }

    // --- Doors ---------------------------------------------------------------

    /** Number of door styles. */
    public static final int DOOR_COUNT = 4;

    /** Width of a door drawn at a height, keeping its aspect. */
    public static float doorWidthAt(int index, float height) {
        // The index is wrapped with %, so a negative index would give a negative array index and
        // fail.
        int[] d = DOOR_SIZE[index % DOOR_COUNT];
        return height * d[0] / d[1];
    }

    /** Draws one door; the index wraps over the door styles. */
    public static void door(GuiGraphics g, int index, float x, float y, float w, float h, float alpha) {
        int i = index % DOOR_COUNT;
        int[] d = DOOR_SIZE[i];
        blit(g, DOOR_TEXTURE[i], x, y, w, h, 0, 0, d[0], d[1], d[0], d[1], alpha);
    }

    /**
     * Swings a door about its left hinge: at {@code open} 1 the leaf has swung
     * away and a dark gap shows behind it.
     */
    public static void doorOpening(GuiGraphics g, int index, float x, float y, float w, float h,
                                   float open, float alpha) {
        float t = swingEase(Math.max(0f, Math.min(1f, open)));
        // At full swing the leaf keeps 10% of its width.
        float leafW = w * (1f - t * 0.9f);                  // edge-on at the end, never a line
        // The leaf grows slightly taller as it swings towards the viewer.
        float breath = 1f + t * 0.06f;
        float leafH = h * breath;
        // Moves the top up by the extra height so the leaf stays resting on the same floor line.
        float leafY = y - (leafH - h);
        if (t > 0.02f) {
            // Dark gap behind the swinging leaf.
            float gapW = w - leafW;
            UiRender.roundedRectGradient(g, x + leafW, y, gapW, h, 0f,
                    Theme.withAlpha(0xFF120A06, 0.55f * alpha),
                    Theme.withAlpha(0xFF000000, 0.85f * alpha));
        }
        door(g, index, x, leafY, leafW, leafH, alpha * (1f - t * 0.45f)); // shadowed going away
        if (t > 0.05f && t < 0.98f) { // brass highlight on the leaf edge
            UiRender.roundedRect(g, x + leafW - 1f, leafY, 1.5f, leafH, 0f,
                    Theme.withAlpha(0xFFF0CD82, 0.35f * alpha * (1f - t)));
        }
    }

    /** The swing's eased progress. */
    public static float swingEase(float t) {
        float u = Math.max(0f, Math.min(1f, t));
        return u * u * u * (u * (u * 6f - 15f) + 10f);      // smootherstep
    }

    // --- Caught stamp --------------------------------------------------------

    private static final ResourceLocation CAUGHT =
        EvtaNo.id("textures/gui/doorgame/caught_stamp.png");

    public static final int CAUGHT_W = 800;
    public static final int CAUGHT_H = 800;

    /** Source rectangle {x, y, w, h} of the stamp within its texture. */
    public static final int[] CAUGHT_RECT = { 17, 248, 759, 322 };

    /** Draws the stamp centred at ({@code cx},{@code cy}), {@code w} wide. */
    public static void caught(GuiGraphics g, float cx, float cy, float w, float alpha) {
        int[] r = CAUGHT_RECT;
        // Keeps the stamp's aspect from its source rectangle: 759 x 322 gives a height of about
        // 0.42 times the width.
        float h = w * r[3] / (float) r[2];
        blit(g, CAUGHT, cx - w / 2f, cy - h / 2f, w, h, r[0], r[1], r[2], r[3],
                CAUGHT_W, CAUGHT_H, alpha);
    }

    public static float caughtHeightAt(float w) {
        return w * CAUGHT_RECT[3] / (float) CAUGHT_RECT[2];
    }

    // --- Doorman -------------------------------------------------------------

    /** Draws the doorman fitted and centred inside the box, keeping his aspect. */
    public static void doorman(GuiGraphics g, float x, float y, float w, float h, float alpha) {
        int[] r = DOORMAN_RECT;
        float aspect = r[2] / (float) r[3];
        float dw = w;
        // Fits to the width first and falls back to fitting the height if the result is too tall,
        // so the doorman stays inside the box.
        float dh = w / aspect;
        if (dh > h) {
            dh = h;
            dw = h * aspect;
        }
        blit(g, DOORMAN, x + (w - dw) / 2f, y + (h - dh) / 2f, dw, dh,
                r[0], r[1], r[2], r[3], DOORMAN_W, DOORMAN_H, alpha);
    }

    // --- Police --------------------------------------------------------------

    /**
     * Draws one walk-cycle frame with its top-left at ({@code x},{@code y}),
     * {@code h} tall. The frame index wraps over the cycle.
     */
    public static void police(GuiGraphics g, int frame, float x, float y, float h, float alpha) {
        // floorMod keeps negative frame numbers within 0..7, unlike %.
        int f = Math.floorMod(frame, POLICE_FRAMES);
        float w = h * POLICE_FRAME_W / (float) POLICE_FRAME_H;
        // Frames are laid side by side, so frame f begins at x = f * 181; 8 * 181 = 1448 is the
        // sheet width.
        blit(g, POLICE, x, y, w, h, f * POLICE_FRAME_W, 0,
                POLICE_FRAME_W, POLICE_FRAME_H, POLICE_SHEET_W, POLICE_FRAME_H, alpha);
    }

    /** Frame width at a height. */
    public static float policeWidthAt(float h) {
        return h * POLICE_FRAME_W / (float) POLICE_FRAME_H;
    }
}
