package com.evtano.economy;

import com.evtano.ModSounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * TOURNAMENT-SOUNDS \u2014 who hears what, when.
 *
 * Every sound is queued per player and played on the server tick as a notify
 * sound for just that one player. Sounds of the same player are spaced
 * {@link #ABSTAND} ticks apart so they never cut each other off.
 */
public final class TournamentSounds {
    private TournamentSounds() {}

    /** A queued ticker beat: which sound, for whom, and the earliest tick to play it. */
    public record Anstehend(UUID wer, Klang klang, long faellig) {}

    /**
     * Which ticker sound is queued; {@link #event()} resolves the registered sound event.
     */
    public enum Klang {
        WILLKOMMEN(() -> ModSounds.TOURNAMENT_WELCOME),
        START(() -> ModSounds.TOURNAMENT_START),
        KO_TREFFER(() -> ModSounds.TOURNAMENT_KO_HIT),
        KO_STIMME(() -> ModSounds.TOURNAMENT_KO_VOICE),
        KILLING_STREAK(() -> ModSounds.TOURNAMENT_KILLING_STREAK),
        FINAL_TABLE(() -> ModSounds.TOURNAMENT_FINAL_TABLE),
        SIEG(() -> ModSounds.TOURNAMENT_WINNER),
        PRO(() -> ModSounds.TOURNAMENT_PRO),
        EPIC(() -> ModSounds.TOURNAMENT_EPIC),
        FUENFZIG(() -> ModSounds.TOURNAMENT_50_LEFT),
        BLINDS(() -> ModSounds.TOURNAMENT_BLINDS_RISING),
        NOW_HOT(() -> ModSounds.TOURNAMENT_NOW_HOT),
        LOOKS_LIKE_LOSE(() -> ModSounds.TOURNAMENT_LOOKS_LIKE_LOSE);

        private final java.util.function.Supplier<
                        net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent>>
                quelle;

        Klang(
                java.util.function.Supplier<
                                net.minecraftforge.registries.RegistryObject<
                                        net.minecraft.sounds.SoundEvent>>
                        quelle) {
            this.quelle = quelle;
        }

        public net.minecraft.sounds.SoundEvent event() {
            // The sound event is looked up through the supplier on every call rather than when the
            // enum is initialised.
            return quelle.get().get();
        }
    }

    /** Queued, not yet played beats of all viewers. */
    private static final List<Anstehend> WARTESCHLANGE = new ArrayList<>();

    /**
     * Viewers' last known KO count (for the {@code Killing Streak}).
     */
    private static final Map<UUID, Integer> KO_STAND = new HashMap<>();

    /** Who already heard the {@code Final Table} call (once until {@link #vergiss()}). */
    private static final Set<UUID> FINAL_ANGESAGT = new HashSet<>();

    /**
     * Viewers' last played ticker beat - the next beat is shifted behind
     * it so several calls don't cut each other off.
     */
    private static final Map<UUID, Long> ZULETZT = new HashMap<>();

    /** Minimum gap between two ticker beats of the same viewer (≈2 s). */
    private static final long ABSTAND = 40L;

    /** Ticks per second. */
    public static final int SEKUNDE = 20;

    /** One Killing Streak per this many KOs of one viewer. */
    public static final int STREAK = 3;

    /**
     * JOIN-TRIGGER: queues the welcome cue for the joining player. Played even
     * while the tournament window is closed.
     */
    public static void beitritt(UUID wer, long jetzt) {
        reihe(wer, Klang.WILLKOMMEN, jetzt); // queued behind their own beats (no collision)
    }

    /**
     * START-TRIGGER: queues the start cue for every online player.
     */
    public static void start(MinecraftServer server, long jetzt) {
        // Each player goes through startFuer, so the start cue is spaced behind that player's own
        // pending beats.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            startFuer(sp.m_20148_(), jetzt);
        }
        com.evtano.EvtaNo.LOGGER.info(
                "VegasCraft: tournament start announced to {} players",
                server.m_6846_().m_11309_());
    }

    /**
     * START-TRIGGER for exactly ONE viewer.
     */
    public static void startFuer(UUID wer, long jetzt) {
        reihe(wer, Klang.START, jetzt); // own queue entry
    }

    /**
     * KNOCKOUT-TRIGGER: {@code knockoutsGesamt} is the viewer's total KO count.
     * Only a count above the last known one is a new knockout: then the heavy
     * blow plays, the voice one second later, and whenever the count crosses a
     * multiple of {@value STREAK} a {@code Killing Streak} follows.
     * Returns whether anything was queued.
     */
    public static boolean knockout(UUID wer, int knockoutsGesamt, long jetzt) {
        // A viewer with no recorded count starts at 0, so a first report of 0 queues nothing and a
        // first report of 1 counts as a new knockout.
        int vorher = KO_STAND.getOrDefault(wer, 0);
        // A repeated or lower total is ignored, so the same report delivered twice plays the blow
        // only once.
        if (knockoutsGesamt <= vorher) return false; // nothing new this viewer
        KO_STAND.put(wer, knockoutsGesamt);

        reihe(wer, Klang.KO_TREFFER, jetzt); // dull heavy blow
        // the voice one second after the blow
        reihe(wer, Klang.KO_STIMME, jetzt + SEKUNDE);
        // every STREAK KOs: Killing Streak on top of the blow + voice
        if (knockoutsGesamt / STREAK > vorher / STREAK) {
            reihe(wer, Klang.KILLING_STREAK, jetzt + 2L * SEKUNDE);
        }
        return true;
    }

    /**
     * A table knockout: only the heavy blow.
     */
    public static void tischKnockout(UUID wer, long jetzt) {
        reihe(wer, Klang.KO_TREFFER, jetzt);
    }

    /**
     * FINAL-TABLE-TRIGGER: queued at most once per viewer until {@link #vergiss()}.
     */
    public static void finalTable(UUID wer, long jetzt) {
        // Set.add returns false for a viewer already announced, which makes repeated calls
        // harmless until vergiss clears the set.
        if (!FINAL_ANGESAGT.add(wer)) return; // at most once
        reihe(wer, Klang.FINAL_TABLE, jetzt);
    }

    /**
     * WIN-TRIGGER: this viewer's own player has won the game.
     */
    public static void sieg(UUID wer, long jetzt) {
        reihe(wer, Klang.SIEG, jetzt);
    }

    /**
     * Plays every queued sound that is now due to its viewer. Sounds for players
     * who are offline are dropped; apart from start and welcome, sounds are also
     * dropped while the viewer does not watch the tournament (see {@code siehtZu}).
     */
    public static void tick(MinecraftServer server, long jetzt) {
        // faellige removes due beats before any checks, so beats dropped here are gone for good
        // and never retried.
        for (Anstehend soll : faellige(jetzt)) {
            ServerPlayer sp = server.m_6846_().m_11259_(soll.wer());
            if (sp == null) {
                com.evtano.EvtaNo.LOGGER.debug("VegasCraft: dropped a queued tournament sound {} for {} - the player is no longer online", soll.klang(), soll.wer());
                continue;
            }
            // Start and welcome bypass the window check so they reach players who have not opened
            // the tournament view.
            if (soll.klang() != Klang.START
                    && soll.klang() != Klang.WILLKOMMEN
                    && !TournamentManager.siehtZu(soll.wer())) {
                com.evtano.EvtaNo.LOGGER.debug(
                        "VegasCraft: dropped tournament sound {} for {} - the tournament window is closed",
                        soll.klang(),
                        soll.wer());
                continue;
            }
            sp.m_6330_(soll.klang().event(), SoundSource.MASTER, 1f, 1f);
            // Records the actual play tick, which later reihe calls use as a floor; dropped sounds
            // are not recorded and do not delay later beats.
            ZULETZT.put(soll.wer(), jetzt);
        }
    }

    /**
     * The queued beats that are now due, removed from the queue.
     */
    public static List<Anstehend> faellige(long jetzt) {
        List<Anstehend> dran = new ArrayList<>();
        Iterator<Anstehend> it = WARTESCHLANGE.iterator();
        while (it.hasNext()) {
            Anstehend soll = it.next();
            // A beat is due once jetzt reaches its tick; later beats stay queued in their original
            // order.
            if (jetzt < soll.faellig() /* noch Luft */) continue;
            it.remove();
            dran.add(soll);
        }
        return dran;
    }

    /**
     * Forgets the queue and who already heard what.
     */
    public static void vergiss() {
        // All four structures are cleared together so no knockout count, announcement or spacing
        // floor carries over into the next run.
        WARTESCHLANGE.clear();
        KO_STAND.clear();
        FINAL_ANGESAGT.clear();
        ZULETZT.clear();
    }

    /**
     * Number of queued, not yet played beats.
     */
    public static int offen() {
        return WARTESCHLANGE.size();
    }

    /**
     * Queue one ticker beat for one viewer. It is placed at least {@link #ABSTAND}
     * ticks behind every queued beat of the same viewer and behind the viewer's
     * last played beat, so voices never cut each other off.
     */
    public static void reihe(UUID wer, Klang klang, long faellig) {
        long fruehestens = faellig;
        for (Anstehend offen : WARTESCHLANGE) {
            // Scans the whole queue, so the cost grows with the number of pending beats of all
            // viewers. Example: pending beats at 100 and 140 for this viewer push a request for 90
            // to 180.
            if (offen.wer().equals(wer)) fruehestens = Math.max(fruehestens, offen.faellig() + ABSTAND);
        }
        Long letzter = ZULETZT.get(wer);
        // The last played tick also counts, so a beat queued right after one was played still
        // waits ABSTAND; a viewer never heard before has no entry and is not delayed.
        if (letzter != null) fruehestens = Math.max(fruehestens, letzter + ABSTAND);
        WARTESCHLANGE.add(new Anstehend(wer, klang, fruehestens));
    }

    /**
     * Queues the Pro call for one viewer.
     */
    public static void pro(UUID wer, long jetzt) {
        reihe(wer, Klang.PRO, jetzt);
    }

    /**
     * Queues the Epic call for one viewer.
     */
    public static void epic(UUID wer, long jetzt) {
        reihe(wer, Klang.EPIC, jetzt);
    }

    /**
     * Queues the "50 left" call for one viewer.
     */
    public static void fuenfzigUebrig(UUID wer, long jetzt) {
        reihe(wer, Klang.FUENFZIG, jetzt);
    }

    /**
     * Queues the "blinds rising" call for one viewer.
     */
    public static void blindsSteigen(UUID wer, long jetzt) {
        reihe(wer, Klang.BLINDS, jetzt);
    }

    /**
     * Ticker: Now Hot.
     */
    public static void nowHot(UUID wer, long jetzt) {
        reihe(wer, Klang.NOW_HOT, jetzt);
    }

    /**
     * Ticker: Looks Like Lose.
     */
    public static void siehtSchlechtAus(UUID wer, long jetzt) {
        reihe(wer, Klang.LOOKS_LIKE_LOSE, jetzt);
    }
}
