package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.PrismaShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The door game.
 *
 * <h2>The run</h2>
 * <ul>
 *   <li>Entry costs {@link #ENTRY_FEE} Coins, unless a free run is due
 *       (see {@link #FREE_RUN_COOLDOWN}).</li>
 *   <li>Four doors per level.
 *     <ul>
 *       <li><b>Normal level</b> (not a multiple of {@link #SAFE_EVERY}): one
 *           door holds the guard, the three others roll one prize of the
 *           level's tier.</li>
 *       <li><b>Safe level</b> (5/10/15/20): no guard. One door holds a
 *           legendary item, each of the others holds Coins, 32 emeralds or 32
 *           golden apples.</li>
 *     </ul>
 *   </li>
 *   <li>Prizes: items (handed over through the pickup list) or Coins
 *       (straight to the account).</li>
 *   <li><b>Milestones</b>: clearing level 5 adds a Rare item · 10 an Epic
 *       item · 15 a Legendary item · <b>20 a weapon from tonight's night
 *       shop</b>.</li>
 *   <li>After a door the player either <b>advances</b> or <b>cashes out</b>.
 *       Clearing level 20 cashes out automatically.</li>
 *   <li>Opening the guard's door ends the run. The player may pay a ransom to
 *       continue on the same level; the ransom grows with every time the
 *       player was caught in this run.</li>
 * </ul>
 *
 * Runs are kept in memory only; cashed-out items wait in {@link ShopSavedData}
 * until they are collected.
 */
public final class DoorGameManager {
    private DoorGameManager() {}

    public static final int MAX_LEVEL = 20;
    public static final int DOORS = 4;
    /** Every 5th level is a safe level. */
    public static final int SAFE_EVERY = 5;
    /** Safe level: range of a Coin door's prize. */
    public static final long SAFE_COINS_MIN = 10_000;
    public static final long SAFE_COINS_MAX = 30_000;
    /** Safe level: an item door holds this many items. */
    public static final int HALF_STACK = 32;
    /** Price of one run when no free run is due. */
    public static final long ENTRY_FEE = 60_000;
    /** Ticks until the next free run once one has been used. */
    public static final long FREE_RUN_COOLDOWN = 15 * 60 * 20; // 15 minutes at 20 tick/s

    /**
     * What the guard asks for, by the level the player was caught on.
     */
    public static long ransomBase(int level) {
        // Levels 1–5 cost 15,000, 6–10 cost 30,000, 11–15 cost 100,000, and 16–20 cost 200,000.
        if (level <= 5) return 15_000;
        if (level <= 10) return 30_000;
        if (level <= 15) return 100_000;
        return 200_000;
    }

    /** What the guard asks for <em>now</em> – the base times how often the player was caught. */
    public static long ransomFor(int level, int timesCaught) {
        // Math.max keeps the first ransom at the base even if timesCaught is still 0.
        return ransomBase(level) * Math.max(1, timesCaught);
    }

    private static final Random RANDOM = new Random();
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    public static boolean isSafeLevel(int level) {
        // Levels 5, 10, 15 and 20 are safe; every other level has a guard door.
        return level % SAFE_EVERY == 0;
    }

    /** The tier a normal level's doors draw from. */
    public static PrismaManager.Tier doorTier(int level) {
        // Levels 1–4 draw Uncommon, 5–9 Rare, and 10 onward Epic; safe levels in that range never
        // use this.
        if (level < 5) return PrismaManager.Tier.UNCOMMON;
        if (level < 10) return PrismaManager.Tier.RARE;
        return PrismaManager.Tier.EPIC;
    }

    /* =============================== Model =============================== */

    /** One prize. A door holds exactly one of these. */
    public record Prize(long coins, ResourceLocation itemId, int count, boolean guard) {
        public static Prize coins(long amount) {
            return new Prize(amount, null, 0, false);
        }

        public static Prize item(ResourceLocation id, int count) {
            return new Prize(0, id, count, false);
        }

        public static Prize theGuard() {
            return new Prize(0, null, 0, true);
        }

        public boolean isCoins() {
            // A coin prize of 0 is neither coins nor item, so cashOut skips it.
            return !guard && itemId == null && coins > 0;
        }

        public boolean isItem() {
            return !guard && itemId != null;
        }
    }

    public static final class Run {
        int level = 1;
        Prize[] doors = new Prize[DOORS];
        int opened = -1;
        final List<Prize> loot = new ArrayList<>();
        /** The coins the cash-out paid, kept for the closing state after the loot is cleared. */
        long cashedCoins;
        boolean over;
        boolean busted;
        boolean completed;
        int timesCaught;

        public int timesCaught() {
            return timesCaught;
        }

        /** What letting you out costs right now — 0 if you are not caught. */
        public long ransom() {
            return busted ? ransomFor(level, timesCaught) : 0;
        }

        public int level() {
            return level;
        }

        public int openedDoor() {
            return opened;
        }

        /** The run is over – you either cashed out or got caught. */
        public boolean over() {
            return over;
        }

        public boolean busted() {
            return busted;
        }

        public boolean completed() {
            return completed;
        }

        public List<Prize> loot() {
            return List.copyOf(loot);
        }

        /** All four doors once one of them has been opened, otherwise none. */
        public List<Prize> revealedDoors() {
            // The whole array is returned so the other doors can be shown after the choice; before
            // any choice nothing is revealed.
            return opened < 0 ? List.of() : List.of(doors);
        }

        public long coins() {
            long total = cashedCoins;
            for (Prize p : loot) total += p.coins();
            return total;
        }
    }

    public static Run runOf(UUID player) {
        return RUNS.get(player);
    }

    /**
     * Start a run — paid by a free run if one is due, otherwise by
     * {@link #ENTRY_FEE}.
     */
    public static TransactionResult start(ServerPlayer player) {
        if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) return TransactionResult.PRISMA_SHOP_CLOSED;
        if (!RateLimiter.tryConsume(player.m_20148_())) return TransactionResult.RATE_LIMITED;
        Run existing = RUNS.get(player.m_20148_());
        // A finished run stays in the map until it is replaced here or removed, so its result can
        // still be shown.
        if (existing != null && !existing.over) return TransactionResult.ALREADY_BOUGHT;
        // The run is paid for – by a due free run or by the entry fee.
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        long now = player.f_8924_.m_129783_().m_46467_();
        // A due free run is used instead of the fee; the entry fee is charged only when no free
        // run is available.
        if (data.hasFreeDoorRun(id, now)) {
            data.consumeFreeDoorRun(id, now, FREE_RUN_COOLDOWN);
        } else {
            long balance = data.getBalance(id);
            // The balance is checked before anything is written, so a refused start changes
            // neither the balance nor the map.
            if (balance < ENTRY_FEE) return TransactionResult.NOT_ENOUGH_MONEY;
            data.setBalance(id, balance - ENTRY_FEE);
        }
        Run run = new Run();
        stockLevel(player.f_8924_, run);
        RUNS.put(id, run);
        return TransactionResult.SUCCESS;
    }

    /**
     * Open one door of the current level. The guard ends the run; any other
     * prize goes into the loot, together with the level's milestone reward.
     */
    public static TransactionResult open(ServerPlayer player, int door) {
        if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) return TransactionResult.PRISMA_SHOP_CLOSED;
        if (!RateLimiter.tryConsume(player.m_20148_())) return TransactionResult.RATE_LIMITED;
        // The door index is checked before the run is touched, so an out-of-range door can never
        // reach the doors array.
        if (door < 0 || door >= DOORS) return TransactionResult.INVALID_AMOUNT;
        Run run = RUNS.get(player.m_20148_());
        if (run == null || run.over) return TransactionResult.INVALID_AMOUNT;
        // Only one door may be opened per level; advance or ransom restocks the level and resets
        // opened to -1.
        if (run.opened >= 0) return TransactionResult.INVALID_AMOUNT;

        // 1) Mark the door as opened.
        run.opened = door;

        // 2) The chosen door shows what was behind it.
        Prize chosen = run.doors[door];
        if (chosen.guard()) {
            run.over = true;
            run.busted = true;
            // The count is not reset by ransom, so each capture in the same run multiplies the
            // base again: caught three times on level 12 asks 3 × 100,000.
            run.timesCaught += 1; // raises the ransom for this run
            return TransactionResult.SUCCESS;
        }
        run.loot.add(chosen);

        // 3) Milestones.
        PrismaManager.Tier milestone = milestoneTier(run.level);
        if (milestone != null) {
            Prize extra = milestone == PrismaManager.Tier.NIGHT_POOL
                ? drawNightShopWeapon(player.f_8924_)
                : drawFromTier(player.f_8924_, milestone);
            // A failed milestone draw returns null and the run continues without the extra prize.
            if (extra != null) run.loot.add(extra);
        }

        // Whoever made it onto the last door cashes out automatically.
        if (run.level >= MAX_LEVEL) {
            // completed must be set before cashOut, which otherwise treats a run with over set or
            // an empty loot as invalid.
            run.completed = true;
            cashOut(player);
        }
        return TransactionResult.SUCCESS;
    }

    /**
     * Advance to the next level — the next level waits behind new doors.
     */
    public static TransactionResult advance(ServerPlayer player) {
        Run run = RUNS.get(player.m_20148_());
        if (run == null || run.over || run.opened < 0) return TransactionResult.INVALID_AMOUNT;
        if (run.level >= MAX_LEVEL) return TransactionResult.INVALID_AMOUNT;
        run.level += 1;
        stockLevel(player.f_8924_, run);
        return TransactionResult.SUCCESS;
    }

    /** Abandon the run; everything collected in it is lost. */
    public static TransactionResult giveUp(ServerPlayer player) {
        // Removing the run first means this works in any state, caught or over, and the loot is
        // dropped without a payout.
        Run run = RUNS.remove(player.m_20148_());
        if (run == null) return TransactionResult.INVALID_AMOUNT;
        EvtaNo.LOGGER.info(
            "VegasCraft: {} gave up the door game on level {}, losing {} items and {} coins",
            player.m_36316_().getName(), run.level,
            run.loot.stream().filter(Prize::isItem).count(), run.coins());
        return TransactionResult.SUCCESS;
    }

    /**
     * Cash the collected prizes out into the pickup list — and close the run.
     *
     * <p>The items thereby leave the game and wait for the player to collect
     * them. The Coins land in the account immediately.
     * </p>
     */
    public static TransactionResult cashOut(ServerPlayer player) {
        Run run = RUNS.get(player.m_20148_());
        // A caught run keeps its loot but can only continue through ransom; cashing it out is
        // refused.
        if (run == null || run.busted) return TransactionResult.INVALID_AMOUNT;
        if (run.over && !run.completed) return TransactionResult.INVALID_AMOUNT;
        // An empty loot is allowed only for a completed run, so a run that ends on level 20 still
        // closes normally.
        if (run.loot.isEmpty() && !run.completed) return TransactionResult.INVALID_AMOUNT;

        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long coins = 0;
        for (Prize p : run.loot) {
            if (p.isCoins()) coins += p.coins();
            else if (p.isItem()) data.addDoorPickup(player.m_20148_(), p.itemId(), p.count());
        }
        if (coins > 0) data.setBalance(player.m_20148_(), data.getBalance(player.m_20148_()) + coins);
        // Count the items BEFORE clearing: the log line is the record of what
        // just left the game and went into the pickup list.
        int ausgezahlt = (int) run.loot.stream().filter(Prize::isItem).count();
        // Clearing the loot together with setting over stops a second cashOut call from paying the
        // same prizes again.
        run.loot.clear();
        run.cashedCoins = coins;
        run.over = true;
        EvtaNo.LOGGER.info(
            "VegasCraft: {} left the door game on level {} with {} coins and {} items",
            player.m_36316_().getName(), run.level, coins, ausgezahlt);
        return TransactionResult.SUCCESS;
    }

    /**
     * Buy out of a caught run: pay {@link Run#ransom()} from the account and
     * continue on the same level behind freshly stocked doors. The loot
     * collected so far stays with the run.
     */
    public static TransactionResult ransom(ServerPlayer player) {
        if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) return TransactionResult.PRISMA_SHOP_CLOSED;
        if (!RateLimiter.tryConsume(player.m_20148_())) return TransactionResult.RATE_LIMITED;
        Run run = RUNS.get(player.m_20148_());
        // Only a caught run qualifies; its loot and level stay as they were, and the level gets
        // new doors.
        if (run == null || !run.busted) return TransactionResult.INVALID_AMOUNT;

        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long price = run.ransom();
        long balance = data.getBalance(player.m_20148_());
        if (balance < price) return TransactionResult.NOT_ENOUGH_MONEY;
        data.setBalance(player.m_20148_(), balance - price);
        // over and busted are cleared before restocking, which also resets opened so a door can be
        // chosen again.
        run.over = false;
        run.busted = false;
        stockLevel(player.f_8924_, run);
        EvtaNo.LOGGER.info(
            "VegasCraft: {} bought out of the door game on level {} for {} coins (caught {} times this run)",
            player.m_36316_().getName(), run.level, price, run.timesCaught);
        return TransactionResult.SUCCESS;
    }

    /**
     * Fetch everything cashed out in the door game at once. Leaves
     * <em>only</em> the items that could not be placed, so a player with
     * "no inventory space" simply presses again.
     */
    public static TransactionResult collect(ServerPlayer player) {
        if (!RateLimiter.tryConsume(player.m_20148_())) return TransactionResult.RATE_LIMITED;
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        // The list is copied so handOver can remove and replace entries before the result is
        // written back in one call.
        List<ShopSavedData.PendingItem> waiting = new ArrayList<>(data.doorPickup(id));
        if (waiting.isEmpty()) return TransactionResult.INVALID_AMOUNT;
        int warteteVorher = waiting.size();
        int stueckVorher = 0;
        for (ShopSavedData.PendingItem w : waiting) stueckVorher += w.count();
        int freiePlaetze = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (player.m_150109_().m_8020_(i).m_41619_()) freiePlaetze++;

        // Build each stack ONCE, count what actually got placed, and keep
        // exactly what was not placed.
        int handedOver = handOver(waiting, stack -> {
            // The inventory add shrinks the passed stack by what it placed, so its count
            // afterwards is the remainder handOver expects.
            player.m_150109_().m_36054_(stack);
            return stack.m_41613_(); // count left = not placed
        });

        data.setDoorPickup(id, waiting);
        int stueckNachher = 0;
        for (ShopSavedData.PendingItem w : waiting) stueckNachher += w.count();
        EvtaNo.LOGGER.info(
            "VegasCraft: door game collect by {}: {} entries / {} items waiting, {} free inventory slots -> {} items placed, {} entries / {} items left",
            player.m_36316_().getName(), warteteVorher, stueckVorher,
            freiePlaetze, handedOver, waiting.size(), stueckNachher);
        // handOver's return value and the shrink of the waiting list are computed independently;
        // after a clean hand-over the two are equal, e.g. 40 waiting, 8 left and 32 placed.
        if (handedOver != stueckVorher - stueckNachher) {
            // The items placed and the items removed from the list must match.
            EvtaNo.LOGGER.error("VegasCraft: door game collect does not balance for {} - {} placed but {} disappeared from the list. This is the bug.", player.m_36316_().getName(), handedOver, (stueckVorher - stueckNachher));
        }
        // NO_INVENTORY_SPACE is returned whenever nothing was placed, including when every waiting
        // entry is unbuildable.
        return handedOver > 0 ? TransactionResult.SUCCESS : TransactionResult.NO_INVENTORY_SPACE;
    }

    /**
     * The collect, testably pure: hand over the waiting list in order.
     *
     * <p>Each entry is built into a real stack and its actual count is used.
     * An entry that cannot be built is skipped and kept; the first entry that
     * does not fully fit keeps its remainder in the list and ends the
     * hand-over.</p>
     *
     * @return the number of items actually placed into inventory
     */
    static int handOver(List<ShopSavedData.PendingItem> waiting,
                        ToIntFunction<ItemStack> deliver) {
        int handedOver = 0;
        int i = 0;
        while (i < waiting.size()) {
            ShopSavedData.PendingItem next = waiting.get(i);
            ItemStack stack = buildStack(next.itemId(), next.count());
            if (stack.m_41619_()) {
                // Unbuildable on this server: keep the entry and warn once per item.
                if (UNBUILDABLE.add(next.itemId()))
                    EvtaNo.LOGGER.warn(
                        "VegasCraft: door game prize {} cannot be built - the item is not in this game. It stays in the waiting list and will be handed over if it comes back.",
                        next.itemId());
                // Only the index moves past an unbuildable entry, so it stays in the list and the
                // entries after it are still tried.
                i++;
                continue;
            }
            int wanted = stack.m_41613_();
            // The deliver callback returns the count it could not place; clamping to [0, wanted]
            // keeps a callback that reports a negative or oversized remainder from inflating or
            // reversing the hand-over total.
            int left = Math.max(0, Math.min(wanted, deliver.applyAsInt(stack)));
            int delivered = wanted - left;
            // Stopping here rather than skipping on keeps the list in order: a later, smaller
            // entry never jumps ahead of one that found no room.
            if (delivered <= 0) {
                // Nothing fit — this entry waits whole.
                break;
            }
            handedOver += delivered;
            if (left > 0) {
                // Partly placed: keep the rest waiting.
                waiting.set(i, new ShopSavedData.PendingItem(next.itemId(), left));
                break;
            }
            // The index is not advanced after a removal, because the next entry has shifted into
            // position i.
            waiting.remove(i);
        }
        return handedOver;
    }

    /**
     * Prize items this game could not build, so each is warned about only once.
     */
    private static final Set<ResourceLocation> UNBUILDABLE = new HashSet<>();

    /**
     * The item for a pickup entry: the catalog's stack first, the registry
     * only for an item without a shop entry.
     */
    private static ItemStack buildStack(ResourceLocation itemId, int count) {
        // The catalog stack is used first so the handed-over item matches the shop's version; the
        // registry is only a fallback.
        ShopEntry entry = ShopCatalog.get().entry(itemId);
        if (entry != null) {
            ItemStack stack = entry.createStack(count);
            if (!stack.m_41619_()) return stack;
        }
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // Both a missing registry entry and air count as unbuildable, which handOver keeps
        // waiting.
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        return new ItemStack(item, count);
    }

    /** Stock the doors of the current level. */
    private static void stockLevel(MinecraftServer server, Run run) {
        // Resetting opened makes the new doors hidden until the player picks one.
        run.opened = -1;
        run.doors = isSafeLevel(run.level)
            ? stockSafeLevel(server)
            : stockGuardedLevel(server, run.level);
    }

    /** A normal level: one guard door, three tier doors. */
    private static Prize[] stockGuardedLevel(MinecraftServer server, int level) {
        Prize[] doors = new Prize[DOORS];
        // Each of the four doors is equally likely to hold the guard.
        int guard = RANDOM.nextInt(DOORS);
        PrismaManager.Tier tier = doorTier(level);
        for (int i = 0; i < DOORS; i++) {
            if (i == guard) {
                doors[i] = Prize.theGuard();
                continue;
            }
            Prize prize = drawFromTier(server, tier);
            // Fallback only if no item could be drawn from the tier:
            // the run must not get stuck.
            doors[i] = prize != null ? prize : Prize.coins(1_000L * level);
        }
        return doors;
    }

    /**
     * A safe level: no guard, one door is always a legendary item. Each of
     * the other doors holds, with equal chance, Coins, an emerald stack or a
     * golden apple stack.
     */
    private static Prize[] stockSafeLevel(MinecraftServer server) {
        Prize[] doors = new Prize[DOORS];
        int legendary = RANDOM.nextInt(DOORS);
        for (int i = 0; i < DOORS; i++) {
            if (i == legendary) {
                Prize prize = drawFromTier(server, PrismaManager.Tier.LEGENDARY);
                // Without a legendary item, the door pays the top of the safe Coin range.
                doors[i] = prize != null ? prize : Prize.coins(SAFE_COINS_MAX);
                continue;
            }
            doors[i] = switch (RANDOM.nextInt(3)) {
                // The bound is 20,001, so any value from 10,000 to 30,000 inclusive is possible.
                case 0 -> Prize.coins(SAFE_COINS_MIN + RANDOM.nextInt((int) (SAFE_COINS_MAX - SAFE_COINS_MIN + 1)));
                case 1 -> Prize.item(new ResourceLocation("minecraft:emerald"), HALF_STACK);
                default -> Prize.item(new ResourceLocation("minecraft:golden_apple"), HALF_STACK);
            };
        }
        return doors;
    }

    /**
     * One item from the given tier. Night-only entries are left out when the
     * tier has anything else; the pool is sorted by wheel value and the draw
     * leans toward its low end ({@link #lowerHalfIndex}).
     */
    private static Prize drawFromTier(MinecraftServer server, PrismaManager.Tier tier) {
        try {
            List<List<ShopEntry>> tiers = PrismaManager.buildTiers(server);
            List<ShopEntry> full = tiers.get(tier.ordinal());
            if (full.isEmpty()) return null;
            // Night-only items stay in the night shop unless the tier holds nothing else.
            List<ShopEntry> pool = new ArrayList<>();
            for (ShopEntry e : full) if (!e.isNightOnly()) pool.add(e);
            // If the tier holds only night-only entries, the full tier is used so the draw never
            // comes up empty.
            if (pool.isEmpty()) pool = full;
            // Sorting by wheel value ascending makes the low indices that lowerHalfIndex favours
            // the cheapest entries.
            pool.sort(Comparator.comparingLong(PrismaManager::wheelValue));
            ShopEntry entry = pool.get(lowerHalfIndex(RANDOM, pool.size()));
            return Prize.item(entry.itemId(), 1);
        } catch (Throwable t) {
            // A draw that fails must not lose the player anything: the caller
            // handles the missing prize and continues.
            EvtaNo.LOGGER.error(
                "VegasCraft: could not draw a {} prize for the door game", tier, t);
            return null;
        }
    }

    /**
     * Which of {@code size} items a door draws: the minimum of two uniform
     * draws, so low indices are favoured while every index stays possible.
     * {@code random} is injected so this stays testable; pure method.
     */
    static int lowerHalfIndex(Random random, int size) {
        // A size of 1 or less returns 0 without drawing; a pool of size 0 never reaches here
        // because drawFromTier returns early.
        if (size <= 1) return 0;
        // With size 4, index 0 has probability 7/16 and index 3 only 1/16.
        return Math.min(random.nextInt(size), random.nextInt(size));
    }

    /** The milestone tier earned by clearing the level (level 20: night shop). */
    public static PrismaManager.Tier milestoneTier(int level) {
        return switch (level) {
            case 5 -> PrismaManager.Tier.RARE;
            case 10 -> PrismaManager.Tier.EPIC;
            case 15 -> PrismaManager.Tier.LEGENDARY;
            // Only clearing level 20 reaches the night-shop pool; open handles it separately from
            // the tier draws.
            case MAX_LEVEL -> PrismaManager.Tier.NIGHT_POOL;
            default -> null;
        };
    }

    /**
     * A weapon from the night shop for clearing level 20 — a random one from
     * the same list the shop offers tonight.
     */
    private static Prize drawNightShopWeapon(MinecraftServer server) {
        try {
            List<ShopEntry> offers = NightShopManager.resolveOffers(server);
            if (offers.isEmpty()) {
                EvtaNo.LOGGER.warn("VegasCraft: the night shop has nothing in it; the door game's final reward falls back to a legendary");
                // The legendary fallback can itself return null; open then just adds nothing.
                return drawFromTier(server, PrismaManager.Tier.LEGENDARY);
            }
            // Every offer is equally likely.
            return Prize.item(offers.get(RANDOM.nextInt(offers.size())).itemId(), 1);
        } catch (Throwable t) {
            EvtaNo.LOGGER.error("VegasCraft: could not draw tonight's night shop weapon", t);
            return null;
        }
    }

    /** Drops the player's run. */
    public static void forget(UUID player) {
        RUNS.remove(player);
    }
}
