/*
 * Drives the casino through the client screens as a player would: a key press opens the shop,
 * clicks on drawn text move between tabs and games, and assertions read the open screen, the
 * client-side shop state and the server's saved data. Every path goes through openCasino, so each
 * test follows the same order: shop screen, Casino tab, GAMES or TRADE page, then a game title.
 * drawn renders a fresh frame before it searches, so a lookup sees the state left by the latest
 * click or tick. The first test checks that by day the GAMES label is absent; the later tests set
 * night or buy the pass first.
 */
package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.client.gui.BlackjackScreen;
import com.evtano.client.gui.DoorGameScreen;
import com.evtano.client.gui.HorseRaceScreen;
import com.evtano.client.gui.LuckyWheelScreen;
import com.evtano.client.gui.PokerTableChoiceScreen;
import com.evtano.client.gui.ShopScreen;
import com.evtano.network.packet.ClientboundDoorGamePacket;
import com.evtano.race.RaceHorse;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.launch.Launcher;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The casino as a player uses it: B, the Casino tab, GAMES and TRADE, and one round per game by clicks. */
class CasinoScreensTest extends GameTest {

    /**
     * Renders one frame and returns the first text drawn exactly equal to the argument, so case or
     * extra characters make it miss; an empty result means the text was not drawn in that frame.
     */
    private Optional<GuiGraphics.DrawnText> drawn(String text) {
        mc().renderFrame(0f);
        return mc().lastFrame().drawnText().stream().filter(d -> d.text().equals(text)).findFirst();
    }

    /** The text of a lang key, upper-cased as the casino's titles and buttons draw it. */
    private static String upper(String key) {
        // For example "race.title" is looked up as "gui.evtano.race.title"; Locale.ROOT keeps the
        // upper-casing the same whatever the JVM's default locale is.
        return Component.m_237115_("gui.evtano." + key).getString().toUpperCase(Locale.ROOT);
    }

    /** B opens the shop; a click on the rail's first row (the casino sign) enters the Casino tab. */
    private void openCasino() {
        mc().press(GLFW.GLFW_KEY_B);
        Launcher.tick(1);
        assertInstanceOf(ShopScreen.class, mc().f_91080_);
        // A frame is rendered before the click so the shop's widgets are laid out; the fixed
        // coordinates depend on where the rail draws its first row.
        mc().renderFrame(0f);
        mc().click(60, 120, 0);
    }

    private void openGame(String title) {
        openCasino();
        // Needs night or the pass, because by day the GAMES label is not drawn.
        clickOn(upper("casino.tab.games"));
        clickOn(upper(title));
    }

    @Test
    void casinoTabOpensAtNightAndGamesOpensEachGameScreen() {
        openCasino();
        assertTrue(drawn(upper("casino.tab.games")).isEmpty(), "by day the casino tab stays shut");
        mc().press(GLFW.GLFW_KEY_ESCAPE);

        Casino.night();
        // A tick passes after the time change before the shop is reopened, so the tab can draw
        // GAMES.
        Launcher.tick(1);
        openCasino();
        clickOn(upper("casino.tab.games"));
        List<Class<?>> screens = List.of(LuckyWheelScreen.class, PokerTableChoiceScreen.class,
                HorseRaceScreen.class, DoorGameScreen.class, BlackjackScreen.class);
        // titles and screens are parallel lists of five: the title at index i must open the screen
        // at index i, so both keep the same order.
        String[] titles = {"prismashop.wheel", "poker.title", "race.title", "doorgame.title", "blackjack.title"};
        for (int i = 0; i < titles.length; i++) {
            clickOn(upper(titles[i]));
            assertInstanceOf(screens.get(i), mc().f_91080_);
            mc().press(GLFW.GLFW_KEY_ESCAPE);
            // Each game must return to the games page on ESC, so the next title is clicked without
            // reopening the shop.
            assertInstanceOf(ShopScreen.class, mc().f_91080_, "ESC goes back to the games page");
        }
    }

    @Test
    void wheelFreeSpinButtonWinsThePrizeAfterTheAnimation() {
        Casino.night();
        openGame("prismashop.wheel");
        String free = Component.m_237115_("gui.evtano.prismashop.spin_free").getString();
        clickOn(free);
        // If the retry is also absorbed, hasFreeSpin stays true and the next assertion fails.
        if (ClientShopState.hasFreeSpin()) clickOn(free); // a symbol rising over the button took the click
        assertFalse(ClientShopState.hasFreeSpin());
        assertEquals(100, ClientShopState.balance(), "the free spin costs nothing");
        // The prize chosen by the spin is read from the saved data, so it can be counted before
        // and after the animation.
        var prize = ShopSavedData.get(server).peekPendingPrize(player.m_20148_());
        assertEquals(0, Casino.held(player, prize), "the prize waits for the animation");
        // Ticking exactly the animation length must deliver one prize; held counts only stacks
        // equal to the catalogue's stack for that prize.
        Launcher.tick((int) PrismaManager.SPIN_ANIMATION_TICKS);
        assertEquals(1, Casino.held(player, prize));
    }

    @Test
    void raceByClicksTakesTheStakeAndPaysAfterTheRace() {
        Casino.night();
        Casino.setBalance(player, 1_000_000);
        openCasino();
        clickOn(upper("casino.tab.games"));
        String start = Component.m_237115_("gui.evtano.race.start").getString();
        ShopSavedData data = ShopSavedData.get(server);
        long balance = 1_000_000;
        // At most 20 races, stopping at the first that leaves a payout pending; each round reopens
        // the race screen from the games page that ESC returns to.
        for (int i = 0; i < 20 && !data.hasPendingRacePayout(player.m_20148_()); i++) {
            clickOn(upper("race.title"));
            // The favourite's card is found by its odds label, for example odds 2.5 draw as
            // "2.5:1"; Locale.ROOT keeps the decimal point a dot.
            clickOn(String.format(Locale.ROOT, "%.1f:1", RaceHorse.oddsOf(0))); // the favourite's card
            clickOn("5k");
            // Spaces the start from the previous round's transaction so the cooldown does not
            // refuse it.
            Casino.pause();
            clickOn(start);
            // Tracks the expected balance: each started race takes 5,000, so after three rounds
            // 1,000,000 has become 985,000.
            balance -= 5_000;
            assertEquals(balance, ClientShopState.balance(), "the stake is taken at once");
            assertTrue(drawn(start).isEmpty(), "the race runs, no second start");
            mc().press(GLFW.GLFW_KEY_ESCAPE);
        }
        Casino.favouritePaysAtTheRacesEnd(player, 5_000, balance);
    }

    @Test
    void doorGameStartsAFreeRunAndOpensTheClickedDoor() {
        Casino.night();
        openGame("doorgame.title");
        clickOn(upper("doorgame.start_free"));
        ClientboundDoorGamePacket s = ClientShopState.doorGame();
        assertTrue(s.running());
        assertEquals(100, s.balance(), "the first run is free");
        // The click lands 25 pixels below and 3 to the right of the number, on door 3 itself.
        GuiGraphics.DrawnText three = drawn("3").orElseThrow(); // the number above door 3
        Casino.pause();
        mc().click(three.x() + 3, three.y() + 25, 0);
        s = ClientShopState.doorGame();
        // opened is zero-based, so door 3 is index 2; busted must match whether the server's run
        // hid a guard there.
        assertEquals(2, s.opened(), "door 3 was clicked");
        assertEquals(DoorGameManager.runOf(player.m_20148_()).doors[2].guard(), s.busted());
    }

    @Test
    void tradeBuysThePermanentPassByClick() {
        Casino.night();
        Casino.setBalance(player, 5_000_000);
        openCasino();
        clickOn(upper("casino.tab.trade"));
        clickOn(upper("prismashop.pass"));
        assertTrue(ClientShopState.prismaAlwaysOpen());
        // The 5,000,000 set above is exactly spent on the pass.
        assertEquals(0, ClientShopState.balance());

        mc().press(GLFW.GLFW_KEY_ESCAPE);
        // Sets the time back to day; only the pass can keep the GAMES label drawn now.
        server.m_129783_().m_8615_(1000);
        Launcher.tick(1);
        openCasino();
        assertTrue(drawn(upper("casino.tab.games")).isPresent(), "with the pass the casino tab opens by day");
    }
}
