/*
 * Drives the lucky wheel end to end. A spin request goes to the server as a packet, and the result
 * comes back into the client state. The prize reaches the inventory only once the spin animation's
 * ticks have passed, through a server tick, a CLAIM action or a later join. The tests cover the
 * free spin and the paid spin, showing a result once on the wheel screen, refusals that keep the
 * free spin, and how a roll or an item value maps to a tier.
 */
package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.ModSounds;
import com.evtano.client.ClientShopState;
import com.evtano.client.gui.LuckyWheelScreen;
import com.evtano.config.ShopConfig;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundSpinResultPacket;
import com.evtano.network.packet.ServerboundPrismaActionPacket;
import com.evtano.network.packet.ServerboundPrismaActionPacket.Action;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopEntry;
import net.minecraft.launch.Launcher;
import net.minecraft.launch.Output;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The lucky wheel: free and paid spins, the prize after the animation, CLAIM, re-login; the tiers. */
class WheelTest extends GameTest {

    /**
     * Sends a SPIN action without reading the answer, for tests that watch the wheel screen rather
     * than the result packet.
     */
    private static void spinRequest() {
        Casino.pause();
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(Action.SPIN, 0));
    }

    /**
     * Returns the result that the server's reply left pending on the client; the tests rely on
     * that reply being in place as soon as the send returns.
     */
    private ClientboundSpinResultPacket spin() {
        spinRequest();
        return ClientShopState.takePendingSpin();
    }

    /**
     * Counts how many of the spin's prize item the player holds, which shows whether the prize was
     * handed over.
     */
    private int held(ClientboundSpinResultPacket spin) {
        return Casino.held(player, spin.prize());
    }

    @Test
    void freeSpinThenPaidSpinPrizesArriveAfterTheAnimation() {
        Casino.night();
        // 100,000 pays for exactly one paid spin: the paid spin below leaves 40,000, so it costs
        // 60,000, and a third spin at 40,000 is refused.
        Casino.setBalance(player, 100_000);

        // The night's first spin is free, so the balance stays at 100,000 and the free spin is
        // used up.
        ClientboundSpinResultPacket free = spin();
        assertTrue(free.result().ok(), free.toString());
        assertTrue(free.wasFree());
        assertNotEquals("minecraft", free.prize().m_135827_());
        assertEquals(100_000, ClientShopState.balance());
        assertFalse(ClientShopState.hasFreeSpin());
        assertEquals(0, held(free), "the prize waits for the animation");
        // Running that many server ticks lets the server hand the due prize over by itself.
        Launcher.tick((int) PrismaManager.SPIN_ANIMATION_TICKS);
        assertEquals(1, held(free), "the server tick hands the due prize over");

        ClientboundSpinResultPacket paid = spin();
        assertTrue(paid.result().ok());
        assertFalse(paid.wasFree());
        assertEquals(40_000, ClientShopState.balance());
        int before = held(paid);
        // A CLAIM sent while the animation still runs must leave the inventory unchanged.
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(Action.CLAIM, 0));
        assertEquals(before, held(paid), "CLAIM before the animation ends hands nothing over");
        // The game time is moved past the animation instead of ticking, so that only the CLAIM
        // below, and not a server tick, can hand the prize over.
        server.m_129783_().setGameTime(server.m_129783_().m_46467_() + PrismaManager.SPIN_ANIMATION_TICKS);
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(Action.CLAIM, 0));
        assertEquals(before + 1, held(paid));

        // With 40,000 left the paid spin is refused and nothing is taken from the balance.
        assertEquals(TransactionResult.NOT_ENOUGH_MONEY, spin().result());
        assertEquals(40_000, Casino.balance(player));
    }

    /**
     * The output line that appears when the wheel's spin sound starts; a shown spin is detected by
     * this line.
     */
    private static final String SPIN_SOUND = "[sound] play " + ModSounds.LUCKYWHEEL_SPIN.getId();

    /** Opens the wheel screen anew and tells whether it shows a spin (its spin sound starts). */
    private boolean openedWheelSpins() {
        mc().m_91152_(null);
        // Draining here means the check below sees only lines printed while the new wheel screen
        // opens.
        Output.drain();
        mc().m_91152_(new LuckyWheelScreen(null));
        return Output.drain().contains(SPIN_SOUND);
    }

    @Test
    void aResultThatCameWhileTheWheelWasClosedIsShownOnceWhenItOpens() {
        Casino.night();
        Casino.setBalance(player, 100_000);
        // The result arrives while no wheel screen is open, so it is shown when the screen next
        // opens.
        spinRequest();
        assertTrue(openedWheelSpins());
        assertFalse(openedWheelSpins(), "shown once");
        // Runs the animation out so the free prize is handed over before the paid spin.
        Launcher.tick((int) PrismaManager.SPIN_ANIMATION_TICKS);
        Output.drain();
        // openedWheelSpins left the wheel open, so the paid spin's sound plays at once and
        // reopening must not replay it.
        spinRequest();
        assertTrue(Output.drain().contains(SPIN_SOUND), "the open wheel shows the paid spin");
        assertFalse(openedWheelSpins(), "and not again");
    }

    @Test
    void duePrizeIsHandedOverAfterRestartAndRelogin() {
        Casino.night();
        ClientboundSpinResultPacket won = spin();
        assertTrue(won.result().ok());
        // Right after the restart the animation has not run out, so nothing is handed over yet.
        restart();
        assertEquals(0, held(won));
        long now = server.m_129783_().m_46467_();
        Launcher.leave("Dev");
        // The clock passes the animation's end while Dev is away, so the join itself must hand
        // over the due prize and clear the pending record.
        server.m_129783_().setGameTime(now + PrismaManager.SPIN_ANIMATION_TICKS);
        player = Launcher.join("Dev");
        assertEquals(1, held(won));
        assertNull(ShopSavedData.get(server).peekPendingPrize(player.m_20148_()));
    }

    @Test
    void refusedByDayAndWithNothingToDrawKeepingTheFreeSpin() {
        // Before Casino.night() the spin is refused.
        assertEquals(TransactionResult.PRISMA_SHOP_CLOSED, spin().result(), "day time: the casino is closed");
        Casino.night();
        // no night shop, and every price above the ceiling
        double base = ShopConfig.C.basePrice.get();
        // With the night shop off and a base price of 10,000, no entry falls within the ceiling
        // and every tier is empty; the old base price is saved so the finally block can restore
        // it.
        ShopConfig.C.nightShopEnabled.set(false);
        ShopConfig.C.basePrice.set(10_000.0);
        try {
            ShopCatalog.rebuild(server);
            assertEquals(TransactionResult.WHEEL_EMPTY, spin().result(), "above the ceiling: no tier");
            // A refused spin keeps the night's free spin.
            assertTrue(ShopSavedData.get(server).hasFreeSpin(player.m_20148_(), server.m_129783_().m_46467_()));
            player.setPermissionLevel(4);
            // Pricing one item at exactly VALUE_CEILING puts it back on the wheel, so the ceiling
            // is inclusive.
            run("/shop admin price set goety:soul_shard " + PrismaManager.VALUE_CEILING);
            assertTrue(spin().result().ok(), "the ceiling itself is still drawn");
        } finally {
            ShopConfig.C.nightShopEnabled.set(true);
            ShopConfig.C.basePrice.set(base);
        }
    }

    @Test
    void tiersByRollAndByValue() {
        // Each pair is a roll and the expected tier ordinal, at both edges of each band: 0 gives
        // 0, 1 to 11 give 1, 12 to 26 give 2, 27 to 47 give 3, 48 to 73 give 4 and 74 to 99 give
        // 5, so the bands hold 1, 11, 15, 21, 26 and 26 of 100 rolls.
        int[][] rolls = {{0, 0}, {1, 0}, {2, 1}, {11, 1}, {12, 2}, {26, 2}, {27, 3}, {47, 3}, {48, 4}, {73, 4}, {74, 5}, {99, 5}};
        for (int[] r : rolls) {
            assertEquals(PrismaManager.Tier.values()[r[1]], PrismaManager.tierForRoll(r[0]), "roll " + r[0]);
        }
        // 80,000 is the lowest legendary value, 40,000 is rare while 39,999 is uncommon, and
        // 19,999 is already common.
        assertEquals(PrismaManager.Tier.LEGENDARY, PrismaManager.tierForValue(80_000));
        assertEquals(PrismaManager.Tier.EPIC, PrismaManager.tierForValue(79_999));
        assertEquals(PrismaManager.Tier.RARE, PrismaManager.tierForValue(40_000));
        assertEquals(PrismaManager.Tier.UNCOMMON, PrismaManager.tierForValue(39_999));
        assertEquals(PrismaManager.Tier.COMMON, PrismaManager.tierForValue(19_999));

        // buildTiers gives one entry list per tier, indexed by ordinal; outside the night pool,
        // each entry must sit in the tier its wheel value maps to.
        var tiers = PrismaManager.buildTiers(server);
        for (PrismaManager.Tier tier : PrismaManager.Tier.values()) {
            for (ShopEntry e : tiers.get(tier.ordinal())) {
                assertNotEquals("minecraft", e.itemId().m_135827_(), "vanilla items never reach the wheel");
                if (tier != PrismaManager.Tier.NIGHT_POOL) assertEquals(tier, PrismaManager.tierForValue(PrismaManager.wheelValue(e)));
            }
        }
        assertEquals(NightShopManager.resolveOffers(server), tiers.get(PrismaManager.Tier.NIGHT_POOL.ordinal()), "tonight's pool");
        // The soul shard's catalog entry must be found in the common band.
        ShopEntry shard = ShopCatalog.get().entry(new ResourceLocation("goety", "soul_shard"));
        assertTrue(tiers.get(PrismaManager.Tier.COMMON.ordinal()).contains(shard), "a mod item in its band");
    }
}
