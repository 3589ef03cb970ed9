/*
 * Drives the shop screen through simulated key presses and clicks. clickOn finds things by the
 * text drawn on screen. After each action the test checks both the server's economy and catalogue
 * and the client's ShopClientState mirror. openWithB and openDiscountTab bring the screen to a
 * known tab, and each test starts from there.
 */
package com.evtano.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.client.gui.ShopScreen;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.ShopSavedData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.launch.Launcher;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The shop screen driven by keys and clicks, as a player uses it. */
class ShopScreenTest extends GameTest {

    void openWithB() {
        mc().press(GLFW.GLFW_KEY_B);
        // The assertion comes after the tick, because the screen can only exist once that request
        // has been answered.
        Launcher.tick(1); // the client tick sends the open request
        assertInstanceOf(ShopScreen.class, mc().f_91080_);
    }

    /** The night shop, which has offers, is the first tab; the discount shop is one click away. */
    void openDiscountTab() {
        openWithB();
        // The tab is found by its translated label, so the click works in any language.
        clickOn(Component.m_237115_("gui.evtano.discountshop").getString());
    }

    @Test
    void keyBOpensTheShopATileClickBuysEscAndBClose() {
        assertNull(mc().f_91080_);
        // The balance is set in ShopSavedData directly, before the screen opens.
        ShopSavedData.get(server).setBalance(player.m_20148_(), 100_000);
        openDiscountTab();
        // the discount tab's first tile carries the first offer's percent badge
        ClientShopState.DiscountOfferView offer = ClientShopState.discountOffers().get(0);
        // The tile is clicked through its percent badge. One click buys one item at the offer
        // price and lowers remaining by one.
        clickOn("-" + offer.percent() + "%");
        assertEquals(1, count(offer.itemId()));
        assertEquals(100_000 - offer.price(), EconomyManager.balance(player));
        assertEquals(offer.remaining() - 1, ClientShopState.discountOffers().get(0).remaining());

        // Escape closes the screen, and pressing B while the shop is open also closes it.
        mc().press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc().f_91080_);
        openWithB();
        mc().press(GLFW.GLFW_KEY_B);
        assertNull(mc().f_91080_);
    }

    @Test
    void nightCardIsRevealedByTheFirstClickAndSoldOnce() {
        ShopSavedData.get(server).setBalance(player.m_20148_(), 5_000_000);
        openWithB();
        ClientShopState.NightOfferView offer = ClientShopState.nightOffers().get(0);
        // The first click on the hidden card only reveals it, with nothing bought yet. The drawn
        // text it returns gives the spot for the next clicks.
        GuiGraphics.DrawnText card = clickOn("?");
        assertTrue(ClientShopState.isRevealed(offer.itemId()));
        assertEquals(0, count(offer.itemId()));

        // A click 3 pixels inside the card buys the revealed item once. A second click on the sold
        // card adds nothing.
        mc().click(card.x() + 3, card.y() + 3, 0);
        assertEquals(1, count(offer.itemId()));
        assertEquals(5_000_000 - offer.price(), EconomyManager.balance(player));
        assertTrue(ClientShopState.nightOffers().get(0).sold());
        mc().click(card.x() + 3, card.y() + 3, 0);
        assertEquals(1, count(offer.itemId()));
    }

    @Test
    void operatorEditsAPriceOnTheScreen() {
        // Permission level 4 is needed here, because the edit control is for operators.
        player.setPermissionLevel(4);
        openDiscountTab();
        ClientShopState.DiscountOfferView offer = ClientShopState.discountOffers().get(0);
        long before = ShopCatalog.get().entry(offer.itemId()).buyPrice();
        clickOn(Component.m_237115_("gui.evtano.admin.edit").getString());
        // In edit mode, clicking the tile selects it for editing instead of buying. Typing 250 and
        // pressing Enter sets the buy price on both the server and the client.
        clickOn("-" + offer.percent() + "%");
        "250".chars().forEach(c -> mc().type((char) c));
        mc().press(GLFW.GLFW_KEY_ENTER);
        assertEquals(250, ShopCatalog.get().entry(offer.itemId()).buyPrice());
        assertEquals(250, ClientShopState.entry(offer.itemId()).buyPrice());

        // The badge text is read again from the current offer, not taken from the old percent.
        // Delete then brings back the price from before the edit.
        clickOn("-" + ClientShopState.discountOffers().get(0).percent() + "%");
        mc().press(GLFW.GLFW_KEY_DELETE);
        assertEquals(before, ShopCatalog.get().entry(offer.itemId()).buyPrice());
    }
}
