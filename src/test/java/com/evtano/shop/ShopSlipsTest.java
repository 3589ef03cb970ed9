package com.evtano.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.EvtaNo;
import com.evtano.GameTest;
import com.evtano.config.ShopConfig;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.TransactionResult;
import com.evtano.network.packet.ServerboundSellPacket;
import com.evtano.price.RarityAnalyzer;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Places where the shop's code gave a result against its own stated rule. */
class ShopSlipsTest extends GameTest {

    @Test
    void damagedItemsAreSoldOnlyWhenTheConfigAllowsIt() {
        ResourceLocation id = new ResourceLocation("minecraft", "iron_sword");
        ItemStack sword = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        // Half the durability is used up.
        sword.setDamage(sword.m_41776_() / 2);
        player.m_150109_().m_36054_(sword);

        // allowSellingDamagedItems = false (the default) refuses the damaged sword
        TradingTest.assertRefused(TransactionResult.ITEM_DAMAGED, TradingTest.send(new ServerboundSellPacket(id, 1)));
        // The refused sell leaves the starting balance of 100.
        assertEquals(100, EconomyManager.balance(player));

        int cooldown = ShopConfig.C.transactionCooldownMillis.get();
        // A zero cooldown stops the sale from being refused as too soon after the refused one.
        // Both settings are put back in finally.
        ShopConfig.C.transactionCooldownMillis.set(0);
        ShopConfig.C.allowSellingDamagedItems.set(true);
        try {
            TradingTest.send(new ServerboundSellPacket(id, 1));
        } finally {
            ShopConfig.C.allowSellingDamagedItems.set(false);
            ShopConfig.C.transactionCooldownMillis.set(cooldown);
        }
        // "Preis wird anteilig reduziert": half the durability, half the sell price
        assertEquals(100 + ShopCatalog.get().entry(id).sellPrice() / 2, EconomyManager.balance(player));
    }

    @Test
    void theNightShopRotatesWithTheMinecraftDayByDefault() {
        // "MC_DAY = wechselt mit jedem Minecraft-Tageswechsel (Standard)"
        long period = NightShopManager.currentPeriod(server);
        // 36000 ticks of game time, a day and a half, leave the period unchanged.
        server.m_129783_().setGameTime(server.m_129783_().m_46467_() + 36000);
        assertEquals(period, NightShopManager.currentPeriod(server));
        // One 24000-tick day of day time moves it on by exactly one, so the period follows day
        // time, not game time.
        server.m_129783_().m_8615_(server.m_129783_().m_46468_() + 24000);
        assertEquals(period + 1, NightShopManager.currentPeriod(server));
    }

    @Test
    void compatVerdictsGateTheCatalogueAndTheNightPool() {
        ShopCatalog catalog = ShopCatalog.get();
        // "null si el item queda excluido": an excluded item gets no entry at all
        assertNull(catalog.entry(new ResourceLocation("irons_spellbooks", "dev_staff")));
        ResourceLocation stone = new ResourceLocation("goety", "philosophers_stone");
        ShopEntry night = catalog.entry(stone);
        assertNotNull(night);
        assertTrue(catalog.nightShopCandidates().contains(night));

        // "Mindest-Seltenheitswert, damit ein Item ueberhaupt im Nachtshop landet"
        ShopConfig.C.nightShopMinScore.set(night.rarityScore() + 1);
        try {
            // The rebuild is what applies the new minimum score. The stone stays night-only but is
            // no longer a candidate.
            ShopCatalog rebuilt = ShopCatalog.rebuild(server);
            assertTrue(rebuilt.entry(stone).isNightOnly());
            assertTrue(rebuilt.nightShopCandidates().stream().noneMatch(e -> e.itemId().equals(stone)));
        } finally {
            // Puts the minimum score back to 2.0 for later tests.
            ShopConfig.C.nightShopMinScore.set(2.0);
        }
    }

    @Test
    void theRarestRarityTagWins() {
        // A pack can add an item to a rarer tier tag but not take it out of the mod's own one; like
        // the rarity-name fragments, the rarer reading wins.
        Item item = new Item(new Item.Properties());
        // An item tagged both junk and mythic scores the same as one tagged mythic alone.
        item.bind(new ResourceLocation("testmod", "relic"), Set.of(
                ItemTags.create(EvtaNo.id("rarity/junk")), ItemTags.create(EvtaNo.id("rarity/mythic"))));
        Item plain = new Item(new Item.Properties());
        plain.bind(new ResourceLocation("testmod", "plain"), Set.of(ItemTags.create(EvtaNo.id("rarity/mythic"))));
        RarityAnalyzer analyzer = new RarityAnalyzer();
        assertEquals(analyzer.score(plain), analyzer.score(item), 1e-9);
    }
}
