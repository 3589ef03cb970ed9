package com.evtano.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Background music while the player stands in the shop - and it fades out instead of stopping dead.
 */
public final class ShopMusic extends AbstractTickableSoundInstance {
    private ShopMusic(SoundEvent event, float targetVolume, boolean loop) {
        this(event, targetVolume, loop, 0);
    }

    private ShopMusic(SoundEvent event, float targetVolume, boolean loop, float einblendSekunden) {
        super(event, SoundSource.RECORDS, SoundInstance.m_235150_());

        this.targetVolume = targetVolume;
        // Fade-in step per tick at 20 ticks a second: target 0.75 over 5 s gives 0.0075 per tick;
        // the floor of 0.0005 keeps a very long fade from stalling.
        this.fadeInStep = einblendSekunden <= 0 ? FADE_STEP : Math.max(0.0005F, targetVolume / (einblendSekunden * 20F));
        this.f_119578_ = loop;
        this.f_119579_ = 0;
        // Starts at one step, or at the target if that is lower, so a quiet track never overshoots
        // on its first tick.
        this.f_119573_ = Math.min(fadeInStep, targetVolume);
        this.f_119582_ = true;
    }

    /**
     * Per-track volume factor that evens out how loud the recordings are. Tracks not listed play
     * at 1.
     */
    private static final java.util.Map<String, Float> LEVEL = java.util.Map.ofEntries(
            java.util.Map.entry("nightshop_music", 1.00f),
            java.util.Map.entry("race_music", 1.00f),
            java.util.Map.entry("casino_private_investigator", 1.00f),
            java.util.Map.entry("casino_blue_moon", 1.00f),
            java.util.Map.entry("casino_night_window", 0.695f),
            java.util.Map.entry("discountshop_music", 0.682f),
            java.util.Map.entry("prismashop_music", 0.516f),
            java.util.Map.entry("casino_big_bust", 0.490f),
            java.util.Map.entry("casino_something_i_never_said", 0.470f),
            java.util.Map.entry("casino_night_train", 0.424f),
            java.util.Map.entry("casino_bluesesque", 0.386f),
            java.util.Map.entry("casino_black_and_white", 0.360f),
            java.util.Map.entry("casino_confidentially_yours", 0.332f),
            java.util.Map.entry("casino_saxaholic", 0.328f));

    public static float levelFor(SoundEvent event) {
        // Looks up by path only, so the same path in another namespace gets the same level.
        return LEVEL.getOrDefault(event.m_11660_().m_135815_(), 1.0f);
    }

    public static boolean laeuft() {
        return running();
    }

    /**
     * Volume change per tick while fading out.
     */
    private static final float FADE_STEP = 0.05F;

    private final float targetVolume;
    private final float fadeInStep;

    private static ShopMusic current;
    private boolean fadingOut = false;
    /**
     * When this piece began fading out.
     */
    private long fadeStartedAt;
    /**
     * When this piece was started.
     */
    private final long startedAt = System.currentTimeMillis();

    /**
     * "Is something still sounding" - and a piece in the fade-out does not count as sounding.
     * <p>
     * {@code SoundManager.isActive} does not know about a fade-out: during the fade the old piece
     * still reports as "playing", the random pick would answer "already playing: do nothing" - and
     * the next piece would never start.
     */
    private static boolean running() {
        // A finished piece frees the slot straight away.
        if (current == null || current.m_7801_()) {
            return false;
        }

        /*
         * A piece may not hold the slot forever.
         */
        if (System.currentTimeMillis() - current.startedAt > STALE_MILLIS) {
            com.evtano.EvtaNo.LOGGER.warn(
                    "VegasCraft: the music slot was still held by {} after ten minutes - dropping it so a new track can start.",
                    current.m_7904_());
            stopImmediately();
            return false;
        }

        if (current.fadingOut) {
            return false;
        }

        /*
         * A freshly started piece counts as running before the sound manager reports it active.
         */
        if (System.currentTimeMillis() - current.startedAt < 500L) {
            return true;
        }

        return Minecraft.m_91087_().m_91106_().m_120403_(current);
    }

    /**
     * Plays a track on loop.
     *
     * @param event         the track
     * @param targetVolume  how loud it plays, before the level table is applied
     */
    public static void play(SoundEvent event, float targetVolume) {
        play(event, targetVolume, true);
    }

    /**
     * Plays a track exactly once and lets it end - without looping and without a fade-in.
     */
    public static void playEinmal(SoundEvent event, float targetVolume) {
        playEinmal(event, targetVolume, 0F);
    }

    /**
     * Plays a track exactly once and swells in from near silence.
     * <p>
     * The piece starts almost inaudible and swells to full in {@code einblendSekunden} seconds; 0
     * or less uses the normal fade step.
     */
    public static void playEinmal(SoundEvent event, float targetVolume, float einblendSekunden) {
        play(event, targetVolume, false, einblendSekunden);
    }

    private static void play(SoundEvent event, float targetVolume, boolean loop) {
        play(event, targetVolume, loop, 0F);
    }

    private static void play(SoundEvent event, float targetVolume, boolean loop, float einblendSekunden) {
        if (running()) {
            // The same track asked again keeps playing and a fade-out under way is called off,
            // instead of restarting from near silence.
            if (current.m_7904_().equals(event.m_11660_())) {
                current.fadingOut = false;
                return;
            }

            // The old piece keeps its instance and fades out under its own tick while the new one
            // starts beside it.
            current.fadingOut = true;
        }

        /*
         * Each start gets its own instance, so the fade-out of the previous piece never touches
         * this one.
         */
        current = new ShopMusic(event, targetVolume * levelFor(event), loop, einblendSekunden);
        ALLE.add(current);
        gestartetGesamt++;
        Minecraft.m_91087_().m_91106_().m_120367_(current);

        melde("play " + event.m_11660_().m_135815_());
    }

    /**
     * Every piece started and not yet reaped, so none is lost track of.
     */
    private static final List<ShopMusic> ALLE =
            java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * How many pieces have been started in total - for the debug log.
     */
    private static int gestartetGesamt;

    public static void ernte() {
        guarded("reaping stale music", () -> {
            var manager = Minecraft.m_91087_().m_91106_();
            long jetzt = System.currentTimeMillis();
            int vorher = ALLE.size();

            // The list is synchronized per call, but removeIf iterates, so the lock must be held
            // across it.
            synchronized (ALLE) {
                ALLE.removeIf(m -> {
                    // The current piece is kept while it is not fading; everything else is tested
                    // below.
                    if (m == current && !m.fadingOut) {
                        return false;
                    }

                    /*
                     * Removed: finished pieces, a current piece fading out for more than a second,
                     * and anything that is no longer current.
                     */
                    boolean reif = m.m_7801_()
                            || (m.fadingOut && jetzt - m.fadeStartedAt > 1000)
                            || m != current;

                    if (!reif) {
                        return false;
                    }

                    // Stopped before it leaves the list so no removed piece keeps sounding.
                    manager.m_120399_(m);

                    if (m == current) {
                        current = null;
                    }

                    return true;
                });
            }
            /*
             * Only logs when something was actually reaped.
             */
            if (ALLE.size() != vorher) {
                melde("reaped " + (vorher - ALLE.size()));
            }
        });
    }

    /**
     * How many pieces are currently held.
     */
    public static int aktive() {
        return ALLE.size();
    }

    private static void melde(String was) {
        com.evtano.EvtaNo.LOGGER.debug(
                "VegasCraft audio: {} | gehalten {} | ambient {} | gestartet gesamt {}",
                was, ALLE.size(), BlackjackAmbience.laeuft() ? 1 : 0, gestartetGesamt);
    }

    /**
     * Picks a track at random from a pool so the background does not turn into a loop.
     *
     * @param restart true to start a fresh track even if one from the pool is already playing
     */
    public static void playRandom(List<SoundEvent> pool, float targetVolume, boolean restart) {
        guarded("picking a track", () -> playRandomInner(pool, targetVolume, restart));
    }

    private static void playRandomInner(List<SoundEvent> pool, float targetVolume, boolean restart) {
        if (pool.isEmpty()) {
            return;
        }

        if (!restart && running()) {
            // Without restart, a track of the pool already running is kept and its fade-out
            // cancelled.
            for (SoundEvent aus : pool) {
                if (current.m_7904_().equals(aus.m_11660_())) {
                    current.fadingOut = false;
                    return;
                }
            }
        }

        /*
         * Avoid picking the track that just played, with a bounded number of retries.
         */
        SoundEvent pick = pool.get(POOL_RANDOM.nextInt(pool.size()));

        if (pool.size() > 1 && lastPlayed != null) {
            // At most eight redraws; after that a repeat is accepted. With one track in the pool
            // the repeat is the only choice.
            for (int guard = 0; guard < 8 && pick.m_11660_().equals(lastPlayed); guard++) {
                pick = pool.get(POOL_RANDOM.nextInt(pool.size()));
            }
        }

        lastPlayed = pick.m_11660_();
        // Pool tracks always play once, without looping, so a new pick is needed when one ends.
        play(pick, targetVolume, false);
    }

    /**
     * Random source for picking tracks from a pool.
     */
    private static final java.util.Random POOL_RANDOM = new java.util.Random();

    /**
     * The track picked last, so the next pick does not repeat it.
     */
    private static ResourceLocation lastPlayed;

    /**
     * The longest a sound may hold the music slot (10 minutes).
     */
    private static final long STALE_MILLIS = 600_000L;

    /**
     * Stops everything and forgets the last track - next time the pool starts fresh.
     * <p>
     * Everything at once: the list, the memory of the last track and the current slot.
     */
    public static void reset() {
        guarded("resetting the music", () -> {
            var manager = Minecraft.m_91087_().m_91106_();

            synchronized (ALLE) {
                for (ShopMusic m : ALLE) {
                    manager.m_120399_(m);
                }

                ALLE.clear();
            }

            current = null;
            lastPlayed = null;
            melde("reset");
        });
    }

    /**
     * Lets the current piece fade out.
     */
    public static void fadeOut() {
        if (current != null) {
            if (!current.fadingOut) {
                current.fadeStartedAt = System.currentTimeMillis();
            }
            current.fadingOut = true;
            melde("fadeOut");
        }
    }

    /**
     * Runs a step of the music system and logs a failure instead of letting it propagate, so the
     * rest of the sound keeps working.
     */
    private static void guarded(String what, Runnable work) {
        try {
            work.run();
        } catch (Exception failure) {
            // Exceptions are caught, Errors are not and still propagate.
            com.evtano.EvtaNo.LOGGER.error(
                    "VegasCraft: the music system failed while {} - carrying on so the rest of the sound keeps working.",
                    what, failure);
        }
    }

    /**
     * Stops every held piece at once, without a fade.
     */
    public static void stopImmediately() {
        guarded("stopping the current track", () -> {
            var manager = Minecraft.m_91087_().m_91106_();

            synchronized (ALLE) {
                for (ShopMusic m : ALLE) {
                    manager.m_120399_(m);
                }

                ALLE.clear();
            }

            current = null;
            melde("stopImmediately");
        });
    }

    private static final float TARGET_RMS_DB = -22.6f;

    /**
     * Fades the volume down while fading out, otherwise up towards the target volume.
     */
    @Override
    public void m_7788_() {
        if (fadingOut) {
            f_119573_ -= FADE_STEP;

            // Cuts to zero one step early so the volume never goes negative; from 0.75 the fade
            // takes about 15 ticks.
            if (f_119573_ <= FADE_STEP) {
                f_119573_ = 0F;
                m_119609_();

                // Only clears the slot if no newer piece has taken it meanwhile.
                if (current == this) {
                    current = null;
                }
            }

            return;
        }

        if (f_119573_ < targetVolume) {
            // Clamped to the target so a step never overshoots it.
            f_119573_ = Math.min(targetVolume, f_119573_ + fadeInStep);
        }
    }
}
