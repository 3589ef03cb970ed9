/*
 * Runs the client side of a door-picking game. The server's state arrives as
 * ClientboundDoorGamePacket, and the player's actions leave as ServerboundDoorGamePacket through
 * send. onState replaces the held state and starts the matching animations: door swing, closing
 * swing, siren and caught sequence. Each call of m_88315_ advances screenTime by a capped frame
 * delta and runs the timers that send ADVANCE and GIVE_UP on their own. It then draws header,
 * ladder, stage, loot panel, controls and caught overlay in that order. m_6375_ repeats the
 * drawing's layout maths and reads the hit rectangles and hovered door stored by the last draw, so
 * clicks land on what was drawn.
 */
package com.evtano.client.gui;

import com.evtano.ModSounds;
import com.evtano.EvtaNo;
import com.evtano.client.ClientShopState;
import com.evtano.client.ShopMusic;
import com.evtano.economy.DoorGameManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundDoorGamePacket;
import com.evtano.network.packet.ServerboundDoorGamePacket;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Full-screen door game window.
 *
 * <p>The game itself runs on the server. This screen only shows the latest state
 * it received, sends the player's requests and animates the answers.</p>
 */
public class DoorGameScreen extends Screen {

    /**
     * The whole layout is designed at 900 by 600 units and shrunk uniformly by scale(). Every
     * other size in the file is multiplied by the same factor s.
     */
    private static final float DESIGN_W = 900f;
    private static final float DESIGN_H = 600f;
    /**
     * Raises the exit button above its footer position. buttonY subtracts the same lift, so the
     * button row and the stage bottom move with it.
     */
    private static final float EXIT_LIFT = 12f;
    /**
     * SWING_SECONDS is the time one door needs to open fully. REVEAL_HOLD is the extra pause after
     * every door is open; it only enters the resume jump in m_7856_.
     */
    private static final float SWING_SECONDS = 0.7f;
    private static final float REVEAL_HOLD = 0.9f;
    /**
     * CAUGHT_RUSH is how long the guard takes to reach full size in the caught sequence. SIREN_HZ
     * is how many times per second each light colour flashes.
     */
    private static final float CAUGHT_RUSH = 0.55f;
    private static final float SIREN_HZ = 2.5f;
    /**
     * After a police walk ends, the next starts a random 5 to 10 seconds later. The first one
     * comes 5 seconds after setup.
     */
    private static final float POLICE_MIN_GAP = 5f;
    private static final float POLICE_MAX_GAP = 10f;

    /**
     * Only used to pick the gap between police walks.
     */
    private final Random random = new Random();

    /**
     * Starts as the idle packet, so drawing needs no null check before the first server reply.
     * onState replaces it wholesale.
     */
    private ClientboundDoorGamePacket state = ClientboundDoorGamePacket.idle();
    /**
     * The screen's own clock in seconds: the sum of capped frame deltas. Every timestamp field in
     * this class is measured on it.
     */
    private float screenTime;
    /** screenTime at which the current pick started opening, -1 when no door is open. */
    private float openedAt = -1f;
    /**
     * Index of the door whose opening is shown, -1 when none. onState compares it with
     * packet.opened() so a pick starts its animation only once.
     */
    private int animatingDoor = -1;
    /**
     * policeNextAt is when the next walk may begin; policeStartedAt is -1 while no figure is
     * walking.
     */
    private float policeNextAt;
    private float policeStartedAt = -1f;
    /**
     * Written by renderDoors on every draw and read by the click handler, so a door click acts on
     * the door highlighted in the last frame.
     */
    private int hoveredDoor = -1;
    private SimpleSoundInstance sirenSound;
    /** screenTime at which the siren began for the current bust, -1 = silent. */
    private float sirenStartedAt = -1f;

    /**
     * The last server message. activeNotice hides it once NOTICE_SECONDS have passed since
     * noticeAt.
     */
    private Component notice;
    private float noticeAt = -1f;
    /** When this run first read as over; -1 while it runs. */
    private float endedAt = -1f;

    /**
     * The screen handed to f_96541_ when this one closes.
     */
    private final Screen parent;

    public DoorGameScreen(final Screen parent) {
        super(Component.m_237115_("gui.evtano.doorgame.title"));
        this.parent = parent;
    }

    /**
     * Starts the casino music and takes the state ClientShopState already holds. It places the
     * camera at that state's depth without a glide, then asks the server for fresh state with
     * REFRESH; the answer arrives through onState.
     */
    @Override
    protected void m_7856_() {
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        this.state = ClientShopState.doorGame();
        this.zoomTarget = depthFor(this.state);
        this.zoomShown = this.zoomTarget;
        if (this.state.running() && this.state.opened() >= 0) {
            // Reopened mid-run: jump straight to the settled picture, without
            // replaying the reveal or the caught sequence.
            this.animatingDoor = this.state.opened();
            this.openedAt = 0f;
            // allOpenAt is 1.45 s, plus REVEAL_HOLD makes 2.35. CAUGHT_TOTAL (5) is larger, so
            // screenTime becomes 6 while openedAt is 0. Every door then reads as fully open, and
            // caughtPlaying is false because its 5-second window has passed.
            this.screenTime = Math.max(this.allOpenAt() + REVEAL_HOLD, CAUGHT_TOTAL) + 1f;
            // Also keeps a bust in progress from replaying. sirenStartedAt stays -1, so no siren
            // sounds on reopen.
            this.caughtSkipped = true;
        }
        // Set after screenTime may have jumped ahead, so the first police walk always begins 5
        // seconds after setup.
        this.policeNextAt = this.screenTime + POLICE_MIN_GAP;
        this.send(ServerboundDoorGamePacket.Action.REFRESH, 0);
    }

    /** How deep the camera sits in the room: 0 on the first level, 1 on the last. */
    private static float depthFor(final ClientboundDoorGamePacket packet) {
        if (!packet.running()) {
            return 0f;
        }
        // Level 1 gives 0, level 10 gives 9/19 (about 0.47) and level 20 gives 1. The divisor is
        // the fixed 19 shown.
        return (float) (packet.level() - 1) / Math.max(1, 19);
    }

    /**
     * Takes each state sent by the server. wasOver and newLevel are read from the old state before
     * it is replaced, then notice, zoom target and door animations follow the new packet. Door
     * animations start only on a change, so a repeated packet does not restart a swing; a repeated
     * notice does restart its display time.
     */
    public void onState(final ClientboundDoorGamePacket packet) {
        // True when the level number changes or when no door is open.
        final boolean newLevel = packet.level() != this.state.level()
            || packet.opened() < 0;
        final boolean wasOver = this.state.running() && this.state.over();
        final boolean nowOver = packet.running() && packet.over();
        this.state = packet;
        // Remember the moment the run turns over; the result caption times out from there.
        if (nowOver && !wasOver) {
            this.endedAt = this.screenTime;
        } else if (!nowOver) {
            this.endedAt = -1f;
        }
        if (packet.notice() != null) {
            this.notice = packet.notice().message();
            this.noticeAt = this.screenTime;
        }
        this.zoomTarget = depthFor(packet);
        // Applies only while a run goes on and the server reports no open door after this screen
        // animated one. advanceSent is cleared so the next pick may send its own ADVANCE.
        if (packet.running() && packet.opened() < 0 && this.animatingDoor >= 0) {
            // Back to neutral after a pick: the open door swings shut.
            this.closingAt = this.screenTime;
            // The closing swing plays f_12626_; playDoorSound() with no argument plays f_12627_
            // for an opening.
            this.playDoorSound(SoundEvents.f_12626_);
            this.animatingDoor = -1;
            this.openedAt = -1f;
            this.advanceSent = false;
        }
        // A new or different opened index restarts the swing timer. caughtTime counts from this
        // same openedAt, so a caught sequence begins together with the pick.
        if (packet.opened() >= 0 && this.animatingDoor != packet.opened()) {
            this.animatingDoor = packet.opened();
            this.openedAt = this.screenTime;
            this.playDoorSound();
            // Busted: restart the siren and let the caught sequence play.
            if (packet.busted()) {
                this.stopSiren();
                this.sirenStartedAt = this.screenTime;
                this.caughtSkipped = false;
            }
        } else if (newLevel && packet.opened() < 0) {
            this.animatingDoor = -1;
            this.openedAt = -1f;
        }
    }

    /** Seconds since the last frame, capped at 0.1; 0 on the first frame. */
    private float frameDelta() {
        final long now = System.nanoTime();
        // The first call only records a baseline and returns 0, because a single System.nanoTime
        // reading has no meaningful origin.
        if (this.lastFrameNanos == 0L) {
            this.lastFrameNanos = now;
            return 0f;
        }
        final float delta = (now - this.lastFrameNanos) / 1_000_000_000f;
        this.lastFrameNanos = now;
        // The cap keeps a stalled frame from jumping every animation and timer ahead: a 2-second
        // hitch still advances screenTime by only 0.1.
        return Math.min(delta, 0.1f);
    }

    /**
     * Takes the smaller of (f_96543_ - 24) / 900 and (f_96544_ - 16) / 600, capped at 1, so the
     * layout shrinks evenly but never grows. With f_96543_ 624 and f_96544_ 616 the ratios are
     * 0.667 and 1.0, so s is 0.667.
     */
    private float scale() {
        return Math.min(
            Math.min((this.f_96543_ - 24) / DESIGN_W, (this.f_96544_ - 16) / DESIGN_H), 1.0f
        );
    }

    /** Opening progress of the chosen door, 0 to 1. */
    private float swing() {
        if (this.openedAt < 0f) {
            return 0f;
        }
        // Linear in time: 0.35 s after the pick gives 0.5. Callers apply DoorArt.swingEase to the
        // result.
        return Math.min(1f, (this.screenTime - this.openedAt) / SWING_SECONDS);
    }

    /** The other doors open one after another, shortly after the chosen one. */
    private static final float OTHERS_DELAY = 0.35f;
    private static final float OTHERS_STAGGER = 0.2f;

    /**
     * Each door other than the chosen one starts OTHERS_DELAY after the pick plus one stagger per
     * place. With door 1 chosen, door 0 has place 0 and starts at 0.35 s. Door 2 has place 1,
     * starts at 0.55 s and finishes at 1.25 s. Before its start the result clamps to 0.
     */
    private float otherSwing(final int door) {
        if (this.openedAt < 0f) {
            return 0f;
        }
        // Position among the remaining doors, left to right, skipping the chosen one.
        final int place = door > this.state.opened() ? door - 1 : door;
        final float begins = OTHERS_DELAY + place * OTHERS_STAGGER;
        final float time = this.screenTime - this.openedAt - begins;
        return Math.min(1f, Math.max(0f, time / SWING_SECONDS));
    }

    /** Seconds after the pick at which every door has finished opening. */
    private float allOpenAt() {
        // 0.35 + 2 × 0.2 + 0.7 = 1.45 seconds, the finish time of the door at place 2.
        return OTHERS_DELAY + 2 * OTHERS_STAGGER + SWING_SECONDS;
    }

    private boolean revealSettled() {
        return this.openedAt >= 0f
            && this.screenTime - this.openedAt >= this.allOpenAt() + REVEAL_HOLD;
    }

    /** How long the siren plays in total. */
    private static final float SIREN_SECONDS = 10f;
    /** Length of the volume fade-out before the end. */
    private static final float SIREN_FADE = 3f;

    /**
     * Keeps the siren fading. Sound instances have a fixed volume, so the volume
     * is stepped in eighths and a fresh instance is only started when the step changes.
     */
    private void tickSiren() {
        if (this.sirenStartedAt < 0f) {
            return;
        }
        // Plays at full volume up to 7 seconds of age, then fades linearly over the last 3. Age
        // 8.5 wants (10 - 8.5) / 3 = 0.5.
        final float age = this.screenTime - this.sirenStartedAt;
        if (age >= SIREN_SECONDS) {
            this.stopSiren();
            return;
        }
        final float wanted = age <= SIREN_SECONDS - SIREN_FADE
            ? 1f : Math.max(0f, (SIREN_SECONDS - age) / SIREN_FADE);
        // Rounds to eighths: age 7.2 wants 0.933, which times 8 is 7.47, rounds to 7, and gives
        // 0.875.
        final float stepped = Math.round(wanted * 8f) / 8f;
        // While the playing instance's m_7769_() already matches the step within 0.01, nothing
        // restarts. A new instance therefore starts at most once per eighth.
        if (this.sirenSound != null && Math.abs(this.sirenSound.m_7769_() - stepped) < 0.01f) {
            return;
        }
        final SoundManager manager = Minecraft.m_91087_().m_91106_();
        // The old instance is stopped before the new one starts, so two sirens never overlap.
        if (this.sirenSound != null) {
            manager.m_120399_(this.sirenSound);
        }
        // A step of 0, near the end of the fade, leaves the siren silent. sirenStartedAt stays set
        // until the age check above stops it.
        if (stepped <= 0f) {
            this.sirenSound = null;
            return;
        }
        this.sirenSound = SimpleSoundInstance.m_119755_(
            ModSounds.POLICE_SIREN.get(), 1.0f, stepped
        );
        manager.m_120367_(this.sirenSound);
    }

    /**
     * Stops any playing instance and clears sirenStartedAt. tickSiren then does nothing until
     * onState records the next bust.
     */
    private void stopSiren() {
        if (this.sirenSound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(this.sirenSound);
            this.sirenSound = null;
        }
        this.sirenStartedAt = -1f;
    }

    /** Guards m_7379_ against running twice. */
    private boolean closing;

    @Override
    public void m_7379_() {
        if (this.closing) {
            return;
        }
        this.closing = true;
        // Leaving while busted counts as giving up.
        if (this.state != null && this.state.busted()) {
            this.send(ServerboundDoorGamePacket.Action.GIVE_UP, 0);
        }
        this.stopSiren();
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /** How long the caught sequence runs unless a click skips it. */
    private static final float CAUGHT_TOTAL = 5f;

    /**
     * Times in seconds from the pick: the lights begin to fade in at 0.30, and the plate starts
     * stamping at 0.60, reaching full size 0.26 s later.
     */
    private static final float CAUGHT_TINT_AT = 0.30f;
    private static final float CAUGHT_STAMP_AT = 0.60f;
    private static final float CAUGHT_STAMP_IN = 0.26f;

    /**
     * 0 until the first frameDelta call records a baseline.
     */
    private long lastFrameNanos;

    /** Set once the caught sequence has been skipped or should not be replayed. */
    private boolean caughtSkipped;

    /** Seconds since the current bust began showing, -1 when there is none. */
    private float caughtTime() {
        // Needs both a busted state and a started pick. The time counts from openedAt, the same
        // moment the chosen door began to swing.
        if (!this.state.busted() || this.openedAt < 0f) {
            return -1f;
        }
        return this.screenTime - this.openedAt;
    }

    /**
     * True only within 5 seconds of a busted pick and only until a click skips it. Controls, loot
     * icons, the busted darkening, the choice timer and the siren all check it to hide or wait.
     */
    private boolean caughtPlaying() {
        if (this.caughtSkipped) {
            return false;
        }
        final float time = this.caughtTime();
        return time >= 0f && time < CAUGHT_TOTAL;
    }

    // ------------------------------------------------------------------ render

    /** How long the camera takes to glide to a new level. */
    private static final float ZOOM_SECONDS = 0.45f;

    /** Where the camera is heading and where it is drawn right now. */
    private float zoomTarget;
    private float zoomShown;

    /**
     * Each call runs the time-driven rules first: siren, automatic ADVANCE, bust choice timeout
     * and camera glide. It then draws, so the picture always reflects the state those rules leave.
     */
    @Override
    public void m_88315_(
        final GuiGraphics graphics,
        final int mouseX, final int mouseY,
        final float partialTick
    ) {
        final float dt = this.frameDelta();
        this.screenTime += dt;
        this.tickSiren();
        // The siren only belongs to the caught sequence.
        if (this.sirenStartedAt >= 0f && !this.caughtPlaying()) {
            this.stopSiren();
        }

        // Once all doors are open, ask the server for the next level by itself.
        if (this.state.running() && !this.state.over() && !this.state.busted()
            && this.state.opened() >= 0 && !this.advanceSent && this.closingAt < 0f
            && this.screenTime - this.openedAt >= this.allOpenAt() + AUTO_ADVANCE_SECONDS) {
            this.advanceSent = true;
            this.send(ServerboundDoorGamePacket.Action.ADVANCE, 0);
        }

        // Busted: the player has a limited time to choose, then the game gives up for them.
        if (this.state.busted() && !this.caughtPlaying()) {
            if (this.choiceStartedAt < 0f) {
                this.choiceStartedAt = this.screenTime;
            } else if (!this.choiceExpired
                && this.screenTime - this.choiceStartedAt >= CHOICE_SECONDS) {
                this.choiceExpired = true;
                this.send(ServerboundDoorGamePacket.Action.GIVE_UP, 0);
            }
        } else if (!this.state.busted()) {
            this.choiceStartedAt = -1f;
            this.choiceExpired = false;
        }

        // Ease the camera toward the level's depth, independent of frame rate.
        if (Math.abs(this.zoomTarget - this.zoomShown) < 0.0005f) {
            this.zoomShown = this.zoomTarget;
        } else {
            // The rate is dt / 0.45 × 3, capped at 1. At 60 frames a second dt is about 0.0167, so
            // each frame closes about 11% of the gap; a capped 0.1-second frame closes about 67%.
            final float rate = Math.min(1f, dt / ZOOM_SECONDS * 3f);
            this.zoomShown += (this.zoomTarget - this.zoomShown) * rate;
        }

        // Kept for renderCollect, which receives no mouse arguments.
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;

        // Called on every draw with false, while setup and close pass true.
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, false);

        final float s = this.scale();
        final float pw = DESIGN_W * s;
        final float ph = DESIGN_H * s;
        // Centres the scaled panel: with f_96543_ 1000 and s 1, pw is 900 and px is 50.
        final float px = (this.f_96543_ - pw) / 2f;
        final float py = (this.f_96544_ - ph) / 2f;
        UiRender.scrim(graphics, this.f_96543_, this.f_96544_, 0.85f);
        this.renderFrame(graphics, px, py, pw, ph, s);

        // Everything inside the lambda is clipped to the panel. Later calls paint over earlier
        // ones, which puts the controls and caught overlay on top.
        UiRender.clipped(graphics, px, py, pw, ph, () -> {
            // Top to bottom: brand and title, ladder, stage with loot panel;
            // buttons and the caught overlay on top.
            float cursor = py + 10f * s;
            cursor = this.renderHeader(graphics, px, cursor, pw, s);
            cursor = this.renderLadder(graphics, px, cursor, pw, s);
            // The stage ends above the button row.
            final float stageBottom = this.buttonY(py, ph, s) - 26f * s;
            this.renderStage(graphics, px, cursor, pw, s, stageBottom, mouseX, mouseY);
            this.renderControls(graphics, px, py, pw, ph, s, mouseX, mouseY);
            this.renderCaught(graphics, px, py, pw, ph, s);
        });

        final float exitH = ExitButton.HEIGHT * s;
        // Drawn after the clipped content, so the exit button sits on top of it.
        ExitButton.render(
            graphics, "doorgame",
            ExitButton.centredX(px, pw, exitH),
            ExitButton.footerY(py, ph, s) - EXIT_LIFT * s,
            exitH, mouseX, mouseY, partialTick, 1f);

        // The base class draws last, above this screen's own drawing.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Window background: backdrop, shading and a triple border. */
    private void renderFrame(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float h,
        final float s
    ) {
        // A solid base, then the backdrop art, then two gradients. The top 45% gets a light green
        // wash; the bottom 55% deepens to a near-opaque dark red at the foot. The three outlines
        // are inset by 0, 2 and 3 scaled units.
        UiRender.roundedRect(graphics, x, y, w, h, 0f, 0xFF07180F);
        PokerBackdrop.renderDoorGame(graphics, x, y, w, h, 1f);
        UiRender.roundedRectGradient(
            graphics, x, y, w, h * 0.45f, 0f,
            Theme.withAlpha(0xFF0D2A1A, 0.16f), Theme.withAlpha(0xFF07180F, 0.35f)
        );
        UiRender.roundedRectGradient(
            graphics, x, y + h * 0.45f, w, h * 0.55f, 0f,
            Theme.withAlpha(0xFF07180F, 0.35f), Theme.withAlpha(0xFF250809, 0.98f)
        );
        UiRender.roundedRectOutline(
            graphics, x, y, w, h, 0f, 2f * s, Theme.withAlpha(0xFF5E1216, 1f)
        );
        UiRender.roundedRectOutline(
            graphics, x + 2f * s, y + 2f * s, w - 4f * s, h - 4f * s, 0f, 1f * s,
            Theme.withAlpha(0xFF6E4C1E, 0.9f)
        );
        UiRender.roundedRectOutline(
            graphics, x + 3f * s, y + 3f * s, w - 6f * s, h - 6f * s, 0f, 3f * s,
            Theme.withAlpha(0xFF143A25, 1f)
        );
    }

    // ------------------------------------------------------------------ header

    private float renderHeader(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float s
    ) {
        // Draws brand, title, tagline and rule downward from y and returns the y beneath them,
        // where renderLadder begins. Text heights are reckoned as 9 units times the text scale.
        // brandScale is 1.05 × s with a floor: at s 0.5 that is 0.525, so 0.55 is used.
        final float brandScale = Math.max(0.55f, 0.7f * s * 1.5f);
        CasinoBrand.render(
            graphics, x + w / 2f, y, brandScale,
            0xFFB98A3F, this.screenTime, 1f
        );
        float cursor = y + CasinoBrand.heightAt(brandScale) + 6f * s;
        final String key = "gui.evtano.doorgame.";
        // Locale.ROOT keeps upper-casing independent of the system locale's case rules.
        final String title =
            Component.m_237115_(key + "title").getString().toUpperCase(Locale.ROOT);
        final float titleScale = Math.max(0.9f, 2f * s);
        PrismaFrame.centered(
            graphics, title, x + w / 2f, cursor, titleScale, 0xFFF0CD82
        );
        cursor += 9f * titleScale + 5f * s;
        final String sub = Component.m_237115_(key + "tagline").getString();
        final float subScale = Math.max(0.55f, 0.72f * s * 1.4f);
        PrismaFrame.centered(
            graphics, sub, x + w / 2f, cursor, subScale,
            Theme.withAlpha(0xFF9AA79C, 0.85f)
        );
        cursor += 9f * subScale + 6f * s;
        // Gold rule that fades out towards both ends.
        final float ruleW = 230f * s;
        final int segments = 24;
        // Uses 24 segments across 230 × s. edge falls linearly from about 1 at the middle to 0 at
        // t 0 and t 1, so alpha peaks near 0.65. Each segment is one unit wider than its share, so
        // neighbours overlap and leave no gap.
        for (int i = 0; i < segments; i++) {
            final float t = (float) i / (segments - 1);
            final float edge = 1f - Math.abs(t - 0.5f) * 2f;
            UiRender.roundedRect(
                graphics, x + w / 2f - ruleW / 2f + t * ruleW,
                cursor, ruleW / segments + 1f, 1f, 0f,
                Theme.withAlpha(0xFFB98A3F, 0.65f * edge)
            );
        }
        return cursor + 8f * s;
    }

    // ------------------------------------------------------------------ ladder

    private float renderLadder(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float s
    ) {
        // Draws one framed strip with a door per level from 1 to MAX_LEVEL and returns the y below
        // it for the stage. At s 1 each door is 13 wide with 4 between, so n levels take 17n - 4
        // units plus 28 of side padding.
        final int steps = DoorGameManager.MAX_LEVEL;
        final float labelScale = Math.max(0.42f, 0.52f * s);
        final float doorW = 13f * s;
        final float doorH = 20f * s;
        final float safeH = 25f * s;
        final float gap = 4f * s;
        final float stripW = steps * doorW + (steps - 1) * gap;
        // The strip sits on its own framed plate.
        final float padX = 14f * s;
        final float padY = 8f * s;
        final float frameW = stripW + padX * 2f;
        final float frameH = safeH + padY * 2f + 11f * labelScale;
        final float fx = x + (w - frameW) / 2f;
        UiRender.roundedRectGradient(
            graphics, fx, y, frameW, frameH, 1f,
            Theme.withAlpha(0xFF1A0F0A, 0.94f),
            Theme.withAlpha(0xFF08050C, 0.94f)
        );
        UiRender.roundedRectOutline(
            graphics, fx, y, frameW, frameH, 1f, 1f,
            Theme.withAlpha(0xFF6E4C1E, 0.95f)
        );
        UiRender.roundedRectOutline(
            graphics, fx + 3f * s, y + 3f * s, frameW - 6f * s, frameH - 6f * s, 0f, 1f,
            Theme.withAlpha(0xFFB98A3F, 0.16f)
        );
        // All steps share this baseline. Safe steps are 25 tall against 20, so their tops stand
        // higher while the bottoms line up.
        final float baseline = y + padY + safeH;
        final float sx = fx + padX;
        for (int i = 1; i <= steps; i++) {
            final boolean safe = DoorGameManager.isSafeLevel(i);
            // Every level below the current one counts as done. The current level loses its
            // highlight once the run is over.
            final boolean done = this.state.running() && i < this.state.level();
            final boolean current = this.state.running() && i == this.state.level()
                && !this.state.over();
            final float dh = safe ? safeH : doorH;
            final float bx = sx + (i - 1) * (doorW + gap);
            final float by = baseline - dh;
            // |sin(2.4 t)| keeps the pulse between 0.55 and 1, repeating about every 1.31 s (π /
            // 2.4). Steps that are not current stay at 1.
            final float pulse = current ? 0.55f + 0.45f * (float) Math.abs(Math.sin(this.screenTime * 2.4)) : 1f;
            // The last step gets its own colour.
            final boolean letzte = i == steps;
            final int stufe = letzte ? ENDSTUFE_LILA : 0xFF6FBF7F;
            // Priority: current gold first, then the safe colour (purple on the last step), then
            // the done colour, then the plain rim.
            final int edge = current
                ? 0xFFF0CD82
                : safe ? stufe : done ? 0xFFB98A3F : 0xFF6E4C1E;
            if (done) {
                // Finished steps: a dark door with a lit strip on the left.
                UiRender.roundedRect(graphics, bx, by, doorW, dh, 1f, Theme.withAlpha(0xFF07110B, 0.95f));
                UiRender.roundedRectGradient(
                    graphics, bx, by, doorW * 0.32f, dh, 1f,
                    Theme.withAlpha(0xFF6B4A1E, 0.95f),
                    Theme.withAlpha(0xFF3D2A10, 0.95f)
                );
            } else {
                // Closed steps: gradient front with a slit at half height.
                UiRender.roundedRectGradient(
                    graphics, bx, by, doorW, dh, 1f,
                    Theme.withAlpha(current ? 0xFF3D2A10 : 0xFF17100A, 0.95f),
                    Theme.withAlpha(0xFF0B0705, 0.95f)
                );
                UiRender.roundedRect(
                    graphics, bx + 2.5f * s, by + dh * 0.5f, doorW - 5f * s,
                    1f, 0f, Theme.withAlpha(0xFF000000, 0.55f)
                );
                // The handle, pulsing on the current step.
                UiRender.roundedRect(
                    graphics, bx + doorW - 4f * s, by + dh * 0.55f,
                    1.5f * s, 1.5f * s, 0f,
                    Theme.withAlpha(0xFFF0CD82, 0.75f * pulse)
                );
            }
            UiRender.roundedRectOutline(graphics, bx, by, doorW, dh, 1f, 1f, Theme.withAlpha(edge, pulse));
            // Safe steps glow with three soft rings and carry their number
            // below; other steps only show a number while current.
            if (safe) {
                // Outermost ring first. Alpha is 0.22 divided by the ring number, so the glow is
                // strongest close to the door.
                for (int ring = 3; ring >= 1; ring--) {
                    final float spread = ring * 1.6f * s;
                    UiRender.roundedRectOutline(
                        graphics, bx - spread, by - spread,
                        doorW + spread * 2f, dh + spread * 2f,
                        1.5f * s, 1f, Theme.withAlpha(stufe, 0.22f / ring)
                    );
                }
                PrismaFrame.centered(
                    graphics, String.valueOf(i), bx + doorW / 2f, baseline + 2f * s,
                    labelScale * 0.9f, Theme.withAlpha(stufe, 0.9f)
                );
            } else if (current) {
                PrismaFrame.centered(
                    graphics, String.valueOf(i), bx + doorW / 2f, baseline + 2f * s,
                    labelScale * 0.9f, Theme.withAlpha(0xFFF0CD82, pulse)
                );
            }
        }
        return y + frameH + 8f * s;
    }

    // ------------------------------------------------------------------- stage

    private void renderStage(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float s,
        final float stageBottom,
        final int mouseX, final int mouseY
    ) {
        // At s 1 the stage starts 18 in from the left and is w - 218 wide. It ends at w - 200,
        // leaving a 6-unit gap before the loot panel, which itself ends 18 in from the right.
        final float panelW = 176f * s;
        final float stageX = x + 18f * s;
        final float stageW = w - panelW - 42f * s;
        final float stageH = stageBottom - y;
        // Uses the glided value, not zoomTarget, so the room eases between levels.
        final float depth = this.zoomShown;
        UiRender.roundedRect(graphics, stageX, y, stageW, stageH, 0f, 0xFF000000);
        // Room, police and doors are clipped to the stage and drawn in that order, so the police
        // figure walks behind the doors.
        UiRender.clipped(graphics, stageX, y, stageW, stageH, () -> {
            DoorArt.room(graphics, stageX, y, stageW, stageH, depth);
            this.renderPolice(graphics, stageX, y, stageW, stageH, s);
            this.renderDoors(graphics, stageX, y, stageW, stageH, s, mouseX, mouseY);
        });
        // Busted: darken the hall behind the choice buttons.
        if (this.state.busted() && !this.caughtPlaying()) {
            UiRender.roundedRect(
                graphics, stageX, y, stageW, stageH, 0f, Theme.withAlpha(0xFF07050A, 0.62f)
            );
        }
        UiRender.roundedRectOutline(
            graphics, stageX, y, stageW, stageH, 0f, 1f * s, Theme.withAlpha(0xFF6E4C1E, 0.9f)
        );

        this.renderLoot(
            graphics, x + w - panelW - 18f * s, y,
            panelW, stageH, s
        );
    }

    /** A police figure walks across the stage now and then, at random intervals. */
    private void renderPolice(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float h,
        final float s
    ) {
        // Two states: waiting until policeNextAt, then walking for POLICE_CROSS_SECONDS. Walks
        // also happen when no run is active.
        if (this.policeStartedAt < 0f && this.screenTime >= this.policeNextAt) {
            this.policeStartedAt = this.screenTime;
        }
        if (this.policeStartedAt < 0f) {
            return;
        }
        final float t = (this.screenTime - this.policeStartedAt) / POLICE_CROSS_SECONDS;
        if (t >= 1f) {
            // The end of a walk schedules the next one 5 to 10 seconds later, counted from the end
            // rather than the start.
            this.policeStartedAt = -1f;
            this.policeNextAt = this.screenTime + POLICE_MIN_GAP
                + this.random.nextFloat() * (POLICE_MAX_GAP - POLICE_MIN_GAP);
            return;
        }
        final float figureH = h * 0.34f;
        final float figureW = DoorArt.policeWidthAt(figureH);
        // x runs from one figure width left of the stage at t 0 to one width past its right edge
        // at t 1, so the clip hides the figure fully at both ends.
        final float fx = x - figureW + t * (w + figureW * 2f);
        final float fy = y + h - figureH - h * 0.06f;
        // The walk frame advances every 0.11 s; DoorArt.police receives the raw count.
        final int frame = (int) ((this.screenTime - this.policeStartedAt) / POLICE_FRAME_SECONDS);
        DoorArt.police(graphics, frame, fx, fy, figureH, 0.85f);
    }

    /**
     * Time for the opened doors to swing shut after the server returns to neutral.
     */
    private static final float CLOSE_SECONDS = 0.45f;

    /** When the opened door started closing, -1 when nothing is closing. */
    private float closingAt = -1f;

    /** Progress of the closing door: 1 = fully open, 0 = shut, -1 when not closing. */
    private float closeProgress() {
        if (this.closingAt < 0f) {
            return -1f;
        }
        // Clears closingAt once t reaches 1, so this getter also ends the closing; renderDoors
        // calls it once per draw. At t 0.5 it returns 1 - swingEase(0.5).
        final float t = (this.screenTime - this.closingAt) / CLOSE_SECONDS;
        if (t >= 1f) {
            this.closingAt = -1f;
            return -1f;
        }
        return 1f - DoorArt.swingEase(t);
    }

    private static final float AUTO_ADVANCE_SECONDS = 1.0f;

    /** Only one ADVANCE request per opened door. */
    private boolean advanceSent;

    private void renderDoors(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float h,
        final float s,
        final int mouseX, final int mouseY
    ) {
        // Cleared first, so a stale hover never outlives a frame in which the doors are hidden or
        // cannot be picked.
        this.hoveredDoor = -1;
        if (!this.state.running()) {
            return;
        }
        final float doorH = h * 0.62f;
        // Each door is centred in an equal slot, DoorArt.doorWidthAt deciding its own width.
        final float slot = w / DoorGameManager.DOORS;
        final float baseY = y + h - doorH - h * 0.1f;
        final float closing = this.closeProgress();
        // Doors can be picked only with no door open, the run not over and no closing swing under
        // way.
        final boolean playable = this.state.opened() < 0 && !this.state.over() && closing < 0f;

        for (int i = 0; i < DoorGameManager.DOORS; i++) {
            final float doorW = DoorArt.doorWidthAt(i, doorH);
            final float dx = x + slot * i + (slot - doorW) / 2f;
            final boolean hover = playable
                && mouseX >= dx && mouseX < dx + doorW && mouseY >= baseY && mouseY < baseY + doorH;
            if (hover) {
                this.hoveredDoor = i;
            }
            final float lift = hover ? 5f * s : 0f;
            // After a pick every door opens: the chosen one first, the others staggered.
            final float open = this.state.opened() >= 0
                ? (i == this.state.opened() ? this.swing() : this.otherSwing(i))
                : closing >= 0f ? closing : 0f;

            final float numScale = Math.max(0.5f, 0.7f * s);
            PrismaFrame.centered(
                graphics, String.valueOf(i + 1), dx + doorW / 2f, baseY - lift - 11f * numScale,
                numScale, Theme.withAlpha(hover ? 0xFFF0CD82 : 0xFF9AA79C, 0.9f)
            );
            // swingEase(open) × 0.9 of the width is uncovered, so a fully open leaf still covers
            // 10%. With doorW 60 fully open, leafW is 6 and the gap 54.
            final float leafW = doorW * (1f - DoorArt.swingEase(open) * 0.9f);
            final float gap = doorW - leafW;
            // The prize behind the door is drawn only once more than one unit of doorway shows.
            if (gap > 1f) {
                final float gy = baseY - lift;
                // A fully open door draws its prize unclipped; a moving one clips it to the
                // uncovered strip right of the leaf.
                if (open >= 1f) {
                    this.renderReveal(graphics, i, dx, gy, doorW, doorH, s);
                } else {
                    // While the leaf is moving, only the uncovered part of the doorway shows the prize.
                    final int door = i;
                    UiRender.clipped(
                        graphics, dx + leafW, gy, gap, doorH,
                        () -> this.renderReveal(graphics, door, dx, gy, doorW, doorH, s)
                    );
                }
            }
            // The leaf is drawn after the prize so it covers whatever the clip left visible.
            DoorArt.doorOpening(
                graphics, i, dx, baseY - lift, doorW, doorH, open,
                // Doors other than the chosen one are drawn dimmed.
                this.state.opened() >= 0 && i != this.state.opened() ? 0.75f : 1f
            );
            if (hover) {
                UiRender.roundedRectOutline(
                    graphics, dx - 2f * s, baseY - lift - 2f * s,
                    doorW + 4f * s, doorH + 4f * s, 2f * s, 1.5f, Theme.withAlpha(0xFFF0CD82, 0.85f)
                );
            }
        }
    }

    /** What lies behind a door: the guard, an item or coins. */
    private void renderReveal(
        final GuiGraphics graphics, final int index,
        final float x, final float y, final float w, final float h,
        final float s
    ) {
        // A door beyond the doors list shows an empty doorway.
        if (index >= this.state.doors().size()) {
            return;
        }
        final ClientboundDoorGamePacket.PrizeView prize = this.state.doors().get(index);
        UiRender.roundedRectGradient(
            graphics, x, y, w, h, 2f * s,
            Theme.withAlpha(prize.guard() ? 0xFF781410 : 0xFF000000, 0.8f),
            Theme.withAlpha(0xFF000000, 0.94f)
        );
        final float labelScale = Math.max(0.45f, 0.6f * s);
        if (prize.guard()) {
            DoorArt.doorman(graphics, x, y + h * 0.05f, w, h * 0.7f, 1f);
            PrismaFrame.centered(
                graphics,
                Component.m_237115_("gui.evtano.doorgame.caught")
                    .getString().toUpperCase(Locale.ROOT),
                x + w / 2f, y + h * 0.8f, labelScale, 0xFFC0625C
            );
            return;
        }
        // The icon is 40% of the doorway's smaller side, centred horizontally with its middle at
        // 30% of the height.
        final float icon = Math.min(w, h) * 0.4f;
        final float cx = x + (w - icon) / 2f;
        final float cy = y + h * 0.3f - icon / 2f;
        if (prize.itemId() != null) {
            final ItemStack stack = this.stackOf(prize);
            this.prizePlate(graphics, cx, cy, icon, s, 0xFFB98A3F);
            // Pushed, translated and scaled by icon / 16 so the item drawing at 0, 0 fills the
            // icon square; the pop afterwards restores the pose.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(cx, cy, 0f);
            graphics.m_280168_().m_85841_(icon / 16f, icon / 16f, 1f);
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280370_(this.f_96547_, stack, 0, 0);
            graphics.m_280168_().m_85849_();
            // Item name, and the count below it when there is more than one.
            PrismaFrame.centered(
                graphics,
                PrismaFrame.fit(stack.m_41786_().getString(), labelScale, w - 6f * s),
                x + w / 2f, y + h * 0.62f, labelScale, 0xFFE6E2D4
            );
            if (prize.count() > 1) {
                PrismaFrame.centered(
                    graphics, "x" + prize.count(), x + w / 2f, y + h * 0.62f + 10f * labelScale,
                    labelScale, 0xFFF0CD82
                );
            }
        } else {
            this.prizePlate(graphics, cx, cy, icon, s, 0xFFFFB457);
            CoinIcon.draw(graphics, cx, cy, icon, 1f);
            PrismaFrame.centered(
                graphics, Money.compact(prize.coins()), x + w / 2f, y + h * 0.62f,
                labelScale, 0xFFF0CD82
            );
        }
    }

    /** The prize's backplate: a soft glow in the accent colour with a framed plate on top. */
    private void prizePlate(
        final GuiGraphics graphics,
        final float x, final float y, final float icon,
        final float s, final int accent
    ) {
        // Padding is 26% of the icon with a minimum of 3: an icon of 24 gets 6.24, one of 10 gets
        // 3.
        final float pad = Math.max(3f, icon * 0.26f);
        final float px = x - pad;
        final float py = y - pad;
        final float size = icon + pad * 2f;
        // Outermost ring first, alpha 0.13 divided by the ring number, so the overlapping inner
        // rings build a brighter core.
        for (int ring = 3; ring >= 1; ring--) {
            final float spread = ring * 2.4f * s;
            UiRender.roundedRect(
                graphics, px - spread, py - spread, size + spread * 2f, size + spread * 2f,
                3f * s + spread, Theme.withAlpha(accent, 0.13f / ring)
            );
        }
        UiRender.roundedRectGradient(
            graphics, px, py, size, size, 3f * s,
            Theme.withAlpha(0xFF1A0F0A, 0.94f), Theme.withAlpha(0xFF08050C, 0.94f)
        );
        UiRender.roundedRectOutline(graphics, px, py, size, size, 3f * s, 1f, Theme.withAlpha(accent, 0.92f));
        UiRender.roundedRectOutline(
            graphics, px + 2f * s, py + 2f * s, size - 4f * s, size - 4f * s, 2f * s, 1f,
            Theme.withAlpha(0xFFFFFFFF, 0.16f)
        );
    }

    /**
     * Keyed by item id. Empty results are cached as well, so a missing item is looked up and
     * warned about only once per screen instance.
     */
    private final Map<ResourceLocation, ItemStack> stackCache = new HashMap<>();

    private ItemStack stackOf(final ClientboundDoorGamePacket.PrizeView prize) {
        final ResourceLocation id = prize.itemId();
        if (id == null) {
            return ItemStack.f_41583_;
        }
        // ClientShopState is tried first, then the Forge item registry. Whatever results, usable
        // or not, is stored under the id.
        ItemStack cached = this.stackCache.get(id);
        if (cached == null) {
            cached = ClientShopState.stackFor(id);
            // Fall back to the item registry when the shop state has no stack for this id.
            if (cached.m_41619_()) {
                final Item item = ForgeRegistries.ITEMS.getValue(id);
                if (item == null) {
                    EvtaNo.LOGGER.warn(
                        "VegasCraft: door game prize {} has no item behind it - nothing will be drawn for it",
                        id);
                } else {
                    cached = new ItemStack(item);
                }
            }
            this.stackCache.put(id, cached);
        }
        // A stack for which m_41619_() holds is answered with ItemStack.f_41583_ and its count is
        // never set.
        if (cached.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // The cached stack is reused; only its count is updated for this prize.
        cached.m_41764_(Math.max(1, prize.count()));
        return cached;
    }

    // --------------------------------------------------------------------- loot

    /**
     * Right side of the stage: the loot of the running attempt, or the prizes
     * waiting to be collected, as a grid of icons.
     */
    private void renderLoot(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float h,
        final float s
    ) {
        final String key = "gui.evtano.doorgame.";
        UiRender.roundedRectGradient(
            graphics, x, y, w, h, 1f,
            Theme.withAlpha(0xFF1A0F0A, 0.96f),
            Theme.withAlpha(0xFF08050C, 0.96f)
        );
        UiRender.roundedRectOutline(
            graphics, x, y, w, h, 1f, 1f, Theme.withAlpha(0xFF6E4C1E, 0.95f)
        );
        UiRender.roundedRectOutline(
            graphics, x + 3f * s, y + 3f * s, w - 6f * s, h - 6f * s, 0f, 1f,
            Theme.withAlpha(0xFFB98A3F, 0.18f)
        );
        final float pad = 11f * s;
        final float labelScale = Math.max(0.45f, 0.58f * s);
        // Outside a running attempt the panel lists the prizes still waiting to be collected.
        final boolean pendingView = !this.state.running() || this.state.over();
        final List<ClientboundDoorGamePacket.PrizeView> loot =
            pendingView ? this.state.pending() : this.state.loot();
        PrismaFrame.text(
            graphics, Component.m_237115_(key + (pendingView ? "waiting" : "loot")).getString().toUpperCase(Locale.ROOT),
            x + pad, y + pad, labelScale, Theme.withAlpha(0xFFB98A3F, 0.9f)
        );
        float totalY = y + pad + 11f * labelScale;
        final float coin = 13f * s;
        final float totalScale = Math.max(0.7f, 1f * s);
        // The pending view shows how many prizes wait; the loot view shows the run's coin total
        // beside a coin icon.
        if (pendingView) {
            PrismaFrame.text(
                graphics,
                Component.m_237110_(key + "waiting_count", String.valueOf(loot.size())).getString(),
                x + pad, totalY + (coin - 9f * totalScale) / 2f, totalScale, 0xFFF0CD82
            );
        } else {
            CoinIcon.draw(graphics, x + pad, totalY, coin, 1f);
            PrismaFrame.text(
                graphics, Money.compact(this.state.coins()),
                x + pad + coin + 5f * s, totalY + (coin - 9f * totalScale) / 2f,
                totalScale, 0xFFF0CD82
            );
        }
        final float ruleY = totalY + coin + 7f * s;
        UiRender.roundedRect(
            graphics, x + pad, ruleY, w - pad * 2f, 1f, 0f, Theme.withAlpha(0xFFB98A3F, 0.45f)
        );

        // Grid of square tiles, as many columns as fit the panel, centred.
        final float icon = 28f * s;
        final float tileGap = 8f * s;
        final float inner = w - pad * 2f;
        // At s 1 the inner width is 176 - 22 = 154. (154 + 8) / (28 + 8) = 4.5, so 4 columns; the
        // grid is 136 wide with 9 units spare on each side.
        final int cols = Math.max(1, (int) ((inner + tileGap) / (icon + tileGap)));
        final float gridW = cols * icon + (cols - 1) * tileGap;
        final float gridX = x + (w - gridW) / 2f;
        final float rowH = icon + tileGap;
        final float listTop = ruleY + 8f * s;
        // Room at the bottom for the "more" hint and, when prizes wait, the collect button.
        final float footerH = 11f * s;
        // The collect button takes room only while prizes wait. That rule uses pending() even in
        // the loot view.
        final float collectH = this.state.pending().isEmpty() ? 0f : 26f * s;
        final float listBottom = y + h - pad - footerH - collectH;
        // At least one row, even when the panel is too short for one.
        final int rows = Math.max(1, (int) ((listBottom - listTop) / rowH));
        final int fits = rows * cols;
        // With nothing pending, collectX is set to -1 so the click handler ignores the old
        // rectangle.
        if (!this.state.pending().isEmpty()) {
            this.renderCollect(graphics, x + pad, y + h - pad - collectH + 4f * s,
                w - pad * 2f, collectH - 4f * s, s);
        } else {
            this.collectX = -1f;
        }

        if (loot.isEmpty()) {
            PrismaFrame.centered(
                graphics,
                Component.m_237115_(key + "loot_empty").getString(),
                x + w / 2f, listTop + 4f * s, labelScale, Theme.withAlpha(0xFF6B6258, 0.9f)
            );
            return;
        }

        // When the grid is full, show the newest entries.
        final int first = Math.max(0, loot.size() - fits);
        final int shown = loot.size() - first;
        for (int k = 0; k < shown; k++) {
            final ClientboundDoorGamePacket.PrizeView prize = loot.get(first + k);
            // Tiles fill left to right, then top to bottom: k 5 with 4 columns is column 1, row 1.
            final float cx = gridX + (k % cols) * (icon + tileGap);
            final float cy = listTop + (k / cols) * rowH;
            // Coins and items glow in different colours.
            final boolean coins = prize.itemId() == null;
            final int glow = coins ? 0xFFFFB457 : 0xFFF0CD82;
            for (int ring = 3; ring >= 1; ring--) {
                final float spread = ring * 3.5f * s;
                final float alpha = 0.16f / ring;
                UiRender.roundedRect(
                    graphics, cx - spread, cy - spread,
                    icon + spread * 2f, icon + spread * 2f, spread,
                    Theme.withAlpha(glow, alpha)
                );
            }
            UiRender.roundedRect(
                graphics, cx - 2f * s, cy - 2f * s, icon + 4f * s, icon + 4f * s, 2f * s,
                Theme.withAlpha(0xFF07050A, 0.55f)
            );
            // The icons are left out while the caught sequence covers the screen.
            if (this.caughtPlaying()) {
                continue;
            }
            if (coins) {
            CoinIcon.draw(graphics, cx, cy, icon, 1f);
            } else {
            final ItemStack stack = this.stackOf(prize);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(cx, cy, 0f);
            graphics.m_280168_().m_85841_(icon / 16f, icon / 16f, 1f);
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280370_(this.f_96547_, stack, 0, 0);
            graphics.m_280168_().m_85849_();
            }
        }
        // Entries that do not fit are counted below the grid.
        if (first > 0) {
            final String more = Component.m_237110_(key + "loot_more", String.valueOf(first)).getString();
            PrismaFrame.centered(
                graphics, PrismaFrame.fit(more, labelScale, w - pad * 2f),
                x + w / 2f, y + h - pad - 9f * labelScale, labelScale, Theme.withAlpha(0xFFB98A3F, 0.75f)
            );
        }
    }

    /** Click target of the collect button, -1 = hidden. */
    private float collectX = -1f;
    /**
     * Written by renderCollect on each draw and read by the click handler.
     */
    private float collectY;
    private float collectW;
    private float collectH;

    /** Colour of the last ladder step. */
    private static final int ENDSTUFE_LILA = 0xFF9B5CE0;

    /** Collect button; one press collects every waiting prize. */
    private void renderCollect(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float h,
        final float s
    ) {
        // Stores the hit rectangle for the click handler and tests hover against the mouse
        // position from the last draw.
        this.collectX = x;
        this.collectY = y;
        this.collectW = w;
        this.collectH = h;
        final boolean hover = this.lastMouseX >= x && this.lastMouseX < x + w
            && this.lastMouseY >= y && this.lastMouseY < y + h;
        // Turns red while a server notice is showing.
        final boolean refused = this.activeNotice() != null;
        UiRender.roundedRectGradient(
            graphics, x, y, w, h, 1f,
            Theme.withAlpha(refused ? 0xFF4D1D1D : 0xFF1D4D31, hover ? 1f : 0.9f),
            Theme.withAlpha(refused ? 0xFF2A0E0E : 0xFF0E2A1B, 0.95f)
        );
        UiRender.roundedRectOutline(
            graphics, x, y, w, h, 1f, 1f,
            Theme.withAlpha(refused ? 0xFFC0625C : 0xFF6FBF7F, hover ? 1f : 0.8f)
        );
        UiRender.roundedRectOutline(
            graphics, x + 2f * s, y + 2f * s, w - 4f * s, h - 4f * s, 0f, 1f,
            Theme.withAlpha(0xFFFFFFFF, 0.18f)
        );
        final float scale = Math.max(0.48f, 0.6f * s);
        final String label = Component.m_237110_(
            "gui.evtano.doorgame.collect",
            String.valueOf(this.state.pending().size())
        ).getString().toUpperCase(Locale.ROOT);
        PrismaFrame.centered(
            graphics, PrismaFrame.fit(label, scale, w - 6f * s), x + w / 2f,
            y + (h - 9f * scale) / 2f, scale, 0xFFCFE9D8
        );
    }

    // ----------------------------------------------------------- caught motif

    /**
     * Caught: the guard rushes towards the screen, red and blue police lights
     * sweep over the window and the caught plate stamps in. Drawn above
     * everything else; a click skips it.
     */
    private void renderCaught(
        final GuiGraphics graphics,
        final float px, final float py, final float pw, final float ph,
        final float s
    ) {
        if (!this.caughtPlaying()) {
            return;
        }
        // The push here is balanced by the pop at the end of this method; the translation of 400
        // on the depth axis lifts the overlay above the item icons.
        final float t = this.caughtTime();
        // Pushed forward so it draws above the item icons.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 400f);

        // The guard grows from small to larger than the window, easing out.
        final float rush = Math.min(1f, t / CAUGHT_RUSH);
        // Cubic ease-out: rush 0.5 gives 1 - 0.125 = 0.875. The guard grows from 0.154 to 1.05 of
        // the panel height, ending larger than the window.
        final float eased = 1f - (float) Math.pow(1f - rush, 3);
        final float guardH = ph * (0.154f + 0.896f * eased);
        final float guardY = py + ph * 0.500f;
        // The guard's last argument, rush × 2, reaches 1 at 0.275 s, halfway through the rush.
        DoorArt.doorman(
            graphics, px + pw / 2f - guardH * 0.5f, guardY - guardH / 2f,
            guardH, guardH, Math.min(1f, rush * 2f)
        );

        // Police lights: red and blue pulse in opposite phase.
        final float tint = Math.min(1f, Math.max(0f, (t - CAUGHT_TINT_AT) / 0.35f));
        if (tint > 0f) {
            // A full cycle takes 0.4 s at 2.5 Hz. Only the positive half of each sine counts,
            // raised to the fourth power for short, sharp flashes; the π offset makes blue flash
            // while red is dark.
            final double phase = t * SIREN_HZ * Math.PI * 2.0;
            final float red = (float) Math.pow(Math.max(0.0, Math.sin(phase)), 4);
            final float blue = (float) Math.pow(Math.max(0.0, Math.sin(phase + Math.PI)), 4);
            // Full-window wash in each colour.
            UiRender.roundedRect(graphics, px, py, pw, ph, 0f, Theme.withAlpha(0xFFC80A00, 0.30f * tint * red));
            UiRender.roundedRect(graphics, px, py, pw, ph, 0f, Theme.withAlpha(0xFF0018C8, 0.30f * tint * blue));
            // Beams from the left (red) and right (blue) edges that slide in with their pulse.
            final float travel = pw * 0.16f;
            // Each beam sits pw × 0.16 further out when its colour is dark and slides fully in at
            // its flash.
            final float redX = px - travel * (1f - red);
            final float blueX = px + pw * 0.45f + travel * (1f - blue);
            UiRender.horizontalGradient(
                graphics, redX, py, pw * 0.55f, ph, Theme.withAlpha(0xFFFF3018, 0.62f * tint * red), Theme.withAlpha(0xFFFF3018, 0f)
            );
            UiRender.horizontalGradient(
                graphics, blueX, py, pw * 0.55f, ph, Theme.withAlpha(0xFF1E5AFF, 0f), Theme.withAlpha(0xFF1E5AFF, 0.62f * tint * blue)
            );
            // Brighter glow strips along both edges.
            UiRender.horizontalGradient(
                graphics, px, py + ph * 0.18f, pw * 0.12f, ph * 0.64f,
                Theme.withAlpha(0xFFFF8A70, 0.55f * tint * red), Theme.withAlpha(0xFFFF8A70, 0f)
            );
            UiRender.horizontalGradient(
                graphics, px + pw * 0.88f, py + ph * 0.18f, pw * 0.12f, ph * 0.64f,
                Theme.withAlpha(0xFF8FB0FF, 0f), Theme.withAlpha(0xFF8FB0FF, 0.55f * tint * blue)
            );
            // Dark bars top and bottom that widen with the stronger light.
            final float squeeze = 0.10f + 0.05f * Math.max(red, blue);
            UiRender.roundedRectGradient(
                graphics, px, py, pw, ph * squeeze, 0f,
                Theme.withAlpha(0xFF000000, 0.80f * tint), Theme.withAlpha(0xFF000000, 0f)
            );
            UiRender.roundedRectGradient(
                graphics, px, py + ph * (1f - squeeze), pw, ph * squeeze, 0f,
                Theme.withAlpha(0xFF000000, 0f), Theme.withAlpha(0xFF000000, 0.80f * tint)
            );
        }

        // The caught plate stamps in with a short overshoot.
        if (t > CAUGHT_STAMP_AT) {
            final float in = Math.min(1f, (t - CAUGHT_STAMP_AT) / CAUGHT_STAMP_IN);
            // Swells and settles: in 0.5 gives 1 + 0.3 × 1 × 0.75 = 1.225, and in 1 gives exactly
            // 1 because sin(π) is 0.
            final float overshoot = 1f + 0.3f * (float) Math.sin(in * Math.PI) * (1f - in * 0.5f);
            final float plateW = pw * 0.4f * overshoot;
            final float plateY = py + ph * 0.80f;
            DoorArt.caught(
                graphics, px + pw / 2f, plateY, plateW, Math.min(1f, in * 1.6f)
            );
        }

        if (t > 1.0f) {
            // Hint that a click skips the sequence, faded in after a second.
            final float hintScale = Math.max(0.5f, 0.62f * s);
            final float fade = Math.min(1f, (t - 1.0f) / 0.6f);
            PrismaFrame.centered(
                graphics,
                Component.m_237115_("gui.evtano.doorgame.caught_skip").getString(),
                px + pw / 2f, py + ph - 26f * s, hintScale,
                Theme.withAlpha(0xFFE6E2D4, 0.75f * fade)
            );
        }
        graphics.m_280168_().m_85849_();
    }

    // --------------------------------------------------------------- controls

    /** Mouse position of the last frame, for hover checks outside the render arguments. */
    private int lastMouseX;
    private int lastMouseY;

    /** How long the player may ponder after a bust before the game gives up for them. */
    private static final float CHOICE_SECONDS = 15f;
    /**
     * -1 until the caught sequence ends; choiceExpired marks that the automatic GIVE_UP has gone
     * out.
     */
    private float choiceStartedAt = -1f;
    private boolean choiceExpired;

    /** How long a server notice stays visible. */
    private static final float NOTICE_SECONDS = 4f;

    /**
     * A notice set at screenTime 10 shows until 14 and returns null after that.
     */
    private Component activeNotice() {
        if (this.notice == null || this.noticeAt < 0f
            || this.screenTime - this.noticeAt > NOTICE_SECONDS) {
            return null;
        }
        return this.notice;
    }

    /** Top edge of the button row - shared by renderer and click routing. */
    private float buttonY(final float py, final float ph, final float s) {
        // Shared by renderControls, by renderStage through stageBottom, and by the click handler,
        // so drawing and hit testing cannot drift apart.
        return ExitButton.footerY(py, ph, s)
            - EXIT_LIFT * s - 46f * s;
    }

    private void renderControls(
        final GuiGraphics graphics,
        final float px, final float py, final float pw, final float ph,
        final float s,
        final int mouseX, final int mouseY
    ) {
        // No buttons while the caught sequence plays.
        if (this.caughtPlaying()) {
            return;
        }
        final String key = "gui.evtano.doorgame.";
        final float by = this.buttonY(py, ph, s);

        // Message line above the buttons: a server notice first, otherwise the
        // result of the run, otherwise the entry line.
        final float msgScale = Math.max(0.55f, 0.75f * s);
        final Component refusal = this.activeNotice();
        if (refusal != null) {
            PrismaFrame.centered(
                graphics, refusal.getString(), px + pw / 2f,
                by - 16f * s, msgScale, 0xFFC0625C
            );
        } else {
            final String message = this.messageLine();
            if (message != null) {
                PrismaFrame.centered(graphics, message, px + pw / 2f, by - 16f * s,
                    msgScale, this.state.busted() ? 0xFFC0625C
                        : this.state.over() ? 0xFF6FBF7F
                            : Theme.withAlpha(0xFFE6E2D4, 0.9f));
            } else if ((!this.state.running() || this.state.over()) && !this.state.busted()) {
                this.renderEntryLine(graphics, px, pw, by - 16f * s, s);
            }
        }

        // At s 1 a single button is 170 by 30, centred; the click handler repeats these numbers.
        final float bw = 170f * s;
        final float bh = 30f * s;
        final float gap = 14f * s;
        final float leftX = px + pw / 2f - bw - gap / 2f;
        final float rightX = px + pw / 2f + gap / 2f;

        if (this.state.busted()) {
            // Three choices after a bust: try again, pay the ransom, or leave the game.
            final float rw = 128f * s;
            final float rgap = 10f * s;
            final float total = rw * 3f + rgap * 2f;
            final float rx = px + pw / 2f - total / 2f;
            // Ransom is offered only when the balance covers it; the click handler repeats the
            // same test.
            final boolean canPay = this.state.balance() >= this.state.ransom();
            this.button(graphics, rx, by, rw, bh, s, mouseX, mouseY,
                Component.m_237110_(key + "try_again",
                    this.state.freeRunTicks() <= 0L
                        ? Component.m_237115_(key + "free").getString()
                        : Money.compact(DoorGameManager.ENTRY_FEE)
                ).getString(), this.canAfford(), false);
            this.button(graphics, rx + rw + rgap, by, rw, bh, s, mouseX, mouseY,
                Component.m_237110_(key + "ransom",
                    Money.compact(this.state.ransom())
                ).getString(), canPay, true);
            this.button(graphics, rx + (rw + rgap) * 2f, by, rw, bh, s, mouseX, mouseY,
                Component.m_237115_(key + "exit_game").getString(), true, false);

            // Countdown for the choice, pulsing red in the last five seconds.
            if (this.choiceStartedAt >= 0f) {
                // ceil rounds up, so 4.2 seconds left shows as 5. At 5 seconds or less the line
                // turns red and pulses, between 0.65 and 1.
                final float left = Math.max(0f, CHOICE_SECONDS - (this.screenTime - this.choiceStartedAt));
                final boolean urgent = left <= 5f;
                final float pulse = urgent ? 0.65f + 0.35f * (float) Math.abs(Math.sin(this.screenTime * 5.0)) : 1f;
                final String line = Component.m_237110_(
                    key + "choice_timer",
                    String.format(Locale.ROOT, "%.0f", Math.ceil(left))
                ).getString();
                PrismaFrame.centered(graphics, line, px + pw / 2f,
                    by - 32f * s, msgScale * 0.9f,
                    Theme.withAlpha(urgent ? 0xFFC0625C : 0xFFB98A3F, pulse));
            }
            // Once caught more than once, a line under the ransom button shows the count.
            if (this.state.timesCaught() > 1) {
                final String why = Component.m_237110_(
                    key + "ransom_why",
                    String.valueOf(this.state.timesCaught())
                ).getString();
                PrismaFrame.centered(
                    graphics, why, rx + rw + rgap + rw / 2f,
                    by + bh + 4f * s, msgScale * 0.8f,
                    Theme.withAlpha(0xFF9AA79C, 0.85f)
                );
            }
            return;
        }

        if (this.state.running() && !this.state.over()) {
            // During a run only cash out is offered; the next step is taken by picking a door.
            final boolean canCash = !this.state.loot().isEmpty();
            final float cx = px + pw / 2f - bw / 2f;
            this.button(graphics, cx, by, bw, bh, s, mouseX, mouseY,
                Component.m_237115_(key + "cash_out").getString(), canCash, true);
        } else {
            // No run in progress: offer a new one.
            final float cx = px + pw / 2f - bw / 2f;
            this.button(graphics, cx, by, bw, bh, s, mouseX, mouseY,
                this.startLabel(), this.canAfford(), false);
        }
    }

    private void button(
        final GuiGraphics graphics,
        final float x, final float y, final float w, final float h,
        final float s, final int mouseX, final int mouseY,
        final String label, final boolean enabled, final boolean safe
    ) {
        // Hover counts only on enabled buttons. safe picks the green palette, otherwise gold on
        // brown.
        final boolean hover = enabled
            && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Disabled buttons are drawn faded.
        final float alpha = enabled ? 1f : 0.38f;
        final int edge = safe ? 0xFF6FBF7F : 0xFFF0CD82;
        UiRender.roundedRectGradient(
            graphics, x, y, w, h, 1f,
            Theme.withAlpha(safe ? 0xFF1D4D31 : 0xFF241108, (hover ? 1f : 0.9f) * alpha),
            Theme.withAlpha(safe ? 0xFF0E2A1B : 0xFF150A05, 0.95f * alpha)
        );
        UiRender.roundedRectOutline(
            graphics, x, y, w, h, 1f, 1f, Theme.withAlpha(edge, (hover ? 1f : 0.8f) * alpha)
        );
        UiRender.roundedRectOutline(
            graphics, x + 3f * s, y + 3f * s, w - 6f * s, h - 6f * s, 0f, 1f,
            Theme.withAlpha(0xFFFFFFFF, 0.18f * alpha)
        );
        // Shrink the label until it fits the button, then centre it.
        final String shown = label.toUpperCase(Locale.ROOT);
        float labelScale = Math.max(0.5f, 0.68f * s);
        final float room = w - 8f * s;
        // Steps down by 0.02 from at most 0.68. The loop runs at most 17 times, since 0.68 - 17 ×
        // 0.02 = 0.34 ends it; PrismaFrame.fit then gets the same room.
        while (labelScale > 0.34f && PrismaFrame.width(shown, labelScale) > room) {
            labelScale -= 0.02f;
        }
        PrismaFrame.centered(
            graphics, PrismaFrame.fit(shown, labelScale, room), x + w / 2f,
            y + (h - 9f * labelScale) / 2f, labelScale,
            Theme.withAlpha(safe ? 0xFFCFE9D8 : 0xFFF0CD82, alpha)
        );
    }

    /** A free run is available, or the balance covers the 60,000 entry fee. */
    private boolean canAfford() {
        // freeRunTicks at or below zero means the free run is ready. startLabel and the try-again
        // label branch on the same test.
        return this.state.freeRunTicks() <= 0L || this.state.balance() >= DoorGameManager.ENTRY_FEE;
    }

    private String startLabel() {
        final String key = "gui.evtano.doorgame.";
        if (this.state.freeRunTicks() <= 0L) {
            return Component.m_237115_(key + "start_free").getString();
        }
        return Component.m_237110_(key + "start_paid", Money.compact(DoorGameManager.ENTRY_FEE)).getString();
    }

    /** The idle screen's entry line: free-run countdown or "free game ready". */
    private void renderEntryLine(
        final GuiGraphics graphics,
        final float px, final float pw, final float y,
        final float s
    ) {
        final String key = "gui.evtano.doorgame.";
        final float scale = Math.max(0.5f, 0.62f * s);
        final long ticks = this.state.freeRunTicks();
        final String line;
        final int colour;
        if (ticks <= 0L) {
            line = Component.m_237115_(key + "free_ready").getString();
            colour = 0xFF6FBF7F;
        } else {
            // Ticks are divided by 20 to get seconds: 2500 ticks is 125 s and prints as 2:05.
            final long seconds = ticks / 20L;
            line = Component.m_237110_(
                key + "free_in",
                String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60),
                Money.compact(DoorGameManager.ENTRY_FEE)
            ).getString();
            colour = 0xFFB98A3F;
        }
        PrismaFrame.centered(
            graphics, line, px + pw / 2f, y, scale, Theme.withAlpha(colour, 0.95f)
        );
    }

    /** Result line of the run: busted, completed or cashed out; null when there is nothing to say. */
    private String messageLine() {
        final String key = "gui.evtano.doorgame.";
        if (!this.state.running()) {
            return null;
        }
        // The busted line has no timeout; it stays as long as the bust lasts.
        if (this.state.busted()) {
            return Component.m_237115_(key + "msg_busted").getString();
        }
        // Completed and cashed-out lines vanish NOTICE_SECONDS after endedAt, so 4 s after the run
        // turned over.
        if (this.endedAt >= 0f && this.screenTime - this.endedAt > NOTICE_SECONDS) {
            return null;
        }
        if (this.state.completed()) {
            return Component.m_237115_(key + "msg_completed").getString();
        }
        if (this.state.over()) {
            return Component.m_237110_(
                key + "msg_cashed", String.format(Locale.ROOT, "%,d", this.state.coins())
            ).getString();
        }
        return null;
    }

    /**
     * Left clicks go through a fixed priority: skip the caught sequence, exit button, collect
     * button, button row, then the hovered door. Other mouse buttons, and clicks nothing handles,
     * go to the base class.
     */
    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // While the caught sequence plays, a click only skips it.
        if (this.caughtPlaying()) {
            this.caughtSkipped = true;
            this.stopSiren();
            return true;
        }
        // Rebuilds the same panel geometry m_88315_ used, so hit areas match the last drawn frame.
        final float s = this.scale();
        final float pw = DESIGN_W * s;
        final float ph = DESIGN_H * s;
        final float px = (this.f_96543_ - pw) / 2f;
        final float py = (this.f_96544_ - ph) / 2f;
        final float exitH = ExitButton.HEIGHT * s;
        final float exitX = ExitButton.centredX(px, pw, exitH);
        final float exitY = ExitButton.footerY(py, ph, s) - EXIT_LIFT * s;
        if (mouseX >= exitX && mouseX < exitX + ExitButton.widthAt(exitH)
            && mouseY >= exitY && mouseY < exitY + exitH) {
            this.m_7379_();
            return true;
        }
        // collectX is -1 while no collect button was drawn; pending() is checked again because
        // state may have changed since that draw.
        if (this.collectX >= 0f && !this.state.pending().isEmpty()
            && mouseX >= this.collectX && mouseX < this.collectX + this.collectW
            && mouseY >= this.collectY && mouseY < this.collectY + this.collectH) {
            this.send(ServerboundDoorGamePacket.Action.COLLECT, 0);
            return true;
        }

        // Buttons - same layout maths as renderControls so the hit areas sit
        // exactly where the labels do.
        final float by = this.buttonY(py, ph, s);
        final float bw = 170f * s;
        final float bh = 30f * s;
        final float gap = 14f * s;
        // Only clicks within the button row's height reach the button tests below.
        if (mouseY >= by && mouseY < by + bh) {
            if (this.state.busted()) {
                final float rw = 128f * s;
                final float rgap = 10f * s;
                final float rx = px + pw / 2f - (rw * 3f + rgap * 2f) / 2f;
                // The same enabling tests as the drawn buttons, so a faded button never sends.
                if (mouseX >= rx && mouseX < rx + rw && this.canAfford()) {
                    this.send(ServerboundDoorGamePacket.Action.START, 0);
                    return true;
                }
                if (mouseX >= rx + rw + rgap && mouseX < rx + rw * 2f + rgap
                    && this.state.balance() >= this.state.ransom()) {
                    this.send(ServerboundDoorGamePacket.Action.RANSOM, 0);
                    return true;
                }
                if (mouseX >= rx + (rw + rgap) * 2f && mouseX < rx + (rw + rgap) * 2f + rw) {
                    this.send(ServerboundDoorGamePacket.Action.GIVE_UP, 0);
                    this.m_7379_();
                    return true;
                }
                // Clicks elsewhere in the button row are swallowed while busted.
                return true;
            }
            if (this.state.running() && !this.state.over()) {
                final float cx = px + pw / 2f - bw / 2f;
                if (mouseX >= cx && mouseX < cx + bw && !this.state.loot().isEmpty()) {
                    this.send(ServerboundDoorGamePacket.Action.CASH_OUT, 0);
                    return true;
                }
            } else {
                final float cx = px + pw / 2f - bw / 2f;
                if (mouseX >= cx && mouseX < cx + bw && this.canAfford()) {
                    this.send(ServerboundDoorGamePacket.Action.START, 0);
                    return true;
                }
            }
        }

        // The state is checked again because a packet may have arrived since the draw that set
        // hoveredDoor.
        if (this.hoveredDoor >= 0 && this.state.running() && this.state.opened() < 0
            && !this.state.over()) {
            this.send(ServerboundDoorGamePacket.Action.OPEN, this.hoveredDoor);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Door-opening sound. */
    private void playDoorSound() {
        this.playDoorSound(SoundEvents.f_12627_);
    }

    /**
     * Every door sound is a fresh instance started once, never kept or stopped.
     */
    private void playDoorSound(final SoundEvent sound) {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_119755_(sound, 1.0f, 0.85f)
        );
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * A police figure crosses the stage in 4.5 s. The music volume is shared by setup, every draw
     * and close.
     */
    private static final float POLICE_CROSS_SECONDS = 4.5f;
    /** Duration of one animation frame of the walking police figure. */
    private static final float POLICE_FRAME_SECONDS = 0.11f;
    private static final float CASINO_MUSIC_VOLUME = 0.55f;

    /**
     * door is the chosen index for OPEN; every other call in this class passes 0.
     */
    private void send(final ServerboundDoorGamePacket.Action action, final int door) {
        ShopNetwork.CHANNEL.sendToServer(new ServerboundDoorGamePacket(action, door));
    }
}
