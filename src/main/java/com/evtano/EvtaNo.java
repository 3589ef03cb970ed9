/*
 * Entry point the mod loader constructs. It wires the shop's sounds, its common config and its
 * server event handlers onto the event buses, and defers network registration to the common setup
 * phase.
 */
package com.evtano;

import com.mojang.logging.LogUtils;
import com.evtano.config.ShopConfig;
import com.evtano.network.ShopNetwork;
import com.evtano.server.ServerEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(EvtaNo.MODID)
public class EvtaNo {
    public static final String MODID = "evtano";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EvtaNo(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        modBus.addListener(this::commonSetup);

        ModSounds.register(modBus);
        context.registerConfig(ModConfig.Type.COMMON, ShopConfig.SPEC, "evtano-common.toml");
        // Registering the class rather than an instance subscribes only its static handler
        // methods.
        MinecraftForge.EVENT_BUS.register(ServerEvents.class);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs ShopNetwork.register on the main thread after the parallel setup work,
        // not on the setup worker thread.
        event.enqueueWork(ShopNetwork::register);
    }

    /**
     * Every sound and network id lives in the "evtano" namespace.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }
}
