package com.evtano.shop;

import com.evtano.economy.ShopSavedData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The Prisma shop is not a rotation like the night shop — it is simply accessible during the
 * night: from {@value #NIGHT_FROM} to {@value #NIGHT_TO} of a 24000-tick day on the overworld
 * clock. Players with permanent casino access can use it at any time.
 *
 * <p>The time of day is also converted into a forward "cycle" index: a cycle starts at the
 * beginning of night and ends at the beginning of the following night.
 */
public final class PrismaShopManager {

    /** Start of night (relative time of day). */
    public static final long NIGHT_FROM = 13000L;
    /** End of night (relative time of day). */
    public static final long NIGHT_TO = 23000L;
    public static final long DAY_LENGTH = 24000L;

    private PrismaShopManager() {}

    /** True if the relative time of day lies inside the open Prisma window (night), half-open
     *  [NIGHT_FROM, NIGHT_TO). */
    public static boolean isNight(long dayTime) {
        // floorMod maps negative times into 0..23999 as well.
        long t = Math.floorMod(dayTime, DAY_LENGTH);
        return t >= NIGHT_FROM && t < NIGHT_TO;
    }

    /** Ticks until the open window flips next. */
    public static long ticksUntilChange(long dayTime) {
        long t = Math.floorMod(dayTime, DAY_LENGTH);
        if (t < NIGHT_FROM) return NIGHT_FROM - t;
        if (t < NIGHT_TO) return NIGHT_TO - t;
        // From late night the next flip is the next night's start, e.g. t=23500 gives 500 + 13000
        // = 13500.
        return (DAY_LENGTH - t) + NIGHT_FROM;
    }

    /** Forward cycle counter: every (night + day) is distinct. A cycle starts at relative NIGHT_FROM. */
    public static long cycleOf(long dayTime) {
        // Subtracting NIGHT_FROM makes a cycle run from one night's start to the next; floorDiv
        // makes tick 0 fall in cycle -1.
        return Math.floorDiv(dayTime - NIGHT_FROM, DAY_LENGTH);
    }

    /** A full day–night cycle in ticks. */
    public static long cycleTicks() {
        return DAY_LENGTH;
    }

    /** Length of the open phase (night) in ticks — the forward gap between
     *  {@value #NIGHT_FROM} and {@value #NIGHT_TO} on the day clock, as opposed to the whole
     *  cycle. */
    public static long windowTicks() {
        return NIGHT_TO - NIGHT_FROM;
    }

    // ---- time-based helpers ----

    private static long dayTime(MinecraftServer server) {
        // Always evaluated on the overworld clock, regardless of the caller's dimension.
        return server.m_129783_().m_46468_();
    }

    /** True if it is currently night. The per-player open state is decided via
     *  {@link #isOpenFor(MinecraftServer, UUID)}. */
    public static boolean isOpen(MinecraftServer server) {
        return isNight(dayTime(server));
    }

    /** Current night cycle (see {@link #cycleOf}). */
    public static long currentCycle(MinecraftServer server) {
        return cycleOf(dayTime(server));
    }

    public static long ticksUntilChange(MinecraftServer server) {
        return ticksUntilChange(dayTime(server));
    }

    /** Whether the Prisma shop is currently open for {@code player}: either the player has
     *  permanent casino access, or it is currently night. */
    public static boolean isOpenFor(MinecraftServer server, UUID player) {
        // Permanent access is checked first, so night does not matter for those players.
        return ShopSavedData.get(server).hasPermanentCasinoAccess(player) || isOpen(server);
    }

    /**
     * Whether a player must leave when the shop closes: only if it is no longer open for them
     * and they are not seated. Pure so the policy is unit-testable without a server.
     */
    public static boolean mustLeaveOnClose(boolean stillOpenForThem, boolean seated) {
        // Seated players are never made to leave, even after the shop has closed for them.
        return !stillOpenForThem && !seated;
    }

    // ---- admin/development: set the server time of day relative to the day length ----

    /** Moves the time of day forward to {@value #NIGHT_FROM} (start of night). */
    public static void forceOpen(MinecraftServer server) {
        setTimeOfDayForward(server, NIGHT_FROM);
    }

    /** Moves the time of day forward to {@value #NIGHT_TO} (end of night). */
    public static void forceClose(MinecraftServer server) {
        setTimeOfDayForward(server, NIGHT_TO);
    }

    /** Sets the time of day forward to the next occurrence of the turning point {@code target}
     *  (never backward). */
    private static void setTimeOfDayForward(MinecraftServer server, long target) {
        long dayTime = dayTime(server);
        long time = Math.floorMod(dayTime, DAY_LENGTH);
        // floorMod makes the step 0..23999, so time never goes backward; already at the target,
        // nothing changes.
        long forward = Math.floorMod(target - time, DAY_LENGTH);
        // The new time is absolute day time, so the day counter and the period of day-based
        // rotations may advance.
        server.m_129783_().m_8615_(dayTime + forward);
    }
}
