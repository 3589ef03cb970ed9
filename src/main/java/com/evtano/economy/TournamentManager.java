package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundPokerStatePacket;
import com.evtano.poker.PokerBot;
import com.evtano.poker.PokerTable;
import com.evtano.poker.RangeAsync;
import com.evtano.poker.Tournament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs the server-wide poker tournament: a field of online players and bots,
 * buy-in, prize money and the bounty on each head, all paid through the
 * economy.
 */
public final class TournamentManager {
    /** Ticks between the end of one tournament and the start of the next (15 minutes). */
    public static final int PAUSE_TICKS = 18000;

    private TournamentManager() {}

    /** Class (buy-in level) of the next tournament. */
    private static Tournament.Klasse naechsteKlasse = Tournament.Klasse.GOLD;

    /** Tick, from which the next tournament is started. MIN_VALUE until a schedule exists. */
    private static long startAb = Long.MIN_VALUE;

    /** The field size: real players plus bots. */
    public static final int FELD = 150;

    private static final Random RANDOM = new Random();

    /** Every player who was online at tournament start; they keep a claim on a seat
     *  that bots can be made to give up. */
    private static final Set<UUID> RESERVIERT = new HashSet<>();

    /** Knockouts that have already been sounded at their tables. */
    private static final Set<UUID> KO_GEMELDET = new HashSet<>();

    /** Player -> last tick on which their tournament window still counts as open. */
    private static final Map<UUID, Long> ZUSCHAUER = new HashMap<>();
    /**
     * How many ticks a report of an open tournament window stays valid; the client has
     * to renew it within that time.
     */
    public static final int ZUSCHAUER_FRIST = 100;

    private static Tournament turnier;

    /** Table number -> tick from which it deals the next hand; negated table number ->
     *  tick at which the bot to act decides. */
    private static final Map<Integer, Long> HANDELT_AB = new HashMap<>();

    /** UUID -> the real persons (and only them) in this tournament. */
    private static final Map<UUID, Tournament.Spieler> ECHTE = new HashMap<>();

    /** UUID -> bounty already paid out: the increase is the delta. */
    private static final Map<UUID, Long> AUSGEZAHLT = new HashMap<>();

    /**
     * Ticks an online player has to act before their hand is folded for them. A player
     * who is offline is folded at once.
     */
    public static final int BEDENKZEIT = 500;

    /** The running tournament, or {@code null} when only the countdown is running. */
    public static Tournament turnier() {
        return turnier;
    }

    public static boolean laeuft() {
        return turnier != null && turnier.laeuft();
    }

    /**
     * The bounty on their head - 0 when there is no tournament or they are not
     * in it.
     */
    public static long kopfgeldVon(UUID id) {
        Tournament.Spieler s = teilnehmer(id);
        return s == null ? 0 : s.bountyKopf;
    }

    /** The bounty money they have won so far - 0 when there is no tournament or they are not in it. */
    public static long gesichertVon(UUID id) {
        Tournament.Spieler s = teilnehmer(id);
        return s == null ? 0 : s.kopfgeld;
    }

    private static Tournament.Spieler teilnehmer(UUID id) {
        if (!laeuft() || id == null) {
            return null;
        }
        for (Tournament.Spieler s : turnier.alle()) {
            if (id.equals(s.id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Is this player in the tournament <em>now</em> - or can a re-entry still
     * save them?
     */
    public static boolean imTurnier(UUID id) {
        if (!laeuft() || id == null) {
            return false;
        }
        Tournament.Spieler s = ECHTE.get(id);
        return s != null && (s.lebt() || turnier.darfRebuy(s));
    }

    /** A real player of this tournament who is still alive. */
    public static boolean spieltMit(UUID id) {
        Tournament.Spieler s = ECHTE.get(id);
        return s != null && s.lebt();
    }

    public static Tournament.Tisch tischVon(UUID id) {
        Tournament.Spieler s = ECHTE.get(id);
        if (turnier == null || s == null || s.tisch < 0) {
            return null;
        }
        for (Tournament.Tisch t : turnier.tische()) {
            if (t.nummer == s.tisch) {
                return t;
            }
        }
        return null;
    }

    /** After how many ticks is the next tournament running - 0 means "shortly", -1 means "already running". */
    public static long bisZumNaechsten(MinecraftServer server) {
        if (server == null || laeuft()) {
            return -1;
        }
        if (startAb == Long.MIN_VALUE) {
            return 0;
        }
        return Math.max(0, startAb - server.m_129783_().m_46467_());
    }

    /** Which class the next planned tournament has. */
    public static Tournament.Klasse naechsteKlasse() {
        return naechsteKlasse;
    }

    /** Starts a tournament from the chat command. */
    public static String starteVonHand(MinecraftServer server) {
        if (laeuft()) {
            return "A tournament is already running.";
        }
        starte(server, naechsteKlasse);
        return String.format("Tournament started: %d entrants at %d tables, buy-in %,d coins (%,d of it bounty).",
                turnier.teilnehmer(), turnier.tische().size(), turnier.buyIn(), turnier.kopfgeldWert());
    }

    /**
     * How many seats this player could still take. A player who has already entered
     * gets 0; outside a tournament it is the server's player limit.
     */
    public static int freiePlaetze(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        if (!laeuft()) {
            // Outside a tournament only the player limit is returned; this is just an upper bound
            // for display, not a reserved count.
            return server.m_6846_().m_11309_();
        }
        if (!turnier.anmeldungOffen()) {
            return 0;
        }
        if (ECHTE.containsKey(player.m_20148_())) {
            return 0;
        }
        // This is the gap between the field size and the living players. Example: with 150 seats,
        // 140 living and 4 reserved players not yet seated, 10 - 4 = 6 seats stay for latecomers.
        int luecke = Math.max(0, FELD - turnier.lebende());
        int offeneReservierungen = 0;
        for (UUID id : RESERVIERT) {
            if (!ECHTE.containsKey(id)) {
                offeneReservierungen++;
            }
        }
        // Seats the reserved players may still claim are held back from players who were not
        // online at the start.
        int nachgerueckt = Math.max(0, luecke - offeneReservierungen);
        if (RESERVIERT.contains(player.m_20148_())) {
            // A reserved player gets at least one seat as long as there is a gap
            // or a living bot that can be made to give up its seat.
            return luecke <= 0 && turnier.lebendeBots() <= 0 ? 0 : Math.max(1, nachgerueckt);
        }
        return nachgerueckt;
    }

    private static void starte(MinecraftServer server, Tournament.Klasse klasse) {
        turnier = new Tournament(klasse, RANDOM);
        HANDELT_AB.clear();
        FRIST.clear();
        ECHTE.clear();
        AUSGEZAHLT.clear();
        RESERVIERT.clear();
        KO_GEMELDET.clear();
        ZUSCHAUER.clear();
        TournamentSounds.vergiss();
        vergissMarken();

        // Every player online now holds a reservation; the remaining seats go to bots.
        RESERVIERT.clear();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            RESERVIERT.add(p.m_20148_());
        }

        // At least two bots are always seated.
        int online = RESERVIERT.size();
        // With 150 or more players online this still seats two bots, so the field can grow past
        // FELD.
        int bots = Math.max(2, FELD - online);
        String[] namen = PokerManager.botNames();
        // Names repeat in a cycle when there are more bots than names; the IDs stay distinct
        // because botId uses the index.
        for (int i = 0; i < bots; i++) {
            turnier.anmelden(botId(i), namen[i % namen.length], true);
        }
        // The bots' faces are handed out in turn once the field stands.
        int n = 0;
        for (Tournament.Spieler s : turnier.alle()) {
            if (s.bot) {
                // Faces are numbered among the bots only, so the first bot always gets face 0.
                s.face = (n++) % PokerManager.faceCount();
            }
        }
        turnier.starte();
        // The sound and mark state is cleared again after starte(), so any marks the start itself
        // set off do not ring as if they were new.
        TournamentSounds.vergiss();
        vergissMarken();
        TournamentSounds.start(server, server.m_129783_().m_46467_());

        rufeAus(server, Component.m_237113_(String.format(
                "%s Poker Tournament started - %d players, buy-in %,d coins, %,d of it a bounty on every head. Registration is open.",
                klasse.anzeige(), turnier.teilnehmer(), turnier.buyIn(), turnier.kopfgeldWert()))
                .m_130940_(ChatFormatting.GOLD));
    }

    private static UUID botId(int i) {
        // The fixed high half marks the ID as a bot; the index in the low half keeps each bot
        // distinct and gives the same ID again in every tournament.
        return new UUID(8117017048707497985L, i);
    }

    // ---------------------------------------------------------------- entry

    /** Buys a seat in the running tournament. Method of payment: coins. */
    public static String beitreten(ServerPlayer player) {
        if (!laeuft()) {
            return "No tournament is running.";
        }
        if (ECHTE.containsKey(player.m_20148_())) {
            return "You have already entered.";
        }
        if (!turnier.anmeldungOffen()) {
            return "Registration is closed.";
        }
        if (freiePlaetze(player) <= 0) {
            return RESERVIERT.contains(player.m_20148_())
                    ? "The field is full and no bot can make room."
                    : "The field is full - you joined after the tournament started. Wait for a player to bust out and a seat will open.";
        }
        // A full field makes room by removing a bot.
        if (turnier.lebende() >= FELD && !turnier.machePlatz()) {
            return "The field is full and no bot can make room.";
        }
        if (EconomyManager.balance(player) < turnier.buyIn()) {
            return String.format("The buy-in costs %,d coins - you do not have that.", turnier.buyIn());
        }

        // Registration happens before the charge, so a rejected entry costs nothing.
        boolean drin = turnier.anmelden(player.m_20148_(), player.m_36316_().getName(), false);
        if (!drin) {
            return "No seat is free.";
        }
        // This deducts without a second balance check; the balance was read a few lines earlier in
        // the same call.
        EconomyManager.addBalance(player.f_8924_, player.m_20148_(), -turnier.buyIn());
        Tournament.Spieler s = null;
        for (Tournament.Spieler k : turnier.alle()) {
            if (k.id.equals(player.m_20148_())) {
                s = k;
                break;
            }
        }
        // Registered but no seat found - an invariant broke. The entrant must
        // not be charged for a place that does not exist.
        if (s == null) {
            // The buy-in charged just above is given back in full.
            EconomyManager.addBalance(player.f_8924_, player.m_20148_(), turnier.buyIn());
            EvtaNo.LOGGER.error("VegasCraft: tournament seat vanished for {}",
                    player.m_36316_().getName());
            return "Entry failed - the buy-in has been refunded.";
        }
        ECHTE.put(player.m_20148_(), s);
        // The payout ledger starts at zero, so the first bounty gain is paid in full as the
        // difference.
        AUSGEZAHLT.put(player.m_20148_(), 0L);
        TournamentSounds.beitritt(player.m_20148_(), player.f_8924_.m_129783_().m_46467_());
        return String.format("Seated at table %d. %,d coins buy-in charged, %,d of it now a bounty on your head.",
                s.tisch, turnier.buyIn(), turnier.kopfgeldWert());
    }

    // ---------------------------------------------------------------- loop

    /**
     * The call is made once per server tick. It returns whether anything has
     * changed.
     */
    public static boolean tick(MinecraftServer server) {
        // A failure inside the tournament drops the tournament, never the server.
        try {
            // The spectator test is handed to the tournament once a server exists.
            letzterServer = server;
            if (!brueckeGesetzt) {
                // The spectator test is handed over once; the flag is static and survives vergiss,
                // so it is never set twice.
                Tournament.setZuschauerTest(TournamentManager::siehtZu);
                brueckeGesetzt = true;
            }
            boolean etwasGetan = tickIntern(server);
            TournamentSounds.tick(server, jetztTick(server));
            return etwasGetan;
        } catch (RuntimeException | StackOverflowError stoerung) {
            EvtaNo.LOGGER.error("VegasCraft: tournament tick failed - dropping the tournament", stoerung);
            // The log is written before anything is cleared, so it still shows the real players'
            // state.
            protokolliereEnde("an exception during the tick: " + stoerung);
            // {@code abbrechen} can stumble over state that just broke; what
            // matters is that the next tick starts with an empty slate.
            try {
                if (turnier != null) {
                    turnier.abbrechen();
                }
                planeNaechstes(server);
            } catch (RuntimeException auchDas) {
                EvtaNo.LOGGER.error("VegasCraft: could not shut the tournament down cleanly", auchDas);
            }
            // This reset runs even when the cancel or the scheduling above failed. If
            // planeNaechstes failed, startAb keeps its old value, which can restart a tournament
            // on the next tick.
            turnier = null;
            HANDELT_AB.clear();
            ECHTE.clear();
            AUSGEZAHLT.clear();
            RESERVIERT.clear();
            KO_GEMELDET.clear();
            ZUSCHAUER.clear();
            TournamentSounds.vergiss();
            vergissMarken();
            // FRIST is cleared here and at every tournament start; the regular endings leave it alone.
            FRIST.clear();
            return true;
        }
    }

    private static boolean tickIntern(MinecraftServer server) {
        if (!laeuft()) {
            // startAb is Long.MIN_VALUE until a schedule exists, so with no schedule the first
            // tick starts a tournament at once.
            if (server.m_129783_().m_46467_() >= startAb) {
                starte(server, naechsteKlasse);
                return true;
            }
            return false;
        }

        boolean etwas = turnier.tick();
        etwas |= spieleTische(server);
        etwas |= zahleAus(server);
        meldeUmsetzungen(server);
        meldeMarken(server);
        meldeKlaenge(server);
        if (etwas) {
            sendeTische(server);
        }

        // Both endings are logged with the state of every real player.
        if (niemandMehrDa()) {
            protokolliereEnde("no real player left in the field");
            rufeAus(server, Component.m_237113_(
                    "Tournament ended - no players left in the field.").m_130940_(ChatFormatting.GRAY));
            // Pay out open bounties and prize money before the tournament is dropped.
            for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
                Tournament.Spieler s = e.getValue();
                // Same difference rule as zahleAus: only bounty not yet paid is paid.
                long offen = s.kopfgeld - AUSGEZAHLT.getOrDefault(e.getKey(), 0L);
                if (offen > 0) {
                    EconomyManager.addBalance(server, e.getKey(), offen);
                    AUSGEZAHLT.put(e.getKey(), s.kopfgeld);
                }
                // prize money by finishing place, for everyone not yet settled
                if (s.abgerechnet) {
                    continue;
                }
                s.abgerechnet = true;
                // Players still alive when the field empties are paid by their finishing place
                // too.
                long preis = turnier.auszahlung(turnier.platz(s));
                if (preis > 0) {
                    EconomyManager.addBalance(server, e.getKey(), preis);
                }
            }
            // The tournament is cancelled only after every payout, so bilanz sees the final
            // ledger.
            turnier.abbrechen();
            // the ledger has to balance after the payout
            long rest = turnier.bilanz();
            if (rest != 0) {
                EvtaNo.LOGGER.error("VegasCraft: tournament ledger off by {} coins", rest);
            }
            planeNaechstes(server);
            turnier = null;
            HANDELT_AB.clear();
            ECHTE.clear();
            AUSGEZAHLT.clear();
            RESERVIERT.clear();
            KO_GEMELDET.clear();
            ZUSCHAUER.clear();
            TournamentSounds.vergiss();
            vergissMarken();
            return true;
        }
        if (turnier.vorbei()) {
            protokolliereEnde("a winner is decided");
            Tournament.Spieler sieger = turnier.beende();
            // Runs after beende, so the winner's prize and last bounty are paid in the same tick.
            zahleAus(server);
            // the victory sound, only for a real winner who is online
            if (sieger != null && !sieger.bot) {
                ServerPlayer gewinner = server.m_6846_().m_11259_(sieger.id);
                if (gewinner != null) {
                    TournamentSounds.sieg(gewinner.m_20148_(), jetztTick(server));
                }
            }
            if (sieger != null) {
                rufeAus(server, Component.m_237113_(String.format(
                        "%s wins the Poker Tournament: %,d coins prize money and %,d coins bounty from %d knockouts.",
                        sieger.name, turnier.auszahlung(1), sieger.kopfgeld, sieger.knockouts))
                        .m_130940_(ChatFormatting.GOLD));
            }
            // the ledger has to balance after the payout
            long rest = turnier.bilanz();
            if (rest != 0) {
                EvtaNo.LOGGER.error("VegasCraft: tournament ledger off by {} coins", rest);
            }
            planeNaechstes(server);
            turnier = null;
            HANDELT_AB.clear();
            ECHTE.clear();
            AUSGEZAHLT.clear();
            RESERVIERT.clear();
            KO_GEMELDET.clear();
            ZUSCHAUER.clear();
            TournamentSounds.vergiss();
            vergissMarken();
            return true;
        }
        return etwas;
    }

    /**
     * Plays the tables: deals new hands after a short pause, folds real players who
     * take too long, and lets bots act after a think time while their range is
     * computed in the background by {@link RangeAsync}. A bot decision that fails
     * or is rejected becomes a fold.
     */
    private static boolean spieleTische(MinecraftServer server) {
        boolean etwas = false;
        long jetzt = server.m_129783_().m_46467_();
        letzterTick = jetzt;
        for (Tournament.Tisch t : turnier.tische()) {
            PokerTable e = t.engine;
            if (e == null) {
                continue;
            }
            if (!e.running()) {
                Long ab = HANDELT_AB.get(t.nummer);
                if (ab == null) {
                    // a short pause before the next hand is dealt
                    HANDELT_AB.put(t.nummer, jetzt + 60);
                    continue;
                }
                if (jetzt < ab) {
                    continue;
                }
                HANDELT_AB.remove(t.nummer);
                // Fewer than two occupied seats deals no hand; the pause entry is already gone, so
                // a new 60-tick pause is set on the next tick.
                if (e.occupied() >= 2 && e.startHand()) {
                    etwas = true;
                }
                continue;
            }

            int platz = e.toAct();
            // A negative seat means nobody has to act, such as between streets, and the engine is
            // only moved on.
            if (platz < 0) {
                if (e.advance()) {
                    etwas = true;
                }
                continue;
            }
            PokerTable.Seat s = e.seat(platz);
            if (s == null) {
                continue;
            }
            if (!s.bot) {
                if (wartetZuLange(server, t, platz, s, jetzt)) {
                    etwas = true;
                }
                continue;
            }
            // The timeout must not carry over once it is the bot's turn.
            FRIST.remove(t.nummer);

            // the think time has to pass before the decision comes
            Long ab = HANDELT_AB.get(-t.nummer);
            if (ab == null) {
                // The range is computed asynchronously during the think time; the
                // decision reads it later.
                HANDELT_AB.put(-t.nummer, jetzt + Math.max(1, PokerBot.thinkMillis(RANDOM) / 50L));
                // The range job is started in the same tick the think time is set; when the
                // deadline passes, fertig only reads what is done, so a slow job never holds up
                // the table.
                RangeAsync.starte(e, platz, RANDOM.nextLong(), kennung(t.nummer));
                continue;
            }
            if (jetzt < ab) {
                continue;
            }
            HANDELT_AB.remove(-t.nummer);

            // Whatever part of the range has already arrived is used; the rest is
            // computed by the decision itself.
            PokerBot.vorberechnet = RangeAsync.fertig(platz, kennung(t.nummer));
            PokerBot.Move m;
            try {
                m = PokerBot.decide(e, platz, RANDOM);
            } catch (RuntimeException ex) {
                EvtaNo.LOGGER.error("VegasCraft: tournament bot decision failed", ex);
                // A failed decision becomes a fold, so the table keeps moving.
                m = new PokerBot.Move(PokerTable.Act.FOLD, 0);
            } finally {
                PokerBot.vorberechnet = null;
            }
            // A move the engine rejects is replaced by a fold, so a bot never blocks its table.
            if (!e.act(platz, m.act(), m.target())) {
                e.act(platz, PokerTable.Act.FOLD, 0);
            }
            e.advance();
            etwas = true;
        }
        return etwas;
    }

    /** Table number -> {seat to act, tick at which their hand is folded}. */
    private static final Map<Integer, long[]> FRIST = new HashMap<>();
    private static long letzterTick;

    /** Ticks left for this player to act, or -1 when it is not their turn. */
    public static int restzeit(UUID id) {
        if (!laeuft()) {
            return -1;
        }
        Tournament.Tisch t = tischVon(id);
        if (t == null || t.engine == null || !t.engine.running()) {
            return -1;
        }
        int platz = t.engine.toAct();
        if (platz < 0 || t.engine.seatOf(id) != platz) {
            return -1;
        }
        long[] frist = FRIST.get(t.nummer);
        // The deadline counts only while it belongs to this seat; otherwise the full time is
        // reported, since the clock starts on the next tick.
        if (frist != null && frist[0] == platz) {
            // This is the tick of the last table pass rather than the live clock, so the value can
            // be off by up to one tick.
            long jetzt = letzterTick;
            return (int) Math.max(0, frist[1] - jetzt);
        }
        return BEDENKZEIT;
    }

    /**
     * Folds a real player's hand when they are offline or their time to act has run
     * out. Returns whether the hand was folded.
     */
    static boolean wartetZuLange(MinecraftServer server, Tournament.Tisch t, int platz, PokerTable.Seat s, long jetzt) {
        PokerTable e = t.engine;
        // A player who is offline is folded on the first tick of their turn, without any deadline
        // being set.
        boolean weg = server.m_6846_().m_11259_(s.player) == null;
        if (!weg) {
            long[] frist = FRIST.get(t.nummer);
            // A deadline stored for another seat belongs to an earlier turn, so a fresh one of
            // BEDENKZEIT ticks is started for this seat.
            if (frist == null || frist[0] != platz) {
                FRIST.put(t.nummer, new long[]{platz, jetzt + BEDENKZEIT});
                return false;
            }
            if (jetzt < frist[1]) {
                return false;
            }
        }
        FRIST.remove(t.nummer);
        // When the fold is rejected the deadline is already removed, so the next tick starts a new
        // full deadline for this seat.
        if (!e.act(platz, PokerTable.Act.FOLD, 0)) {
            EvtaNo.LOGGER.error("VegasCraft: tournament auto-fold rejected for seat {}", platz);
            return false;
        }
        e.advance();
        sag(server, s.player, Component.m_237113_(
                weg ? "You were away - your hand was folded." : "Time up - your hand was folded.")
                .m_130940_(ChatFormatting.GRAY));
        return true;
    }

    /** Buys a busted player back into the tournament for another buy-in. */
    public static String rebuy(ServerPlayer player) {
        if (!laeuft()) {
            return "No tournament is running.";
        }
        Tournament.Spieler s = ECHTE.get(player.m_20148_());
        if (s == null) {
            return "You are not in this tournament.";
        }
        if (!turnier.darfRebuy(s)) {
            // The limit is checked only to choose the message; whether re-entry is allowed is
            // decided by darfRebuy alone.
            if (s.rebuys >= turnier.rebuyLimit()) {
                return String.format("You have used all %d re-entries.", turnier.rebuyLimit());
            }
            return "Re-entry is closed.";
        }
        if (EconomyManager.balance(player) < turnier.buyIn()) {
            return String.format("A re-entry costs %,d coins - you do not have that.", turnier.buyIn());
        }
        if (!turnier.rebuy(s)) {
            return "Re-entry failed.";
        }
        // The charge follows a successful rebuy, so a refused re-entry costs nothing.
        EconomyManager.addBalance(player.f_8924_, player.m_20148_(), -turnier.buyIn());
        return String.format("Re-entered at table %d with %,d chips. %d of %d re-entries used.",
                s.tisch, s.stack, s.rebuys, turnier.rebuyLimit());
    }

    public static boolean darfRebuy(UUID id) {
        return laeuft() && turnier.darfRebuy(ECHTE.get(id));
    }

    /**
     * True when no real player is alive or can re-enter, and nobody online can still
     * join through the open registration.
     */
    private static boolean niemandMehrDa() {
        // While registration is open and someone online could still take a seat, the tournament is
        // kept alive even with no real player in it.
        if (turnier.anmeldungOffen() && kannNochJemandBeitreten()) {
            return false;
        }
        for (Tournament.Spieler s : ECHTE.values()) {
            if (s.lebt()) {
                return false;
            }
            if (turnier.darfRebuy(s)) {
                return false;
            }
        }
        return true;
    }

    /** Key under which the asynchronous range of a table is computed. */
    private static int kennung(int tischNummer) {
        // The offset of 100 keeps these keys apart from the raw table numbers; the same table
        // number always maps to the same key, so the start and the later read of a range meet.
        return 100 + tischNummer;
    }

    /** Pays new bounties and the prize money of players who have left the field. */
    private static boolean zahleAus(MinecraftServer server) {
        boolean etwas = false;
        for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
            Tournament.Spieler s = e.getValue();
            long schon = AUSGEZAHLT.getOrDefault(e.getKey(), 0L);
            // Only the rise since the last payout is paid. AUSGEZAHLT is then raised to the total,
            // so each coin of bounty is paid once even though this runs every tick.
            long offen = s.kopfgeld - schon;
            if (offen > 0) {
                EconomyManager.addBalance(server, e.getKey(), offen);
                AUSGEZAHLT.put(e.getKey(), s.kopfgeld);
                sag(server, e.getKey(), Component.m_237113_(String.format(
                        "Knockout! %,d coins bounty - %,d in total from %d knockouts.",
                        offen, s.kopfgeld, s.knockouts))
                        .m_130940_(ChatFormatting.GREEN));
                etwas = true;
            }
            // abgerechnet guards the prize payout: it is set before any money moves, so a player
            // is paid once even though this loop runs every tick.
            if (s.austritt != 0 && !s.abgerechnet) {
                s.abgerechnet = true;
                int platz = turnier.platz(s);
                long preis = turnier.auszahlung(platz);
                if (preis > 0) {
                    EconomyManager.addBalance(server, e.getKey(), preis);
                }
                sag(server, e.getKey(), Component.m_237113_(String.format(
                        "Tournament over - finished %d of %d. Prize %,d coins, bounty %,d coins.",
                        platz, turnier.teilnehmer(), preis, s.kopfgeld))
                        .m_130940_(preis > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
                etwas = true;
            }
        }
        return etwas;
    }

    /** Sends every online real player the state of their own table. */
    public static void sendeTische(MinecraftServer server) {
        if (!laeuft()) {
            return;
        }
        for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) {
                continue;
            }
            Tournament.Tisch t = tischVon(e.getKey());
            if (t == null || t.engine == null) {
                continue;
            }
            int sitz = t.engine.seatOf(e.getKey());
            if (sitz < 0) {
                continue;
            }
            ShopNetwork.sendTo(p,
                    ClientboundPokerStatePacket.of(t.engine, PokerManager.Stakes.TOURNAMENT, sitz, false, false));
        }
    }

    /** A real player's action at their tournament table. */
    public static TransactionResult act(ServerPlayer player, PokerTable.Act aktion, long ziel) {
        if (!laeuft()) {
            return TransactionResult.INVALID_AMOUNT;
        }
        Tournament.Tisch t = tischVon(player.m_20148_());
        if (t == null || t.engine == null) {
            return TransactionResult.INVALID_AMOUNT;
        }
        int sitz = t.engine.seatOf(player.m_20148_());
        if (sitz < 0) {
            return TransactionResult.INVALID_AMOUNT;
        }
        if (!t.engine.mayAct(sitz)) {
            return TransactionResult.RATE_LIMITED;
        }
        if (!t.engine.act(sitz, aktion, ziel)) {
            return TransactionResult.INVALID_AMOUNT;
        }
        // The player's deadline and any pending bot think time at the table are dropped, so the
        // next actor starts with a fresh timer.
        t.engine.advance();
        FRIST.remove(t.nummer);
        HANDELT_AB.remove(-t.nummer);
        sendeTische(player.f_8924_);
        return TransactionResult.SUCCESS;
    }

    /** Tells living real players that they have been moved to another table. */
    private static void meldeUmsetzungen(MinecraftServer server) {
        for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
            Tournament.Spieler s = e.getValue();
            if (!s.versetzt) {
                continue;
            }
            s.versetzt = false;
            if (!s.lebt()) {
                continue;
            }
            sag(server, e.getKey(), Component.m_237113_(
                    "You have been moved to a new table - table " + s.tisch + ".")
                    .m_130940_(ChatFormatting.YELLOW));
            TournamentSounds.epic(e.getKey(), jetztTick(server));
        }
    }

    private static final Map<UUID, Long> LETZTER_STACK = new HashMap<>();
    private static final Map<UUID, Integer> LETZTER_TISCH = new HashMap<>();
    private static boolean fuenfzigGesagt;
    private static int letzteStufe = -1;
    private static final long MARKE_20K = 20000L;
    private static final long MARKE_5K = 5000L;
    private static final long MARKE_100K = 100000L;
    private static MinecraftServer letzterServer;
    private static boolean brueckeGesetzt;

    /** Queues the sounds for new blind levels, fifty players left and stack marks. */
    private static void meldeMarken(MinecraftServer server) {
        long jetzt = jetztTick(server);
        int stufe = turnier.stufe();
        // letzteStufe is -1 after a reset, so the level at the start never counts as a rise.
        boolean stufeNeu = letzteStufe >= 0 && stufe > letzteStufe;
        letzteStufe = stufe;
        // The fifty-left sound plays once per tournament; the flag comes back only through
        // vergissMarken.
        boolean fuenfzigJetzt = !fuenfzigGesagt && turnier.lebende() <= 50;
        if (fuenfzigJetzt) {
            fuenfzigGesagt = true;
        }
        for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
            UUID id = e.getKey();
            Tournament.Spieler s = e.getValue();
            // Offline players are skipped before their last stack and table are stored, so the
            // first change seen after a reconnect compares against a value from before they left.
            if (server.m_6846_().m_11259_(id) == null) {
                continue;
            }
            Long vorher = LETZTER_STACK.get(id);
            Integer vorherTisch = LETZTER_TISCH.get(id);
            // The new values are stored before the living check, so a busted player's stack and
            // table are still current after a re-entry.
            LETZTER_STACK.put(id, s.stack);
            LETZTER_TISCH.put(id, s.tisch);
            if (!s.lebt()) {
                continue;
            }
            if (stufeNeu) {
                TournamentSounds.blindsSteigen(id, jetzt);
            }
            if (fuenfzigJetzt) {
                TournamentSounds.fuenfzigUebrig(id, jetzt);
            }
            for (TournamentSounds.Klang k : marken(vorher, s.stack, vorherTisch, s.tisch)) {
                TournamentSounds.reihe(id, k, jetzt);
            }
        }
    }

    /**
     * The sounds for a stack change: crossing 20,000 upwards, dropping to 5,000 or
     * below, and arriving at a table with at least 100,000.
     */
    static List<TournamentSounds.Klang> marken(Long vorher, long jetzt, Integer vorherTisch, int jetztTisch) {
        List<TournamentSounds.Klang> raus = new ArrayList<>(2);
        if (vorher != null) {
            // Only crossing the mark sets off a sound; a stack that stays above or below it stays
            // silent.
            if (vorher < MARKE_20K && jetzt >= MARKE_20K) {
                raus.add(TournamentSounds.Klang.PRO);
            }
            if (vorher > MARKE_5K && jetzt <= MARKE_5K) {
                raus.add(TournamentSounds.Klang.LOOKS_LIKE_LOSE);
            }
        }
        // A first table, or any move to another table, counts as arriving; a negative table number
        // means no seat.
        boolean beigetreten = jetztTisch >= 0 && (vorherTisch == null || vorherTisch != jetztTisch);
        if (beigetreten && jetzt >= MARKE_100K) {
            raus.add(TournamentSounds.Klang.NOW_HOT);
        }
        return raus;
    }

    private static void vergissMarken() {
        LETZTER_STACK.clear();
        LETZTER_TISCH.clear();
        fuenfzigGesagt = false;
        letzteStufe = -1;
    }

    private static void sag(MinecraftServer server, UUID wem, Component was) {
        ServerPlayer p = server.m_6846_().m_11259_(wem);
        if (p != null) {
            p.m_213846_(was);
        }
    }

    /** Queues the knockout and final-table sounds. */
    private static void meldeKlaenge(MinecraftServer server) {
        long jetzt = server.m_129783_().m_46467_();
        boolean finalTable = turnier.tische().size() == 1;
        // each knockout sounds once for the living real players at that table
        for (Tournament.Spieler weg : turnier.alle()) {
            // KO_GEMELDET.add is true only the first time, so each knockout sounds once even
            // though the loop runs every tick.
            if (weg.austritt != 0 && weg.id != null && KO_GEMELDET.add(weg.id)) {
                // This is the busted player's last table number; the listeners are matched on that
                // number.
                int tisch = weg.tisch;
                for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
                    Tournament.Spieler hoerer = e.getValue();
                    if (hoerer.tisch == tisch && hoerer.lebt() && server.m_6846_().m_11259_(e.getKey()) != null) {
                        TournamentSounds.tischKnockout(e.getKey(), jetzt);
                    }
                }
            }
        }
        for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) {
                continue;
            }
            Tournament.Spieler s = e.getValue();
            // The knockout count is handed over every tick; whether anything sounds is up to
            // TournamentSounds.
            TournamentSounds.knockout(e.getKey(), s.knockouts, jetzt);
            if (finalTable && s.lebt()) {
                TournamentSounds.finalTable(e.getKey(), jetzt);
            }
        }
    }

    /**
     * The client reports whether its tournament window is open. An open window has to
     * be reported again within {@link #ZUSCHAUER_FRIST} ticks; participants are told
     * when they leave or return to the table.
     */
    public static void zuschauer(ServerPlayer wer, boolean offen, MinecraftServer server) {
        UUID id = wer.m_20148_();
        // A report that has run out counts as closed, so reopening after a timeout brings the
        // "back at the table" message.
        boolean warOffen = siehtZu(id);
        if (offen) {
            // Each open report extends the deadline from now, so the client has to send again at
            // least every ZUSCHAUER_FRIST ticks.
            ZUSCHAUER.put(id, jetztTick(server) + ZUSCHAUER_FRIST);
            if (!warOffen && istTeilnehmer(id)) {
                wer.m_213846_(Component.m_237113_(
                        "Back at the table - you are playing your own hands again.")
                        .m_130940_(ChatFormatting.GREEN));
            }
        } else {
            ZUSCHAUER.remove(id);
            if (warOffen && istTeilnehmer(id)) {
                wer.m_213846_(Component.m_237113_(
                        "Window closed - your hands will be folded automatically until you come back.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    private static boolean istTeilnehmer(UUID id) {
        Tournament.Spieler s = ECHTE.get(id);
        return laeuft() && s != null && (s.lebt() || turnier.darfRebuy(s));
    }

    /**
     * Does this player currently have the tournament window open? Without a known
     * server every reported window counts as open.
     */
    public static boolean siehtZu(UUID id) {
        if (id == null) {
            return false;
        }
        Long bis = ZUSCHAUER.get(id);
        if (bis == null) {
            return false;
        }
        MinecraftServer server = letzterServer;
        // The deadline is inclusive: the window still counts as open on tick bis itself.
        return server == null || jetztTick(server) <= bis;
    }

    /**
     * Leaves the tournament voluntarily: a running hand is folded first, then the
     * player is taken out of the field. The stack stays in the tournament.
     */
    public static String verlassen(ServerPlayer player) {
        if (!laeuft()) {
            return "No tournament is running.";
        }
        Tournament.Spieler s = ECHTE.get(player.m_20148_());
        if (s == null) {
            return "You are not in the tournament.";
        }
        if (s.austritt != 0) {
            return "You have already left the tournament.";
        }
        // Fold the current hand - nobody must be left waiting for a decision that
        // will never come.
        int gefoldet = 0;
        for (Tournament.Tisch t : turnier.tische()) {
            if (t.nummer != s.tisch || t.engine == null || !t.engine.running()) {
                continue;
            }
            int platz = t.engine.seatOf(player.m_20148_());
            if (platz < 0) {
                continue;
            }
            PokerTable.Seat sitz = t.engine.seat(platz);
            if (sitz == null || sitz.folded) {
                continue;
            }
            // Only the seat to act goes through the engine. Any other seat is only marked folded,
            // so the turn order stays as it is.
            if (t.engine.toAct() == platz) {
                if (t.engine.act(platz, PokerTable.Act.FOLD, 0)) {
                    gefoldet++;
                }
                t.engine.advance();
            } else {
                sitz.folded = true;
                gefoldet++;
            }
        }

        // The stack is read after the fold.
        long stack = s.stack;
        if (!turnier.austreten(s)) {
            return "You could not be removed from the tournament.";
        }
        EvtaNo.LOGGER.info("VegasCraft: {} left the tournament voluntarily with {} chips ({} hand folded)",
                player.m_36316_().getName(), stack, gefoldet);

        // Read after leaving, so it reflects whether a re-entry is still allowed for a player who
        // has left.
        boolean rueckkauf = turnier.darfRebuy(s);
        return gefoldet > 0
                ? "Hand folded - you have left the tournament." + (rueckkauf ? " You may buy back in." : "")
                : "You have left the tournament." + (rueckkauf ? " You may buy back in." : "");
    }

    /**
     * Is there an online player, not yet in {@link #ECHTE}, who could still find a seat?
     */
    private static boolean kannNochJemandBeitreten() {
        MinecraftServer server = letzterServer;
        // Without a known server nobody can be checked, so the answer errs toward keeping the
        // tournament running.
        if (server == null) {
            // Unknown is the safe side: the tournament is not ended for it.
            return true;
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Tournament.Spieler s = ECHTE.get(p.m_20148_());
            // A player who has already entered does not count here.
            if (s != null) {
                continue;
            }
            if (freiePlaetze(p) > 0) {
                return true;
            }
        }
        return false;
    }

    /** The current game time of the overworld. */
    private static long jetztTick(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Logs the end of a tournament with its reason, the state of the field and every
     * real player's stack, exit and re-entries.
     */
    private static void protokolliereEnde(String grund) {
        StringBuilder wer = new StringBuilder();
        if (turnier != null) {
            for (Map.Entry<UUID, Tournament.Spieler> e : ECHTE.entrySet()) {
                Tournament.Spieler s = e.getValue();
                if (wer.length() > 0) {
                    wer.append("; ");
                }
                wer.append(String.format("%s lebt=%s stack=%d austritt=%d rebuys=%d darfRebuy=%s",
                        s.name, s.lebt(), s.stack, s.austritt, s.rebuys, turnier.darfRebuy(s)));
            }
        }
        EvtaNo.LOGGER.info(
                "VegasCraft: tournament ended - reason: {}; field {} alive of {}, late reg {}; real players: [{}]",
                grund, turnier == null ? -1 : turnier.lebende(),
                turnier == null ? -1 : turnier.teilnehmer(),
                turnier != null && turnier.anmeldungOffen() ? "open" : "closed",
                wer.length() == 0 ? "none" : wer.toString());
    }

    private static void rufeAus(MinecraftServer server, Component was) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(was);
        }
    }

    private static void planeNaechstes(MinecraftServer server) {
        // fifteen minutes from now, in ticks of the server clock
        startAb = server.m_129783_().m_46467_() + PAUSE_TICKS;
        // The class is drawn afresh after every tournament and never repeats the one before.
        naechsteKlasse = loseKlasse(naechsteKlasse);
        // The schedule has to outlive a restart.
        merkeZeitplan(server);
        rufeAus(server, Component.m_237113_(String.format(
                "Next tournament in %d minutes: %s, buy-in %,d coins.",
                15, naechsteKlasse.anzeige(), naechsteKlasse.buyIn))
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Stores the schedule in the saved data, so a stop during the countdown does not
     * lose it.
     */
    private static void merkeZeitplan(MinecraftServer server) {
        ShopSavedData.get(server).setTournamentSchedule(startAb, naechsteKlasse.name());
    }

    /**
     * Takes the saved schedule over - and corrects it once if the start lies more
     * than one full pause in the future.
     */
    public static void ladeZeitplan(MinecraftServer server) {
        ShopSavedData daten = ShopSavedData.get(server);
        long gespeichert = daten.getTournamentStartAt();
        String klasse = daten.getTournamentNextClass();
        if (klasse != null) {
            naechsteKlasse = klasseAus(klasse);
        }

        long jetzt = server.m_129783_().m_46467_();
        startAb = zeitplanNach(gespeichert, jetzt);
        // Only a start that zeitplanNach changed is written back; an unchanged one leaves the
        // saved data alone.
        if (startAb != gespeichert) {
            // Write the corrected schedule back immediately - otherwise the next
            // restart starts again from the broken point.
            merkeZeitplan(server);
        }
        // A saved start already in the past gives 0 here, and the next tick starts the tournament
        // at once.
        long bis = Math.max(0, startAb - jetzt);
        EvtaNo.LOGGER.info(String.format(
                "VegasCraft: tournament schedule restored - %s in %d:%02d minutes (saved %d, world clock %d)",
                naechsteKlasse.anzeige(), bis / 1200, (bis / 20) % 60, gespeichert, jetzt));
    }

    /**
     * The class for a saved name. An unknown or missing name does not lose the
     * schedule: a random class is drawn instead.
     */
    static Tournament.Klasse klasseAus(String name) {
        try {
            // A null name throws NullPointerException from valueOf, so it falls into the same
            // random fallback as an unknown name.
            return Tournament.Klasse.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException unbekannt) {
            Tournament.Klasse[] alle = Tournament.Klasse.values();
            // The fallback draws from all classes, so it can land on any of them, including the
            // default.
            Tournament.Klasse ersatz = alle[RANDOM.nextInt(alle.length)];
            EvtaNo.LOGGER.error(
                    "VegasCraft: saved tournament class \"{}\" is unknown; drawing {} instead",
                    name, ersatz.name(), unbekannt);
            return ersatz;
        }
    }

    /**
     * The start tick to use for a saved schedule: a start more than one pause away
     * is pulled in to one pause from now.
     */
    static long zeitplanNach(long gespeichert, long jetzt) {
        // No schedule saved: stays unset.
        if (gespeichert == Long.MIN_VALUE) {
            // The unset marker is passed through untouched, so the countdown reports "shortly" and
            // the first tick starts a tournament.
            return Long.MIN_VALUE;
        }
        // A value beyond one pause cannot have come from our own planning.
        if (gespeichert - jetzt > PAUSE_TICKS) {
            // Example: with the world clock at 1,000 and a saved start of 50,000, the gap of
            // 49,000 exceeds 18,000, so the start becomes 19,000.
            return jetzt + PAUSE_TICKS;
        }
        return gespeichert;
    }

    /**
     * The next class by lot - but never the same class twice in a row: one of the
     * {@code n-1} other classes is drawn uniformly.
     */
    static Tournament.Klasse loseKlasse(Tournament.Klasse zuletzt) {
        Tournament.Klasse[] alle = Tournament.Klasse.values();
        // Without a previous class the first declared class is taken, with no draw at all.
        if (zuletzt == null) {
            return alle[0];
        }
        // Draws an index over the n-1 other classes, then shifts every index at or past the last
        // class up by one, so that class is skipped. Example with four classes and the last one at
        // ordinal 1: a draw of 0 gives 0, a draw of 1 or 2 gives 2 or 3, so ordinal 1 never comes
        // back.
        int i = RANDOM.nextInt(alle.length - 1);
        if (i >= zuletzt.ordinal()) {
            i++;
        }
        return alle[i];
    }

    /** Reset for a new world - the static state would otherwise carry over. */
    public static void vergiss() {
        if (turnier != null) {
            protokolliereEnde("the world was unloaded or the server stopped");
        }
        turnier = null;
        HANDELT_AB.clear();
        ECHTE.clear();
        AUSGEZAHLT.clear();
        RESERVIERT.clear();
        KO_GEMELDET.clear();
        ZUSCHAUER.clear();
        TournamentSounds.vergiss();
        vergissMarken();
        // The schedule is unset again, so the next world starts a tournament on its first tick
        // unless ladeZeitplan restores one.
        startAb = Long.MIN_VALUE;
        naechsteKlasse = Tournament.Klasse.GOLD;
    }

    /** Readable status for the chat command. */
    public static List<String> bericht(MinecraftServer server) {
        List<String> zeilen = new ArrayList<>();
        if (!laeuft()) {
            long bis = bisZumNaechsten(server);
            zeilen.add(String.format("No tournament. Next one in %d:%02d minutes: %s.",
                    bis / 1200, (bis / 20) % 60, naechsteKlasse.anzeige()));
            zeilen.add(String.format("Buy-in %,d coins, %,d of it bounty, %d re-entries.",
                    naechsteKlasse.buyIn, naechsteKlasse.kopfgeld(), naechsteKlasse.rebuys));
            return zeilen;
        }
        Tournament.Stufe st = turnier.aktuelleStufe();
        zeilen.add(String.format("Tournament running: %d of %d players left, %d tables.",
                turnier.lebende(), turnier.teilnehmer(), turnier.tische().size()));
        zeilen.add(String.format("Level %d: blinds %,d/%,d, next in %d:%02d.",
                turnier.stufe() + 1, st.sb(), st.bb(),
                turnier.bisNaechsteStufe() / 1200, (turnier.bisNaechsteStufe() / 20) % 60));
        zeilen.add(String.format("Prize pool %,d coins over %d places, %,d bounty per head.",
                turnier.preispool(), turnier.bezahltePlaetze(), turnier.kopfgeldWert()));
        if (turnier.bubble()) {
            // The bubble message wins over the "in the money" one when both could apply.
            zeilen.add("BUBBLE: the next one out wins nothing.");
        } else if (turnier.lebende() <= turnier.bezahltePlaetze()) {
            zeilen.add("Everyone left is in the money.");
        }
        zeilen.add(turnier.anmeldungOffen() ? "Registration open." : "Registration closed.");
        return zeilen;
    }
}
