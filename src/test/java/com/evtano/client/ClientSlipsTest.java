package com.evtano.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.gui.BlackjackLayout;
import com.evtano.client.gui.BlackjackScreen;
import com.evtano.client.gui.ShopScreen;
import com.evtano.economy.BlackjackManager;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundDoorGamePacket;
import com.evtano.shop.ShopCatalog;
import java.util.List;
import net.minecraft.launch.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Client-side timers, the shop screen's search rows and tooltips, the blackjack chips. */
class ClientSlipsTest extends GameTest {

    /** Waits out the per-player cooldown between two transactions. */
    static void pause() {
        try {
            // 60 ms must stay above the transaction cooldown, or the next purchase in the same
            // test is refused.
            Thread.sleep(60);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the test runner still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the shop on the discount tab (the night shop, which has offers, comes first). */
    void openShop() {
        mc().press(GLFW.GLFW_KEY_B);
        // The key press takes effect on a tick, so one tick runs before the screen is checked.
        Launcher.tick(1);
        assertInstanceOf(ShopScreen.class, mc().f_91080_);
        clickOn(Component.m_237115_("gui.evtano.discountshop").getString());
    }

    void search(String needle) {
        clickOn(Component.m_237115_("gui.evtano.search").getString());
        needle.chars().forEach(c -> mc().type((char) c));
    }

    /** Moves the mouse over the grid until the tooltip names {@code id}; returns where it rests. */
    int[] hover(ResourceLocation id) {
        // Scans 150..470 by 90..240 in 8-pixel steps, rendering at each point; a tile outside this
        // area is reported as not on the screen.
        for (int y = 90; y < 240; y += 8) {
            for (int x = 150; x < 470; x += 8) {
                mc().moveMouse(x, y);
                mc().renderFrame(0f);
                int mx = x; // the tooltip is drawn right of the mouse; the search field left of the grid
                if (mc().lastFrame().drawnText().stream().anyMatch(d -> d.text().equals(id.toString()) && d.x() > mx)) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError(id + " is not on the screen: " + mc().lastFrameText());
    }

    void clickTile(ResourceLocation id) {
        int[] at = hover(id);
        mc().click(at[0], at[1], 0);
    }

    /** Item 16: the doors tile's free-run timer runs on between syncs, rounded up like the free spin's. */
    @Test
    void freeDoorRunTimerCountsDownLikeTheFreeSpin() throws InterruptedException {
        server.m_129783_().m_8615_(14000);
        ShopNetwork.CHANNEL.sendToServer(new ServerboundDoorGamePacket(ServerboundDoorGamePacket.Action.START, 0));
        openShop(); // the shop sends the prisma state with the free run's cooldown
        long ticks = ShopSavedData.get(server).freeDoorRunTicksLeft(player.m_20148_(), server.m_129783_().m_46467_());
        // More than 20 ticks makes the shown value at least 2 seconds, so it can still drop by one
        // after the sleep.
        assertTrue(ticks > 20);
        long shown = ClientShopState.freeDoorRunSecondsLeft();
        // Rounded up: 21 ticks show 2 seconds, 20 ticks show 1.
        assertEquals((ticks + 19) / 20, shown, "rounded up, as the free spin");
        // Just over one second, so exactly one whole second has passed on the client's own count.
        Thread.sleep(1_100);
        assertEquals(shown - 1, ClientShopState.freeDoorRunSecondsLeft(), "counted down from the sync");
    }

    /** Item 17: a searched row is bought from the shop it comes from, not the one whose tab is open. */
    @Test
    void searchedRowsAreBoughtFromTheirOwnShop() {
        EconomyManager.setBalance(server, player.m_20148_(), 10_000);
        ShopNetwork.syncBalance(player);
        openShop(); // on the discount tab
        List<ClientShopState.DiscountOfferView> offers = ClientShopState.discountOffers();
        // A first-category item that no discount offer carries, so the charge must be its catalog
        // buy price.
        ResourceLocation regular = ClientShopState.categories().get(0).items().stream()
                .map(e -> e.itemId()).filter(id -> offers.stream().noneMatch(o -> o.itemId().equals(id)))
                .findFirst().orElseThrow();
        search(regular.toString());
        clickTile(regular);
        assertEquals(1, count(regular), "a regular row found on the discount tab");
        assertEquals(10_000 - ShopCatalog.get().entry(regular).buyPrice(), EconomyManager.balance(player));

        pause();
        mc().press(GLFW.GLFW_KEY_ESCAPE);
        mc().press(GLFW.GLFW_KEY_ESCAPE);
        openShop();
        // A regular category tab is open now, so the discount row is reached only through the
        // search.
        clickOn(ClientShopState.categories().get(0).displayName());
        ClientShopState.DiscountOfferView offer = offers.get(0);
        long before = EconomyManager.balance(player);
        search(offer.itemId().toString());
        clickTile(offer.itemId());
        assertEquals(before - offer.price(), EconomyManager.balance(player), "a discount offer found on a regular tab");
        // The offer's stock drops by one, which shows the purchase went through the discount shop.
        assertEquals(offer.remaining() - 1, ClientShopState.discountOffers().get(0).remaining());
    }

    /** Item 18: a discount row's second price is the regular price, shown as such, not as a sell price. */
    @Test
    void discountTooltipShowsTheRegularPrice() {
        openShop();
        ClientShopState.DiscountOfferView offer = ClientShopState.discountOffers().get(0);
        hover(offer.itemId());
        List<String> tooltip = mc().lastFrameText();
        String regular = ShopScreen.formatMoney(offer.regular());
        assertTrue(tooltip.contains(Component.m_237110_("gui.evtano.tooltip.regular", regular).getString()), tooltip.toString());
        assertFalse(tooltip.contains(Component.m_237110_("gui.evtano.tooltip.sell", regular).getString()), tooltip.toString());
    }

    /** Item 20: a dimmed (unaffordable) chip neither bets nor becomes the chip the betting box repeats. */
    @Test
    void unaffordableChipIsNotChosen() {
        server.m_129783_().m_8615_(14000);
        EconomyManager.setBalance(server, player.m_20148_(), 10_000);
        mc().m_91152_(new BlackjackScreen(null));
        float s = BlackjackLayout.scale(480, 270);
        // Chip positions for a 480 by 270 screen: a 900 by 600 panel scaled and centred, chips 9%
        // of the panel height with gaps of 18% of a chip, their centres at 30% of the height.
        float pw = 900f * s, ph = 600f * s, px = (480 - pw) / 2f, py = (270 - ph) / 2f;
        float size = ph * 0.090f, gap = size * 0.18f, cy = py + ph * 0.300f;
        int n = BlackjackManager.CHIPS.length;
        // Left edge of the centred row, which is n chips plus n - 1 gaps wide.
        float left = px + (pw - (n * size + (n - 1) * gap)) / 2f;
        // Clicking betting box 0 takes seat 0.
        mc().click(BlackjackLayout.boxX(0, px, pw), BlackjackLayout.boxY(0, py, ph), 0);
        assertEquals(0, ClientShopState.blackjack().viewerSeat());
        pause();
        mc().click(left + size / 2f, cy, 0); // the 1,000 chip
        pause();
        mc().click(left + (n - 1) * (size + gap) + size / 2f, cy, 0); // 5,000,000: dimmed
        pause();
        mc().click(BlackjackLayout.boxX(0, px, pw), BlackjackLayout.boxY(0, py, ph), 0); // bets the chosen chip again
        // 2,000 is the 1,000 chip placed twice; the dimmed chip added nothing and did not replace
        // the chosen chip.
        assertEquals(2_000, ClientShopState.blackjack().seats().get(0).pendingBet());
        // Notice 0 is the success value.
        assertEquals(0, ClientShopState.blackjack().notice(), "nothing was refused");
    }
}
