package com.evtano.economy;

import java.util.Set;
import net.minecraft.launch.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** What the casino tests share: night, money, a pause for the rate limiter, a mod item for the wheel. */
final class Casino {
    /** The wheel and the door game's item prizes draw only non-vanilla items. */
    static final ResourceLocation RUBY = new ResourceLocation("testmod", "ruby");

    private Casino() {}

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
            Thread.sleep(60);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Installs a mod item and lists it in the shop at {@code price}, as an admin would. */
    static void addModItem(ServerPlayer admin, long price) {
        if (!ForgeRegistries.ITEMS.containsKey(RUBY)) {
            Item ruby = new Item(new Item.Properties());
            ruby.bind(RUBY, Set.of());
            ForgeRegistries.ITEMS.register(RUBY, ruby);
        }
        int level = admin.permissionLevel();
        admin.setPermissionLevel(4);
        Launcher.command(admin, "/shop admin list " + RUBY);
        Launcher.command(admin, "/shop admin price set " + RUBY + " " + price);
        admin.setPermissionLevel(level);
    }

    /** Takes the mod item out again, so other tests see the plain game. */
    static void removeModItem() {
        ForgeRegistries.ITEMS.getKeys().remove(RUBY);
    }
}
