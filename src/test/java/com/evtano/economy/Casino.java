package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.client.ClientShopState;
import com.evtano.shop.ShopCatalog;
import java.util.List;
import net.minecraft.launch.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** What the casino tests share: night, money, a pause for the rate limiter, counting a prize, a race's payout. */
final class Casino {
    private Casino() {}

    /**
     * Every game refuses with PRISMA_SHOP_CLOSED until this has run, unless the player holds the
     * permanent pass.
     */
    static void night() {
        Launcher.server().m_129783_().m_8615_(14000);
    }

    static void setBalance(ServerPlayer player, long amount) {
        ShopSavedData.get(player.f_8924_).setBalance(player.m_20148_(), amount);
    }

    static long balance(ServerPlayer player) {
        return ShopSavedData.get(player.f_8924_).getBalance(player.m_20148_());
    }

    /** Waits out the per-player cooldown between two transactions. */
    static void pause() {
        try {
            // This must outlast the per-player cooldown, or the transaction that follows is
            // refused.
            Thread.sleep(60);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so it is not lost; the wait is then just cut short.
            Thread.currentThread().interrupt();
        }
    }

    /** How many of a prize the player holds: stacks like the catalogue's (a spell scroll with its spell). */
    static int held(ServerPlayer player, ResourceLocation prize) {
        ItemStack like = ShopCatalog.get().entry(prize).createStack(1);
        int n = 0;
        for (ItemStack s : player.m_150109_().f_35974_) if (ItemStack.m_150942_(s, like)) n += s.m_41613_();
        return n;
    }

    /** Ticks to the pending race's end: nothing is paid a tick before, then a place's payout on the favourite. */
    static void favouritePaysAtTheRacesEnd(ServerPlayer player, long stake, long balanceBefore) {
        // Stops one tick short of the ready time. For example, ready at 1200 and now at 1000 gives
        // 199 ticks, so the payout falls on the single tick after the check.
        Launcher.tick((int) (ShopSavedData.get(player.f_8924_).pendingRaceReadyAt(player.m_20148_())
                - player.f_8924_.m_129783_().m_46467_() - 1));
        assertEquals(balanceBefore, ClientShopState.balance(), "nothing is paid while the race still runs");
        Launcher.tick(1);
        long won = ClientShopState.balance() - balanceBefore;
        // The favourite may finish first, second or third, so any of the three place payouts
        // passes.
        assertTrue(List.of(RaceManager.payoutFor(stake, 0, 1), RaceManager.payoutFor(stake, 0, 2),
                RaceManager.payoutFor(stake, 0, 3)).contains(won), "won " + won);
    }
}
