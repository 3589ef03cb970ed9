// Stand-in for Minecraft's item list (host not available here): only AIR is named by the mod;
// the host's registry (ForgeRegistries.ITEMS) holds the rest.
package net.minecraft.world.item;

public final class Items {
    private Items() {}

    public static final Item f_41852_ = new Item(new Item.Properties());
}
