package com.evtano.network.packet;

import com.evtano.economy.TournamentManager;
import com.evtano.poker.Tournament;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Zustand des Turniers fuer den Empfaenger.
 *
 * <p>{@code laeuft=false} = Warteraum: Ticks bis zum naechsten Turnier und Kosten
 * der Gold-Klasse. {@code laeuft=true} = laufendes Turnier inkl. der persoenlichen
 * Sicht des Empfaengers (Platz/Rang/Stack/Kopfgeld).
 */
public record ClientboundTournamentPacket(
        // -- Start-/Uebersicht --
        boolean laeuft,
        int bisStart,
        long buyIn,
        long kopfgeld,
        boolean anmeldung,
        // -- laufendes Turnier --
        int lebende,
        int teilnehmer,
        int tische,
        int stufe,
        int stufen,
        long sb,
        long bb,
        int bisStufe,
        long preispool,
        int bezahlt,
        boolean bubble,
        // -- persoenliche Sicht (dabei=true nur, wenn Empfaenger im Feld) --
        boolean dabei,
        int meinPlatz,
        long meinStack,
        int meinRang,
        long meinKopfgeld,
        int meineKnockout,
        /** Eigener Tisch; -1 = nicht im Turnier. */
        int meinTisch,
        /** Freie Plaetze fuer den Empfaenger. */
        int frei,
        /** Laufendes Turnier: Restticks der Late Registration, sonst 0. */
        int bisLateReg,
        /** Rebuy fuer den Empfaenger erlaubt. */
        boolean rebuy,
        /** Restzeit des Empfaengers; -1 = keine. */
        int bedenkzeit,
        int feld,
        /** Auszahlung fuer den eigenen Platz. */
        long meinPreis,
        /** Preise fuer Platz 1..3 sowie letzten Geldplatz. */
        long preis1,
        long preis2,
        long preis3,
        long preisLetzter,
        /** Bereits gesichertes Kopfgeld des Empfaengers. */
        long meinGesichert,
        /** Noch offene Rebuys. */
        int rebuysOffen
) {

    /** Turnier-Zustand fuer {@code wer}; ohne laufendes Turnier der Warteraum. */
    public static ClientboundTournamentPacket of(ServerPlayer wer) {
        // The running branch is used only when a tournament exists and is running; otherwise the
        // waiting-room packet is built.
        Tournament t = TournamentManager.turnier();
        if (t != null && t.laeuft()) {
            Tournament.Spieler ich = null;
            for (Tournament.Spieler s : t.alle()) {
                // Finds the recipient's entry; ich stays null for spectators, and the personal
                // fields then fall back to 0 or -1.
                if (s.id.equals(wer.m_20148_())) { ich = s; break; }
            }
            Tournament.Stufe st = t.aktuelleStufe();
            // Levels are sent 1-based: internal level 0 is sent as 1.
            return new ClientboundTournamentPacket(
                    true, 0,
                    t.buyIn(), t.kopfgeldWert(), t.anmeldungOffen(),
                    t.lebende(), t.teilnehmer(), t.tische().size(),
                    t.stufe() + 1, Tournament.STUFEN.length,
                    st.sb(), st.bb(), t.bisNaechsteStufe(), t.preispool(), t.bezahltePlaetze(), t.bubble(),
                    ich != null, ich == null ? 0 : t.platz(ich),
                    ich == null ? 0 : ich.stack, ich == null ? 0 : t.rang(ich),
                    ich == null ? 0 : ich.bountyKopf, ich == null ? 0 : ich.knockouts,
                    ich == null ? -1 : ich.tisch,
                    TournamentManager.freiePlaetze(wer),
                    t.anmeldungOffen() ? t.lateRegRest() : 0,
                    TournamentManager.darfRebuy(wer.m_20148_()),
                    TournamentManager.restzeit(wer.m_20148_()),
                    TournamentManager.FELD,
                    ich == null ? 0 : t.auszahlung(t.platz(ich)),
                    t.auszahlung(1), t.auszahlung(2), t.auszahlung(3), t.auszahlung(t.bezahltePlaetze()),
                    ich == null ? 0 : ich.kopfgeld,
                    // Rebuys nur waehrend offener Anmeldung
                    ich != null && t.anmeldungOffen()
                            ? Math.max(0, t.rebuyLimit() - ich.rebuys) : 0);
        }
        // kein Turnier laeuft: Warteraum
        int bis = (int) Math.min(Integer.MAX_VALUE, TournamentManager.bisZumNaechsten(wer.f_8924_));
        // The waiting room shows the next class's buy-in and bounty. The countdown is capped at
        // Integer.MAX_VALUE so the cast cannot overflow.
        Tournament.Klasse naechste = TournamentManager.naechsteKlasse();
        return new ClientboundTournamentPacket(false, bis, naechste.buyIn,
                naechste.kopfgeld(), false, 0, 0, 0, 0, Tournament.STUFEN.length, 0, 0,
                0, 0, 0, false, false, 0, 0, 0, 0, 0, -1,
                TournamentManager.freiePlaetze(wer), 0, false, -1,
                TournamentManager.FELD,
                0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The write order must match the positional reads in decode exactly.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(laeuft);
        buf.m_130130_(bisStart);
        buf.m_130103_(buyIn);
        buf.m_130103_(kopfgeld);
        buf.writeBoolean(anmeldung);
        buf.m_130130_(lebende);
        buf.m_130130_(teilnehmer);
        buf.m_130130_(tische);
        buf.m_130130_(stufe);
        buf.m_130130_(stufen);
        buf.m_130103_(sb);
        buf.m_130103_(bb);
        buf.m_130130_(bisStufe);
        buf.m_130103_(preispool);
        buf.m_130130_(bezahlt);
        buf.writeBoolean(bubble);
        buf.writeBoolean(dabei);
        buf.m_130130_(meinPlatz);
        buf.m_130103_(meinStack);
        buf.m_130130_(meinRang);
        buf.m_130103_(meinKopfgeld);
        buf.m_130130_(meineKnockout);
        // Both -1 sentinels are shifted to 0 for the varint. For example, table -1 is sent as 0
        // and table 2 as 3.
        buf.m_130130_(meinTisch + 1);     // +1: -1 (nicht im Turnier) -> 0
        buf.m_130130_(frei);
        buf.m_130130_(bisLateReg);
        buf.writeBoolean(rebuy);
        buf.m_130130_(bedenkzeit + 1);    // +1: -1 -> 0
        buf.m_130130_(feld);
        buf.m_130103_(meinPreis);
        buf.m_130103_(preis1);
        buf.m_130103_(preis2);
        buf.m_130103_(preis3);
        buf.m_130103_(preisLetzter);
        buf.m_130103_(meinGesichert);
        buf.m_130130_(rebuysOffen);
    }

    /**
     * Arguments are read left to right in the same order as encode; the two -1 terms undo the
     * shifts.
     */
    public static ClientboundTournamentPacket decode(FriendlyByteBuf buf) {
        return new ClientboundTournamentPacket(
                buf.readBoolean(), buf.m_130242_(), buf.m_130258_(), buf.m_130258_(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130242_(), buf.m_130258_(), buf.m_130242_(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_(),
                buf.m_130258_(), buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_(),
                buf.m_130242_(), buf.readBoolean(), buf.m_130242_() - 1, buf.m_130242_(),
                buf.m_130258_(), buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130258_(), buf.m_130258_(), buf.m_130242_()
        );
    }

    /** {@code M:SS} fuer Countdowns. */
    public static String zeit(int ticks) {
        // There are 20 ticks per second, and negative input counts as 0. For example, 1300 ticks
        // gives 65 s, shown as "1:05".
        int s = Math.max(0, ticks) / 20;
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
