/*
 * Checks a game started as a host would start it: after setup the shop's packet channel and the
 * /shop command exist, logging in gives the client the catalog and a balance of 100, the modpack's
 * compat namespaces are active with night shop offers and wheel items, and a balance set by
 * command outlives a server restart on the same world. Each test gets the fresh world and the
 * "Dev" player that GameTest sets up.
 */
package com.evtano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.client.ClientShopState;
import com.evtano.compat.CompatRegistry;
import com.evtano.economy.PrismaManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundBuyPacket;
import com.evtano.shop.NightShopManager;
import java.util.List;
import net.minecraft.launch.Launcher;
import org.junit.jupiter.api.Test;

/** The start as the host does it: construction and setup, login sync, the modpack's content, a restart keeping the data. */
class StartTest extends GameTest {

    @Test
    void setupRegistersChannelAndCommands() {
        assertTrue(ShopNetwork.CHANNEL.isRegistered(ServerboundBuyPacket.class));
        assertTrue(Launcher.dispatcher().getRoot().getChildren().stream().anyMatch(n -> n.getName().equals("shop")));
        String out = joined(run("/shop balance"));
        assertTrue(out.contains("¤ 100"), out);
        // A line still holding a "message.evtano" key would mean the text was sent untranslated.
        assertTrue(!out.contains("message.evtano"), "the balance line reads as text: " + out);
    }

    @Test
    void loginSyncsCatalogAndBalance() {
        assertTrue(ClientShopState.catalogReady());
        assertEquals(100, ClientShopState.balance());
        assertTrue(!ClientShopState.categories().isEmpty());
    }

    @Test
    void balanceSurvivesRestart() {
        // Dev starts below the admin level, so the level is raised before the admin branch is
        // used.
        player.setPermissionLevel(4);
        run("/shop admin balance set Dev 4321");
        restart();
        assertEquals(4321, ClientShopState.balance());
        // After the restart the balance is read back with a thousands separator, 4321 showing as
        // "4,321".
        assertTrue(joined(run("/shop balance")).contains("4,321"));
    }

    @Test
    void freshStartServesTheModpacksModsNightShopAndWheel() {
        // The list is compared in order, so the namespaces must come back in exactly this
        // sequence.
        assertEquals(List.of("celestisynth", "irons_spellbooks", "goety", "traveloptics"), CompatRegistry.activeNamespaces());
        assertFalse(NightShopManager.resolveOffers(server).isEmpty());
        assertTrue(PrismaManager.buildTiers(server).stream().anyMatch(t -> !t.isEmpty()));
    }
}
