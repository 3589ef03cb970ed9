/*
 * Covers trading over ShopNetwork.CHANNEL. send() drains output before and after each packet, so
 * the list it returns holds only the reaction to that one packet. Each test then checks the server
 * balance and inventory and the client's ClientShopState. Cooldown is set to 0 before each test
 * and restored after it. Several assertions assume the player starts with a balance of 100.
 */
package com.evtano.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.config.ShopConfig;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TransactionResult;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundBuyPacket;
import com.evtano.network.packet.ServerboundBuyPacket.Source;
import com.evtano.network.packet.ServerboundSellPacket;
import com.evtano.network.packet.ServerboundSetPricePacket;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.launch.Launcher;
import net.minecraft.launch.Output;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Buying, selling, the night and discount shops, admin prices and the refusals, all through the packets. */
class TradingTest extends GameTest {
    static final ResourceLocation IRON = new ResourceLocation("minecraft", "iron_ingot");
    static final ResourceLocation PEARL = new ResourceLocation("minecraft", "ender_pearl");
    static final ResourceLocation NETHERITE = new ResourceLocation("minecraft", "netherite_ingot");

    /**
     * This holds the configured cooldown from noCooldown until restoreCooldown puts it back.
     */
    private int cooldown;

    @BeforeEach
    void noCooldown() {
        // Several transactions follow one another within a test; only the rate-limit test wants the gap.
        cooldown = ShopConfig.C.transactionCooldownMillis.get();
        ShopConfig.C.transactionCooldownMillis.set(0);
    }

    @AfterEach
    void restoreCooldown() {
        ShopConfig.C.transactionCooldownMillis.set(cooldown);
    }

    /**
     * Draining first throws away earlier output, so assertRefused cannot match a message left over
     * from an earlier packet.
     */
    static List<String> send(Object packet) {
        Output.drain();
        ShopNetwork.CHANNEL.sendToServer(packet);
        return Output.drain();
    }

    /** The action-bar line the client shows for a refused trade while no shop screen is open. */
    static void assertRefused(TransactionResult result, List<String> out) {
        // The expected line joins the fixed action-bar prefix and the result's message text, and
        // the output must contain it exactly.
        String line = "[action bar Dev] " + result.message().getString();
        assertTrue(out.contains(line), "expected " + result + " in " + out);
    }

    void give(ResourceLocation id, int n) {
        player.m_150109_().m_36054_(new ItemStack(ForgeRegistries.ITEMS.getValue(id), n));
    }

    void setBalance(long amount) {
        EconomyManager.setBalance(server, player.m_20148_(), amount);
        // The sync pushes the new balance to the client, so ClientShopState reads it without a
        // trade taking place.
        ShopNetwork.syncBalance(player);
    }

    long price(ResourceLocation id) {
        return ShopCatalog.get().entry(id).buyPrice();
    }

    @Test
    void buyChargesGivesItemsAndReachesTheClient() {
        // The shop screen is opened first, so the screen is open when the transaction comes in.
        run("/shop"); // the open screen receives the transaction
        long unit = price(IRON);
        // Two irons at the unit price come out of the starting 100. The server balance and the
        // client mirror must both show 100 − 2 × unit.
        List<String> out = send(new ServerboundBuyPacket(IRON, 2, Source.REGULAR));
        assertEquals(100 - 2 * unit, EconomyManager.balance(player));
        assertEquals(100 - 2 * unit, ClientShopState.balance());
        assertEquals(2, count(IRON));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] play evtano:")), "purchase feedback: " + out);
    }

    @Test
    void sellTakesWhatIsHeldAndPays() {
        give(IRON, 10);
        long unit = ShopCatalog.get().entry(IRON).sellPrice();
        // The player asks to sell 64 but holds 10, so only the 10 are sold and 10 × unit is added
        // to 100.
        send(new ServerboundSellPacket(IRON, 64));
        assertEquals(0, count(IRON));
        assertEquals(100 + 10 * unit, EconomyManager.balance(player));
        assertEquals(100 + 10 * unit, ClientShopState.balance());
    }

    @Test
    void nightOfferSellsOncePerPeriod() {
        setBalance(5_000_000);
        ClientShopState.NightOfferView offer = ClientShopState.nightOffers().get(0);
        // The night offer is bought once, at its own price. A repeat is refused as ALREADY_BOUGHT,
        // and iron, which is not offered at night, as NOT_IN_NIGHT_SHOP.
        send(new ServerboundBuyPacket(offer.itemId(), 1, Source.NIGHT));
        assertEquals(1, count(offer.itemId()));
        assertEquals(5_000_000 - offer.price(), EconomyManager.balance(player));
        assertTrue(ClientShopState.nightOffers().get(0).sold());

        assertRefused(TransactionResult.ALREADY_BOUGHT, send(new ServerboundBuyPacket(offer.itemId(), 1, Source.NIGHT)));
        assertRefused(TransactionResult.NOT_IN_NIGHT_SHOP, send(new ServerboundBuyPacket(IRON, 1, Source.NIGHT)));
        assertEquals(1, count(offer.itemId()));
    }

    @Test
    void discountOfferHasALimitPerPeriod() {
        setBalance(1_000_000);
        ClientShopState.DiscountOfferView offer = ClientShopState.discountOffers().get(0);
        int limit = ShopConfig.C.discountPurchaseLimit.get();
        // Buying limit − 2 leaves 2, so the batch of 3 below crosses the limit.
        send(new ServerboundBuyPacket(offer.itemId(), limit - 2, Source.DISCOUNT));
        assertEquals(1_000_000 - (limit - 2) * offer.price(), EconomyManager.balance(player));
        assertEquals(2, ClientShopState.discountOffers().get(0).remaining());

        // a batch crossing the limit is refused whole, what fits is sold, then the offer is spent
        assertRefused(TransactionResult.BUY_LIMIT_REACHED,
                send(new ServerboundBuyPacket(offer.itemId(), 3, Source.DISCOUNT)));
        // The 2 that still fit are sold, and after that even one more counts as ALREADY_BOUGHT,
        // with exactly limit items held.
        send(new ServerboundBuyPacket(offer.itemId(), 2, Source.DISCOUNT));
        assertRefused(TransactionResult.ALREADY_BOUGHT,
                send(new ServerboundBuyPacket(offer.itemId(), 1, Source.DISCOUNT)));
        assertEquals(limit, count(offer.itemId()));
        assertEquals(0, ClientShopState.discountOffers().get(0).remaining());
    }

    @Test
    void discountOffersKeepTheOrderTheyWereRolledIn() {
        // The saved data is written into a fresh tag. Each compound in DiscountOffers, tag type
        // 10, holds its id under Item, in the order the offers were rolled.
        ListTag saved = ShopSavedData.get(server).m_7176_(new CompoundTag()).m_128437_("DiscountOffers", 10);
        List<ResourceLocation> rolled = new ArrayList<>();
        for (int i = 0; i < saved.size(); i++) rolled.add(new ResourceLocation(saved.m_128728_(i).m_128461_("Item")));
        List<ResourceLocation> visible = ClientShopState.discountOffers().stream().map(o -> o.itemId()).toList();
        // The offers visible to the client must match the start of the rolled list, in the same
        // order.
        assertEquals(rolled.subList(0, visible.size()), visible, "the player's slots show the first offers rolled");
    }

    @Test
    void onlyAnOperatorSetsPrices() {
        long before = price(PEARL);
        // A non-operator's price change is refused as SHOP_CLOSED, and the price stays as it was.
        assertRefused(TransactionResult.SHOP_CLOSED, send(new ServerboundSetPricePacket(PEARL, 999)));
        assertEquals(before, price(PEARL));

        player.setPermissionLevel(4);
        send(new ServerboundSetPricePacket(PEARL, 999));
        assertEquals(999, price(PEARL));
        assertEquals(999, ClientShopState.entry(PEARL).buyPrice());
        // A price of −1 from an operator puts back the price from before the change.
        send(new ServerboundSetPricePacket(PEARL, -1));
        assertEquals(before, price(PEARL));
    }

    @Test
    void moneyAndBalanceCapRefusals() {
        // Netherite costs more than the starting 100, so the purchase is refused, nothing is given
        // and the balance stays at 100.
        assertRefused(TransactionResult.NOT_ENOUGH_MONEY, send(new ServerboundBuyPacket(NETHERITE, 1, Source.REGULAR)));
        assertEquals(0, count(NETHERITE));
        assertEquals(100, EconomyManager.balance(player));

        double cap = ShopConfig.C.maxBalance.get();
        // The cap is set to 100, equal to the current balance, so any sale would push the balance
        // past it. The iron stays in the inventory.
        ShopConfig.C.maxBalance.set(100.0);
        try {
            give(IRON, 1);
            assertRefused(TransactionResult.BALANCE_LIMIT, send(new ServerboundSellPacket(IRON, 1)));
            assertEquals(1, count(IRON));
        } finally {
            ShopConfig.C.maxBalance.set(cap);
        }
    }

    @Test
    void rateLimitRefusesAQuickSecondTrade() {
        // This overrides the zero from noCooldown for this test only. The first pearl is bought,
        // the quick second one is refused.
        ShopConfig.C.transactionCooldownMillis.set(10_000);
        send(new ServerboundBuyPacket(PEARL, 1, Source.REGULAR));
        assertRefused(TransactionResult.RATE_LIMITED, send(new ServerboundBuyPacket(PEARL, 1, Source.REGULAR)));
        assertEquals(1, count(PEARL));
    }

    @Test
    void tradeLimitsPerWindow() {
        setBalance(1_000_000);
        int buyCap = ShopConfig.C.buyLimitStacks.get() * 64;
        // The whole buy window for iron is used up here, so one more iron is refused.
        send(new ServerboundBuyPacket(IRON, buyCap, Source.REGULAR));
        assertRefused(TransactionResult.BUY_LIMIT_REACHED, send(new ServerboundBuyPacket(IRON, 1, Source.REGULAR)));
        assertEquals(buyCap, count(IRON));

        // selling is clamped to what the window has left, then refused
        int sellCap = ShopConfig.C.sellLimitStacks.get() * 64;
        // The 64 extra bring the holding to buyCap + 64. A sell request for Integer.MAX_VALUE is
        // clamped to the sell window, leaving buyCap + 64 − sellCap. After that even one more sale
        // is refused.
        give(IRON, 64);
        send(new ServerboundSellPacket(IRON, Integer.MAX_VALUE));
        assertEquals(buyCap + 64 - sellCap, count(IRON));
        assertRefused(TransactionResult.SELL_LIMIT_REACHED, send(new ServerboundSellPacket(IRON, 1)));
    }

    @Test
    void lockedAndUnsellableItemsAreRefused() {
        // Locking the pearl takes operator level. The level is dropped back to 0 before the
        // refused purchase.
        player.setPermissionLevel(4);
        run("/shop admin lock minecraft:ender_pearl");
        player.setPermissionLevel(0);
        assertRefused(TransactionResult.UNKNOWN_ITEM, send(new ServerboundBuyPacket(PEARL, 1, Source.REGULAR)));
        assertEquals(0, count(PEARL));

        ItemStack filled = new ItemStack(ForgeRegistries.ITEMS.getValue(IRON), 5);
        // The stack carries an Items tag, which is enough for ITEM_HAS_NBT.
        filled.m_41784_().m_128365_("Items", new CompoundTag());
        player.m_150109_().m_36054_(filled);
        assertRefused(TransactionResult.ITEM_HAS_NBT, send(new ServerboundSellPacket(IRON, 5)));

        setBalance(1_000_000);
        // The discount item picked must not be iron. Bought at a discount, it can't be sold back
        // and stays in the inventory.
        ResourceLocation deal = ClientShopState.discountOffers().stream().map(o -> o.itemId())
                .filter(id -> !id.equals(IRON)).findFirst().orElseThrow();
        send(new ServerboundBuyPacket(deal, 1, Source.DISCOUNT));
        assertRefused(TransactionResult.DISCOUNT_ITEM, send(new ServerboundSellPacket(deal, 1)));
        assertEquals(1, count(deal));
    }

    @Test
    void tradingStateSurvivesARestart() {
        setBalance(5_000_000);
        player.setPermissionLevel(4);
        send(new ServerboundSetPricePacket(PEARL, 77));
        send(new ServerboundBuyPacket(ClientShopState.nightOffers().get(0).itemId(), 1, Source.NIGHT));
        ResourceLocation deal = ClientShopState.discountOffers().get(0).itemId();
        send(new ServerboundBuyPacket(deal, 1, Source.DISCOUNT));
        // Ender pearls stack to 16, so buyLimitStacks × 16 fills the pearl window. After the
        // restart, one more pearl is refused.
        send(new ServerboundBuyPacket(PEARL, ShopConfig.C.buyLimitStacks.get() * 16, Source.REGULAR));
        long balance = EconomyManager.balance(player);

        restart();
        Launcher.tick(100); // past the late catalogue rebuild, which rerolls the same period

        // Every value checked after the restart was set before it: balance, the price of 77, the
        // sold night offer, the first discount offer with one bought, and the full pearl window.
        assertEquals(balance, ClientShopState.balance());
        assertEquals(77, ClientShopState.entry(PEARL).buyPrice());
        assertTrue(ClientShopState.nightOffers().get(0).sold());
        assertEquals(deal, ClientShopState.discountOffers().get(0).itemId());
        assertEquals(ShopConfig.C.discountPurchaseLimit.get() - 1, ClientShopState.discountOffers().get(0).remaining());
        assertRefused(TransactionResult.BUY_LIMIT_REACHED, send(new ServerboundBuyPacket(PEARL, 1, Source.REGULAR)));
        assertEquals(balance, EconomyManager.balance(player));
    }
}
