// Stand-in for Minecraft's vanilla sound list (host not available here): the vanilla sounds the
// mod's screens play, some held as registry holders as the host holds them.
package net.minecraft.sounds;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /** ui.button.click */
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("ui.button.click");
    /** block.note_block.bell */
    public static final Holder.Reference<SoundEvent> f_12209_ = holder("block.note_block.bell");
    /** block.note_block.bit */
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("block.note_block.bit");
    /** block.note_block.chime */
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("block.note_block.chime");
    /** entity.player.levelup */
    public static final SoundEvent f_12275_ = plain("entity.player.levelup");
    /** entity.experience_orb.pickup */
    public static final SoundEvent f_12507_ = plain("entity.experience_orb.pickup");
    /** block.amethyst_block.chime */
    public static final SoundEvent f_11773_ = plain("block.amethyst_block.chime");
    /** block.wooden_door.close */
    public static final SoundEvent f_12626_ = plain("block.wooden_door.close");
    /** block.wooden_door.open */
    public static final SoundEvent f_12627_ = plain("block.wooden_door.open");

    private static SoundEvent plain(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }

    private static Holder.Reference<SoundEvent> holder(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        return new Holder.Reference<>(new ResourceKey<>(id), SoundEvent.m_262824_(id), Set.of());
    }
}
