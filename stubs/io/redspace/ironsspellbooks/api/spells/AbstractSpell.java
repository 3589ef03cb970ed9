// Stand-in for the optional spell mod's spell (that mod is not available here): the members the
// catalogue reads.
package io.redspace.ironsspellbooks.api.spells;

public abstract class AbstractSpell {
    public abstract String getSpellId();

    public abstract int getManaCost(int level);

    public abstract SpellRarity getRarity(int level);

    public abstract int getSpellCooldown();
}
