/*
 * Drives each /shop admin branch as "Dev" and checks both the server data and what reached
 * ClientShopState, so every change here must also be synced to the client. Most tests raise Dev to
 * level 2 first. Tests that change a ShopConfig value put it back in a finally block, because
 * ShopConfig.C is static and its values would otherwise outlast the test.
 */
package com.evtano.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.config.ShopConfig;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PrismaManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.shop.Availability;
import com.evtano.shop.NightShopManager;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.launch.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /shop admin: permission, balances, prices, locks, listings, reload, night shop, prisma. */
class AdminCommandTest extends GameTest {
    /**
     * Diamond starts buyable and apple starts as SELL_ONLY; the lock and list test depends on both
     * starting states.
     */
    private static final ResourceLocation DIAMOND = new ResourceLocation("minecraft", "diamond");
    private static final ResourceLocation APPLE = new ResourceLocation("minecraft", "apple");

    @Test
    void adminNeedsTheConfiguredLevelReadOnEachCheck() {
        // At Dev's starting level the command fails and the balance stays at the starting 100.
        assertTrue(joined(run("/shop admin balance set Dev 500")).contains("[failure]"));
        assertEquals(100, EconomyManager.balance(player));
        // The level is lowered after the command tree is built, so the second run passing shows
        // the level is read on each check, not once at registration.
        ShopConfig.C.adminPermissionLevel.set(0);
        try {
            run("/shop admin balance set Dev 500");
            assertEquals(500, EconomyManager.balance(player));
        } finally {
            // The other tests assume the admin level is 2 again.
            ShopConfig.C.adminPermissionLevel.set(2);
        }
    }

    @Test
    void balanceSetAddRemoveReachEveryTarget() {
        player.setPermissionLevel(2);
        ServerPlayer alex = Launcher.join("Alex");
        // @a reaches both online players, and the client's copy of Dev's balance follows at once.
        run("/shop admin balance set @a 500");
        assertEquals(500, EconomyManager.balance(alex));
        assertEquals(500, ClientShopState.balance());
        run("/shop admin balance add Dev 25");
        assertEquals(525, ClientShopState.balance());
        // Removing 9999 from 500 stops at 0 and does not go negative.
        run("/shop admin balance remove Alex 9999");
        assertEquals(0, EconomyManager.balance(alex));
    }

    @Test
    void priceSetQueryAndClearReachTheClient() {
        player.setPermissionLevel(2);
        long buy = ClientShopState.entry(DIAMOND).buyPrice();
        long sell = ClientShopState.entry(DIAMOND).sellPrice();
        // With only a buy price given, the sell price keeps its old value.
        run("/shop admin price set diamond 777");
        assertEquals(777, ClientShopState.entry(DIAMOND).buyPrice());
        assertEquals(sell, ClientShopState.entry(DIAMOND).sellPrice());
        assertTrue(joined(run("/shop admin price query diamond")).contains("777"));
        // A second number sets the sell price as well.
        run("/shop admin price set diamond 777 10");
        assertEquals(10, ClientShopState.entry(DIAMOND).sellPrice());
        // Clearing drops both overrides, and the catalog's original prices come back.
        run("/shop admin price clear diamond");
        assertEquals(buy, ClientShopState.entry(DIAMOND).buyPrice());
        assertEquals(sell, ClientShopState.entry(DIAMOND).sellPrice());
    }

    @Test
    void priceQueryRefusesAnItemOutsideTheShop() {
        player.setPermissionLevel(2);
        // Bedrock is not in the catalog, so the query fails instead of reporting a price.
        assertTrue(joined(run("/shop admin price query bedrock")).contains("[failure]"));
    }

    @Test
    void lockAndListChangeTheCatalogThePlayersSee() {
        player.setPermissionLevel(2);
        run("/shop admin lock diamond");
        // A locked item leaves the client catalog entirely, so entry returns null rather than a
        // blocked entry.
        assertNull(ClientShopState.entry(DIAMOND));
        run("/shop admin unlock diamond");
        assertNotNull(ClientShopState.entry(DIAMOND));
        assertEquals(Availability.SELL_ONLY, ClientShopState.entry(APPLE).availability());
        // list makes a SELL_ONLY item buyable (SHOP), and unlist turns it back.
        run("/shop admin list apple");
        assertEquals(Availability.SHOP, ClientShopState.entry(APPLE).availability());
        run("/shop admin unlist apple");
        assertEquals(Availability.SELL_ONLY, ClientShopState.entry(APPLE).availability());
    }

    @Test
    void reloadRebuildsAndReportsTheCatalog() {
        player.setPermissionLevel(2);
        // The lock is written straight to saved data without the command, so the client keeps the
        // entry until reload rebuilds and resends the catalog.
        ShopSavedData.get(server).setLocked(DIAMOND, true);
        assertNotNull(ClientShopState.entry(DIAMOND));
        String out = joined(run("/shop admin reload"));
        assertNull(ClientShopState.entry(DIAMOND));
        // The reply must carry the rebuilt catalog's size as a separate word between spaces.
        assertTrue(out.contains(" " + com.evtano.shop.ShopCatalog.get().size() + " "), out);
    }

    @Test
    void nightShopRerollTakesTheCurrentPeriod() {
        player.setPermissionLevel(2);
        // 2 * 24000 + 5 = 48005 is five ticks into the third day; the reroll stores period 2,
        // which is that day's index counting from 0.
        server.m_129783_().m_8615_(2 * 24000L + 5);
        run("/shop admin nightshop reroll");
        assertEquals(2, ShopSavedData.get(server).getNightShopPeriod());
        assertEquals(2, ClientShopState.nightShopPeriod());
    }

    @Test
    void nightShopIntervalShowsInInfo() {
        player.setPermissionLevel(2);
        // Rotation is switched to TICKS so that info reports the next rotation as a tick count.
        ShopConfig.C.nightShopRotation.set("TICKS");
        try {
            run("/shop admin nightshop interval 400");
            assertEquals(400, ShopConfig.C.nightShopRotationTicks.get());
            assertTrue(joined(run("/shop admin nightshop info")).contains("in 400 ticks"));
        } finally {
            // Puts back the 36000-tick interval and the MC_DAY rotation that the other tests run
            // with.
            ShopConfig.C.nightShopRotationTicks.set(36000);
            ShopConfig.C.nightShopRotation.set("MC_DAY");
        }
    }

    /** The command sets the slot count the night shop reads, and the players get it. */
    @Test
    void nightShopSlotsSetTheCountTheShopShows() {
        player.setPermissionLevel(2);
        try {
            run("/shop admin nightshop slots 3");
            // The server's night shop and the client both see the new count.
            assertEquals(3, NightShopManager.slotsPerPage());
            assertEquals(3, ClientShopState.nightShopSlotsPerPage());
            // The config keeps the slot count at 36 at most, so the command takes no more.
            assertTrue(joined(run("/shop admin nightshop slots 40")).contains("[failure]"));
            assertEquals(3, NightShopManager.slotsPerPage());
        } finally {
            // save() also writes the reset value of 12 back to the config file, undoing what the
            // command stored.
            ShopConfig.C.nightShopSlotsPerPage.set(12);
            ShopConfig.C.nightShopSlotsPerPage.save();
        }
    }

    @Test
    void prismaOpenCloseAndInfoFollowTheNight() {
        player.setPermissionLevel(2);
        run("/shop admin prisma open");
        // Opening sets the world time to 13000 and closing sets it to 23000, and the client's
        // prisma flag follows both.
        assertEquals(13000, server.m_129783_().m_46468_());
        assertTrue(ClientShopState.prismaOpen());
        assertTrue(joined(run("/shop admin prisma info")).contains("OPEN"));
        run("/shop admin prisma close");
        assertEquals(23000, server.m_129783_().m_46468_());
        assertTrue(!ClientShopState.prismaOpen());
    }

    @Test
    void prismaGiveCreditsEveryTarget() {
        player.setPermissionLevel(2);
        ServerPlayer alex = Launcher.join("Alex");
        // Dev gets 5 from @a and 2 more by name, 7 in total; Alex gets only the 5.
        run("/shop admin prisma give @a 5");
        run("/shop admin prisma give Dev 2");
        assertEquals(7, ClientShopState.prismas());
        assertEquals(5, ShopSavedData.get(server).getPrismas(alex.m_20148_()));
    }

    @Test
    void wheelPoolAndTestCountEveryItemAndDraw() {
        player.setPermissionLevel(2);
        // Counts every item over all tiers, which the pool report must state as its total.
        int total = PrismaManager.buildTiers(server).stream().mapToInt(List::size).sum();
        assertTrue(joined(run("/shop admin prisma wheel pool")).contains("total: " + total + " items"));
        // Each drawn item is reported with its hit count in parentheses; adding up every "(n)" in
        // the reply must give back the 200 draws requested.
        Matcher hits = Pattern.compile("\\((\\d+)\\)").matcher(joined(run("/shop admin prisma wheel test 200")));
        int draws = 0;
        while (hits.find()) draws += Integer.parseInt(hits.group(1));
        assertEquals(200, draws);
    }
}
