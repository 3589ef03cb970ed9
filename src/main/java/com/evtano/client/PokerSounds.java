package com.evtano.client;

import com.evtano.ModSounds;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Every sound the poker table makes on the player side - the chips, the cards and the dealing ring -
 * all placed in the head instead of the world.
 */
public final class PokerSounds {
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private PokerSounds() {
    }

    public static void newPlayer() {
        playUi(ModSounds.POKER_NEW_PLAYER.get());
    }

    public static void playerLeft() {
        playUi(ModSounds.POKER_PLAYER_LEFT.get());
    }

    public static void allIn() {
        playUi(ModSounds.POKER_ALL_IN.get());
    }

    /** A bet going up, played at its own volume. */
    public static void raise() {
        playUi(ModSounds.POKER_RAISE.get(), RAISE_VOLUME);
    }

    public static void check() {
        playUi(ModSounds.POKER_CHECK.get());
    }

    public static void cheating() {
        playUi(ModSounds.POKER_CHEATING.get());
    }

    /** A single deal. A random card sound is picked so the round does not sound like one drum roll. */
    public static void card() {
        // The index is drawn in 0 to size-1; an empty POKER_CARDS list would throw here.
        playUi(ModSounds.POKER_CARDS.get(RANDOM.m_188503_(ModSounds.POKER_CARDS.size())).get());
    }

    /**
     * The "bust" plays at once, the "lose" is queued to follow a moment later.
     */
    public static void lose(float now) {
        playUi(ModSounds.POKER_BUST.get());
        // The bust plays now, so queueEnd is raised to at least now before the lose is queued; a
        // later win then lines up behind the lose, not behind an older, earlier end.
        queueEnd = Math.max(queueEnd, now);

        // With BUST_LEAD 0.962 and now 10.0 the lose is due at 10.962, and queueEnd becomes
        // 10.962.
        enqueue(ModSounds.POKER_LOSE.get(), now + BUST_LEAD);
    }

    /**
     * Announces the win - at once if nothing is queued, otherwise lined up behind the queue with a
     * gap, so it never talks over another sound.
     */
    public static void winAfter(float now) {
        SoundEvent pick = ModSounds.POKER_WINS.get(
                RANDOM.m_188503_(ModSounds.POKER_WINS.size())).get();

        // Plays at once only when nothing waits and nothing queued is still ahead of now; a sound
        // already due but not yet ticked still counts as waiting.
        if (QUEUE.isEmpty() && queueEnd <= now) {
            playUi(pick);
            queueEnd = now;
            return;
        }

        // Example: queueEnd 10.962 and now 10.5 puts the win at 12.962, two seconds after the
        // lose.
        enqueue(pick, Math.max(queueEnd, now) + ANNOUNCE_GAP);
    }

    private static void enqueue(SoundEvent event, float due) {
        QUEUE.addLast(new Pending(event, due));
        // queueEnd only ever grows here; only stopAll sets it back, to 0.
        queueEnd = Math.max(queueEnd, due);
    }

    /** Plays whatever is due. Without a tick the queued sounds would never play. */
    public static void tick(float now) {
        // Sounds play in the order they were queued, and a sound due later holds back everything
        // behind it, even if that is already due.
        while (!QUEUE.isEmpty() && now >= QUEUE.peekFirst().due()) {
            playUi(QUEUE.removeFirst().event());
        }
    }

    /* ==================================================================================== */
    /* The looping dealing ring                                                              */
    /* ==================================================================================== */

    /**
     * Loops for as long as the round runs.
     * <p>
     * The ring does not fade out at the end: {@code stopDealing} sets the sound to finished and
     * stops it, so it is cut off.
     */
    private static LoopingSound dealing;

    public static void startDealing() {
        // A running ring is left alone so a second call never stacks a second loop; a finished one
        // is replaced.
        if (dealing != null && !dealing.m_7801_()) {
            return;
        }

        dealing = new LoopingSound(ModSounds.POKER_DEALING.get());
        Minecraft.m_91087_().m_91106_().m_120367_(dealing);
    }

    public static void stopDealing() {
        if (dealing == null) {
            return;
        }

        // finish marks the instance stopped before the manager is told, so a tick in between does
        // not keep it alive.
        dealing.finish();
        Minecraft.m_91087_().m_91106_().m_120399_(dealing);
        dealing = null;
    }

    /** On leaving the table: cut off everything, including the queued sounds. */
    public static void stopAll() {
        stopDealing();
        QUEUE.clear();
        queueEnd = 0;
    }

    private static final class LoopingSound extends AbstractTickableSoundInstance {
        private LoopingSound(SoundEvent event) {
            // RECORDS, not MASTER, so the ring follows the jukebox volume slider; the loop has no
            // start delay and is relative to the listener, hence heard in the head.
            super(event, SoundSource.RECORDS, SoundInstance.m_235150_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119582_ = true;
        }

        private void finish() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // Stays at full volume until stopped.
        }
    }

    /* ==================================================================================== */
    /* The sound queue                                                                       */
    /* ==================================================================================== */

    /** A sound still waiting to play, marked with the time it may start. */
    private record Pending(SoundEvent event, float due) {
    }

    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

    /** When the last sound in the queue is due; where the next one must line up. */
    private static float queueEnd;

    /**
     * Volume of the raise sound.
     */
    private static final float RAISE_VOLUME = 0.47F;

    /**
     * How far the "bust" leads ahead of the "lose".
     */
    private static final float BUST_LEAD = 0.962F;

    /**
     * Gap before a queued win announcement.
     */
    private static final float ANNOUNCE_GAP = 2.0F;

    /** How much louder the sounds play at a tournament table. */
    private static final float TURNIER_ZUSCHLAG = 1.2F;

    /** Tournament table, the sounds a good notch louder. */
    private static volatile boolean amTurniertisch;

    /**
     * Volatile, since it may be set from another thread than the one that plays the sounds.
     */
    public static void setzeTurniertisch(boolean ja) {
        amTurniertisch = ja;
    }

    /**
     * Plays a UI sound at a reduced default volume.
     */
    private static void playUi(SoundEvent sound) {
        playUi(sound, 0.25F);
    }

    private static void playUi(SoundEvent sound, float volume) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Without a local player, as on the title screen, nothing plays and nothing is queued.
        if (minecraft.f_91074_ == null) {
            return;
        }

        /*
         * Tournament tables play the sounds louder.
         */
        float laut = amTurniertisch ? volume * TURNIER_ZUSCHLAG : volume;

        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, 1.0F, laut));
    }
}
