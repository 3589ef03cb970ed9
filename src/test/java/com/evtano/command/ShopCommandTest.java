/*
 * Exercises the player branches of /shop: opening the shop screen with current data, the config
 * switch that keeps the shop closed to non-admins, looking up another player's balance, and paying
 * between Dev and a second player "Alex". Every player starts at 100, and the pay tests work out
 * their expected balances from that.
 */
package com.evtano.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.client.gui.ShopScreen;
import com.evtano.config.ShopConfig;
import com.evtano.economy.EconomyManager;
import net.minecraft.launch.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The player branches of /shop: open, balance, pay. */
class ShopCommandTest extends GameTest {

    @Test
    void shopOpensTheScreenWithCurrentData() {
        EconomyManager.setBalance(server, player.m_20148_(), 250);
        run("/shop");
        assertInstanceOf(ShopScreen.class, mc().f_91080_);
        // Opening the screen also syncs the balance set just before.
        assertEquals(250, ClientShopState.balance());
    }

    @Test
    void shopIsClosedForNonAdminsWhenNotAllowedAnywhere() {
        // With allowShopAnywhere off a plain player is refused and no screen opens, while level 2
        // still opens it; the switch is turned back on afterwards.
        ShopConfig.C.allowShopAnywhere.set(false);
        try {
            assertTrue(joined(run("/shop")).contains("[failure]"));
            assertNull(mc().f_91080_);
            player.setPermissionLevel(2);
            run("/shop");
            assertInstanceOf(ShopScreen.class, mc().f_91080_);
        } finally {
            ShopConfig.C.allowShopAnywhere.set(true);
        }
    }

    @Test
    void balanceOfAnotherPlayerNeedsTheAdminLevel() {
        ServerPlayer alex = Launcher.join("Alex");
        EconomyManager.setBalance(server, alex.m_20148_(), 4321);
        // Another player's balance needs level 2, and is shown grouped as "4,321".
        assertTrue(joined(run("/shop balance Alex")).contains("[failure]"));
        player.setPermissionLevel(2);
        assertTrue(joined(run("/shop balance Alex")).contains("4,321"));
    }

    @Test
    void payMovesMoneyAndTellsBoth() {
        ServerPlayer alex = Launcher.join("Alex");
        // Paying 30 takes Dev from 100 to 70 and Alex from 100 to 130, and Alex gets a chat line
        // naming the amount.
        String out = joined(run("/shop pay Alex 30"));
        assertEquals(70, EconomyManager.balance(player));
        assertEquals(130, EconomyManager.balance(alex));
        assertEquals(70, ClientShopState.balance());
        assertTrue(out.contains("[chat Alex]") && out.contains("30"), out);
    }

    @Test
    void payIsRefusedToOneselfBeyondTheBalanceAndWhenTransfersAreOff() {
        ServerPlayer alex = Launcher.join("Alex");
        // Paying oneself, paying 101 out of 100, and paying while transfers are off are all
        // refused, so neither balance moves from 100.
        assertTrue(joined(run("/shop pay Dev 10")).contains("[failure]"));
        assertTrue(joined(run("/shop pay Alex 101")).contains("[failure]"));
        ShopConfig.C.allowPlayerTransfers.set(false);
        try {
            assertTrue(joined(run("/shop pay Alex 10")).contains("[failure]"));
        } finally {
            ShopConfig.C.allowPlayerTransfers.set(true);
        }
        assertEquals(100, EconomyManager.balance(player));
        assertEquals(100, EconomyManager.balance(alex));
    }
}
