// Stand-in for Forge's registries (host not available here): the item and sound registries the
// host fills at start.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    private ForgeRegistries() {}

    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>(Items.f_41852_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new IForgeRegistry<>(null);

    static {
        ITEMS.register(new ResourceLocation("minecraft", "air"), Items.f_41852_);
    }
}
