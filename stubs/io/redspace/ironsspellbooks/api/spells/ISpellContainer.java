// Stand-in for the optional spell mod's spell container (that mod is not available here): writes
// the spell into a scroll stack's tag.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    static ISpellContainer createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        stack.m_41784_().m_128359_("spell", spell.getSpellId());
        stack.m_41784_().m_128405_("level", level);
        return new ISpellContainer() {};
    }
}
