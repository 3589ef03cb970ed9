/*
 * Buys the TRADE items by sending prisma action packets and reads the results from the client-side
 * shop state, then checks refusals by calling PrismaManager directly. Every send waits out the
 * cooldown first, so consecutive purchases are not refused for speed. The balances fix the prices:
 * a night slot costs 1,000,000 and adds one to 12, a discount batch costs 1,000,000 and adds five
 * to 12, the pass costs 5,000,000.
 */
package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundPrismaActionPacket;
import com.evtano.network.packet.ServerboundPrismaActionPacket.Action;
import org.junit.jupiter.api.Test;

/** The casino tab's TRADE: night-shop slots, discount slots, the permanent pass; their prices and caps. */
class CasinoTradeTest extends GameTest {

    private void send(Action action) {
        Casino.pause();
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(action, 1));
    }

    @Test
    void tradeBuysSlotsAndThePassAndRefusesWithoutMoney() {
        Casino.setBalance(player, 7_000_000);
        // No Casino.night has been called, so the purchases below are checked to work by day.
        assertFalse(ClientShopState.prismaOpen(), "day time: the casino is closed");
        send(Action.BUY_NIGHT_SLOT);
        assertEquals(13, ClientShopState.nightSlots());
        assertEquals(6_000_000, ClientShopState.balance());
        send(Action.BUY_DISCOUNT_SLOTS);
        assertEquals(17, ClientShopState.discountSlots());
        assertEquals(5_000_000, ClientShopState.balance());
        send(Action.BUY_PERMANENT_ACCESS);
        assertTrue(ClientShopState.prismaAlwaysOpen());
        assertTrue(ClientShopState.prismaOpen(), "the pass opens the casino by day");
        assertEquals(0, ClientShopState.balance());

        // With the balance at zero both purchases are refused and the counts stay at 13 and 17.
        send(Action.BUY_NIGHT_SLOT);
        send(Action.BUY_DISCOUNT_SLOTS);
        assertEquals(13, ClientShopState.nightSlots());
        assertEquals(17, ClientShopState.discountSlots());
        Casino.setBalance(player, 5_000_000);
        Casino.pause();
        // The pass is refused as already bought even with money enough, and none of the 5,000,000
        // is taken.
        assertEquals(TransactionResult.ALREADY_BOUGHT, PrismaManager.buyPermanentAccess(player));
        assertEquals(5_000_000, Casino.balance(player));
    }

    @Test
    void slotCapsTrimTheLastDiscountBatchAndRefuseAtTheMaximum() {
        Casino.setBalance(player, 100_000_000);
        // Eight batches are charged: 12 plus seven full batches of 5 reaches 47, the eighth adds
        // only 3 to reach the cap of 50, and the ninth is refused.
        for (int i = 0; i < 9; i++) send(Action.BUY_DISCOUNT_SLOTS);
        assertEquals(50, ClientShopState.discountSlots(), "12 + 7 x 5 + 3");
        assertEquals(92_000_000, ClientShopState.balance(), "the ninth purchase is refused and free");
        // Night slots go from 12 to 30 with 18 purchases, so 92,000,000 minus 18,000,000 leaves
        // 74,000,000 and the nineteenth is refused.
        for (int i = 0; i < 19; i++) send(Action.BUY_NIGHT_SLOT);
        assertEquals(30, ClientShopState.nightSlots());
        assertEquals(74_000_000, ClientShopState.balance());
        Casino.pause();
        assertEquals(TransactionResult.SLOT_LIMIT_REACHED, PrismaManager.buyNightSlot(player));
    }
}
