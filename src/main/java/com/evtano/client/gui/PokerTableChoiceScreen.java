/*
 * Picks a poker table by drawing a scaled casino panel with two stake tiles, a tournament status
 * with a statistics toggle, and an exit button, all over falling decor. The click handler rebuilds
 * the same panel geometry from scale() and hit-tests the same boxes the render pass drew, so both
 * must use matching offsets. Clicking a tile, or gaining a tournament seat, goes through open(),
 * which plays a click and replaces this screen with a PokerScreen. After a join request is sent,
 * each render frame counts down warteAufPlatz and checks for a seat. The closing flag stops the
 * close handler from switching screens a second time.
 */
package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;
import com.evtano.client.ShopMusic;
import com.evtano.economy.PokerManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundTournamentJoinPacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * Picks which poker table to sit at before the hand starts.
 *
 * <p>Two table tiles (low and high stakes) sit over the casino's falling
 * money, diamonds and chips, with the tournament status, the arena statistics
 * toggle and the {@link ExitButton} below. Selecting a tile opens the poker
 * screen with the matching stakes; the tournament button asks the server for
 * a seat.</p>
 */
public class PokerTableChoiceScreen extends Screen {

    /**
     * Design size of the panel in unscaled units; scale() shrinks it to fit the window and never
     * enlarges it.
     */
    private static final float DESIGN_W = 620;
    private static final float DESIGN_H = 380;
    /**
     * Raises the exit button above its footer position by this many design units, scaled by s.
     */
    private static final float EXIT_LIFT = 12f;

    private static final ResourceLocation CHIPS_LOW =
            EvtaNo.id("textures/gui/poker/chips10k.png");
    private static final ResourceLocation CHIPS_HIGH =
            EvtaNo.id("textures/gui/poker/chips500k.png");
    /**
     * Source texture sizes passed to the blit and the aspect-ratio fit; both are 640 square, so
     * the chip art is drawn square.
     */
    private static final int LOW_W = 640, LOW_H = 640;
    private static final int HIGH_W = 640, HIGH_H = 640;

    private final Screen parent;
    /**
     * Set by open() and by the close handler; once true, the close handler does nothing.
     */
    private boolean closing;
    /**
     * Seconds of animation time, built from clamped frame deltas. A lastFrameNanos of 0 means no
     * frame has been drawn yet.
     */
    private float screenTime;
    private long lastFrameNanos;
    /**
     * Index of the tile under the cursor during the last render, or -1 for none.
     */
    private int hovered = -1;
    /**
     * Render frames left to wait for a tournament seat after a join request. Set to 100 on request
     * and decremented once per frame.
     */
    private int warteAufPlatz;
    /** Ob die Arena-Statistik gerade offen ist. */
    private boolean statOffen;
    /** Decor seed per screen instance - stable positions, free-running motion. */
    private final long decorSeed = System.nanoTime();

    public PokerTableChoiceScreen(Screen parent) {
        super(Component.m_237115_("gui.evtano.poker.choose"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        FallingDecor.vergiss();
        // Gleiche Casino-Stimmung wie der Shop, bevor man den Tisch wählt.
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), 0.55f, false);
    }

    /**
     * Takes the smaller of the width and height ratios after 24 and 16 units of margin. For
     * example, a 400x300 window gives min(376/620, 284/380) = min(0.606, 0.747) = 0.606.
     */
    private float scale() {
        return Math.min(
                Math.min(this.f_96543_ - 24, DESIGN_W) / DESIGN_W,
                Math.min(this.f_96544_ - 16, DESIGN_H) / DESIGN_H);
    }

    /** Bounds {x, y, w, h} of table tile <code>index</code>. */
    private float[] tileBox(int index, float px, float py, float pw, float ph, float s) {
        // At s = 1, two 230-wide tiles plus a 26 gap span 486, so the first tile starts at px + 67
        // and the second at px + 323, both 26% down the panel.
        float tw = 230 * s, th = 205 * s, gap = 26 * s;
        float left = px + (pw - (tw * 2 + gap)) / 2f;
        return new float[] { left + index * (tw + gap), py + ph * 0.26f, tw, th };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The first frame adds no time, and later deltas are capped at 0.1 s so a stall does not
        // jump the animations.
        if (lastFrameNanos != 0) {
            screenTime += Math.min(0.1f, (now - lastFrameNanos) / 1_000_000_000f);
        }
        lastFrameNanos = now;

        float s = scale();
        float pw = DESIGN_W * s;
        float ph = DESIGN_H * s;
        float px = (this.f_96543_ - pw) / 2f;
        float py = (this.f_96544_ - ph) / 2f;

        UiRender.scrim(g, this.f_96543_, this.f_96544_, 0.85f);
        UiRender.roundedRect(g, px, py, pw, ph, 0f, 0xFF000000);
        FallingDecor.vipBackdrop(g, px, py, pw, ph, screenTime, 1f);
        // The three decor layers are clipped to the panel and get offset seeds, so their patterns
        // differ from each other.
        UiRender.clipped(g, px, py, pw, ph, () -> {
            FallingDecor.money(g, px, py, pw, ph, screenTime, 0.85f, decorSeed);
            FallingDecor.diamonds(g, px, py, pw, ph, screenTime, 0.85f, decorSeed + 977L);
            FallingDecor.chips(g, px, py, pw, ph, screenTime, 0.85f, decorSeed + 4211L);
        });
        // Two-line casino border around the panel.
        UiRender.roundedRectOutline(g, px, py, pw, ph, 0f, 2f * s, Theme.withAlpha(0xFF5E1216, 1f));
        UiRender.roundedRectOutline(g, px + 2f * s, py + 2f * s, pw - 4f * s, ph - 4f * s,
                0f, 1f * s, Theme.withAlpha(0xFF6E4C1E, 0.9f));

        UiRender.clipped(g, px, py, pw, ph, () -> {
            CasinoBrand.render(g, px + pw / 2f, py + 10 * s, Math.max(0.55f, 0.7f * s * 1.4f),
                    0xFFB98A3F, screenTime, 1f);
            float cursor = py + 10 * s + CasinoBrand.heightAt(Math.max(0.55f, 0.7f * s * 1.4f)) + 6 * s;

            String heading = Component.m_237115_("gui.evtano.poker.choose")
                    .getString().toUpperCase(Locale.ROOT);
            PrismaFrame.centered(g, heading, px + pw / 2f, cursor,
                    Math.max(0.9f, 1.8f * s), 0xFFF0CD82);

            // Reset before the tiles are drawn so it reflects only this frame's cursor position.
            hovered = -1;
            for (int i = 0; i < 2; i++) {
                renderTile(g, i, px, py, pw, ph, s, mouseX, mouseY,
                        i == 0 ? CHIPS_LOW : CHIPS_HIGH, i == 0 ? LOW_W : HIGH_W,
                        i == 0 ? LOW_H : HIGH_H,
                        i == 0 ? PokerManager.Stakes.LOW : PokerManager.Stakes.HIGH);
            }

        });

        // Der SmartArena-Knopf sitzt über dem Panel, damit das Casino-
        // Rahmenwerk ihn nicht abschneidet.
        if (warteAufPlatz > 0) {
            // While waiting, each frame checks for a seat. On success it opens the tournament and
            // returns without drawing the rest, including super's widgets.
            warteAufPlatz--;
            if (TurnierTafel.rueckkehr()) {
                // Platz erhalten: direkt ins Turnier.
                warteAufPlatz = 0;
                open(PokerManager.Stakes.TOURNAMENT);
                return;
            }
        }
        TurnierTafel.status(g, px + pw - 10 * s, py + ph - 10 * s, s, mouseX, mouseY, screenTime);

        // SmartArena-Statistik-Knopf links neben dem Turnier-Knopf.
        float statX = px + pw - 10 * s - 124 * s - 14 * s - 6 * s;
        float statY = py + ph - 10 * s - 8 * s - 6 * s;
        TurnierTafel.statKnopf(g, statX, statY, s, statOffen, mouseX, mouseY);
        if (statOffen) {
            TurnierTafel.statistik(g, px + 10 * s, statY - 6 * s, s);
        }

        // Exit geometry must match the hit test in the click handler.
        float exitH = ExitButton.HEIGHT * s;
        ExitButton.render(g, "poker", ExitButton.centredX(px, pw, exitH),
                ExitButton.footerY(py, ph, s) - EXIT_LIFT * s, exitH, mouseX, mouseY, partialTick, 1f);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws one table tile: glow rings in the stakes' accent colour, the chip
     * art, the table name and the buy-in range. Hovering lifts the tile and
     * brightens its frame.
     */
    private void renderTile(GuiGraphics g, int index, float px, float py,
                            float pw, float ph, float s,
                            int mx, int my, ResourceLocation chips,
                            int srcW, int srcH, PokerManager.Stakes stakes) {
        float[] t = tileBox(index, px, py, pw, ph, s);
        float x = t[0];
        float y = t[1];
        float w = t[2];
        float h = t[3];
        // The hover test uses the unlifted box with half-open bounds, and the lift is applied
        // afterwards.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        if (hover) {
            hovered = index;
        }
        float lift = hover ? 3f * s : 0f;
        y -= lift;

        // Das Glühen trägt die Akzentfarbe der Stakes (grün niedrig, Claret hoch).
        int accent = stakes == PokerManager.Stakes.HIGH ? 0xFFA33A36 : 0xFF6FBF7F;
        // Draws rings from outer to inner, with alpha divided by the ring number. On hover the
        // outer ring gets 0.16 / 3 ≈ 0.053 and the inner ring 0.16.
        for (int ring = 3; ring >= 1; ring--) {
            float spread = ring * 3f * s;
            UiRender.roundedRect(g, x - spread, y - spread, w + spread * 2,
                    h + spread * 2, 4f * s + spread,
                    Theme.withAlpha(accent, (hover ? 0.16f : 0.09f) / ring));
        }
        UiRender.roundedRectGradient(g, x, y, w, h, 4f * s,
                Theme.withAlpha(0xFF1A0F0A, hover ? 0.97f : 0.92f),
                Theme.withAlpha(0xFF08050C, 0.96f));
        UiRender.roundedRectOutline(g, x, y, w, h, 4f * s, hover ? 2f : 1f,
                Theme.withAlpha(accent, hover ? 1f : 0.75f));
        // Innere Linie.
        UiRender.roundedRectOutline(g, x + 3 * s, y + 3 * s, w - 6 * s, h - 6 * s,
                3f * s, 1f, Theme.withAlpha(0xFFFFFFFF, 0.14f));

        // Chip stack art.
        float room = Math.min(w - 34 * s, h - 62 * s);
        // Fits the art into a square of side room, preserving aspect. At s = 1, room = min(196,
        // 143) = 143; since 640x640 is square, dh equals room and the clamp does not trigger.
        float dw = room;
        float dh = room * srcH / srcW;
        if (dh > room) {
            dh = room;
            dw = room * srcW / srcH;
        }
        float cx = x + (w - dw) / 2f;
        // Centres the art vertically in the space above the two text lines at the tile's bottom.
        float cy = y + 18 * s + (h - 74 * s - dh) / 2f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280411_(chips, Math.round(cx), Math.round(cy), Math.round(dw), Math.round(dh),
                0f, 0f, srcW, srcH, srcW, srcH);
        g.m_280262_();

        String name = Component.m_237115_(
                "gui.evtano.poker.table." + (stakes == PokerManager.Stakes.HIGH ? "high" : "low"))
                .getString();
        float nameScale = Math.max(0.6f, 1.0f * s);
        PrismaFrame.centered(g, name, x + w / 2f, y + h - 34 * s,
                nameScale, hover ? 0xFFF0CD82 : 0xFFB98A3F);
        // Shows the selected stakes' minimum and maximum buy-in as compact money.
        String limits = Money.compact(stakes.min) + " - " + Money.compact(stakes.max);
        float limitsScale = Math.max(0.5f, 0.62f * s);
        PrismaFrame.centered(g, limits, x + w / 2f, y + h - 18 * s,
                limitsScale, Theme.withAlpha(0xFF9AA79C, 0.9f));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to super.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        float s = scale();
        float pw = DESIGN_W * s;
        float ph = DESIGN_H * s;
        float px = (this.f_96543_ - pw) / 2f;
        float py = (this.f_96544_ - ph) / 2f;
        // Statistik-Knopf.
        float statX = px + pw - 10 * s - 124 * s - 14 * s - 6 * s;
        float statY = py + ph - 10 * s - 8 * s - 6 * s;
        if (TurnierTafel.trifftStat(statX, statY, s, mouseX, mouseY)) {
            statOffen = !statOffen;
            klick();
            return true;
        }
        // Turnier-Knopf.
        if (TurnierTafel.klickbar()
                && TurnierTafel.trifft(px + pw - 10 * s, py + ph - 10 * s, s, mouseX, mouseY)) {
            klick();
            // If a seat is already held, the tournament opens at once; otherwise a join is
            // requested.
            if (TurnierTafel.rueckkehr()) {
                open(PokerManager.Stakes.TOURNAMENT);
            } else {
                // Beitritt beim Server anfragen und eine Weile auf den Platz warten.
                ShopNetwork.CHANNEL.sendToServer(new ServerboundTournamentJoinPacket());
                // Starts the 100-frame wait that render counts down while polling for the seat.
                warteAufPlatz = 100;
            }
            return true;
        }
        float exitH = ExitButton.HEIGHT * s;
        float exitX = ExitButton.centredX(px, pw, exitH);
        float exitY = ExitButton.footerY(py, ph, s) - EXIT_LIFT * s;
        if (mouseX >= exitX && mouseX < exitX + ExitButton.widthAt(exitH)
                && mouseY >= exitY && mouseY < exitY + exitH) {
            m_7379_();
            return true;
        }
        for (int i = 0; i < 2; i++) {
            float[] t = tileBox(i, px, py, pw, ph, s);
            // The hit box reaches 4*s above the tile, so a hovered tile lifted by 3*s is still
            // clickable along its raised top edge.
            if (mouseX >= t[0] && mouseX < t[0] + t[2] && mouseY >= t[1] - 4 * s && mouseY < t[1] + t[3]) {
                open(i == 0 ? PokerManager.Stakes.LOW : PokerManager.Stakes.HIGH);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Button-Klickton. */
    private void klick() {
        // There is no client to play sound through before the screen is attached.
        if (f_96541_ == null) {
            return;
        }
        f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 1.0f));
    }

    private void open(PokerManager.Stakes stakes) {
        if (f_96541_ == null) {
            return;
        }
        // Set before the switch, so a later close request cannot send the player back to parent.
        closing = true;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                SoundEvents.f_12490_.m_203334_(), 1.0f));
        // The new poker screen receives this screen's parent, not this chooser.
        f_96541_.m_91152_(new PokerScreen(parent, stakes));
    }

    @Override
    public void m_7379_() {
        // Prevents a second switch once open() or an earlier close has already run.
        if (closing) {
            return;
        }
        closing = true;
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
