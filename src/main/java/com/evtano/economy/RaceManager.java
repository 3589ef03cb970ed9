package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;
import com.evtano.race.RaceHorse;
import com.evtano.race.RaceSimulator;
import com.evtano.shop.PrismaShopManager;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server end of the VegasCraft racetrack: the race is simulated here with a fresh
 * random seed per bet.
 *
 * <h3>Payouts</h3>
 * {@code stake * oddsOf(lane) * placeMultiplier}, paying for first, second and third
 * place. A payout is credited only once the race animation has had time to finish.
 */
public final class RaceManager {

    /** Stake presets on the board, ascending. */
    public static final long[] STAKES = {
            5_000, 10_000, 25_000, 50_000, 100_000, 250_000, 500_000, 1_000_000
    };

    /**
     * Multiplied with the lane's odds: a 10,000 stake at odds 3.0 pays 30,000 for first, 12,000
     * for second, 4,500 for third.
     */
    public static final double PLACE_1_MULTIPLIER = 1.0;
    public static final double PLACE_2_MULTIPLIER = 0.4;
    public static final double PLACE_3_MULTIPLIER = 0.15;

    /** How long the result is held after the last horse finishes. */
    private static final float RESULT_HOLD_SECONDS = 1.2f;

    private RaceManager() {}

    /**
     * Only exact presets pass; any other amount, including 0 or a negative, is refused.
     */
    public static boolean isValidStake(long stake) {
        for (long allowed : STAKES) {
            if (allowed == stake) {
                return true;
            }
        }
        return false;
    }

    /** The multiplier for finishing {@code place} (1-3); anything else pays nothing. */
    public static double placeMultiplier(int place) {
        // Place 0 (never finished) and places 4 and up fall to 0.0.
        return switch (place) {
            case 1 -> PLACE_1_MULTIPLIER;
            case 2 -> PLACE_2_MULTIPLIER;
            case 3 -> PLACE_3_MULTIPLIER;
            default -> 0.0;
        };
    }

    /**
     * What a bet collects. Zero for anything out of the money, otherwise rounded to a
     * whole coin.
     */
    public static long payoutFor(long stake, int lane, int place) {
        double multiplier = placeMultiplier(place);
        // Short-circuits so oddsOf is never consulted for a non-paying place.
        if (multiplier <= 0) {
            return 0;
        }
        // Rounded half up to a whole coin, e.g. 5,000 * 1.7 * 0.15 = 1,275.
        return Math.round(stake * RaceHorse.oddsOf(lane) * multiplier);
    }

    /**
     * One race from the player's point of view. A failed bet carries only its
     * {@code result}; the other fields are zero and {@code finishOrder} is empty.
     */
    public record RaceOutcome(
            TransactionResult result,
            long seed,
            int lane,
            long stake,
            int place,
            long payout,
            int[] finishOrder) {

        public static RaceOutcome failed(TransactionResult result) {
            // A fresh empty array per failure, so finishOrder is never null.
            return new RaceOutcome(result, 0, 0, 0, 0, 0, new int[0]);
        }

        public boolean ok() {
            return result.ok();
        }
    }

    /**
     * Places a bet of {@code stake} on {@code lane} and races the field. The stake must be
     * one of {@link #STAKES}; it is taken before the race, and any payout is recorded as
     * pending until the race animation is over.
     */
    public static RaceOutcome bet(ServerPlayer player, int lane, long stake) {
        // The race is part of the Prisma shop: no admission, no bet.
        if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) {
            return RaceOutcome.failed(TransactionResult.PRISMA_SHOP_CLOSED);
        }
        if (!RateLimiter.tryConsume(player.m_20148_())) {
            return RaceOutcome.failed(TransactionResult.RATE_LIMITED);
        }
        // Checked before any money moves, since the lane indexes RaceHorse.FIELD in the log line
        // below.
        if (lane < 0 || lane >= RaceHorse.COUNT) {
            EvtaNo.LOGGER.warn("VegasCraft: {} bet on lane {}, which does not exist", player.m_36316_().getName(), lane);
            return RaceOutcome.failed(TransactionResult.INVALID_AMOUNT);
        }
        if (!isValidStake(stake)) {
            // The board only offers presets: any other stake comes from a crafted packet.
            EvtaNo.LOGGER.warn("VegasCraft: {} tried to stake {}, which is not on the board", player.m_36316_().getName(), stake);
            return RaceOutcome.failed(TransactionResult.INVALID_AMOUNT);
        }

        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        long balance = data.getBalance(id);
        if (balance < stake) {
            return RaceOutcome.failed(TransactionResult.NOT_ENOUGH_MONEY);
        }
        // The stake is taken before the race and is not returned on a loss; only the place-0
        // branch refunds it.
        data.setBalance(id, balance - stake);

        // A new seed from the world's random source for every bet; it is returned so the client
        // can replay the same race.
        long seed = player.f_8924_.m_129783_().m_213780_().m_188505_();
        RaceSimulator.RaceResult race = RaceSimulator.simulate(seed);
        int place = 0;
        for (int i = 0; i < race.finishOrder().length; i++) {
            if (race.finishOrder()[i] == lane) {
                // Place is 1-based: index 0 in finishOrder is first place.
                place = i + 1;
                break;
            }
        }
        if (place == 0) {
            // Should not happen: refund the stake and leave a trace in the log.
            EvtaNo.LOGGER.error("VegasCraft: lane {} never finished the race with seed {}; refunding the stake of {}.", lane, seed, stake);
            data.setBalance(id, data.getBalance(id) + stake);
            return RaceOutcome.failed(TransactionResult.INVALID_AMOUNT);
        }

        long payout = payoutFor(stake, lane, place);
        if (payout > 0) {
            // Not credited here: the tick handler pays out once the race animation is over.
            long ready = player.f_8924_.m_129783_().m_46467_() + animationTicks(race);
            // setPendingRacePayout adds this to any earlier payout still pending for the player.
            data.setPendingRacePayout(id, payout, ready);
        }
        EvtaNo.LOGGER.info("VegasCraft: {} staked {} on {} - finished {} of {}, {} won{}. Payout {}.",
                player.m_36316_().getName(), stake, RaceHorse.FIELD.get(lane).key(), place,
                RaceHorse.COUNT, RaceHorse.FIELD.get(race.winner()).key(),
                race.photoFinish() ? " by a nose" : "", payout);
        return new RaceOutcome(TransactionResult.SUCCESS, seed, lane, stake, place, payout, race.finishOrder());
    }

    /**
     * Server ticks the race animation runs: the last finish tick converted to seconds,
     * plus the result hold, at least one tick.
     */
    private static long animationTicks(RaceSimulator.RaceResult race) {
        int last = 0;
        for (int tick : race.finishTick()) {
            last = Math.max(last, tick);
        }
        // Each finish tick counts as 0.032 s, then the hold is added; e.g. last tick 500 gives 16
        // + 1.2 = 17.2 s, times 20 = 344 server ticks.
        float seconds = last * 0.032f + RESULT_HOLD_SECONDS;
        // At least one tick, so the payout is never due in the same tick the bet was placed.
        return Math.max(1L, (long) Math.ceil(seconds * 20.0f));
    }

    /**
     * Credits every pending race payout of an online player whose race animation has
     * finished, and returns how many were paid.
     */
    public static int deliverDuePayouts(MinecraftServer server) {
        ShopSavedData data = ShopSavedData.get(server);
        if (!data.hasAnyPendingRacePayout()) {
            return 0;
        }
        long now = server.m_129783_().m_46467_();
        int paid = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID id = player.m_20148_();
            // Offline players are skipped; their payout waits until a later pass while they are
            // online.
            if (!data.hasPendingRacePayout(id) || now < data.pendingRaceReadyAt(id)) {
                continue;
            }
            // Removed before crediting, so a payout is credited at most once even when the ceiling
            // trims it.
            long payout = data.takePendingRacePayout(id);
            if (payout <= 0) {
                continue;
            }
            long before = data.getBalance(id);
            long after = data.setBalance(id, before + payout);   // capped at the balance ceiling
            // setBalance returns the stored balance, so any shortfall equals the part lost to the
            // ceiling.
            if (after - before < payout) {
                // A win cut short by the balance ceiling is logged.
                EvtaNo.LOGGER.warn(
                        "VegasCraft: {} won {} on the race but hit the balance ceiling; only {} was credited.",
                        player.m_36316_().getName(), payout, after - before);
            }
            paid++;
        }
        return paid;
    }

    /** The configured balance ceiling, floored. */
    public static long maxBalance() {
        // The config value is a decimal; flooring keeps the ceiling a whole coin amount.
        return (long) Math.floor(ShopConfig.C.maxBalance.get());
    }
}
