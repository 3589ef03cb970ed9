// Stand-in for the optional spell mod's spell (that mod is not available here): the members the
// catalogue reads; no spells exist, as the mod is never loaded.
package io.redspace.ironsspellbooks.api.spells;

public abstract class AbstractSpell {
    public abstract String getSpellId();

    public abstract int getManaCost(int level);

    public abstract SpellRarity getRarity(int level);

    public abstract int getSpellCooldown();
}
