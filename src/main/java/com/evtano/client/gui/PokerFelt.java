package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;
import com.evtano.economy.PokerManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The poker table's felt and the layout on it. All seat, board and deck
 * positions are FRACTIONS of the drawn table, so the cards land in the same
 * places whatever size the table is drawn at.
 *
 * Seats 0-2 sit in the left half, 3-5 in the right; seats 1 and 4 are the end
 * seats, seats 2 and 3 the top row.
 */
public final class PokerFelt {

    private static final ResourceLocation TEXTURE = EvtaNo.id("textures/gui/poker_table.png");
    private static final ResourceLocation TURNIER = EvtaNo.id("textures/gui/poker/turnier_table.png");
    private static final ResourceLocation VIP = EvtaNo.id("textures/gui/poker/vip_table.png");

    /** The table's share of the panel width. */
    public static final float TABLE_W_SHARE = 0.81f;

    /** Width of the side panel, as a share of the table width. */
    private static final float PANEL_SIDE = 0.11728394f;

    public static final int SRC_W = 1644;
    public static final int SRC_H = 957;
    /** Width over height of the table texture. */
    public static final float ASPECT = 1.7178683f;

    /** Seat y as a fraction of the table's height. */
    private static final float[] SEAT_Y = {0.820f, 0.500f, 0.180f, 0.180f, 0.500f, 0.820f};
    /** Whether the seat is left of the centre line. */
    private static final boolean[] LEFT_HALF = {true, true, true, false, false, false};
    /** The seats along the top edge. */
    private static final boolean[] TOP_ROW = {false, false, true, true, false, false};
    /** The seats at the table's ends, placed by {@link #endSeatX}. */
    private static final boolean[] END_SEAT = {false, true, false, false, true, false};

    private static Boolean ready;

    /**
     * Indexes a six-entry table, so seat must be 0-5; this holds for every seat accessor here.
     */
    public static boolean topRow(int seat) {
        return TOP_ROW[seat];
    }

    /** Which side of the centre line the seat stands on. */
    public static boolean leftHalf(int seat) {
        return LEFT_HALF[seat];
    }

    /** The end seats' column, as a width FRACTION: far enough out that the cards
        stay on the felt and the label clears the side panel, ideally with the
        portrait beside the cards, but never over the board or the row seats. */
    private static float endSeatX(float w, float h) {
        float cardH = HOLE_CARD * h;
        float holesW = CardArt.widthAt(cardH) * 2f + HOLE_GAP * h;
        float faceW = FACE_OF_CARD * cardH;
        float labelW = faceW * LABEL_OF_FACE;
        float boxGap = BOX_GAP * h;
        // The column at which the portrait fits beside the cards, measured from the table's left
        // edge.
        float beside = (holesW / 2f + boxGap + faceW / 2f) / w;
        float onFelt = holesW / 2f / w;
        // The column at which the label, which is wider than the frame, clears the side panel.
        float stand = (holesW / 2f + boxGap + faceW + (labelW - faceW) / 2f - PANEL_SIDE * w) / w;
        float wantOut = Math.max(onFelt, stand);
        // Keeps the hole cards from reaching the board, which is centred on the table.
        float under = (w / 2f - boardWidth(h) / 2f - holesW / 2f) / w;
        // Keeps this seat's frame and label from reaching the row seat's column.
        float noHit = rowSeatX(w, h) - (faceW + labelW) / (2f * w);
        float stayIn = Math.min(under, noHit);
        // The outward minimum wins over the upper limit when the two conflict, so the cards stay
        // on the felt even on a cramped table.
        return Math.max(wantOut, Math.min(beside, stayIn));
    }

    /** The row seats' column, as a width FRACTION: the cards sit just outside a
        bet plate beside the centre line. */
    private static float rowSeatX(float w, float h) {
        float cardH = HOLE_CARD * h;
        float holesW = CardArt.widthAt(cardH) * 2f + HOLE_GAP * h;
        float boxGap = BOX_GAP * h;
        // Working in from the centre line: half a gap, the bet plate, another gap, then half the
        // hole cards.
        return (w / 2f - boxGap / 2f - BET_W * h - boxGap - holesW / 2f) / w;
    }

    /** The seat's column as a FRACTION of the drawn felt, left to right. */
    private static float seatFraction(int seat, float w, float h) {
        float from = END_SEAT[seat] ? endSeatX(w, h) : rowSeatX(w, h);
        // Columns are measured from the left edge; the right-half seats mirror them.
        return LEFT_HALF[seat] ? from : 1f - from;
    }

    public static boolean endSeat(int seat) {
        return END_SEAT[seat];
    }

    public static float seatX(int seat, float x, float w, float h) {
        return x + seatFraction(seat, w, h) * w;
    }

    public static float seatY(int seat, float y, float h) {
        return y + SEAT_Y[seat] * h;
    }

    public static final float BOARD_Y = 0.500f;
    public static final float POT_Y = 0.665f;
    public static final float POT_X = 0.500f;
    public static final float BOARD_CARD = 0.2365f;
    public static final float HOLE_CARD = 0.2156f;
    private static final float BOARD_GAP = 0.022f;
    private static final float HOLE_GAP = 0.014f;
    /** Portrait frame = this multiple of the card height. */
    public static final float FACE_OF_CARD = 1.182f;
    /** The frame is this much larger than the face inside it. */
    private static final float FRAME_GROW = 1.15f;
    /** Room kept free below the face, as a share of the frame. */
    private static final float FRAME_BOTTOM = 0.12f;
    private static final float BOX_GAP = 0.01f;
    private static final float LABEL_H = 0.072f;
    /** Label width = this multiple of the portrait frame. */
    private static final float LABEL_OF_FACE = 1.200f;
    private static final float BET_W = 0.172f;
    private static final float BET_H = 0.030f;
    public static final float DECK_X = 0.500f;
    public static final float DECK_Y = 0.170f;

    private PokerFelt() {
    }

    /**
     * One seat's layout: the hole cards, the portrait face and its frame, the
     * name label and the bet plate.
     */
    public record SeatBox(
            float cardsX, float cardsY, float cardsW, float cardH, float cardW, float gap,
            float faceX, float faceY, float faceSize,
            float frameX, float frameY, float frameW, float frameH,
            float labelX, float labelY, float labelW, float labelH,
            float betX, float betY, float betW, float betH) {
        /** A card's left edge. */
        public float cardX(int card) {
            return cardsX + card * (cardW + gap);
        }

        /** The cards' centre column. */
        public float centreX() {
            return cardsX + cardsW / 2f;
        }
    }

    /**
     * The seat's layout for a table drawn at (x, y, w, h).
     */
    public static SeatBox box(int seat, float x, float y, float w, float h) {
        // Every size scales with the table height, so the layout keeps its proportions at any
        // size.
        float cardH = HOLE_CARD * h;
        float cardW = CardArt.widthAt(cardH);
        float gap = HOLE_GAP * h;
        float cardsW = cardW * 2f + gap;
        float boxGap = BOX_GAP * h;
        // The cards are centred on the seat.
        float cx = x + seatFraction(seat, w, h) * w;
        float cy = y + SEAT_Y[seat] * h;
        float cardsX = cx - cardsW / 2f;
        float cardsY = cy - cardH / 2f;
        // The portrait frame sits beside the cards on the outer side, centred on the seat row.
        float frameW = FACE_OF_CARD * cardH;
        float frameH = frameW;
        boolean left = LEFT_HALF[seat];
        float frameX = left ? cardsX - boxGap - frameW : cardsX + cardsW + boxGap;
        float frameY = cy - frameH / 2f;
        float faceSize = frameW / FRAME_GROW;
        float bottomRoom = frameW * FRAME_BOTTOM;
        float faceX = frameX + (frameW - faceSize) / 2f;
        // The face is shifted up to leave bottom room inside the frame; it never sits above the
        // frame's top.
        float faceY = frameY + Math.max(0f, (frameH - faceSize - bottomRoom) / 2f);
        // The label sits centred above the frame.
        float labelH = LABEL_H * h;
        float labelW = frameW * LABEL_OF_FACE;
        float labelX = frameX + (frameW - labelW) / 2f;
        float labelY = frameY - boxGap - labelH;
        float betW = BET_W * h;
        float betH = BET_H * h;
        // End seats put the bet above the cards, the others beside them towards the centre.
        float betY;
        float betCentre;
        if (END_SEAT[seat]) {
            betY = cardsY - boxGap - betH;
            betCentre = cx;
        } else {
            betY = cy - betH / 2f;
            betCentre = left
                    ? cardsX + cardsW + boxGap + betW / 2f
                    : cardsX - boxGap - betW / 2f;
        }
        return new SeatBox(cardsX, cardsY, cardsW, cardH, cardW, gap,
                faceX, faceY, faceSize, frameX, frameY, frameW, frameH,
                labelX, labelY, labelW, labelH,
                betCentre - betW / 2f, betY, betW, betH);
    }

    private static boolean ready() {
        if (ready != null) {
            return ready;
        }
        ready = Minecraft.m_91087_().m_91098_()
                .m_213713_(TEXTURE).isPresent();
        if (!ready) {
            EvtaNo.LOGGER.error(
                    "VegasCraft: the poker table texture is missing ({}); the table will be drawn without it.",
                    TEXTURE);
        }
        return ready;
    }

    /** As {@link #render(GuiGraphics, float, float, float, float, PokerManager.Stakes)}, at low stakes. */
    public static void render(GuiGraphics g, float x, float y, float w, float h) {
        render(g, x, y, w, h, PokerManager.Stakes.LOW);
    }

    /**
     * Draw the felt texture stretched into the box.
     */
    public static void render(GuiGraphics g, float x, float y, float w, float h, PokerManager.Stakes stakes) {
        if (w <= 0 || h <= 0 || !ready()) {
            return;
        }
        ResourceLocation texture = TEXTURE;
        // Non-fixed stakes (the tournament) get their own table, high stakes the VIP one.
        if (stakes != null) {
            if (!stakes.fest()) {
                texture = TURNIER;
            } else if (stakes == PokerManager.Stakes.HIGH) {
                texture = VIP;
            }
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // The whole texture is stretched to the box without cropping, unlike the backdrop.
        g.m_280411_(texture, Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                0f, 0f, SRC_W, SRC_H, SRC_W, SRC_H);
        g.m_280262_();
    }

    /** The left edge of board card {@code index} in a centred row of {@code count}. */
    public static float boardX(int index, int count, float x, float w, float h) {
        float cardW = CardArt.widthAt(BOARD_CARD * h);
        float gap = BOARD_GAP * h;
        // Count cards plus count-1 gaps; with count 0 this gives a negative total.
        float total = count * cardW + (count - 1) * gap;
        return x + w / 2f - total / 2f + index * (cardW + gap);
    }

    public static float boardY(float y, float h) {
        return y + BOARD_Y * h - BOARD_CARD * h / 2f;
    }

    /** The width of the full five-card board. */
    public static float boardWidth(float h) {
        return 5f * CardArt.widthAt(BOARD_CARD * h) + 4f * BOARD_GAP * h;
    }

    public static float deckX(float x, float w, float h, float cardHeight) {
        return x + DECK_X * w - CardArt.widthAt(cardHeight) / 2f;
    }

    public static float deckY(float y, float h, float cardHeight) {
        return y + DECK_Y * h - cardHeight / 2f;
    }

}
