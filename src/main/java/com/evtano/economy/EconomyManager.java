/*
 * Runs the shop's buy and sell transactions against per-player balances held in ShopSavedData,
 * which every method here reaches through the server. Both buy and sell first check the shop-open
 * config, the amount and RateLimiter, then look up the ShopCatalog entry. They check every
 * condition before changing anything and report each result as an Outcome that carries a
 * TransactionResult. Buying charges the balance, records night-shop, discount or trade-limit
 * usage, and hands out items in stack-sized batches. Selling first plans which inventory slots to
 * take from, then checks each slot again while committing, and credits the summed unit prices. The
 * balance helpers let other code read, set or add to a balance, with overflow clamped.
 */
package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;
import com.evtano.network.packet.ServerboundBuyPacket;
import com.evtano.price.SellPricing;
import com.evtano.shop.DiscountShopManager;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopEntry;
import com.evtano.shop.TradeRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Performs buy/sell transactions against the server-side balance.
 *
 * <p>Every transaction is range/validation checked and can only add/remove
 * items the live shop catalog allows.
 */
public final class EconomyManager {
    /**
     * Boolean tag key written onto items bought through the discount shop. sell refuses stacks
     * that carry it, and matchesVariant removes it before comparing tags, so a marked stack still
     * counts as the entry's variant.
     */
    public static final String DISCOUNT_MARKER = "EvtaNoDiscounted";

    private EconomyManager() {
    }

    /**
     * True only when the stack has a tag and that tag holds true under DISCOUNT_MARKER; a stack
     * with no tag is never treated as discounted.
     */
    public static boolean isDiscountBought(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(DISCOUNT_MARKER);
    }

    /** Result of a transaction: what happened and the resulting balance. */
    public record Outcome(TransactionResult result, int units, long totalAmount, long newBalance) {
        /**
         * Failure shape: zero units, zero amount and a newBalance of -1, so newBalance is a real
         * balance only when ok() holds.
         */
        static Outcome of(TransactionResult result) {
            return new Outcome(result, 0, 0, -1);
        }

        /**
         * Success is decided by the TransactionResult alone, not by units or amounts.
         */
        public boolean ok() {
            return result.ok();
        }
    }

    public static long balance(ServerPlayer player) {
        return ShopSavedData.get(player.f_8924_).getBalance(player.m_20148_());
    }

    public static long balance(MinecraftServer server, UUID player) {
        return ShopSavedData.get(server).getBalance(player);
    }

    public static long setBalance(MinecraftServer server, UUID player, long amount) {
        return ShopSavedData.get(server).setBalance(player, amount);
    }

    public static long addBalance(MinecraftServer server, UUID player, long delta) {
        ShopSavedData data = ShopSavedData.get(server);
        long current = data.getBalance(player);
        long updated;
        // Adds with overflow detection instead of wrapping, e.g. Long.MAX_VALUE - 5 plus 10 stores
        // Long.MAX_VALUE.
        try {
            updated = Math.addExact(current, delta);
        } catch (ArithmeticException e) {
            // A positive delta clamps to Long.MAX_VALUE and a negative one to 0. A result that
            // goes below zero without overflowing, such as 3 plus -10, is passed to setBalance
            // unchanged as -7.
            updated = delta > 0 ? Long.MAX_VALUE : 0;
        }
        return data.setBalance(player, updated);
    }

    // ---------------------------------------------------------- buy

    /**
     * Buys {@code amount} of the given item for the player.
     *
     * @param source which shop the purchase comes from; the night and discount
     *               shops apply their own checks and prices
     */
    public static Outcome buy(ServerPlayer player, ResourceLocation itemId, int amount,
                              ServerboundBuyPacket.Source source) {
        // The source picks one of three price and limit paths: night shop, discount shop, or the
        // regular path for any other source.
        boolean viaNightShop = source == ServerboundBuyPacket.Source.NIGHT;
        boolean viaDiscountShop = source == ServerboundBuyPacket.Source.DISCOUNT;
        // When the shop is not allowed anywhere, only players who pass the check against the
        // configured admin permission level may trade; sell uses the same gate.
        if (!ShopConfig.C.allowShopAnywhere.get()
                && !player.m_20310_(ShopConfig.C.adminPermissionLevel.get())) {
            return Outcome.of(TransactionResult.SHOP_CLOSED);
        }
        // Amount must lie in 1..maxItemsPerTransaction. This check runs first, so a rejected
        // amount never reaches RateLimiter.tryConsume.
        if (amount <= 0 || amount > ShopConfig.C.maxItemsPerTransaction.get()) {
            return Outcome.of(TransactionResult.INVALID_AMOUNT);
        }
        if (!RateLimiter.tryConsume(player.m_20148_())) {
            return Outcome.of(TransactionResult.RATE_LIMITED);
        }

        ShopEntry entry = ShopCatalog.get().entry(itemId);
        if (entry == null) {
            return Outcome.of(TransactionResult.UNKNOWN_ITEM);
        }
        // The order of the catalog checks decides which reason is reported: unknown item, then not
        // purchasable, then a night-only item asked for outside the night shop.
        if (!entry.canBuyAnywhere()) {
            return Outcome.of(TransactionResult.NOT_PURCHASABLE);
        }
        if (entry.isNightOnly() && !viaNightShop) {
            return Outcome.of(TransactionResult.NIGHT_SHOP_ONLY);
        }

        long unitPrice = entry.buyPrice();
        if (viaDiscountShop) {
            // A negative percent means the item is not in the current discount selection.
            int percent = ShopSavedData.get(player.f_8924_).getDiscountPercent(itemId);
            if (percent < 0) {
                return Outcome.of(TransactionResult.NOT_IN_DISCOUNT_SHOP);
            }
            // Discount purchases are counted per item, with no player key, against
            // discountPurchaseLimit. With a limit of 3 and 2 already bought, an amount of 1 passes
            // and an amount of 2 gives BUY_LIMIT_REACHED; once 3 are bought, any amount gives
            // ALREADY_BOUGHT.
            int limit = ShopConfig.C.discountPurchaseLimit.get();
            int done = ShopSavedData.get(player.f_8924_).getDiscountPurchases(itemId);
            if (done >= limit) {
                return Outcome.of(TransactionResult.ALREADY_BOUGHT);
            }
            if (done + amount > limit) {
                return Outcome.of(TransactionResult.BUY_LIMIT_REACHED);
            }
            unitPrice = DiscountShopManager.discountedPrice(entry, percent);
        } else if (viaNightShop) {
            // A night purchase needs the item among the offers NightShopManager resolves for this
            // server now, and it uses the offer price instead of the catalog buy price.
            boolean inNightShop = NightShopManager.resolveOffers(player.f_8924_).stream()
                    .anyMatch(e -> e.itemId().equals(itemId));
            if (!inNightShop) {
                return Outcome.of(TransactionResult.NOT_IN_NIGHT_SHOP);
            }
            unitPrice = NightShopManager.offerPrice(entry);
        }

        // If unitPrice times amount overflows, the request is reported as INVALID_AMOUNT instead
        // of wrapping into a small or negative charge.
        long totalAmount;
        try {
            totalAmount = Math.multiplyExact(unitPrice, (long) amount);
        } catch (ArithmeticException e) {
            return Outcome.of(TransactionResult.INVALID_AMOUNT);
        }

        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        // The sold flag is keyed by item only, so once any player buys a night-shop item, every
        // later night purchase of it returns ALREADY_BOUGHT.
        if (viaNightShop && data.isNightShopSold(itemId)) {
            return Outcome.of(TransactionResult.ALREADY_BOUGHT);
        }
        // This one-item stack supplies the max stack size for limits and batching and serves as
        // the template for the free-space count.
        ItemStack prototype = entry.createStack(1);
        if (!viaNightShop && !viaDiscountShop) {
            // Only regular purchases count against trade limits. The whole amount must fit in what
            // remains, and there is no partial purchase.
            int remaining = data.tradeLimits().remaining(TradeLimits.Kind.BUY,
                    player.m_20148_(), itemId, prototype.m_41741_());
            if (remaining <= 0 || remaining < amount) {
                return Outcome.of(TransactionResult.BUY_LIMIT_REACHED);
            }
        }

        long balance = data.getBalance(player.m_20148_());
        // Money and inventory space are checked after all limits, and nothing has been changed yet
        // when either fails.
        if (balance < totalAmount) {
            return Outcome.of(TransactionResult.NOT_ENOUGH_MONEY);
        }
        if (countFreeSpaceFor(player.m_150109_(), prototype) < amount) {
            return Outcome.of(TransactionResult.NO_INVENTORY_SPACE);
        }

        // All checks passed - commit. Consume the night-shop slot first.
        if (viaNightShop) {
            // Usage is recorded first; from here on no branch returns early, so all the changes
            // below happen together.
            data.markNightShopSold(itemId);
        } else if (viaDiscountShop) {
            data.addDiscountPurchase(itemId, amount);
        } else {
            data.tradeLimits().consume(TradeLimits.Kind.BUY,
                    player.m_20148_(), itemId, prototype.m_41741_(), amount);
            data.markLimitsDirty();
        }
        // The balance read above was shown to be at least totalAmount, so this subtraction does
        // not go below zero.
        data.setBalance(player.m_20148_(), balance - totalAmount);
        int maxStack = prototype.m_41741_();
        int remaining = amount;
        // Items are created in batches no larger than the max stack size, e.g. 100 items with a
        // max of 64 become a stack of 64 and then one of 36.
        while (remaining > 0) {
            int batch = Math.min(maxStack, remaining);
            ItemStack stack = entry.createStack(batch);
            if (viaDiscountShop) {
                stack.m_41784_().m_128379_(DISCOUNT_MARKER, true);
            }
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            remaining -= batch;
        }
        // Called once after all batches rather than once per batch.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // The reported balance is read back from storage rather than computed here.
        return new Outcome(TransactionResult.SUCCESS, amount, totalAmount, data.getBalance(player.m_20148_()));
    }

    // ---------------------------------------------------------- sell

    /**
     * Sells up to {@code amount} units of the given item from the player's
     * inventory.
     */
    public static Outcome sell(ServerPlayer player, ResourceLocation itemId, int amount) {
        if (!ShopConfig.C.allowShopAnywhere.get()
                && !player.m_20310_(ShopConfig.C.adminPermissionLevel.get())) {
            return Outcome.of(TransactionResult.SHOP_CLOSED);
        }
        // Unlike buy, a large amount is not an error here; it is clamped below to the sell
        // allowance and to maxItemsPerTransaction.
        if (amount <= 0) {
            return Outcome.of(TransactionResult.INVALID_AMOUNT);
        }
        if (!RateLimiter.tryConsume(player.m_20148_())) {
            return Outcome.of(TransactionResult.RATE_LIMITED);
        }

        ShopEntry entry = ShopCatalog.get().entry(itemId);
        if (entry == null) {
            // Catalog and nothing-to-sell refusals are logged with an inventory summary; limit and
            // balance refusals are not.
            logSellRefusal(player, itemId, null, TransactionResult.UNKNOWN_ITEM);
            return Outcome.of(TransactionResult.UNKNOWN_ITEM);
        }
        if (!entry.canSell()) {
            logSellRefusal(player, itemId, entry, TransactionResult.NOT_SELLABLE);
            return Outcome.of(TransactionResult.NOT_SELLABLE);
        }

        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        // Limits are keyed with the item's max stack size, floored at 1, taken from a fresh stack
        // of entry.item() because no player stack is known yet.
        int itemMax = Math.max(1, new ItemStack(entry.item()).m_41741_());
        int allowed = data.tradeLimits().remaining(TradeLimits.Kind.SELL,
                player.m_20148_(), itemId, itemMax);
        if (allowed <= 0) {
            return Outcome.of(TransactionResult.SELL_LIMIT_REACHED);
        }
        // wanted is the smallest of the request, the remaining sell allowance and the
        // per-transaction cap, e.g. amount 200, allowed 50 and cap 64 give 50.
        int wanted = Math.min(Math.min(amount, allowed), ShopConfig.C.maxItemsPerTransaction.get());
        Inventory inventory = player.m_150109_();
        // Collect the plan first so we can validate before taking anything.
        // If nothing can be sold, the first rejection reason seen is reported.
        List<Take> plan = new ArrayList<>();
        int available = 0;
        TransactionResult rejection = null;
        // Slots are scanned in index order and the scan stops once wanted is covered, so lower
        // slots are used first.
        for (int i = 0; i < inventory.f_35974_.size() && available < wanted; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || stack.m_41720_() != entry.item()
                    || !matchesVariant(entry, stack)) {
                continue;
            }
            // Discount-bought items can't be sold back. Only the first rejection reason met during
            // the scan is kept for the report.
            if (isDiscountBought(stack)) {
                if (rejection == null) {
                    rejection = TransactionResult.DISCOUNT_ITEM;
                }
                continue;
            }
            TradeRules.StackRejection flags = TradeRules.checkStackSellable(stack);
            if (flags != TradeRules.StackRejection.OK) {
                if (rejection == null) {
                    // Any stack flag other than DAMAGED or NBT is reported as NOTHING_TO_SELL.
                    rejection = switch (flags) {
                        case DAMAGED -> TransactionResult.ITEM_DAMAGED;
                        case NBT -> TransactionResult.ITEM_HAS_NBT;
                        default -> TransactionResult.NOTHING_TO_SELL;
                    };
                }
                continue;
            }
            // The last planned slot may be taken only in part, e.g. with wanted 50 and stacks of
            // 32 and 64 the plan takes 32 and then 18.
            int take = Math.min(stack.m_41613_(), wanted - available);
            plan.add(new Take(i, take));
            available += take;
        }
        // If any units were planned, earlier rejections are ignored and the sale goes ahead with
        // the sellable stacks.
        if (available == 0) {
            TransactionResult reason = rejection != null ? rejection : TransactionResult.NOTHING_TO_SELL;
            logSellRefusal(player, itemId, entry, reason);
            return Outcome.of(reason);
        }

        long balance = data.getBalance(player.m_20148_());
        // maxBalance is floored to a whole amount. The check compares only the balance before the
        // sale, so a sale that starts below the cap is credited in full.
        if (balance >= (long) Math.floor(ShopConfig.C.maxBalance.get())) {
            return Outcome.of(TransactionResult.BALANCE_LIMIT);
        }

        // Commit: consume the planned stacks server-side.
        int sold = 0;
        long earned = 0;
        // Each planned slot is checked again before anything is taken. A slot that no longer
        // matches is skipped rather than failing the sale, so sold can be less than planned.
        for (Take take : plan) {
            ItemStack stack = inventory.m_8020_(take.slot());
            if (stack.m_41619_() || stack.m_41720_() != entry.item()
                    || stack.m_41613_() < take.count() || isDiscountBought(stack)
                    || !matchesVariant(entry, stack)
                    || TradeRules.checkStackSellable(stack) != TradeRules.StackRejection.OK) {
                continue;
            }
            // The price is read while the stack still holds the planned items.
            long unit = unitSellPrice(entry, stack);
            stack.m_41774_(take.count());
            if (stack.m_41619_()) {
                inventory.m_6836_(take.slot(), ItemStack.f_41583_);
            }
            sold += take.count();
            earned += unit * take.count();
        }
        // Reached only when every planned slot failed the second check.
        if (sold == 0) {
            return Outcome.of(TransactionResult.NOTHING_TO_SELL);
        }
        // The sell limit is charged for the units actually sold, not for wanted.
        data.tradeLimits().consume(TradeLimits.Kind.SELL, player.m_20148_(), itemId, itemMax, sold);
        data.markLimitsDirty();
        long newBalance = data.setBalance(player.m_20148_(), balance + earned);
        inventory.m_6596_();
        player.f_36095_.m_38946_();
        return new Outcome(TransactionResult.SUCCESS, sold, earned, newBalance);
    }

    /**
     * Entries without a variant tag match any stack of the item. Otherwise the stack's tag must
     * equal entry.nbt() once DISCOUNT_MARKER is removed from the compared tag, and a stack with no
     * tag never matches.
     */
    private static boolean matchesVariant(ShopEntry entry, ItemStack stack) {
        if (!entry.hasNbt()) {
            return true;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return false;
        }
        CompoundTag compare = tag.m_6426_();
        compare.m_128473_(DISCOUNT_MARKER);
        return compare.equals(entry.nbt());
    }

    /**
     * One planned removal: an inventory slot index and how many items to take from it.
     */
    private record Take(int slot, int count) {
    }

    // ---------------------------------------------------------- diagnostics

    /**
     * Logs why the server refused to sell something, and what the player's
     * inventory actually holds: matching stacks, discount-marked and damaged
     * counts and the tag keys seen on them.
     */
    private static void logSellRefusal(ServerPlayer player, ResourceLocation itemId, ShopEntry entry,
                                       TransactionResult reason) {
        int stacks = 0;
        int discount = 0;
        int damaged = 0;
        // A TreeSet keeps the logged tag keys sorted and free of duplicates.
        Set<String> tags = new TreeSet<>();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41619_()) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Matches on the entry's base item id, or on the requested id when there is no entry,
            // so stacks that differ in variant or tags are still counted.
            if (id != null && id.equals(entry == null ? itemId : entry.baseItemId())) {
                stacks++;
                if (isDiscountBought(stack)) {
                    discount++;
                }
                if (stack.m_41768_()) {
                    damaged++;
                }
                if (stack.m_41783_() != null) {
                    tags.addAll(stack.m_41783_().m_128431_());
                }
            }
        }
        // With no entry, the sellable and price fields print as ? and variant prints false.
        EvtaNo.LOGGER.warn("VegasCraft: {} could not sell {} - {}. Matching stacks: {}, discount-marked: {}, damaged: {}, tags seen: {}. Entry: sellable={}, sellPrice={}, variant={}",
                player.m_36316_().getName(), itemId, reason,
                stacks, discount, damaged, tags.isEmpty() ? "none" : tags,
                entry == null ? "?" : entry.sellable(),
                entry == null ? "?" : entry.sellPrice(),
                entry != null && entry.hasNbt());
    }

    // ---------------------------------------------------------- pricing

    /** How much one sell unit of the given stack is worth. */
    private static long unitSellPrice(ShopEntry entry, ItemStack stack) {
        return SellPricing.unitPrice(entry.sellPrice(), stack);
    }

    /** How many items of the given template still fit into the inventory. */
    private static int countFreeSpaceFor(Inventory inventory, ItemStack template) {
        // Each empty slot counts as a full stack, and each stack that m_150942_ accepts against
        // the template adds its headroom, capped by the template's max. For example, a max of 64
        // with one empty slot and a matching stack of 40 gives 64 + 24 = 88.
        int max = template.m_41741_();
        int free = 0;
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) {
                free += max;
            } else if (ItemStack.m_150942_(stack, template)) {
                free += Math.max(0, Math.min(max, stack.m_41741_()) - stack.m_41613_());
            }
            // A sum past Integer.MAX_VALUE wraps negative, so a negative total is reported as
            // Integer.MAX_VALUE.
            if (free < 0) { // overflow guard
                return Integer.MAX_VALUE;
            }
        }
        return free;
    }
}
