/*
 * Plays the door game through its packets and checks each reply in the client's door-game state,
 * looking behind the doors in the server's run to pick a guarded or empty door on purpose. A run
 * goes START, then OPEN on each level: a guard busts the run until RANSOM is paid, ADVANCE moves
 * on only after a door was opened, CASH_OUT pays the coins and moves the items to a pending list,
 * and COLLECT hands them to the inventory. GIVE_UP ends a run and loses its loot. The last test
 * checks the ransom, tier, sampling and hand-over rules without packets.
 */
package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundDoorGamePacket;
import com.evtano.network.packet.ServerboundDoorGamePacket;
import com.evtano.network.packet.ServerboundDoorGamePacket.Action;
import com.evtano.shop.ShopCatalog;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The door game through its packets: START, OPEN, RANSOM, ADVANCE, CASH_OUT, COLLECT, GIVE_UP; layouts and prices. */
class DoorGameTest extends GameTest {

    /**
     * Pauses for the cooldown, sends the action and returns the client's door-game state as it
     * stands afterwards; every test reads its replies this way.
     */
    private ClientboundDoorGamePacket send(Action action, int door) {
        Casino.pause();
        ShopNetwork.CHANNEL.sendToServer(new ServerboundDoorGamePacket(action, door));
        return ClientShopState.doorGame();
    }

    /**
     * Returns the last door whose guard flag equals the argument, or -1 if none does, e.g. doors
     * safe, guard, safe with guard false give 2. It also counts guards and asserts one per level
     * and none on a safe level, so a layout change fails here.
     */
    private int door(boolean guard) {
        DoorGameManager.Prize[] doors = DoorGameManager.runOf(player.m_20148_()).doors;
        int guards = 0;
        int pick = -1;
        for (int i = 0; i < doors.length; i++) {
            if (doors[i].guard()) guards++;
            if (doors[i].guard() == guard) pick = i;
        }
        int level = DoorGameManager.runOf(player.m_20148_()).level();
        assertEquals(DoorGameManager.isSafeLevel(level) ? 0 : 1, guards, "guards on level " + level);
        return pick;
    }

    @Test
    void freeRunCaughtRansomedToTheSafeLevelCashedOutAndCollected() {
        Casino.night();
        Casino.setBalance(player, 100_000);
        ClientboundDoorGamePacket s = send(Action.START, 0);
        assertTrue(s.running());
        assertEquals(100_000, s.balance(), "the first run is free");
        assertTrue(s.freeRunTicks() > 0);

        // Each catch raises the ransom by 15,000: 15,000 then 30,000, which leaves 100,000 minus
        // 45,000, the 55,000 checked below. Cashing out is refused while busted, and paying clears
        // busted and resets opened to -1.
        for (int caught = 1; caught <= 2; caught++) {
            s = send(Action.OPEN, door(true));
            assertTrue(s.busted());
            assertEquals(15_000L * caught, s.ransom(), "the ransom grows with every catch");
            assertEquals(TransactionResult.INVALID_AMOUNT, send(Action.CASH_OUT, 0).notice());
            s = send(Action.RANSOM, 0);
            assertFalse(s.busted());
            assertEquals(-1, s.opened());
        }
        assertEquals(55_000, s.balance());

        long coins = 0;
        // Level 1 needs no ADVANCE; coins keeps the last reply's total, which is the sum cashed
        // out later.
        for (int level = 1; level <= 5; level++) {
            if (level > 1) assertEquals(level, send(Action.ADVANCE, 0).level());
            s = send(Action.OPEN, door(false));
            assertFalse(s.busted());
            coins = s.coins();
        }
        // The last loot entry is the level-5 milestone, and its wheel value must fall in the RARE
        // tier.
        ResourceLocation milestone = s.loot().get(s.loot().size() - 1).itemId();
        assertEquals(PrismaManager.Tier.RARE, PrismaManager.tierForValue(
                PrismaManager.wheelValue(ShopCatalog.get().entry(milestone))), "level 5 adds a rare item");
        List<ResourceLocation> items = new ArrayList<>();
        // Entries without an item id are skipped, so items lists in loot order only what must
        // reach the pending list.
        for (var p : s.loot()) if (p.itemId() != null) items.add(p.itemId());

        s = send(Action.CASH_OUT, 0);
        assertTrue(s.over());
        assertEquals(55_000 + coins, s.balance());
        assertEquals(coins, s.coins(), "the caption names the coins cashed out");
        assertEquals(items, s.pending().stream().map(ClientboundDoorGamePacket.PrizeView::itemId).toList());
        s = send(Action.COLLECT, 0);
        assertTrue(s.pending().isEmpty());
        // The milestone reaches the inventory only after COLLECT.
        assertEquals(1, Casino.held(player, milestone));
    }

    @Test
    void paidRunGivenUpAndRefusals() {
        // By day START is refused as closed, before night is set.
        assertEquals(TransactionResult.PRISMA_SHOP_CLOSED, send(Action.START, 0).notice());
        Casino.night();
        Casino.setBalance(player, 100_000);
        send(Action.START, 0);
        assertEquals(TransactionResult.ALREADY_BOUGHT, send(Action.START, 0).notice());
        // DOORS is one past the last valid index, so it is refused.
        assertEquals(TransactionResult.INVALID_AMOUNT, send(Action.OPEN, DoorGameManager.DOORS).notice());
        assertEquals(TransactionResult.INVALID_AMOUNT, send(Action.ADVANCE, 0).notice(), "no door opened yet");
        send(Action.OPEN, door(false));
        assertFalse(send(Action.GIVE_UP, 0).running());
        // The first run was free and its loot is dropped on giving up, so the balance is still
        // 100,000.
        assertEquals(100_000, Casino.balance(player), "the loot of a given-up run is lost");

        ClientboundDoorGamePacket s = send(Action.START, 0);
        assertTrue(s.running());
        // The free run is used, so this START is charged ENTRY_FEE.
        assertEquals(100_000 - DoorGameManager.ENTRY_FEE, s.balance(), "no free run due: the fee is paid");
        send(Action.GIVE_UP, 0);
        // Refused because 100,000 minus one fee is less than a second fee; no run is left behind.
        assertEquals(TransactionResult.NOT_ENOUGH_MONEY, send(Action.START, 0).notice());
        assertNull(DoorGameManager.runOf(player.m_20148_()));
        assertEquals(TransactionResult.INVALID_AMOUNT, send(Action.COLLECT, 0).notice(), "nothing waits");
    }

    @Test
    void levelsPricesMilestonesAndHandOver() {
        assertEquals(15_000, DoorGameManager.ransomFor(5, 1));
        assertEquals(60_000, DoorGameManager.ransomFor(6, 2));
        assertEquals(300_000, DoorGameManager.ransomFor(15, 3));
        assertEquals(200_000, DoorGameManager.ransomFor(16, 0));
        // Level 20 is safe and 19 is not, which door relies on to expect no guard.
        assertTrue(DoorGameManager.isSafeLevel(20) && !DoorGameManager.isSafeLevel(19));
        assertEquals(PrismaManager.Tier.UNCOMMON, DoorGameManager.doorTier(4));
        assertEquals(PrismaManager.Tier.RARE, DoorGameManager.doorTier(9));
        assertEquals(PrismaManager.Tier.EPIC, DoorGameManager.doorTier(10));
        assertEquals(PrismaManager.Tier.NIGHT_POOL, DoorGameManager.milestoneTier(20));
        assertNull(DoorGameManager.milestoneTier(4));

        int[] hits = new int[4];
        Random random = new Random(7);
        // The seed makes the draws repeatable: over 16,000 draws with bound 4, index 0 must get
        // about 7,000, roughly 44%, and index 3 about 1,000, roughly 6%.
        for (int i = 0; i < 16_000; i++) hits[DoorGameManager.lowerHalfIndex(random, 4)]++;
        assertTrue(hits[0] > 6_500 && hits[0] < 7_500 && hits[3] > 700 && hits[3] < 1_300, java.util.Arrays.toString(hits));

        ResourceLocation emerald = new ResourceLocation("minecraft:emerald");
        ResourceLocation gone = new ResourceLocation("gonemod:thing");
        List<ShopSavedData.PendingItem> waiting = new ArrayList<>(List.of(
                new ShopSavedData.PendingItem(gone, 1),
                new ShopSavedData.PendingItem(emerald, 32),
                new ShopSavedData.PendingItem(emerald, 5)));
        // A one-element array lets the callback lower the room; it places up to the room left and
        // returns how many of the stack did not fit.
        int[] room = {40};
        int placed = DoorGameManager.handOver(waiting, stack -> {
            int put = Math.min(room[0], stack.m_41613_());
            room[0] -= put;
            return stack.m_41613_() - put;
        });
        // 32 plus 5 emeralds fit in 40, so 37 are placed and only the unbuildable entry stays.
        assertEquals(37, placed);
        assertEquals(List.of(new ShopSavedData.PendingItem(gone, 1)), waiting, "an unbuildable prize stays waiting");
        waiting.add(new ShopSavedData.PendingItem(emerald, 10));
        room[0] = 4;
        assertEquals(4, DoorGameManager.handOver(waiting, stack -> {
            int put = Math.min(room[0], stack.m_41613_());
            room[0] -= put;
            return stack.m_41613_() - put;
        }));
        // With room for 4 of the 10 new emeralds, 4 are placed and the entry waits with 6, behind
        // the unbuildable one.
        assertEquals(new ShopSavedData.PendingItem(emerald, 6), waiting.get(1), "the rest of a part-placed stack waits");
    }
}
