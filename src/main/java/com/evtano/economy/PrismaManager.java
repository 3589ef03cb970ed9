package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.PrismaShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The server side of the Prisma menu: the wheel, the permanent casino access and the
 * two permanent upgrades that add night-shop and discount-shop slots.
 *
 * <h3>The wheel</h3>
 * Five value bands plus a separate {@link Tier#NIGHT_POOL night pool}. Non-vanilla
 * entries are sorted into a band by their wheel value ({@link #wheelValue}); entries
 * worth more than {@link #VALUE_CEILING} belong to no band. The night pool holds the
 * non-vanilla items tonight's night shop offers, and those items are kept out of the
 * bands.
 *
 * <h3>Drawing</h3>
 * A 0-99 roll picks a tier by its fixed percentage; a prize is then picked uniformly
 * from that tier. An empty tier falls back to the first non-empty tier.
 */
public final class PrismaManager {

    // Panel prices and the two upgrades.
    // The wheel's own price is configurable (ShopConfig#casinoPrice).
    public static final long PERMANENT_ACCESS_PRICE = 5_000_000L;
    /**
     * Each purchase adds one night slot; the purchase is refused once nightSlotsFor reaches
     * prismaNightSlotMax.
     */
    public static final long NIGHT_SLOT_PRICE = 1_000_000L;
    /**
     * One purchase adds up to prismaDiscountSlotsPerPrisma discount slots, trimmed so the total
     * never passes prismaDiscountSlotMax.
     */
    public static final long DISCOUNT_SLOTS_PRICE = 1_000_000L;

    /** The wheel's current price per spin, in coins - read live from the config. */
    public static long price() {
        // Read on every call, so a config change takes effect on the next spin without a restart.
        return ShopConfig.C.casinoPrice.get();
    }

    // The value bands: each threshold is the lowest value of its band.
    public static final long LEGENDARY_THRESHOLD = 80_000L;
    public static final long EPIC_THRESHOLD = 60_000L;
    public static final long RARE_THRESHOLD = 40_000L;
    public static final long UNCOMMON_THRESHOLD = 20_000L;
    /**
     * Inclusive: a value of exactly 100,000 is still LEGENDARY; only values above it get no band.
     */
    public static final long VALUE_CEILING = 100_000L;

    // The spin animation runs this long; the prize arrives when that is over.
    public static final long SPIN_ANIMATION_TICKS = 180L;

    // A free spin is available again after one in-game day, measured in server ticks.
    public static final long FREE_SPIN_COOLDOWN_TICKS = 24_000L;

    /**
     * Static helpers only; never instantiated.
     */
    private PrismaManager() {}

    // ---------------------------------------------------------------- transactions

    /** Deducts the spin price from the player's balance. */
    private static TransactionResult charge(ServerPlayer player) {
        return charge(player, price());
    }

    /** Deducts {@code cost} from the player's balance (see {@link #charge(ServerPlayer)}). */
    private static TransactionResult charge(ServerPlayer player, long cost) {
        // The balance check and the deduction are separate reads and writes; nothing here locks
        // them together.
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        long balance = data.getBalance(id);
        if (balance < cost) {
            return TransactionResult.NOT_ENOUGH_MONEY;
        }
        data.setBalance(id, balance - cost);
        return TransactionResult.SUCCESS;
    }

    /** Buys the wheel shop for good. */
    public static TransactionResult buyPermanentAccess(ServerPlayer player) {
        if (!RateLimiter.tryConsume(player.m_20148_())) {
            return TransactionResult.RATE_LIMITED;
        }
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        if (data.hasPermanentCasinoAccess(id)) {
            return TransactionResult.ALREADY_BOUGHT;
        }
        long balance = data.getBalance(id);
        if (balance < PERMANENT_ACCESS_PRICE) {
            return TransactionResult.NOT_ENOUGH_MONEY;
        }
        data.setBalance(id, balance - PERMANENT_ACCESS_PRICE);
        // The balance was already lowered at this point, so a refused grant has to put
        // PERMANENT_ACCESS_PRICE back before returning.
        if (!data.grantPermanentCasinoAccess(id)) {
            // The grant did not take: give the coins back so they do not vanish without access.
            data.setBalance(id, data.getBalance(id) + PERMANENT_ACCESS_PRICE);
            EvtaNo.LOGGER.error("VegasCraft: {} was charged for casino access that was already held; the charge has been reversed.", player.m_36316_().getName());
            return TransactionResult.ALREADY_BOUGHT;
        }
        EvtaNo.LOGGER.info("VegasCraft: {} bought permanent casino access for {} coins.",
                player.m_36316_().getName(), PERMANENT_ACCESS_PRICE);
        return TransactionResult.SUCCESS;
    }

    /** The night shop's current slot count for {@code player}, clamped to the configured maximum. */
    public static int nightSlotsFor(ShopSavedData data, UUID player) {
        int base = ShopConfig.C.nightShopSlotsPerPage.get();
        int max = ShopConfig.C.prismaNightSlotMax.get();
        // Bought slots are counted past the cap but clamped here, so a lowered maximum shrinks the
        // visible count without touching the saved purchases.
        return Math.min(max, base + data.getNightSlotsBought(player));
    }

    /**
     * Same clamp as nightSlotsFor, for the discount shop: min(prismaDiscountSlotMax,
     * discountShopSlots + bought).
     */
    public static int discountSlotsFor(ShopSavedData data, UUID player) {
        int base = ShopConfig.C.discountShopSlots.get();
        int max = ShopConfig.C.prismaDiscountSlotMax.get();
        return Math.min(max, base + data.getDiscountSlotsBought(player));
    }

    /**
     * Buys one more night-shop slot. The slot cap is checked <em>before</em> charging,
     * so a player already at the limit is never charged for nothing.
     */
    public static TransactionResult buyNightSlot(ServerPlayer player) {
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        if (!RateLimiter.tryConsume(id)) {
            return TransactionResult.RATE_LIMITED;
        }
        int max = ShopConfig.C.prismaNightSlotMax.get();
        // Compared against the clamped count, so a player whose base slots already meet the
        // maximum can never buy one.
        if (nightSlotsFor(data, id) >= max) {
            return TransactionResult.SLOT_LIMIT_REACHED;
        }

        TransactionResult paid = charge(player, NIGHT_SLOT_PRICE);
        if (!paid.ok()) {
            return paid;
        }
        // Only reached after the coins were taken; a refused charge returns above without adding a
        // slot.
        data.addNightSlots(id, 1);
        return TransactionResult.SUCCESS;
    }

    /**
     * Buys a batch of discount slots for one price; the cap is checked before charging, as in
     * buyNightSlot.
     */
    public static TransactionResult buyDiscountSlots(ServerPlayer player) {
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        if (!RateLimiter.tryConsume(id)) {
            return TransactionResult.RATE_LIMITED;
        }
        int max = ShopConfig.C.prismaDiscountSlotMax.get();
        int current = discountSlotsFor(data, id);
        if (current >= max) {
            return TransactionResult.SLOT_LIMIT_REACHED;
        }
        TransactionResult paid = charge(player, DISCOUNT_SLOTS_PRICE);
        if (!paid.ok()) {
            return paid;
        }
        // The last purchase can grant fewer slots than the configured batch for the same price,
        // e.g. per-purchase 3, max 10, current 9 gives 1.
        int granted = Math.min(ShopConfig.C.prismaDiscountSlotsPerPrisma.get(), max - current);
        data.addDiscountSlots(id, granted);
        return TransactionResult.SUCCESS;
    }

    // ---------------------------------------------------------------- the wheel

    /**
     * The wheel's tiers in draw order, each with its share of the 0-99 roll. The
     * declaration order is also the order the empty-tier fallback walks.
     */
    public enum Tier {
        NIGHT_POOL(2, "night_pool"), LEGENDARY(10, "legendary"), EPIC(15, "epic"),
        /**
         * The percentages must add up to 100 (2+10+15+21+26+26); tierForRoll relies on that sum,
         * and reordering constants changes both the roll ranges and the fallback order.
         */
        RARE(21, "rare"), UNCOMMON(26, "uncommon"), COMMON(26, "common");

        public final int percent;
        public final String key;

        Tier(int percent, String key) { this.percent = percent; this.key = key; }
    }

    /**
     * Builds the wheel's tiers, one list per {@link Tier}, indexed by ordinal.
     *
     * <p>Items in the {@code minecraft} namespace are left out of every tier, the night
     * pool included. Catalogue entries already in tonight's night pool, entries that
     * cannot be bought anywhere, entries above the ceiling and entries with no positive
     * value are left out of the value bands.
     */
    public static List<List<ShopEntry>> buildTiers(MinecraftServer server) {
        // One list per Tier so a list's index matches its tier's ordinal; every tier exists even
        // when empty.
        List<List<ShopEntry>> tiers = new ArrayList<>();
        for (int i = 0; i < Tier.values().length; i++) {
            tiers.add(new ArrayList<>());
        }
        Set<ResourceLocation> tonight = new HashSet<>();
        for (ShopEntry entry : NightShopManager.resolveOffers(server)) {
            if ("minecraft".equals(entry.itemId().m_135827_())) {
                continue;
            }
            // Remembered so the catalogue pass below does not also put tonight's items into a
            // value band.
            tonight.add(entry.itemId());
            tiers.get(Tier.NIGHT_POOL.ordinal()).add(entry);
        }
        for (ShopEntry entry : ShopCatalog.get().allEntries().values()) {
            if ("minecraft".equals(entry.itemId().m_135827_()) || tonight.contains(entry.itemId())) {
                continue;
            }
            if (!entry.canBuyAnywhere()) {
                continue;
            }
            long value = wheelValue(entry);
            Tier band = tierForValue(value);
            // tierForValue only returns null above VALUE_CEILING, so this branch is purely the
            // ceiling case.
            if (band == null) {
                // Above the ceiling and not in tonight's night shop: warn once per item per uptime.
                if (aboveCeiling.add(entry.itemId())) {
                    EvtaNo.LOGGER.warn(
                            "VegasCraft: {} is worth {} coins, which is above the {} ceiling, and is not in tonight's night shop - it belongs to no wheel tier and will not be drawn.",
                            entry.itemId(), value, VALUE_CEILING);
                }
                continue;
            }
            // Checked after banding because tierForValue puts 0 and negatives into COMMON.
            if (value <= 0) {
                // Entries without a positive value are never drawn.
                continue;
            }
            tiers.get(band.ordinal()).add(entry);
        }
        return tiers;
    }

    /**
     * The band containing {@code value}, {@code null} when the item sits above
     * {@link #VALUE_CEILING} and so belongs to no value band.
     */
    public static Tier tierForValue(long value) {
        // Strictly greater: exactly VALUE_CEILING still gets a band.
        if (value > VALUE_CEILING) {
            return null;
        }
        // Thresholds are tested from the top down, so each test only needs a lower bound; e.g.
        // 65,000 fails LEGENDARY and lands in EPIC.
        if (value >= LEGENDARY_THRESHOLD) {
            return Tier.LEGENDARY;
        }
        if (value >= EPIC_THRESHOLD) {
            return Tier.EPIC;
        }
        if (value >= RARE_THRESHOLD) {
            return Tier.RARE;
        }
        if (value >= UNCOMMON_THRESHOLD) {
            return Tier.UNCOMMON;
        }
        // Even a 0 lands here; buildTiers filters non-positive values separately.
        return Tier.COMMON;
    }

    /** {@code true} when {@code value} lands in one of the five bands rather than nowhere. */
    public static boolean hasTier(long value) {
        return tierForValue(value) != null;
    }

    /**
     * The value the wheel bands on: the buy price, or - for entries without one - the
     * sell price.
     */
    public static long wheelValue(ShopEntry entry) {
        // A buy price of zero or less counts as missing; the sell price is then used even if it
        // too is zero, which buildTiers then drops.
        return entry.buyPrice() > 0 ? entry.buyPrice() : entry.sellPrice();
    }

    // ---------------------------------------------------------------- spinning

    /**
     * Ticks left on {@code player}'s free-spin cooldown, as reported by
     * {@link ShopSavedData#freeSpinTicksLeft}.
     */
    public static long freeSpinTicksLeft(ShopSavedData data, UUID player, long gameTime) {
        return data.freeSpinTicksLeft(player, gameTime);
    }

    /**
     * The result of one spin. {@code wasFree} tells whether the spin used the free spin
     * instead of coins.
     */
    public record SpinOutcome(TransactionResult result, ResourceLocation prize, Tier tier, boolean wasFree) {
        static SpinOutcome failed(TransactionResult result) {
            // The tier is a placeholder; callers should read tier and prize only when ok() is
            // true.
            return new SpinOutcome(result, null, Tier.COMMON, false);
        }

        public boolean ok() {
            return result.ok();
        }
    }

    /**
     * One wheel spin: shop access, rate limit, any earlier prize handed over first, then
     * the free spin or the balance check, the draw, the inventory space check, and only
     * then the prize is recorded and the free spin or the coins are taken. The prize
     * waits {@link #SPIN_ANIMATION_TICKS} before it is handed over.
     */
    public static SpinOutcome spin(ServerPlayer player) {
        // The wheel is part of the Prisma shop: no admission, no spin.
        if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) {
            return SpinOutcome.failed(TransactionResult.PRISMA_SHOP_CLOSED);
        }
        if (!RateLimiter.tryConsume(player.m_20148_())) {
            return SpinOutcome.failed(TransactionResult.RATE_LIMITED);
        }
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        long now = player.f_8924_.m_129783_().m_46467_();

        // An earlier prize must be handed over before a new spin; while its animation
        // still runs, the new spin is refused.
        if (hasPendingPrize(data, id)) {
            // A prize whose animation is still running blocks the spin with RATE_LIMITED rather
            // than being handed over early.
            if (now < data.pendingPrizeReadyAt(id)) {
                return SpinOutcome.failed(TransactionResult.RATE_LIMITED);
            }
            // A prize that is due is delivered now, so setPendingPrize below never overwrites an
            // unclaimed prize.
            TransactionResult recovered = claim(player);
            if (!recovered.ok()) {
                EvtaNo.LOGGER.error("Could not hand over an earlier wheel prize for {}: {}", player.m_36316_().getName(), recovered);
                return SpinOutcome.failed(recovered);
            }
        }

        boolean free = data.hasFreeSpin(id, now);
        // An early check only; the coins are taken after the draw and space check, so a failed
        // draw costs nothing.
        if (!free && data.getBalance(id) < price()) {
            return SpinOutcome.failed(TransactionResult.NOT_ENOUGH_MONEY);
        }
        // Rebuilt on every spin, so tonight's night shop and catalogue changes are reflected
        // immediately.
        List<List<ShopEntry>> tiers = buildTiers(player.f_8924_);

        // Draw order: roll -> tier -> prize. A roll that lands in an empty tier falls
        // back to the first non-empty tier.
        ShopEntry prize = drawPrize(tiers, player.f_8924_.m_129783_().m_213780_().m_188503_(100),
                new Random(player.f_8924_.m_129783_().m_46467_() * 31L + id.hashCode()));
        if (prize == null) {
            return SpinOutcome.failed(TransactionResult.WHEEL_EMPTY);
        }

        // Space before the charge.
        ItemStack stack = prize.createStack(1);
        // The prize is one item, so one free unit of room is enough; armour and offhand slots are
        // not counted.
        if (countFreeSpace(player, stack) < 1) {
            return SpinOutcome.failed(TransactionResult.NO_INVENTORY_SPACE);
        }

        // Prize first, then the free spin or the coins.
        data.setPendingPrize(id, prize.itemId(), now + SPIN_ANIMATION_TICKS);
        if (free) {
            // The free spin is spent only here, after every check has passed.
            data.consumeFreeSpin(id, now, FREE_SPIN_COOLDOWN_TICKS);
        } else {
            TransactionResult paid = charge(player);
            if (!paid.ok()) {
                return SpinOutcome.failed(paid);
            }
        }
        // Tier is recovered from the built lists, so a prize reached through the empty-tier
        // fallback reports the tier it actually came from.
        return new SpinOutcome(TransactionResult.SUCCESS, prize.itemId(), tierOf(tiers, prize), free);
    }

    /**
     * Takes {@code player}'s pending prize and hands it over, dropping it at their feet
     * when the inventory is full. Fails when nothing is pending or the item is no longer
     * in the catalogue.
     */
    private static TransactionResult claim(ServerPlayer player) {
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        // Taken before lookup, so an item no longer in the catalogue is removed and will not be
        // retried.
        ResourceLocation pending = data.takePendingPrize(id);
        if (pending == null) {
            // Reported when nothing was pending.
            return TransactionResult.INVALID_AMOUNT;
        }
        ShopEntry entry = ShopCatalog.get().entry(pending);
        if (entry == null) {
            return TransactionResult.UNKNOWN_ITEM;
        }
        ItemStack stack = entry.createStack(1);
        // A failed add leaves the stack with the player by dropping it, so a full inventory at
        // hand-over time loses nothing.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        // Marks the inventory changed and resyncs the open menu so the client sees the new item.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        return TransactionResult.SUCCESS;
    }

    /**
     * Hands a due pending prize to {@code player}. Returns {@code true} when this call
     * actually handed the prize over.
     */
    public static boolean claimIfDue(ServerPlayer player) {
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        UUID id = player.m_20148_();
        if (!hasPendingPrize(data, id)) {
            return false;
        }
        // Not yet due: returns false without touching the pending prize.
        if (player.f_8924_.m_129783_().m_46467_() < data.pendingPrizeReadyAt(id)) {
            return false;                                    // animation still running: prize waits
        }
        TransactionResult result = claim(player);
        if (!result.ok()) {
            EvtaNo.LOGGER.error("Could not hand over the wheel prize for {}: {}", player.m_36316_().getName(), result);
            return false;
        }
        return true;
    }

    /**
     * Hands every due pending prize to its owner among the online players and returns
     * how many were delivered.
     */
    public static int deliverDuePrizes(MinecraftServer server) {
        ShopSavedData data = ShopSavedData.get(server);
        // Cheap early exit for the common tick with nothing pending.
        if (!data.hasAnyPendingPrize()) {
            return 0;
        }
        long now = server.m_129783_().m_46467_();
        int delivered = 0;
        // Only online players are visited; an offline player's prize stays pending until a later
        // pass or their next spin.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID id = player.m_20148_();
            if (!hasPendingPrize(data, id) || now < data.pendingPrizeReadyAt(id)) {
                continue;
            }
            TransactionResult result = claim(player);
            if (result.ok()) {
                delivered++;
            } else {
                EvtaNo.LOGGER.error("Could not hand over the wheel prize for {}: {}", player.m_36316_().getName(), result);
            }
        }
        return delivered;
    }

    /** {@code true} when {@code player} has a drawn prize waiting to be handed over. */
    public static boolean hasPendingPrize(ShopSavedData data, UUID player) {
        return data.peekPendingPrize(player) != null;
    }

    /** Free room for {@code proto} across {@code player}'s main inventory and hotbar. */
    private static int countFreeSpace(ServerPlayer player, ItemStack proto) {
        int space = 0;
        // Main inventory only, which covers the hotbar.
        NonNullList<ItemStack> items = player.m_150109_().f_35974_;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_()) {
                // An empty slot holds a full stack of the prototype's maximum size.
                space += proto.m_41741_();
            } else if (ItemStack.m_150942_(stack, proto)) {
                // Only stacks that match item and components add room; clamped at 0 for overfull
                // stacks.
                space += Math.max(0, stack.m_41741_() - stack.m_41613_());
            }
        }
        return space;
    }

    /**
     * The tier a 0-99 roll lands in (NIGHT_POOL 2, LEGENDARY 10, EPIC 15, RARE 21,
     * UNCOMMON 26, COMMON 26).
     */
    public static Tier tierForRoll(int roll) {
        int cumulative = 0;
        for (Tier tier : Tier.values()) {
            cumulative += tier.percent;
            // Cumulative ranges: roll 0-1 NIGHT_POOL, 2-11 LEGENDARY, 12-26 EPIC, 27-47 RARE,
            // 48-73 UNCOMMON, 74-99 COMMON.
            if (roll < cumulative) {
                return tier;
            }
        }
        // Unreachable while the percentages sum to 100; falls back to COMMON.
        EvtaNo.LOGGER.error("VegasCraft: wheel roll {} fell through all tiers - do the weights still add up to 100?", roll);
        return Tier.COMMON;
    }

    /**
     * Draws a prize for {@code roll}: from the rolled tier, or, when that one is empty,
     * from the first non-empty tier in declaration order. {@code null} only when every
     * tier is empty.
     */
    private static ShopEntry drawPrize(List<List<ShopEntry>> tiers, int roll, Random random) {
        Tier chosen = tierForRoll(roll);
        List<ShopEntry> pool = tiers.get(chosen.ordinal());
        if (pool.isEmpty()) {
            EvtaNo.LOGGER.warn("VegasCraft: wheel tier {} was drawn but is empty, falling back", chosen.key);
            // Walks from NIGHT_POOL down, so the fallback favours the rarest non-empty tier rather
            // than a neighbour of the rolled one.
            for (Tier fallback : Tier.values()) {
                if (!tiers.get(fallback.ordinal()).isEmpty()) {
                    pool = tiers.get(fallback.ordinal());
                    break;
                }
            }
        }
        // Uniform within the pool; null only if the fallback found every tier empty.
        return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
    }

    /** Recovers which tier a drawn prize came from. */
    private static Tier tierOf(List<List<ShopEntry>> tiers, ShopEntry prize) {
        for (Tier tier : Tier.values()) {
            // Uses the entry's equals; an entry can sit in only one list because night-pool items
            // are kept out of the bands.
            if (tiers.get(tier.ordinal()).contains(prize)) {
                return tier;
            }
        }
        // Not reached for a prize drawn from these lists.
        return Tier.COMMON;
    }

    /**
     * Items already reported as above {@link #VALUE_CEILING}, so each is warned about
     * only once per uptime.
     */
    private static final Set<ResourceLocation> aboveCeiling = new HashSet<>();
}
