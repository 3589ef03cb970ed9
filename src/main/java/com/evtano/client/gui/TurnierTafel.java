/*
 * Draws the client's tournament widgets from the packet that ClientShopState.turnier() returns: a
 * status panel with a turning chip, an "i" button with a personal standings board, and a "%"
 * button with a stakes board. Every drawing method fetches that packet itself and draws nothing
 * when it is null, so callers keep no tournament state. The join, return and re-entry checks
 * decide both the panel's third line and whether a click on it counts. The status panel and the
 * stakes board grow up from a bottom corner, while the buttons and the standings board are placed
 * by their top-left corner, all scaled by s.
 */
package com.evtano.client.gui;

import com.evtano.client.ClientShopState;
import com.evtano.network.packet.ClientboundTournamentPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Statusanzeige des Turniers.
 * <p>
 * Ein gefülltes Panel mit animierter Spielmarke, darauf <b>farbig getrennte</b>
 * Informationen.
 */
public final class TurnierTafel {

    /**
     * Everything here is static; the private constructor keeps the class from being instantiated.
     */
    private TurnierTafel() {}

    /** Textur der Spielmarke. */
    public static final ResourceLocation CHIP =
            new ResourceLocation("evtano", "textures/gui/poker/turnier_chip.png");

    /** Größe des Panels im GUI-Maßstab. */
    public static final float BREITE = 124F;
    public static final float HOEHE = 54F;

    /** Schlankste Stelle der Drehung (0..1). */
    private static final float KANTE = 0.14F;
    /** Drehgeschwindigkeit der Marke. */
    private static final float DREHUNG = 1.5F;

    /** Größe des Knopfes {@code i} im GUI-Maßstab. */
    public static final float KNOPF = 14F;

    /** Farben der Knöpfe und Tafeln. */
    private static final int TIEF    = 0xFF14213D;
    private static final int MITTE   = 0xFF202F4C;
    private static final int SILBER  = 0xFFC4C4C6;

    /** Größe des Knopfes {@code %} im GUI-Maßstab. */
    public static final float STAT_KNOPF = 14F;

    /**
     * Hit test for the status panel, whose bottom-right corner is (rx, by). The box spans BREITE*s
     * by HOEHE*s up and left of that corner, counting the left and top edges but not the right and
     * bottom ones. For s = 1, rx = 200 and by = 100, x runs 76..200 and y runs 46..100, so mx =
     * 200 misses.
     */
    public static boolean trifft(float rx, float by, float s, double mx, double my) {
        float x = rx - BREITE * s;
        float y = by - HOEHE * s;
        return mx >= x && mx < x + BREITE * s && my >= y && my < y + HOEHE * s;
    }

    public static boolean beitrittMoeglich() {
        return beitrittMoeglich(ClientShopState.turnier());
    }

    /**
     * Joining needs a packet, a running tournament, open registration, the player not yet entered
     * and at least one free seat; a null packet gives false.
     */
    public static boolean beitrittMoeglich(ClientboundTournamentPacket t) {
        return t != null && t.laeuft() && t.anmeldung() && !t.dabei() && t.frei() > 0;
    }

    public static boolean rueckkehr() {
        return rueckkehr(ClientShopState.turnier());
    }

    /**
     * Returning needs the player to be entered and to hold a table number of zero or more; a
     * negative meinTisch counts as no table.
     */
    public static boolean rueckkehr(ClientboundTournamentPacket t) {
        return t != null && t.laeuft() && t.dabei() && t.meinTisch() >= 0;
    }

    /** Wiedereinstieg nach dem Ausscheiden. */
    public static boolean rebuyMoeglich() {
        return rebuyMoeglich(ClientShopState.turnier());
    }

    /**
     * Only the running state and the packet's rebuy flag decide; seat and registration are not
     * checked.
     */
    public static boolean rebuyMoeglich(ClientboundTournamentPacket t) {
        return t != null && t.laeuft() && t.rebuy();
    }

    /** Ob ein Klick auf das Panel etwas bewirkt. */
    public static boolean klickbar() {
        return klickbar(ClientShopState.turnier());
    }

    /**
     * Delegates to handelbar, so the hover highlight in status and the click rule give the same
     * answer.
     */
    public static boolean klickbar(ClientboundTournamentPacket t) {
        return handelbar(t);
    }

    /** Kappt auf die <em>tatsächlich zur Verfügung stehende</em> Breite. */
    private static String passe(String zeile, float skala, float breite) {
        // Shortens a line to the given width at the given text scale by handing both to
        // PrismaFrame.fit.
        return PrismaFrame.fit(zeile, skala, breite);
    }

    /** Dritte Zeile des Panels je nach Turnierstand. */
    public static String dritteZeile(ClientboundTournamentPacket t) {
        // Cases are tried in order and the first match wins, so an offered re-entry hides the
        // table number. The packet must not be null here.
        if (!t.laeuft()) {
            return Money.kurz(t.buyIn()) + " (" + Money.kurz(t.kopfgeld()) + " bounty)";
        }
        if (t.rebuy()) {
            return "Click: re-enter (" + Money.kurz(t.buyIn()) + ")";
        }
        if (rueckkehr(t)) {
            return "Click: back to table " + t.meinTisch();
        }
        // Reached when the player is entered but rueckkehr failed, which means meinTisch is
        // negative and the player is out.
        if (t.dabei()) {
            return "Knocked out - " + platzWort(t.meinPlatz()) + " of " + t.feld();
        }
        if (beitrittMoeglich(t)) {
            return "Click to Join";
        }
        return "Entry closed";
    }

    /** Was der Spieler <b>verdient, wenn er jetzt geht</b>. */
    public static String ausblickZeile(ClientboundTournamentPacket t) {
        // A positive stack means the player is still playing, so the line tells what busting now
        // would pay. Otherwise the line reports the finishing place and any prize. The packet must
        // not be null.
        if (t.meinStack() > 0L) {
            return t.meinPreis() > 0L
                    ? "Bust now and you also win " + Money.kurz(t.meinPreis())
                    : "Bust now and you win no prize money";
        }
        String platz = "Finished " + platzWort(t.meinPlatz());
        return t.meinPreis() > 0L ? platz + " - you won " + Money.kurz(t.meinPreis()) : platz + " - no prize money";
    }

    /**
     * English ordinal suffix. Numbers ending in 11, 12 or 13 take "th" whatever their last digit,
     * e.g. 112 gives zehner 12 and "112th", while 22 gives "22nd". Negative input leaves negative
     * remainders, so it always falls through to "th".
     */
    private static String platzWort(int platz) {
        int zehner = platz % 100;
        if (zehner >= 11 && zehner <= 13) {
            return platz + "th";
        }
        return switch (platz % 10) {
            case 1 -> platz + "st";
            case 2 -> platz + "nd";
            case 3 -> platz + "rd";
            default -> platz + "th";
        };
    }

    /** Gibt es überhaupt etwas anzuklicken? */
    private static boolean handelbar(ClientboundTournamentPacket t) {
        // True only while the tournament runs and at least one of re-entry, return or join
        // applies; before the start nothing is clickable.
        return t != null && t.laeuft() && (t.rebuy() || rueckkehr(t) || beitrittMoeglich(t));
    }

    /**
     * Mouse position -1, -1 lies outside any panel at non-negative coordinates, and time 0 gives
     * cos 0 = 1, so the chip shows at full width.
     */
    public static void status(GuiGraphics graphics, float rx, float by, float s) {
        status(graphics, rx, by, s, -1D, -1D, 0F);
    }

    public static void status(GuiGraphics graphics, float rx, float by, float s,
                              double mx, double my) {
        status(graphics, rx, by, s, mx, my, 0F);
    }

    public static void status(GuiGraphics graphics, float rx, float by, float s,
                              double mx, double my, float zeit) {
        var t = ClientShopState.turnier();
        if (t == null) {
            return;
        }
        float w = BREITE * s;
        float h = HOEHE * s;
        float x = rx - w;
        float y = by - h;

        // Hover lights up only when a click would do something and the mouse is inside the panel.
        boolean kann = klickbar();
        boolean hover = kann && trifft(rx, by, s, mx, my);

        // Fläche und Rahmen; der Rahmen leuchtet, sobald ein Klick tatsächlich etwas tut.
        float alpha = hover ? 0.94F : 0.86F;
        UiRender.roundedRect(graphics, x, y, w, h, 4F * s, Theme.withAlpha(0xFF07180F, alpha));
        // The border is drawn at 0.5 alpha before the start and at 0.95 while the tournament runs.
        UiRender.roundedRectOutline(graphics, x, y, w, h, 4F * s, hover ? 2F : 1F,
                Theme.withAlpha(hover ? 0xFFF0CD82 : 0xFFB98A3F, t.laeuft() ? 0.95F : 0.5F));

        // --- Spielmarke, die sich um die senkrechte Achse dreht ---------------
        float chip = 26F * s;
        // Chip centre: a 6*s left margin plus half the chip, so with s = 1 cx = x + 19.
        float cx = x + 6F * s + chip / 2F;
        // |cos(zeit*1.5)| falls from 1 to 0 and back every π/1.5 ≈ 2.09 time units. The chip's
        // width factor then spans 0.14..1, e.g. roh 0 gives 0.14 and roh 0.5 gives 0.14 + 0.86*0.5
        // = 0.57.
        float roh = Math.abs((float) Math.cos(zeit * DREHUNG));
        // Nie ganz flach, sonst ist zwischendurch gar nichts mehr zu sehen.
        float schmal = KANTE + (1F - KANTE) * roh;
        // Blending is switched on before the chip texture is drawn and left on afterwards.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        graphics.m_280168_().m_85836_();
        // The x offset cx*(1-schmal) equals cx minus schmal*cx, so a point at cx narrowed by
        // schmal lands back on cx and the chip turns about its own centre.
        graphics.m_280168_().m_252880_(cx * (1F - schmal), 0F, 0F);
        graphics.m_280168_().m_85841_(schmal, 1F, 1F);
        // The full 256x256 texture is drawn into a chip-sized square, rounded to whole pixels and
        // centred vertically: with s = 1 its top is y + (54 - 26)/2 = y + 14.
        graphics.m_280411_(CHIP, Math.round(x + 6F * s), Math.round(y + (h - chip) / 2F),
                Math.round(chip), Math.round(chip), 0F, 0F, 256, 256, 256, 256);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();

        // --- Text rechts daneben, jede Sorte in ihrer Farbe -------------------
        float tx = x + 38F * s;
        // The floors keep text readable when s is small, e.g. s = 0.5 gives 0.33, which is raised
        // to 0.5 for the title.
        float gross = Math.max(0.5F, 0.66F * s);
        float klein = Math.max(0.45F, 0.54F * s);
        // Der Text darf nur so breit sein, wie rechts neben der Marke noch Platz ist.
        float platz = w - (tx - x) - 6F * s;

        // With s = 1 the text column starts 38 units right of the panel's left edge and leaves 124
        // - 38 - 6 = 80 units for the fitted lines below.
        PrismaFrame.left(graphics, "TOURNAMENT", tx, y + 7F * s, gross, 0xFFF0CD82);

        int farbe = Theme.withAlpha(0xFF9AA79C, 0.9F);
        String zweite;
        String dritte;
        // Before the start the second line counts down to the start and the third shows buy-in and
        // bounty, matching dritteZeile's first case.
        if (!t.laeuft()) {
            zweite = "Next in " + ClientboundTournamentPacket.zeit(t.bisStart());
            dritte = Money.kurz(t.buyIn()) + " (" + Money.kurz(t.kopfgeld()) + " bounty)";
        } else {
            zweite = t.lebende() + " of " + t.feld() + " still playing";
            dritte = dritteZeile(t);
            // While running, the third line turns gold only when clicking would act, and brighter
            // gold under the mouse.
            farbe = handelbar(t) ? (hover ? 0xFFF0CD82 : 0xFFB98A3F) : farbe;
        }
        PrismaFrame.left(graphics, passe(zweite, klein, platz), tx, y + 19F * s, klein, 0xFFE6E2D4);
        // Läuft noch die Anmeldung, steht die Restzeit als eigene Zeile dazwischen.
        if (t.laeuft() && t.anmeldung()) {
            PrismaFrame.left(graphics,
                    passe("Entry closes in " + ClientboundTournamentPacket.zeit(t.bisLateReg()), klein, platz),
                    tx, y + 29F * s, klein, 0xFFB98A3F);
            // With the registration line the rows sit at 19, 29 and 39 times s; without it, two
            // rows at 19 and 31 times s.
            PrismaFrame.left(graphics, passe(dritte, klein, platz), tx, y + 39F * s, klein, farbe);
        } else {
            PrismaFrame.left(graphics, passe(dritte, klein, platz), tx, y + 31F * s, klein, farbe);
        }
    }

    // ------------------------------------------------------------------
    // Knöpfe
    // ------------------------------------------------------------------

    /**
     * Knopf {@code i}, nur sichtbar, solange man im laufenden Turnier sitzt.
     * <p>
     * {@code offen} hebt ihn wie beim Überfahren hervor.
     */
    public static void knopf(GuiGraphics graphics, float x, float y, float s,
                             boolean offen, double mx, double my) {
        // Shown only while the tournament runs and the player is entered; trifftKnopf uses the
        // same test, so a hidden button cannot be hit.
        var t = ClientShopState.turnier();
        if (t == null || !t.laeuft() || !t.dabei()) {
            return;
        }
        float k = KNOPF * s;
        // Half-open box test from the top-left corner, like trifft but without the bottom-right
        // anchoring.
        boolean hover = mx >= x && mx < x + k && my >= y && my < y + k;

        // Either offen or hover brightens the fill and makes the border fully opaque, but only
        // real hover thickens the border to 2.
        UiRender.roundedRect(graphics, x, y, k, k, 2F * s,
                Theme.withAlpha(offen || hover ? MITTE : TIEF, 0.92F));
        UiRender.roundedRectOutline(graphics, x, y, k, k, 2F * s,
                hover ? 2F : 1F,
                Theme.withAlpha(SILBER, offen || hover ? 1F : 0.75F));
        // The label is centred horizontally and lifted 4*s above the button's centre.
        PrismaFrame.centered(graphics, "i", x + k / 2F, y + k / 2F - 4F * s,
                Math.max(0.5F, 0.7F * s), SILBER);
    }

    public static boolean trifftKnopf(float x, float y, float s, double mx, double my) {
        var t = ClientShopState.turnier();
        if (t == null || !t.laeuft() || !t.dabei()) {
            return false;
        }
        float k = KNOPF * s;
        return mx >= x && mx < x + k && my >= y && my < y + k;
    }

    /**
     * One board line: text, its scale and colour, and whether a separator is drawn above it, which
     * adds 5*s of height.
     */
    private record Zeile(String text, float scale, int farbe, boolean strich) {}

    /** Tafel mit dem eigenen Stand im laufenden Turnier. */
    public static void tafel(GuiGraphics graphics, float x, float y, float s) {
        // Same visibility rule as the "i" button, so the board exists only while the player sits
        // in a running tournament.
        var t = ClientShopState.turnier();
        if (t == null || !t.laeuft() || !t.dabei()) {
            return;
        }

        float gross = Math.max(0.55F, 0.7F * s);
        float klein = Math.max(0.45F, 0.54F * s);
        int hell = 0xFFE6E2D4;
        int matt = 0xFF9AA79C;

        List<Zeile> zeilen = new ArrayList<>();
        zeilen.add(new Zeile("TABLE " + t.meinTisch(), gross, 0xFFF0CD82, false));
        zeilen.add(new Zeile(String.format("Blinds %s / %s",
                Money.kurz(t.sb()), Money.kurz(t.bb())), klein, hell, true));
        zeilen.add(new Zeile(String.format("Level %d of %d - next in %s",
                t.stufe(), t.stufen(), ClientboundTournamentPacket.zeit(t.bisStufe())), klein, matt, false));
        zeilen.add(new Zeile(t.lebende() + " of " + t.feld() + " still playing", klein, hell, false));
        // States the player's rank among the players still alive, using rang for the suffix.
        zeilen.add(new Zeile(String.format("%d tables still running - you are %s of %d",
                t.tische(), rang(t.meinRang()), t.lebende()), klein, matt, false));
        zeilen.add(new Zeile("Your stack " + Money.kurz(t.meinStack()), klein, hell, false));

        zeilen.add(new Zeile(String.format("Secured %s from %d KO",
                Money.kurz(t.meinGesichert()), t.meineKnockout()), klein, 0xFF6FCF7F, false));
        zeilen.add(new Zeile("Bounty on you " + Money.kurz(t.meinKopfgeld()) + " - lost if you bust",
                klein, 0xFFB98A3F, false));

        if (t.meinPreis() > 0L) {
            // Die Zahl, um die es geht.
            zeilen.add(new Zeile("Bust now and you win " + Money.kurz(t.meinPreis()),
                    klein, 0xFF6FCF7F, false));
        } else {
            // Clamped to at least 1 so the line never says "0 more must go", e.g. 30 alive with 23
            // paid gives 7.
            int fehlt = Math.max(1, t.lebende() - t.bezahlt());
            zeilen.add(new Zeile(
                    "Bust now and you win nothing - " + fehlt + " more must go",
                    klein, matt, false));
        }

        zeilen.add(new Zeile(String.format("Top %d places win a prize", t.bezahlt()),
                klein, hell, true));
        zeilen.add(new Zeile(String.format("Prize pool %s, plus %s bounty per player",
                Money.kurz(t.preispool()), Money.kurz(t.kopfgeld())), klein, matt, false));

        if (t.anmeldung()) {
            zeilen.add(new Zeile("Entry and re-entry close in "
                    + ClientboundTournamentPacket.zeit(t.bisLateReg()), klein, 0xFFB98A3F, false));
        }
        // The bubble flag wins; otherwise the count alive is compared with the paid places, e.g.
        // 25 alive and 23 paid gives "2 more to go before the money".
        if (t.bubble()) {
            zeilen.add(new Zeile("BUBBLE - next one out wins nothing", klein, 0xFFE0574B, false));
        } else if (t.lebende() <= t.bezahlt()) {
            zeilen.add(new Zeile("You are in the money", klein, 0xFF6FCF7F, false));
        } else {
            zeilen.add(new Zeile((t.lebende() - t.bezahlt()) + " more to go before the money",
                    klein, matt, false));
        }

        // Breite von der längsten tatsächlich gemessenen Zeile aus.
        float rand = 9F * s;
        // Each line is measured at its own scale, and a 9*s margin is added on both sides.
        float breiteste = 0F;
        for (Zeile z : zeilen) {
            breiteste = Math.max(breiteste, PrismaFrame.width(z.text(), z.scale()));
        }
        float w = breiteste + 2F * rand;
        float zeile = 11F * s;
        // Height is 7*s top padding, 11*s per line, 5*s bottom and 5*s per separator. With s = 1,
        // 11 lines and 2 separators give 7 + 121 + 5 + 10 = 143.
        float h = 7F * s + zeilen.size() * zeile + 5F * s;
        for (Zeile z : zeilen) {
            if (z.strich()) {
                h += 5F * s;
            }
        }

        graphics.m_280262_();

        // Verlauf von MITTE nach TIEF.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 4F * s, Theme.withAlpha(MITTE, 0.9F),
                Theme.withAlpha(TIEF, 0.94F));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 4F * s, 1F, Theme.withAlpha(SILBER, 0.9F));

        // Text starts 7*s below the top. A separator sits 3*s above the current row, and that row
        // is then pushed down 5*s, matching the height counted above.
        float ty = y + 7F * s;
        for (Zeile z : zeilen) {
            if (z.strich()) {
                // The separator is at least 1 unit thick, even when s is below 1.
                UiRender.roundedRect(graphics, x + rand, ty - 3F * s, w - 2F * rand,
                        Math.max(1F, s), 0F, Theme.withAlpha(SILBER, 0.45F));
                ty += 5F * s;
            }
            PrismaFrame.left(graphics, z.text(), x + rand, ty, z.scale(), z.farbe());
            ty += zeile;
        }
        graphics.m_280262_();
    }

    /** 2 -> "2nd", 10 -> "10th", 51 -> "51st". Für die Tabellenzeile. */
    private static String rang(int n) {
        // Same suffix rule as platzWort, e.g. 113 gives "113th" and 101 gives "101st".
        if (n % 100 >= 11 && n % 100 <= 13) {
            return n + "th";
        }
        return switch (n % 10) {
            case 1 -> n + "st";
            case 2 -> n + "nd";
            case 3 -> n + "rd";
            default -> n + "th";
        };
    }

    public static void statKnopf(GuiGraphics graphics, float x, float y, float s,
                                 boolean offen, double mx, double my) {
        // Unlike the "i" button, this one shows whenever a packet exists, before the start and
        // after busting too.
        var t = ClientShopState.turnier();
        if (t == null) {
            return;
        }
        // Sized with KNOPF, so it matches the "i" button and the area trifftStat checks.
        float k = KNOPF * s;
        boolean hover = mx >= x && mx < x + k && my >= y && my < y + k;

        UiRender.roundedRect(graphics, x, y, k, k, 2F * s,
                Theme.withAlpha(offen || hover ? MITTE : TIEF, 0.92F));
        UiRender.roundedRectOutline(graphics, x, y, k, k, 2F * s,
                hover ? 2F : 1F,
                Theme.withAlpha(SILBER, offen || hover ? 1F : 0.75F));
        PrismaFrame.centered(graphics, "%", x + k / 2F, y + k / 2F - 4F * s,
                Math.max(0.5F, 0.7F * s), SILBER);
    }

    /** Wie {@link #trifftKnopf}, aber vorhanden, sobald es ein Turnier gibt. */
    public static boolean trifftStat(float x, float y, float s, double mx, double my) {
        var t = ClientShopState.turnier();
        if (t == null) {
            return false;
        }
        float k = KNOPF * s;
        return mx >= x && mx < x + k && my >= y && my < y + k;
    }

    /** Wofür hier gesessen wird, und was dabei zu gewinnen ist. */
    public static void statistik(GuiGraphics graphics, float ux, float uy, float s) {
        // The board is anchored at its bottom-left corner (ux, uy), so its height is worked out
        // first and it is drawn upward from uy.
        var t = ClientShopState.turnier();
        if (t == null) {
            return;
        }

        float gross = Math.max(0.55F, 0.7F * s);
        float klein = Math.max(0.45F, 0.54F * s);
        int hell = 0xFFE6E2D4;
        int matt = 0xFF9AA79C;

        List<Zeile> zeilen = new ArrayList<>();
        zeilen.add(new Zeile("WHAT IS AT STAKE", gross, 0xFFF0CD82, false));
        zeilen.add(new Zeile("Buy-in " + Money.kurz(t.buyIn())
                + " - a fifth of it becomes", klein, hell, true));
        zeilen.add(new Zeile("a " + Money.kurz(t.kopfgeld()) + " bounty on every head", klein, hell, false));
        zeilen.add(new Zeile("Knock someone out: half their bounty is yours to keep,", klein, matt, false));
        zeilen.add(new Zeile("the other half goes onto your own head", klein, matt, false));

        if (t.laeuft()) {
            zeilen.add(new Zeile("Prize pool " + Money.kurz(t.preispool()), klein, hell, true));
            zeilen.add(new Zeile("1st " + Money.kurz(t.preis1())
                    + "    2nd " + Money.kurz(t.preis2())
                    + "    3rd " + Money.kurz(t.preis3()), klein, 0xFFB98A3F, false));
            zeilen.add(new Zeile("Places 1 to " + t.bezahlt() + " are paid, the last of them "
                    + Money.kurz(t.preisLetzter()), klein, matt, false));

            // Clamped to 0 here, which picks the green "Everyone left" line, e.g. 20 alive with 23
            // paid gives 0.
            int fehlt = Math.max(0, t.lebende() - t.bezahlt());
            zeilen.add(new Zeile(fehlt == 0
                    ? "Everyone left is already in the money"
                    : fehlt + " more must go out before the money",
                    klein, fehlt == 0 ? 0xFF6FCF7F : matt, true));

            // The player's own secured money and bust outlook appear only when the player is
            // entered.
            if (t.dabei()) {
                zeilen.add(new Zeile("Secured so far " + Money.kurz(t.meinGesichert())
                        + " - yours whatever happens", klein, 0xFF6FCF7F, false));
                zeilen.add(new Zeile(ausblickZeile(t), klein,
                        t.meinPreis() > 0L ? 0xFF6FCF7F : matt, false));
            }
        } else {
            zeilen.add(new Zeile("Starts in " + ClientboundTournamentPacket.zeit(t.bisStart()),
                    klein, 0xFFB98A3F, true));
            // Fixed text; none of these figures come from the packet.
            zeilen.add(new Zeile("150 players, 6 to a table, the top 15% are paid", klein, matt, false));
        }
        float rand = 9F * s;
        float breiteste = 0F;
        for (Zeile z : zeilen) {
            breiteste = Math.max(breiteste, PrismaFrame.width(z.text(), z.scale()));
        }
        float w = breiteste + 2F * rand;
        float zeile = 11F * s;
        float h = 7F * s + zeilen.size() * zeile + 5F * s;
        for (Zeile z : zeilen) {
            if (z.strich()) {
                h += 5F * s;
            }
        }
        // Top edge taken from the bottom anchor once the full height is known.
        float y = uy - h;

        graphics.m_280262_();
        UiRender.roundedRectGradient(graphics, ux, y, w, h, 4F * s, Theme.withAlpha(MITTE, 0.9F),
                Theme.withAlpha(TIEF, 0.94F));
        UiRender.roundedRectOutline(graphics, ux, y, w, h, 4F * s, 1F, Theme.withAlpha(SILBER, 0.9F));
        float ty = y + 7F * s;
        for (Zeile z : zeilen) {
            if (z.strich()) {
                UiRender.roundedRect(graphics, ux + rand, ty - 3F * s, w - 2F * rand,
                        Math.max(1F, s), 0F, Theme.withAlpha(SILBER, 0.45F));
                ty += 5F * s;
            }
            PrismaFrame.left(graphics, z.text(), ux + rand, ty, z.scale(), z.farbe());
            ty += zeile;
        }
        graphics.m_280262_();
    }

    /** Titel für den Tischkopf: am eigenen Turniertisch "Tournament", sonst {@code sonst}. */
    public static String kopfzeile(boolean istTurniertisch, String sonst) {
        // Other tables always get sonst. A tournament table gets "Tournament" only while the
        // tournament runs and the player is entered, so before the start or after busting it falls
        // back to sonst.
        if (!istTurniertisch) {
            return sonst;
        }
        var t = ClientShopState.turnier();
        return t != null && t.laeuft() && t.dabei() ? "Tournament" : sonst;
    }
}
