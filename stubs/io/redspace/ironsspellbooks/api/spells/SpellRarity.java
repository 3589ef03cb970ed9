// Stand-in for the optional spell mod's rarity (that mod is not available here): its rarity steps.
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity {
    COMMON, UNCOMMON, RARE, EPIC, LEGENDARY
}
