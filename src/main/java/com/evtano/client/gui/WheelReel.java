package com.evtano.client.gui;

import com.mojang.math.Axis;
import com.evtano.client.ClientShopState;
import com.evtano.economy.PrismaManager;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Shared render routines for the casino wheel reel.
 *
 * The reel is a horizontal row of item cards scrolling behind a fixed centre
 * needle. Renderers honour the {@code alpha} / {@code uiScale} they are given,
 * so the whole surface fades and scales coherently. Every random-looking
 * choice is derived from a deterministic hash so it stays consistent across
 * frames rather than flickering.
 */
public final class WheelReel {

    /** Item-spin speed in degrees/second. */
    private static final float SPIN_SPEED = 80f;

    private WheelReel() {
    }

    /** Label shown on cards from the Prisma Night pool. */
    private static final Supplier<Component> NIGHT_LABEL = () -> Component.m_237115_("gui.evtano.prismashop.tier.night_pool");
    /** A prize worth more than this many Prisma glints with sparkles. */
    public static final long GLITTER_THRESHOLD = 10_000L;


    // ------------------------------------------------------------------ backdrop

    /** Peak edge-shade strength at full surface presence. */
    private static final float EDGE_PEAK = 0.72f;
    /** Fraction of the fade width covered by the denser inner band. */
    private static final float EDGE_CORE = 0.38f;
    /** Core edge strength at full surface presence. */
    private static final float EDGE_CORE_ALPHA = 0.55f;

    /** Shade one end of the reel with a horizontal gradient into the background. */
    private static void renderEdgeFade(GuiGraphics g, float x, float y, float w,
                                       float h, float alpha, boolean fromLeft) {
        // Skips zero-sized or nearly invisible fades to avoid wasted draw calls.
        if (w <= 0 || h <= 0 || alpha <= 0.01f) return;
        int edge = Theme.withAlpha(0xFF050302, EDGE_PEAK * alpha);
        int soft = Theme.withAlpha(0xFF050302, EDGE_CORE_ALPHA * alpha);
        // Same colour with zero alpha, so the gradient fades out without shifting hue.
        int clear = Theme.alpha(edge, 0);
        // Same fraction as EDGE_CORE; the denser band hugs the outer edge and then clears.
        float innerW = w * EDGE_CORE;
        if (fromLeft) {
            UiRender.horizontalGradient(g, x, y, w, h, edge, clear);
            UiRender.horizontalGradient(g, x, y, innerW, h, soft, clear);
        } else {
            UiRender.horizontalGradient(g, x, y, w, h, clear, edge);
            UiRender.horizontalGradient(g, x + w - innerW, y, innerW, h, clear, soft);
        }
    }

    // --------------------------------------------------------------- item source

    /** Deterministic tier for reel cell {@code index} — weighted, no randomness. */
    public static PrismaManager.Tier tierAt(int index) {
        // Mixes the cell index with a 64-bit multiplicative constant, then folds the high bits
        // down, so neighbouring indices land on unrelated rolls. The same index always yields the
        // same tier, which keeps the reel stable from frame to frame.
        long h = index * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        // floorMod keeps the roll in 0..99 even when the hash is negative; a plain % would give
        // negative rolls that fall into the first tier every time.
        int roll = (int) Math.floorMod(h, 100L);
        int acc = 0;
        // Walks tiers in declaration order, accumulating their percent weights. For example,
        // weights 60, 30, 10 map rolls 0..59, 60..89 and 90..99. If the weights sum to less than
        // 100, high rolls fall through to COMMON.
        for (PrismaManager.Tier t : PrismaManager.Tier.values()) {
            acc += t.percent;
            if (roll < acc) return t;
        }
        return PrismaManager.Tier.COMMON;
    }

    /** Deterministic prize id for reel cell {@code index} within {@code tier}. */
    private static ResourceLocation idAt(int index, PrismaManager.Tier tier) {
        List<ResourceLocation> pool = ClientShopState.wheelPool(tier);
        // An empty pool gives null, and the caller skips that cell instead of drawing an empty
        // card.
        if (pool.isEmpty()) return null;
        // index * 31 can be negative for negative cell indices, and floorMod still yields a valid
        // slot. Any pool size that is not a multiple of 31 cycles through every entry.
        return pool.get(Math.floorMod(index * 31, pool.size()));
    }

    /** Accent colour for a tier. */
    public static int tierColor(PrismaManager.Tier tier) {
        return Theme.itemSlotColor(tier == PrismaManager.Tier.NIGHT_POOL);
    }


    // ------------------------------------------------------------------------ reel

    /**
     * Render the reel viewport into {@code [vx,vy,vw,vh]}.
     *
     * {@code cursor} is the (fractional) cell index under the centre needle;
     * {@code activeCell} may override the tier and prize of one cell.
     */
    public static void render(GuiGraphics g, float vx, float vy, float vw,
                              float vh, float uiScale, float cursor, float time,
                              float alpha, int activeCell,
                              PrismaManager.Tier activeTier,
                              ResourceLocation activePrize,
                              boolean revealed, float prismaSpin,
                              boolean showCutMark) {
        // Recessed panel so the cards read as docked fixtures.
        UiRender.roundedRectGradient(g, vx, vy, vw, vh * 0.55f, 0, Theme.withAlpha(CasinoTheme.VIEWPORT_TOP, alpha), Theme.withAlpha(CasinoTheme.VIEWPORT_MID, alpha));
        UiRender.roundedRectGradient(g, vx, vy + vh * 0.55f, vw, vh * 0.45f, 0, Theme.withAlpha(CasinoTheme.VIEWPORT_MID, alpha), Theme.withAlpha(CasinoTheme.VIEWPORT_TOP, alpha));
        UiRender.roundedRectOutline(g, vx, vy, vw, vh, 0, 1, Theme.withAlpha(0xFF9B5CF0, 0.45f * alpha));

        // Scissor-clip the scrolling row so cards never leak past the panel.
        UiRender.scissor(g, vx + 1, vy + 1, vw - 2, vh - 2);

        float cell = CasinoTheme.CARD_PITCH * uiScale;
        float card = CasinoTheme.CARD * uiScale;
        float cx = vx + vw / 2f;
        // One extra cell on each side so partly visible cards at the viewport edges are drawn. For
        // example, with cursor 5.3, a 400px viewport and 134px cells, this covers indices 2..9.
        int minIdx = (int) Math.floor(cursor - vw / 2f / cell) - 1;
        int maxIdx = (int) Math.ceil(cursor + vw / 2f / cell) + 1;

        for (int i = minIdx; i <= maxIdx; i++) {
            float ox = cx + (i - cursor) * cell;
            // Culls cards that lie wholly outside the viewport; the index range above is
            // deliberately generous.
            if (ox + card / 2f < vx || ox - card / 2f > vx + vw) continue;
            // Integer.MIN_VALUE means no active cell, so no real index can match it.
            boolean active = activeCell != Integer.MIN_VALUE && i == activeCell;
            // The override applies only when both the cell matches and the override value is
            // non-null; otherwise the deterministic tier and prize are used.
            PrismaManager.Tier tier = active && activeTier != null ? activeTier : tierAt(i);
            ResourceLocation item = active && activePrize != null ? activePrize : idAt(i, tier);
            if (item == null) continue;
            // Centre the card vertically.
            float cy = vy + (vh - card) / 2f;
            renderCard(g, ox - card / 2f, cy, card, uiScale, item, tier, time, alpha, active && revealed);

            // Motion trail: while the reel is scrolling fast enough, ghost the
            // card a few steps to its side. Faster reel → hotter trail.
            if (prismaSpin > 0.25f) {
                CasinoTheme.Rarity tr = CasinoTheme.rarityOf(tier, ClientShopState.wheelValue(item));
                // Ghosts lie further out and fade with t: alpha is 0.10 × spin / t, so the third
                // ghost is one third as strong as the first.
                for (int t = 1; t <= 3; t++) {
                    float tx = ox + t * card * 0.22f * prismaSpin;
                    UiRender.roundedRect(g, tx - card / 2f, vy + (vh - card) / 2f,
                            card, card, 0, Theme.withAlpha(tr.color, 0.10f * prismaSpin / t * alpha));
                }
            }
        }
        // Ends the scissor begun above. It must come before the edge fades and the needle, which
        // sit on the panel border and should not be clipped.
        g.m_280618_();

        // Motion edge fade — far ends of the board shadow into the background so
        // cards appear to roll in/out behind the panel edge.
        renderEdgeFade(g, vx, vy, CasinoTheme.FADE_W * uiScale, vh, alpha, true);
        // The right fade starts 110 × uiScale in from the right edge, so both fades have the same
        // width and mirror each other.
        renderEdgeFade(g, vx + vw - CasinoTheme.FADE_W * uiScale, vy, CasinoTheme.FADE_W * uiScale, vh, alpha, false);

        // Centre needle renders over the cards, tinted + tempo'd by intensity.
        if (showCutMark) renderMarker(g, cx, vy, vh, uiScale, time, alpha, prismaSpin);
    }

    // ----------------------------------------------------------------------- card

    /** Paint one prize card. */
    private static void renderCard(GuiGraphics g, float x, float y, float w,
                                   float uiScale, ResourceLocation item,
                                   PrismaManager.Tier tier, float time,
                                   float alpha, boolean revealed) {
        long value = ClientShopState.wheelValue(item);
        CasinoTheme.Rarity rarity = CasinoTheme.rarityOf(tier, value);
        int rc = rarity.color;

        // Card body
        UiRender.roundedRectGradient(g, x, y, w, w, 0, Theme.withAlpha(CasinoTheme.CARD_TOP, alpha), Theme.withAlpha(CasinoTheme.CARD_BOTTOM, alpha));
        // Inner gradient wash tinted by rarity for an arcade "lit" feel
        for (int i = 0; i < 4; i++) {
            // Four stacked bands rise from the bottom, each 18% of the card height. Alpha steps
            // down 4/4, 3/4, 2/4, 1/4, so the wash is strongest at the base.
            float inset = w * (0.18f) * i;
            UiRender.roundedRect(g, x, y + w - inset - w * 0.18f, w, w * 0.18f, 0, Theme.withAlpha(rc, alpha * 0.10f * (4 - i) / 4f));
        }
        UiRender.roundedRectOutline(g, x, y, w, w, 0, 1, Theme.withAlpha(0xFF000000, 0.85f * alpha));

        if (revealed) {
            // Revealed cards pulse their glow instead of sparkling; the two effects are mutually
            // exclusive.
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 7.391982506989399);
            UiRender.glow(g, x, y, w, w, 0, 10f * uiScale, rc, (0.4f + 0.6f * pulse) * alpha);
        } else if (value > GLITTER_THRESHOLD) {
            // A seeded twinkle field over the card face. The seed is the prize
            // id, so every card keeps its own stable pattern across frames.
            float faceH = w * 0.8f;
            SparkleField.render(g, x, y, w, faceH, SparkleField.seedFor(item),
                    rc, 1f, time, alpha);
        }

        // Tier accent strip across the bottom
        float stripH = Math.max(1f, CasinoTheme.RARITY_BAR_H * uiScale);
        UiRender.glow(g, x, y + w - stripH, w, stripH, 0, 6f * uiScale, rc, 0.8f * alpha);
        UiRender.roundedRect(g, x, y + w - stripH, w, stripH, 0, Theme.withAlpha(rc, alpha));

        // Corner gems — make every card feel expensive even when the prize is common.
        float gem = Math.max(2f, CasinoTheme.GEMCORNER * uiScale);
        renderGemCorner(g, x + gem * 1.5f, y + gem * 1.5f, gem, rc, alpha);
        renderGemCorner(g, x + w - gem * 1.5f, y + gem * 1.5f, gem, rc, alpha);

        // Prisma Night's exclusive pool wears its own glow ring + label.
        if (tier == PrismaManager.Tier.NIGHT_POOL) {
            float r = Math.max(1f, 1.5f * uiScale);
            UiRender.roundedRectOutline(g, x + 2f, y + 2f, w - 4f, w - 4f, 0, r, Theme.withAlpha(0xFFB44BFF, alpha));
            UiRender.glow(g, x, y, w, w, 0, 7f * uiScale, 0xFFB44BFF, 0.55f * alpha);
            float badgeH = 9f * Math.max(0.6f, uiScale);
            UiRender.roundedRect(g, x, y, w, badgeH, 0, Theme.withAlpha(0xFFB44BFF, 0.85f * alpha));
            float scale = 0.55f;
            // Trimmed to fit within the card width minus a 2px margin each side.
            String label = PrismaFrame.fit(NIGHT_LABEL.get().getString(), scale, w - 4f);
            PrismaFrame.centered(g, label, x + w / 2f, y + 1f, scale,
                    Theme.withAlpha(0xFFFFFFFF, alpha));
        }

        ItemStack stack = ClientShopState.stackFor(item);
        // The rest of the card needs a real stack, so an empty one stops after the frame. The
        // body, strip and gems are still drawn.
        if (stack.m_41619_()) return;

        // Spinning item icon.
        float iconScale = w * 0.42f / 16f;
        float iconY = y + w * 0.36f;
        // Phase shifted by hash so two cards don't spin in lockstep.
        float angle = (time * SPIN_SPEED + (Math.abs(item.hashCode() % 360))) % 360f;
        UiRender.spinningItem(g, stack, x + w / 2f, iconY, iconScale, angle);

        // Item name
        float nameScale = Math.max(0.5f, w / 190f);
        String name = stack.m_41786_().getString().toUpperCase(Locale.ROOT);
        name = PrismaFrame.fit(name, nameScale, w - 6f);
        PrismaFrame.centered(g, name, x + w / 2f, y + w * 0.64f, nameScale, Theme.withAlpha(0xFFE9DCC0, alpha));

        // Price badge
        if (value > 0) {
            String price = formatValue(value);
            float pScale = Math.max(0.5f, w / 190f);
            float pw = PrismaFrame.width(price, pScale);
            float py = y + w * 0.79f;
            float badge = 9f * pScale;
            UiRender.glow(g, x + w / 2f - pw / 2f - 2f, py, pw + 4f, badge, 2f, 3f, rc, 0.5f * alpha);
            PrismaFrame.centered(g, price, x + w / 2f, py, pScale, Theme.withAlpha(rc, alpha));
        }
    }

    /** Small 45°-rotated gem in a card corner. */
    private static void renderGemCorner(GuiGraphics g, float cx, float cy,
                                        float size, int color, float alpha) {
        // Push and pop bracket the translate and rotate, so the 45° turn affects only this gem.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45f));
        UiRender.glow(g, -size / 2f, -size / 2f, size, size, 0, 3f, color, 0.9f * alpha);
        UiRender.roundedRect(g, -size / 2f, -size / 2f, size, size, 0,
                Theme.withAlpha(color, 0.9f * alpha));
        g.m_280168_().m_85849_();
    }

    /** Price with a compact k/M suffix from 10k up. */
    public static String formatValue(long value) {
        // Below 10,000 the value is shown in full with grouping separators, for example 9,999.
        // Above that it is abbreviated: 12,345 shows as 12.3k and 2,500,000 as 2.5M. Locale.ROOT
        // fixes the separators and decimal point.
        if (value < 10_000) return String.format(Locale.ROOT, "%,d", value);
        if (value < 1_000_000) return String.format(Locale.ROOT, "%.1fk", value / 1000.0);
        return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
    }

    // ---------------------------------------------------------------------- marker

    /**
     * Fixed centre needle — a beam with two jewel endcaps so the eye always
     * lands on the same line no matter where the reel is. {@code intensity}
     * strengthens the glow and drives the endcap pulse faster.
     */
    private static void renderMarker(GuiGraphics g, float cx, float vy, float vh,
                                     float uiScale, float time, float alpha,
                                     float intensity) {
        // At intensity 1, heat is 2.6. This multiplies the corridor alpha and glow radius, and the
        // glow alpha is clamped to 1.
        float heat = 1f + intensity * 1.6f;
        int beam = 0xFF9B5CF0;     // beam color stays fixed; heat lives in glow + alpha
        float w = CasinoTheme.MARKER_GLOW_W * uiScale;
        // Focus corridor behind the needle; brighter while the reel moves.
        UiRender.roundedRect(g, cx - w / 2f, vy, w, vh, 0, Theme.withAlpha(beam, 0.16f * heat * alpha));
        float floorW = Math.max(1f, CasinoTheme.MARKER_W * uiScale);
        UiRender.glow(g, cx - floorW / 2f, vy, floorW, vh, 0, 8f * uiScale * heat, beam, Math.min(1f, 0.75f * heat) * alpha);
        UiRender.roundedRect(g, cx - floorW / 2f, vy, floorW, vh, 0, Theme.withAlpha(beam, alpha));
        float gem = CasinoTheme.GEM * uiScale;
        // The pulse quickens with intensity: 1.8 s at rest, 0.6 s at intensity 1.
        float period = 1.8f / (1f + intensity * 2f);
        float pulse = 0.65f + 0.35f * (float) Math.sin(time * (Math.PI * 2 / period));
        // Clamped to 1 because heat can push the pulse above full strength.
        pulse = Math.min(1f, pulse * heat);
        renderGem(g, cx, vy, gem, pulse, alpha);
        // The needle is capped at both the top and bottom edges of the viewport.
        renderGem(g, cx, vy + vh, gem, pulse, alpha);
    }

    private static void renderGem(GuiGraphics g, float cx, float cy, float size,
                                  float pulse, float alpha) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45f));
        UiRender.glow(g, -size / 2f, -size / 2f, size, size, 0, 7f * pulse, 0xFF9B5CF0, 0.8f * pulse * alpha);
        UiRender.roundedRectGradient(g, -size / 2f, -size / 2f, size, size, 0,
                Theme.withAlpha(0xFFFFF3D6, alpha),
                Theme.withAlpha(0xFF4A1F7A, alpha));
        // White outline so the gem always reads above whatever sits beneath it.
        UiRender.roundedRectOutline(g, -size / 2f, -size / 2f, size, size, 0, 1, Theme.withAlpha(0xFFFFFFFF, 0.5f * alpha));
        g.m_280168_().m_85849_();
    }
}
