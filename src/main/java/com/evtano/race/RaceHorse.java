package com.evtano.race;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One runner's form card: abilities, recent form and the measured win and
 * place rates the odds are priced from.
 */
public record RaceHorse(
    String key, int color, int speed, int stamina, int accel,
    String form, double winRate, double placeTwo, double placeThree) {

    private static final double HOUSE_EDGE = 0.85;
    private static final double MIN_ODDS = 1.5;

    /** Weight of a second-place finish in {@link #expectedShare()}. */
    public static final double PLACE_2_MULTIPLIER = 0.4;
    /** Weight of a third-place finish in {@link #expectedShare()}. */
    public static final double PLACE_3_MULTIPLIER = 0.15;

    /**
     * The list is re-sorted by expected share, so a lane index is a position in the sorted list,
     * not in the order written here. Lane 0 is always the strongest runner.
     */
    public static final List<RaceHorse> FIELD = sortedByStrength(List.of(
        new RaceHorse("silbermond", 0xFFF0C43C, 8, 8, 8, "3-2-2", 0.32923, 0.16431, 0.14209),
        new RaceHorse("feuerfuchs", 0xFF56C478, 7, 4, 9, "1-5-4", 0.25211, 0.16653, 0.14930),
        new RaceHorse("donnerhuf", 0xFFE24A3A, 9, 5, 6, "1-2-1", 0.13800, 0.20680, 0.19018),
        new RaceHorse("nachtschatten", 0xFF4C84E8, 6, 9, 5, "2-1-3", 0.12305, 0.18367, 0.17633),
        new RaceHorse("eichenherz", 0xFFC660D6, 5, 7, 7, "4-3-1", 0.11523, 0.15227, 0.16522),
        new RaceHorse("goldstaub", 0xFFF08A34, 5, 5, 4, "5-6-4", 0.04239, 0.12643, 0.17687)
    ));

    /** Canonical order: highest expected share first. */
    private static List<RaceHorse> sortedByStrength(List<RaceHorse> horses) {
        // Copied into a mutable list because the List.of input cannot be sorted in place. The
        // result is frozen again so FIELD cannot be reordered.
        List<RaceHorse> sorted = new ArrayList<>(horses);
        sorted.sort(Comparator.comparingDouble(RaceHorse::expectedShare).reversed());
        return List.copyOf(sorted);
    }

    /** Power rating from the weighted sum of the three abilities. */
    public double rating() {
        // Raising to the fourth power stretches small ability gaps. For example, 8/8/8 gives 8 +
        // 6.8 + 6 = 20.8, and 20.8^4 is about 187,177.
        return Math.pow(speed * 1.0 + stamina * 0.85 + accel * 0.75, 4.0);
    }

    /**
     * Win rate plus the place rates weighted by their multipliers; the quoted
     * odds divide {@link #HOUSE_EDGE} by this.
     */
    public double expectedShare() {
        // For the first card this is 0.32923 + 0.16431*0.4 + 0.14209*0.15, which is about 0.4163.
        return winRate + placeTwo * PLACE_2_MULTIPLIER + placeThree * PLACE_3_MULTIPLIER;
    }

    /**
     * Multiplier on the stake: house edge over expected share, rounded to one
     * decimal and never below {@link #MIN_ODDS}.
     */
    public double payoutMultiplier() {
        // For the first card, 0.85 / 0.4163 is about 2.04, which rounds to 2.0. The floor only
        // applies when the share is above about 0.567.
        return Math.max(MIN_ODDS, Math.round(HOUSE_EDGE / expectedShare() * 10.0) / 10.0);
    }

    /** Win rates in lane order. */
    public static double[] probabilities() {
        double[] p = new double[COUNT];
        for (int i = 0; i < COUNT; i++) p[i] = FIELD.get(i).winRate();
        return p;
    }

    public static double[] odds() {
        double[] odds = new double[COUNT];
        for (int i = 0; i < COUNT; i++) odds[i] = FIELD.get(i).payoutMultiplier();
        return odds;
    }

    /** Quoted payout multiplier for one lane. */
    public static double oddsOf(int lane) {
        return FIELD.get(lane).payoutMultiplier();
    }

    /**
     * Declared after FIELD, which is initialized first, so size() is already available here. The
     * lane loops below must not run during FIELD's own initialization.
     */
    public static final int COUNT = FIELD.size();

    /** Lang key for the horse name. */
    public String nameKey() {
        return "gui.evtano.race.horse." + key;
    }

    /** Lang key for the one-line running style. */
    public String styleKey() {
        return "gui.evtano.race.style." + key;
    }
}
