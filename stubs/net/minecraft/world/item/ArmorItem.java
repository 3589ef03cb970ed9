// Stand-in for Minecraft's armour item (host not available here): armour in its own slot.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final double armor;

    public ArmorItem(EquipmentSlot slot, double armor, Properties properties) {
        super(properties);
        this.slot = slot;
        this.armor = armor;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot at) {
        // Only armor is given here. The game's ArmorItem also adds armor toughness, and knockback
        // resistance where set, for its slot.
        return at == slot ? ImmutableMultimap.of(Attributes.f_22284_, new AttributeModifier("armor", armor))
                : ImmutableMultimap.of();
    }
}
