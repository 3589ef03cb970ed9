// Stand-in for the optional spell mod's registry (that mod is not available here): its spells
// (the launcher's modpack content registers a few) and its "none" spell.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import java.util.function.Supplier;
import net.minecraftforge.registries.IForgeRegistry;

public final class SpellRegistry {
    private SpellRegistry() {}

    private static final AbstractSpell NONE = new AbstractSpell() {
        @Override
        public String getSpellId() {
            return "irons_spellbooks:none";
        }

        @Override
        public int getManaCost(int level) {
            return 0;
        }

        @Override
        public SpellRarity getRarity(int level) {
            return SpellRarity.COMMON;
        }

        @Override
        public int getSpellCooldown() {
            return 0;
        }
    };

    private static final IForgeRegistry<AbstractSpell> SPELLS = new IForgeRegistry<>(NONE);

    public static final Supplier<IForgeRegistry<AbstractSpell>> REGISTRY = () -> SPELLS;

    public static AbstractSpell none() {
        return NONE;
    }
}
