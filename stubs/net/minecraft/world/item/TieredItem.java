// Stand-in for Minecraft's tiered item (host not available here): tools and swords, which carry
// attack damage and speed in the main hand.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class TieredItem extends Item {
    private final double damage;

    public TieredItem(double damage, Properties properties) {
        super(properties);
        this.damage = damage;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return ImmutableMultimap.of();
        // Speed is always -2.4 here; the host's tools each set their own.
        return ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier("damage", damage),
                Attributes.f_22283_, new AttributeModifier("speed", -2.4));
    }
}
