package com.evtano.economy;

import com.evtano.config.ShopConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player transaction limiter: a minimum interval between transactions and a cap
 * on transactions per minute.
 */
public final class RateLimiter {
    /**
     * Concurrent map with one lock per player, so different players never contend.
     */
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();

    private RateLimiter() {}

    /** {@code true} if this player may transact right now (and the attempt is counted). */
    public static boolean tryConsume(UUID player) {
        long now = System.currentTimeMillis();
        // A new window starts with lastAction 0, so the first attempt always passes the cooldown
        // check.
        Window window = WINDOWS.computeIfAbsent(player, k -> new Window(now));
        synchronized (window) {
            // Refusals here and below do not update lastAction or count, so hammering does not
            // extend the wait.
            if (now - window.lastAction < ShopConfig.C.transactionCooldownMillis.get()) {
                return false;
            }
            // A fixed window restarted by the first attempt 60 s or more after the previous start,
            // not a sliding one.
            if (now - window.windowStart >= 60_000L) {
                window.windowStart = now;
                window.count = 0;
            }
            if (window.count >= ShopConfig.C.maxTransactionsPerMinute.get()) {
                return false;
            }
            window.count++;
            window.lastAction = now;
            return true;
        }
    }

    /**
     * Drops the player's window so their next attempt starts fresh.
     */
    public static void forget(UUID player) {
        WINDOWS.remove(player);
    }

    /** Drops every window. */
    public static void clear() {
        WINDOWS.clear();
    }

    private static final class Window {
        long windowStart;
        long lastAction;
        int count;

        Window(long now) {
            this.windowStart = now;
            this.lastAction = 0L;
        }
    }
}
