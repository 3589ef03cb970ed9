package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide shop data, persisted in the world save: per-player balances, the
 * admin price overrides and the locked-item set.
 */
public class ShopSavedData extends SavedData {

    public static final String DATA_NAME = "evtano_economy";

    private final Map<UUID, Long> balances = new HashMap<>();
    /** Last known name per player. */
    private final Map<UUID, String> lastKnownNames = new HashMap<>();
    private final Map<ResourceLocation, PriceOverride> overrides = new HashMap<>();
    private final Set<ResourceLocation> locked = new HashSet<>();
    /** Items an admin has forced onto the shop list. */
    private final Set<ResourceLocation> forceListed = new HashSet<>();

    // Night Shop: the current night's offers and which of them have been sold.
    private long nightShopPeriod = Long.MIN_VALUE;
    private final List<ResourceLocation> nightShopOffers = new ArrayList<>();
    private final Set<ResourceLocation> nightShopSold = new LinkedHashSet<>();


    // Discount Shop: a day of discounted items; each has a purchase count per day.
    private long discountPeriod = Long.MIN_VALUE;

    // Tournament: when the current tournament starts (MIN_VALUE = not scheduled)
    // and which class it features.
    private long tournamentStartAt = Long.MIN_VALUE;
    private String tournamentNextClass = null;
    /** item -> discount percent, for today's discount items. */
    private final Map<ResourceLocation, Integer> discountOffers = new LinkedHashMap<>();
    /** item -> purchases made today. */
    private final Map<ResourceLocation, Integer> discountPurchases = new HashMap<>();

    /** Premium currency (Prismas), separate from coins. */
    private final Map<UUID, Long> prismas = new HashMap<>();
    /** Night Shop slots bought with Prismas. */
    private final Map<UUID, Integer> nightSlotsBought = new HashMap<>();
    /** Discount Shop slots bought with Prismas. */
    private final Map<UUID, Integer> discountSlotsBought = new HashMap<>();
    /** Players permanently admitted to the casino. */
    private final Set<UUID> permanentCasinoAccess = new HashSet<>();

    // Casino cooldowns: absolute game times at which the free spin and the free
    // Door Game run are ready again.
    private final Map<UUID, Long> freeSpinReadyAt = new HashMap<>();
    private final Map<UUID, Long> freeDoorRunReadyAt = new HashMap<>();

    /** Door Game prizes waiting to be picked up, one line per item and count. */
    private final Map<UUID, List<PendingItem>> doorPickup = new HashMap<>();

    /** One line of {@link #doorPickup}. */
    public record PendingItem(ResourceLocation itemId, int count) {}

    /** Everything still owed to this player, as one entry per item. */
    public List<PendingItem> doorPickup(UUID player) {
        List<PendingItem> items = doorPickup.get(player);
        // An immutable copy is returned, so changes by the caller never reach the stored list. A
        // player with no entry gets an empty list.
        return items == null ? List.of() : List.copyOf(items);
    }

    /** Number of pending lines for this player. */
    public int doorPickupCount(UUID player) {
        List<PendingItem> items = doorPickup.get(player);
        return items == null ? 0 : items.size();
    }

    public void addDoorPickup(UUID player, ResourceLocation itemId, int count) {
        if (itemId == null || count <= 0) {
            // A missing id or a non-positive count cannot be paid out; refuse it and log.
            com.evtano.EvtaNo.LOGGER.warn(
                    "VegasCraft: refusing to store a door game prize with id {} and count {} for {}",
                    itemId, count, player);
            return;
        }
        // The same item can appear on several lines; counts are not merged.
        doorPickup.computeIfAbsent(player, p -> new ArrayList<>()).add(new PendingItem(itemId, count));
        m_77762_();
    }

    public void setDoorPickup(UUID player, List<PendingItem> items) {
        // An empty list removes the player's entry, so an empty list is never stored.
        if (items == null || items.isEmpty()) {
            doorPickup.remove(player);
        } else {
            // The list is copied, so later changes to the caller's list do not alter what is
            // stored.
            doorPickup.put(player, new ArrayList<>(items));
        }
        m_77762_();
    }

    /** Pending Coin-Race payouts and the game time from which each may be paid. */
    private final Map<UUID, Long> pendingRacePayout = new HashMap<>();
    private final Map<UUID, Long> pendingRaceReadyAt = new HashMap<>();

    // --- Pending door prizes: the item and the game time it becomes claimable. ---
    /** UUID → ready game-time.  Absent = no live pending item for that player. */
    private final Map<UUID, Long> pendingPrizeReadyAt = new HashMap<>();

    /** Pending prize item per player. */
    private final Map<UUID, ResourceLocation> pendingPrize = new HashMap<>();

    private final TradeLimits tradeLimits = new TradeLimits();

    public static ShopSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                ShopSavedData::load, ShopSavedData::new, DATA_NAME);
    }

    // --- Balance --------------------------------------------------------------

    public long getBalance(UUID player) {
        // A player with no entry sees the configured starting balance, floored to a whole number,
        // but nothing is stored until setBalance runs. If the config changes, every player without
        // an entry sees the new value.
        return balances.getOrDefault(player, (long) Math.floor(ShopConfig.C.startingBalance.get()));
    }

    /** Clamps the amount to [0, maxBalance] and stores it. */
    public long setBalance(UUID player, long amount) {
        // The configured maximum is floored. A negative amount is stored as 0, and anything above
        // the maximum is stored as the maximum. For example, with a maximum of 1000.9, a request
        // of 5000 stores 1000.
        long max = (long) Math.floor(ShopConfig.C.maxBalance.get());
        long sanitized = Math.max(0, Math.min(max, amount));
        balances.put(player, sanitized);
        m_77762_();
        return sanitized;
    }

    /** Record the player's current name. */
    public void rememberName(UUID player, String name) {
        // Map.put returns the previous name, so the data is marked dirty only when the name is new
        // or has changed. A null name throws here.
        if (!name.equals(lastKnownNames.put(player, name))) m_77762_();
    }

    public Map<UUID, String> knownPlayers() {
        return Map.copyOf(lastKnownNames);
    }

    // --- Price overrides (admin) ----------------------------------------------

    /** @return the override, or null; a component of -1 means "not set" */
    public PriceOverride getOverride(ResourceLocation item) {
        return overrides.get(item);
    }

    public void setOverride(ResourceLocation item, PriceOverride override) {
        if (override == null) overrides.remove(item);
        else overrides.put(item, override);
        m_77762_();
    }

    public Map<ResourceLocation, PriceOverride> allOverrides() {
        return Map.copyOf(overrides);
    }

    // --- Locked items (admin) --------------------------------------------------

    public boolean isLocked(ResourceLocation item) {
        return locked.contains(item);
    }

    public void setLocked(ResourceLocation item, boolean value) {
        // add and remove report whether the set actually changed, so setting a value it already
        // has does not mark the data dirty.
        boolean changed = value ? locked.add(item) : locked.remove(item);
        if (changed) m_77762_();
    }

    public Set<ResourceLocation> allLocked() {
        return Set.copyOf(locked);
    }

    // --- Force-listed items (admin) --------------------------------------------

    public boolean isForceListed(ResourceLocation item) {
        return forceListed.contains(item);
    }

    public void setForceListed(ResourceLocation item, boolean value) {
        if (value ? forceListed.add(item) : forceListed.remove(item)) m_77762_();
    }

    public Set<ResourceLocation> allForceListed() {
        return Set.copyOf(forceListed);
    }

    // --- Night Shop ------------------------------------------------------------

    public long getNightShopPeriod() { return nightShopPeriod; }

    public List<ResourceLocation> getNightShopOffers() { return List.copyOf(nightShopOffers); }

    /** Roll a night's offers; a new night resets the sold set. */
    public void setNightShop(long period, List<ResourceLocation> offers) {
        // The sold set is cleared only with a new night, so a sale from the previous night never
        // carries over into the new one and a reroll of the same night keeps what was sold.
        if (period != this.nightShopPeriod) this.nightShopSold.clear();
        this.nightShopPeriod = period;
        this.nightShopOffers.clear();
        this.nightShopOffers.addAll(offers);
        m_77762_();
    }

    public boolean isNightShopSold(ResourceLocation item) { return nightShopSold.contains(item); }

    public void markNightShopSold(ResourceLocation item) {
        if (nightShopSold.add(item)) m_77762_();
    }

    public Set<ResourceLocation> nightShopSold() { return Set.copyOf(nightShopSold); }

    // --- Discount Shop ---------------------------------------------------------

    public long getDiscountPeriod() { return discountPeriod; }

    /** In the order the offers were rolled. */
    public Map<ResourceLocation, Integer> getDiscountOffers() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(discountOffers));
    }

    /** Roll a day's discounts; a new period resets the per-day purchase counts. */
    public void setDiscountShop(long period, Map<ResourceLocation, Integer> offers) {
        // The purchase counts are reset only with a new period, so limits start again each period
        // and a reroll of the same period keeps them.
        if (period != this.discountPeriod) this.discountPurchases.clear();
        this.discountPeriod = period;
        this.discountOffers.clear();
        this.discountOffers.putAll(offers);
        m_77762_();
    }

    /**
     * Tournament scheduling: when the tournament starts (MIN_VALUE = not
     * scheduled) and which class it features.
     */
    public long getTournamentStartAt() { return tournamentStartAt; }
    public String getTournamentNextClass() { return tournamentNextClass; }
    public void setTournamentSchedule(long startAt, String nextClass) {
        this.tournamentStartAt = startAt;
        this.tournamentNextClass = nextClass;
        m_77762_();
    }

    /** Percent off for an item today, or -1 if it isn't a discount item. */
    public int getDiscountPercent(ResourceLocation item) { return discountOffers.getOrDefault(item, -1); }

    public int getDiscountPurchases(ResourceLocation item) { return discountPurchases.getOrDefault(item, 0); }

    public void addDiscountPurchase(ResourceLocation item, int n) {
        // Adds n to today's count, starting from 0 for an item with no count. There is no bounds
        // check, and int overflow wraps around.
        discountPurchases.merge(item, n, Integer::sum);
        m_77762_();
    }

    // --- Premium currency (Prismas) -------------------------------------------

    public long getPrismas(UUID player) {
        return prismas.getOrDefault(player, 0L);
    }

    public long setPrismas(UUID player, long amount) {
        long sanitized = Math.max(0, amount); // no upper cap
        prismas.put(player, sanitized);
        m_77762_();
        return sanitized;
    }

    // --- Casino access ---------------------------------------------------------

    public boolean hasPermanentCasinoAccess(UUID player) {
        return permanentCasinoAccess.contains(player);
    }

    /** @return true if newly granted, false if already held */
    public boolean grantPermanentCasinoAccess(UUID player) {
        if (!permanentCasinoAccess.add(player)) return false;
        m_77762_();
        return true;
    }

    // --- Paid slots (Prisma) --------------------------------------------------------------------
    // How many extra Night Shop / Discount Shop slots a player has bought with Prismas.

    public int getNightSlotsBought(UUID player) {
        return nightSlotsBought.getOrDefault(player, 0);
    }

    public int getDiscountSlotsBought(UUID player) {
        return discountSlotsBought.getOrDefault(player, 0);
    }

    public void addNightSlots(UUID player, int n) {
        // Adds n to the current count, starting from 0 for a player with no entry.
        nightSlotsBought.merge(player, n, Integer::sum);
        m_77762_();
    }

    public void addDiscountSlots(UUID player, int n) {
        discountSlotsBought.merge(player, n, Integer::sum);
        m_77762_();
    }

    // --- Casino cooldowns (free Crystal Spin, free Door run) ------------------

    public boolean hasFreeSpin(UUID player, long gameTime) {
        // A player with no entry has a ready time of 0, so the free spin is available at any game
        // time of 0 or more.
        return gameTime >= freeSpinReadyAt.getOrDefault(player, 0L);
    }

    /** Game ticks until the free spin is ready again (0 if available now). */
    public long freeSpinTicksLeft(UUID player, long gameTime) {
        // Example: a ready time of 1200 at game time 1000 gives 200; at game time 1500 it gives 0,
        // not -300.
        return Math.max(0, freeSpinReadyAt.getOrDefault(player, 0L) - gameTime);
    }

    public void consumeFreeSpin(UUID player, long gameTime, long cooldownTicks) {
        // The next ready time is stored as an absolute game time, so it stays correct across a
        // restart.
        freeSpinReadyAt.put(player, gameTime + cooldownTicks);
        m_77762_();
    }

    public boolean hasFreeDoorRun(UUID player, long gameTime) {
        return gameTime >= freeDoorRunReadyAt.getOrDefault(player, 0L);
    }

    public long freeDoorRunTicksLeft(UUID player, long gameTime) {
        return Math.max(0, freeDoorRunReadyAt.getOrDefault(player, 0L) - gameTime);
    }

    public void consumeFreeDoorRun(UUID player, long gameTime, long cooldownTicks) {
        freeDoorRunReadyAt.put(player, gameTime + cooldownTicks);
        m_77762_();
    }

    /** Stash a won prize until the winner can claim it (from tick readyAt). */
    public void setPendingPrize(UUID player, ResourceLocation item, long readyAt) {
        // The prize and its ready time are stored as a pair. Setting them again replaces any
        // earlier prize for the player.
        pendingPrize.put(player, item);
        pendingPrizeReadyAt.put(player, readyAt);
        m_77762_();
    }

    /** Game time the pending prize becomes claimable, or Long.MIN_VALUE when there is none. */
    public long pendingPrizeReadyAt(UUID player) {
        return pendingPrizeReadyAt.getOrDefault(player, Long.MIN_VALUE);
    }

    /** True if any player has a pending prize. */
    public boolean hasAnyPendingPrize() { return !pendingPrize.isEmpty(); }

    /** Stash a Coin-Race payout for a player, payable from tick readyAt; it adds to one still
     *  pending, and the sum is paid once the later race is over. */
    public void setPendingRacePayout(UUID player, long payout, long readyAt) {
        pendingRacePayout.merge(player, payout, Long::sum);
        pendingRaceReadyAt.merge(player, readyAt, Math::max);
        m_77762_();
    }

    /** True if any Coin-Race payout is pending. */
    public boolean hasAnyPendingRacePayout() {
        return !pendingRacePayout.isEmpty();
    }

    public boolean hasPendingRacePayout(UUID player) {
        return pendingRacePayout.containsKey(player);
    }

    /** Coin-race: the tick from which a stashed payout may be paid. MIN_VALUE = no stash. */
    public long pendingRaceReadyAt(UUID player) {
        return pendingRaceReadyAt.getOrDefault(player, Long.MIN_VALUE);
    }

    /** Pop a pending Coin-Race payout (-1 if none). */
    public long takePendingRacePayout(UUID player) {
        Long v = pendingRacePayout.remove(player);
        // The ready time is always removed, even when there is no payout, so the two maps stay in
        // step.
        pendingRaceReadyAt.remove(player);
        // -1 means no payout was pending, and in that case the data is not marked dirty.
        if (v == null) return -1;
        m_77762_();
        return v;
    }

    /** The winner's stashed prize id, or null. */
    public ResourceLocation peekPendingPrize(UUID player) {
        return pendingPrize.get(player);
    }

    public ResourceLocation takePendingPrize(UUID player) {
        ResourceLocation v = pendingPrize.remove(player);
        // The ready time is removed along with the prize, so a later pendingPrizeReadyAt returns
        // MIN_VALUE.
        pendingPrizeReadyAt.remove(player);
        if (v != null) m_77762_();
        return v;
    }

    // --- Trade limits ----------------------------------------------------------

    public TradeLimits tradeLimits() {
        // Returns the live object, so callers that change it must call markLimitsDirty or the
        // change may not be saved.
        return tradeLimits;
    }

    public void markLimitsDirty() {
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag balList = new ListTag();
        balances.forEach((id, bal) -> {
            CompoundTag e = new CompoundTag();
            // Each balance entry also carries the player's last known name, so names are only
            // saved for players who have a balance; a name with no balance entry is not written.
            e.m_128362_("Id", id);
            e.m_128356_("Amount", bal);
            String name = lastKnownNames.get(id);
            if (name != null) e.m_128359_("Name", name);
            balList.add(e);
        });
        tag.m_128365_("Balances", balList);

        ListTag ovList = new ListTag();
        overrides.forEach((item, ov) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Item", item.toString());
            // A negative side means it was not set and is left out. On load, a missing side comes
            // back as -1.
            if (ov.buy() >= 0) e.m_128356_("Buy", ov.buy());
            if (ov.sell() >= 0) e.m_128356_("Sell", ov.sell());
            ovList.add(e);
        });
        tag.m_128365_("Overrides", ovList);

        tag.m_128365_("Locked", writeIds(locked));
        tag.m_128365_("ForceListed", writeIds(forceListed));

        // Night Shop: period, the offered ids, and which have been bought.
        tag.m_128356_("NightShopPeriod", nightShopPeriod);
        tag.m_128365_("NightShopOffers", writeIds(nightShopOffers));
        tag.m_128365_("NightShopSold", writeIds(nightShopSold));

        CompoundTag lim = new CompoundTag();
        tradeLimits.save(lim);
        tag.m_128365_("TradeLimits", lim);

        // Per-player accounts: Prismas, paid slots, casino state and pending payouts.
        ListTag prismaList = new ListTag();
        // A player gets one Prismas entry if they appear in any of these per-player maps or sets.
        // Leaving a map out of this union would drop its data at the next save for players who
        // have nothing in the others.
        Set<UUID> prismaHolders = new HashSet<>(prismas.keySet());
        prismaHolders.addAll(nightSlotsBought.keySet());
        prismaHolders.addAll(discountSlotsBought.keySet());
        prismaHolders.addAll(freeSpinReadyAt.keySet());
        prismaHolders.addAll(freeDoorRunReadyAt.keySet());
        prismaHolders.addAll(permanentCasinoAccess);
        prismaHolders.addAll(pendingPrize.keySet());
        prismaHolders.addAll(pendingRacePayout.keySet());
        prismaHolders.addAll(doorPickup.keySet());
        for (UUID id : prismaHolders) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", id);
            // Amount, NightSlots and DiscountSlots are always written, as 0 when unset, so after a
            // reload every listed player has explicit entries in those three maps.
            e.m_128356_("Amount", getPrismas(id));
            e.m_128405_("NightSlots", getNightSlotsBought(id));
            e.m_128405_("DiscountSlots", getDiscountSlotsBought(id));
            if (hasPermanentCasinoAccess(id)) e.m_128379_("CasinoPass", true);
            Long frs = freeSpinReadyAt.get(id);
            if (frs != null) e.m_128356_("FreeSpinReadyAt", frs);
            Long dr = freeDoorRunReadyAt.get(id);
            if (dr != null) e.m_128356_("FreeDoorRunReadyAt", dr);
            List<PendingItem> waiting = doorPickup.get(id);
            if (waiting != null && !waiting.isEmpty()) {
                ListTag list = new ListTag();
                for (PendingItem w : waiting) {
                    CompoundTag one = new CompoundTag();
                    one.m_128359_("Id", w.itemId().toString());
                    one.m_128405_("Count", w.count());
                    list.add(one);
                }
                e.m_128365_("DoorPickup", list);
            }
            Long cp = pendingRacePayout.get(id);
            if (cp != null) {
                e.m_128356_("RacePayout", cp);
                // The ready time is written only next to a payout, so it is stored through
                // pendingRaceReadyAt(id), which falls back to Long.MIN_VALUE when no time is
                // stored.
                e.m_128356_("RacePayoutReadyAt", pendingRaceReadyAt(id));
            }
            ResourceLocation pd = pendingPrize.get(id);
            if (pd != null) {
                e.m_128359_("PendingPrize", pd.toString());
                // Written only alongside the prize id; a missing ready time is stored as
                // Long.MIN_VALUE.
                e.m_128356_("PendingPrizeReadyAt", pendingPrizeReadyAt(id));
            }
            prismaList.add(e);
        }
        tag.m_128365_("Prismas", prismaList);

        tag.m_128356_("DiscountPeriod", discountPeriod);
        CompoundTag tc = new CompoundTag();
        tc.m_128356_("StartAt", tournamentStartAt);
        if (tournamentNextClass != null) tc.m_128359_("NextClass", tournamentNextClass);
        tag.m_128365_("Tournament", tc);

        tag.m_128365_("DiscountOffers", writeCounts(discountOffers));
        tag.m_128365_("DiscountPurchases", writeCounts(discountPurchases));
        return tag;
    }

    private static ListTag writeCounts(Map<ResourceLocation, Integer> counts) {
        ListTag list = new ListTag();
        counts.forEach((item, n) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Item", item.toString());
            e.m_128405_("Value", n);
            list.add(e);
        });
        return list;
    }

    private static void readCounts(ListTag list, Map<ResourceLocation, Integer> into) {
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // An entry whose item id is unreadable is skipped, and the remaining entries are still
            // loaded.
            ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("Item"));
            if (id != null) into.put(id, e.m_128451_("Value"));
        }
    }

    /**
     * The target is cleared first, so anything already in it is replaced.
     */
    private static void readIds(ListTag list, Collection<ResourceLocation> into) {
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) into.add(id); // a bad id is dropped, the rest survive
        }
    }

    private static ListTag writeIds(Collection<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) list.add(StringTag.m_129297_(id.toString()));
        return list;
    }

    // NBT list element types: 10 = compound, 8 = string.
    public static ShopSavedData load(CompoundTag tag) {
        ShopSavedData data = new ShopSavedData();
        // The element type is given, so a list of any other type comes back empty.
        ListTag balList = tag.m_128437_("Balances", 10);
        for (int i = 0; i < balList.size(); i++) {
            CompoundTag e = balList.m_128728_(i);
            if (e.m_128403_("Id")) {
                UUID id = e.m_128342_("Id");
                data.balances.put(id, e.m_128454_("Amount"));
                if (e.m_128441_("Name")) data.lastKnownNames.put(id, e.m_128461_("Name"));
            }
        }
        ListTag ovList = tag.m_128437_("Overrides", 10);
        for (int i = 0; i < ovList.size(); i++) {
            CompoundTag e = ovList.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("Item"));
            if (id != null)
                data.overrides.put(id, new PriceOverride(
                        e.m_128441_("Buy") ? e.m_128454_("Buy") : -1,
                        e.m_128441_("Sell") ? e.m_128454_("Sell") : -1));
        }
        readIds(tag.m_128437_("Locked", 8), data.locked);
        readIds(tag.m_128437_("ForceListed", 8), data.forceListed);

        // A missing key gives MIN_VALUE, the same as a freshly created object, so the period
        // counts as never rolled.
        data.nightShopPeriod = tag.m_128441_("NightShopPeriod") ? tag.m_128454_("NightShopPeriod") : Long.MIN_VALUE;
        readIds(tag.m_128437_("NightShopOffers", 8), data.nightShopOffers);
        readIds(tag.m_128437_("NightShopSold", 8), data.nightShopSold);
        data.tradeLimits.load(tag.m_128469_("TradeLimits"));

        // Per-player accounts (Prismas, paid slots, casino state, pending payouts).
        ListTag prismaList = tag.m_128437_("Prismas", 10);
        for (int i = 0; i < prismaList.size(); i++) {
            CompoundTag e = prismaList.m_128728_(i);
            if (e.m_128403_("Id")) {
                UUID id = e.m_128342_("Id");
                data.prismas.put(id, e.m_128454_("Amount"));
                data.nightSlotsBought.put(id, e.m_128451_("NightSlots"));
                data.discountSlotsBought.put(id, e.m_128451_("DiscountSlots"));
                if (e.m_128471_("CasinoPass")) data.permanentCasinoAccess.add(id);
                if (e.m_128441_("FreeSpinReadyAt")) data.freeSpinReadyAt.put(id, e.m_128454_("FreeSpinReadyAt"));
                if (e.m_128441_("FreeDoorRunReadyAt")) data.freeDoorRunReadyAt.put(id, e.m_128454_("FreeDoorRunReadyAt"));
                if (e.m_128441_("DoorPickup")) {
                    ListTag waiting = e.m_128437_("DoorPickup", 10);
                    List<PendingItem> items = new ArrayList<>();
                    for (int j = 0; j < waiting.size(); j++) {
                        CompoundTag one = waiting.m_128728_(j);
                        ResourceLocation itemId = ResourceLocation.m_135820_(one.m_128461_("Id"));
                        int count = one.m_128451_("Count");
                        // Bad lines are skipped one by one, and the player's entry is kept only if
                        // at least one line survives; an empty list is never stored.
                        if (itemId != null && count > 0) items.add(new PendingItem(itemId, count));
                        else com.evtano.EvtaNo.LOGGER.warn(
                                "VegasCraft: unreadable door game prize in the save file for {} (id \"{}\", count {}) - skipped",
                                id, one.m_128461_("Id"), count);
                    }
                    // This matches setDoorPickup, which also never keeps an empty list.
                    if (!items.isEmpty()) data.doorPickup.put(id, items);
                }
                if (e.m_128441_("RacePayout")) {
                    data.pendingRacePayout.put(id, e.m_128454_("RacePayout"));
                    // RacePayoutReadyAt is read without a presence check, so an entry that lacks
                    // it loads with a ready time of 0.
                    data.pendingRaceReadyAt.put(id, e.m_128454_("RacePayoutReadyAt"));
                }
                if (e.m_128441_("PendingPrize")) {
                    ResourceLocation item = ResourceLocation.m_135820_(e.m_128461_("PendingPrize"));
                    if (item != null) {
                        data.pendingPrize.put(id, item);
                        data.pendingPrizeReadyAt.put(id, e.m_128441_("PendingPrizeReadyAt")
                                ? e.m_128454_("PendingPrizeReadyAt") : Long.MIN_VALUE);
                    }
                }
            }
        }
        data.discountPeriod = tag.m_128441_("DiscountPeriod") ? tag.m_128454_("DiscountPeriod") : Long.MIN_VALUE;
        CompoundTag tc = tag.m_128469_("Tournament");
        // If the Tournament compound is missing, it reads as empty, so the start time falls back
        // to MIN_VALUE, meaning not scheduled.
        data.tournamentStartAt = tc.m_128441_("StartAt") ? tc.m_128454_("StartAt") : Long.MIN_VALUE;
        data.tournamentNextClass = tc.m_128441_("NextClass") ? tc.m_128461_("NextClass") : null;
        readCounts(tag.m_128437_("DiscountOffers", 10), data.discountOffers);
        readCounts(tag.m_128437_("DiscountPurchases", 10), data.discountPurchases);
        // Runs after every section has been read, so the totals it logs reflect the loaded data,
        // not the raw tag.
        reportLoad(tag, data);
        return data;
    }

    /** Every section this version reads; anything else in the file is not read. */
    private static final String[] SECTIONS = {
            "Balances", "Prismas", "Overrides", "Locked", "ForceListed",
            "NightShopPeriod", "NightShopOffers", "NightShopSold",
            "DiscountPeriod", "DiscountOffers", "DiscountPurchases",
            "TradeLimits", "Tournament"
    };

    /**
     * Logs a summary of what was loaded, warns about missing sections and reports
     * every key in the save that this version does not read.
     */
    private static void reportLoad(CompoundTag tag, ShopSavedData data) {
        long balanceTotal = 0;
        for (long l : data.balances.values()) balanceTotal += l;
        EvtaNo.LOGGER.info(
                "VegasCraft: loaded {} balances totalling {} coins, {} prisma accounts, "
                        + "{} casino passes, {} price overrides.",
                data.balances.size(), balanceTotal, data.prismas.size(),
                data.permanentCasinoAccess.size(), data.overrides.size());

        List<String> absent = new ArrayList<>();
        for (String section : SECTIONS) {
            if (!tag.m_128441_(section)) absent.add(section);
        }
        if (!absent.isEmpty()) {
            EvtaNo.LOGGER.warn("VegasCraft: the save has no {} - those will start at "
                    + "their defaults. On a world that has been played this means saved "
                    + "values were not found and are being replaced; on a new world it is "
                    + "expected.", absent);
        }

        Set<String> known = new HashSet<>(Arrays.asList(SECTIONS));
        // Only top-level keys are checked; unknown fields inside a section are not reported.
        for (String key : tag.m_128431_()) {
            if (!known.contains(key)) {
                EvtaNo.LOGGER.error("VegasCraft: the save contains \"{}\", which this "
                        + "version does not read. It will be LOST the next time the world "
                        + "saves. Do not play on this world with this build if that data "
                        + "matters.", key);
            }
        }
    }

    /**
     * For an id with no saved balance or Prismas, logs an error when its name is
     * already saved under a different id. Never changes anything.
     */
    public void checkIdentity(UUID id, String name) {
        // Only a brand-new id is checked, meaning one with neither a balance nor Prismas;
        // returning players are skipped at once.
        if (balances.containsKey(id) || prismas.containsKey(id)) return;
        for (Map.Entry<UUID, String> f : lastKnownNames.entrySet()) {
            // Names are compared without case, and the player's own entry is skipped. Only the
            // first match is reported.
            if (!f.getValue().equalsIgnoreCase(name) || f.getKey().equals(id)) continue;
            UUID owner = f.getKey();
            EvtaNo.LOGGER.error("VegasCraft: \"{}\" has joined as {} but this world "
                    + "already has saved data for the name \"{}\" under {}. The new id "
                    + "has no balance, no slots and no casino pass, and the old data is "
                    + "untouched under the old id. This is what a changed login name looks "
                    + "like - an offline account's UUID comes from its name. Nothing has "
                    + "been deleted.", name, id, f.getValue(), owner);
            EvtaNo.LOGGER.error("VegasCraft: the earlier account holds {} coins{}.",
                    balances.getOrDefault(owner, 0L),
                    permanentCasinoAccess.contains(owner) ? " and a permanent casino pass" : "");
            return;
        }
    }

    public record PriceOverride(long buy, long sell) {
        /** -1 = no override set for that side */
        public boolean hasBuy() { return buy >= 0; }
        public boolean hasSell() { return sell >= 0; }
    }
}
