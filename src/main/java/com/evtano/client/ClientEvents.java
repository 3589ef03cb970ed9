/*
 * Wires the client side of the shop key and background music: the key mapping is registered on the
 * mod bus, and on the Forge bus each client tick runs music housekeeping and turns key presses
 * into an open-shop request. A logout resets client shop state, and pressing the same key inside a
 * ShopScreen closes it.
 */
package com.evtano.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.evtano.client.gui.ShopScreen;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundOpenShopPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

public final class ClientEvents {

    /** Oeffnet den Shop im Spiel (Standard: B). */
    public static final KeyMapping OPEN_SHOP = new KeyMapping(
            "key.evtano.open_shop",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.categories.evtano");

    private ClientEvents() {}

    /**
     * RegisterKeyMappingsEvent is fired on the mod bus, so OPEN_SHOP must be registered from this
     * bus-specific subscriber.
     */
    @Mod.EventBusSubscriber(modid = "evtano", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(OPEN_SHOP);
        }
    }

    @Mod.EventBusSubscriber(modid = "evtano", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBus {
        private ForgeBus() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // The tick event fires in two phases; filtering to END makes the body run once per
            // tick.
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // With no player, none of the music checks or key handling below run.
            if (mc.f_91074_ == null) return;

            // Musik sauber beenden, wenn der Dauerlauf weg ist.
            ShopMusic.ernte();
            // Stops the blackjack loop once the screen field is null.
            BlackjackAmbience.ernte(mc);
            TurnierMusik.tick(mc);
            if (ShopMusic.laeuft()) {
                TurnierMusik.unterdrueckeMinecraftMusik(mc);
            }

            // B-Taste: Shop oeffnen - Anfrage per Netzwerk-Paket an den Server schicken.
            // Nur wenn im Spiel (kein Bildschirm offen).
            if (mc.f_91080_ != null) return;

            boolean pressed = false;
            // The loop repeats until m_90859_ returns false, and pressed only records that it
            // returned true at least once. Three queued presses in one tick therefore send one
            // packet, not three.
            while (OPEN_SHOP.m_90859_()) {
                pressed = true;
            }
            if (pressed) {
                ShopNetwork.CHANNEL.sendToServer(new ServerboundOpenShopPacket());
            }
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            ClientShopState.reset();
            TurnierMusik.vergiss();
        }

        /**
         * Wenn unser Shop-Bildschirm schon offen ist und man die Oeffnen-Taste drueckt: schliessen (Toggle).
         */
        @SubscribeEvent
        public static void onScreenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
            // Only ShopScreen is handled; the pattern binds it for the calls below.
            if (!(event.getScreen() instanceof ShopScreen screen)) return;
            // Waehrend man im Suchfeld tippt nicht abfangen (dann hat die Taste das Tippen verursacht).
            if (screen.isSearchFocused()) return;

            // Checking the event's key and scan code against OPEN_SHOP lets a rebound key toggle
            // too. Cancelling keeps the screen from also handling the key.
            if (OPEN_SHOP.m_90832_(event.getKeyCode(), event.getScanCode())) {
                screen.m_7379_();
                event.setCanceled(true);
            }
        }
    }
}
