package com.evtano.shop;

import com.google.common.collect.Multimap;
import com.evtano.EvtaNo;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;

/** Detects kinds of items without requiring any other mod to be present. */
public final class ItemClassifier {

    private ItemClassifier() {}

    public enum Kind { WEAPON, ORE, RESOURCE, OTHER }

    public static Kind classify(ResourceLocation id, Item item) {
        // Order matters: a sword matching an ore word is still a weapon, and an ore block matching
        // "stone" is still an ore.
        if (isWeaponOrGear(item, id)) return Kind.WEAPON;
        if (isOreOrMaterial(id, item)) return Kind.ORE;
        if (isResource(id, item)) return Kind.RESOURCE;
        return Kind.OTHER;
    }

    // --- weapon & gear detection ----------------------------------------------------

    /**
     * Known weapon, tool and armour classes are accepted directly. Other items are checked
     * by their own attribute modifiers, with a name heuristic as a deliberately narrow last
     * resort.
     */
    private static boolean isWeaponOrGear(Item item, ResourceLocation id) {
        if (item instanceof TieredItem || item instanceof ArmorItem
                || item instanceof ProjectileWeaponItem || item instanceof TridentItem
                || item instanceof ShieldItem) {
            return true;
        }
        // Attribute lookups run code from other mods' items and may throw, so failures fall
        // through to the name check.
        try {
            // Main-hand attack attributes identify melee weapons.
            Multimap<Attribute, AttributeModifier> main = item.m_7167_(EquipmentSlot.MAINHAND);
            // Attack damage or attack speed on the main hand marks the item as a weapon.
            if (main.containsKey(Attributes.f_22281_) || main.containsKey(Attributes.f_22283_)) {
                return true;
            }
            // An item carrying armour in any armour slot is equipment, not a material.
            for (EquipmentSlot slot : ARMOUR_SLOTS) {
                if (item.m_7167_(slot).containsKey(Attributes.f_22284_)) return true;
            }
        } catch (Throwable t) {
            EvtaNo.LOGGER.warn("VegasCraft: could not read attribute modifiers of {}, falling back to the name", id, t);
        }
        // Last resort: the item id contains a weapon or gear word.
        return item.m_41465_() && matchesAny(id.m_135815_(), WEAPON_WORDS);
    }

    private static final EquipmentSlot[] ARMOUR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    // --- ore & material detection ---------------------------------------------------

    private static boolean isOreOrMaterial(ResourceLocation id, Item item) {
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        // A block that drops experience is almost always an ore.
        if (item instanceof BlockItem bi) {
            Block block = bi.m_40614_();
            // Checked before the word lists, so experience-dropping blocks without "ore" in their
            // id are still caught.
            if (block instanceof DropExperienceBlock) return true;
        }
        if (matchesAny(path, ORE_WORDS)) return true;
        // Unprocessed materials.
        return path.startsWith("raw_");
    }

    // --- resource detection ---------------------------------------------------------

    private static boolean isResource(ResourceLocation id, Item item) {
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        if (matchesAny(path, RESOURCE_WORDS)) return true;
        // Simple full blocks (logs, stone, planks, ...): a BlockItem with a big stack size that is
        // not a tool.
        return item instanceof BlockItem && item.m_41459_() >= 64 && !item.m_41465_();
    }

    // --- word lists -----------------------------------------------------------------

    private static final String[] WEAPON_WORDS = {
            "sword", "blade", "katana", "sabre", "saber", "rapier", "dagger", "knife",
            "axe", "scythe", "spear", "lance", "halberd", "glaive", "polearm",
            "bow", "crossbow", "sling", "gun", "rifle", "pistol", "cannon",
            "hammer", "mace", "club", "staff", "wand", "scepter", "sceptre",
            "helmet", "chestplate", "leggings", "boots", "shield", "armor", "armour",
            "pickaxe", "shovel", "spade", "hoe", "drill", "saw"
    };

    /**
     * These are plain substring checks, so "ore_" also matches ids that merely contain it, for
     * example in the middle of a longer word.
     */
    private static final String[] ORE_WORDS = {
            "_ore", "ore_", "ingot", "nugget", "gem", "crystal", "shard",
            "scrap", "dust", "powder", "chunk", "cluster", "clump", "sliver"
    };

    private static final String[] RESOURCE_WORDS = {
            "plate", "rod", "wire", "sheet", "gear", "coil", "circuit", "alloy",
            "plank", "log", "wood", "stem", "bamboo", "stone", "cobble", "brick",
            "sand", "gravel", "clay", "glass", "concrete", "terracotta",
            "leather", "cloth", "fabric", "string", "fiber", "fibre", "silk", "wool",
            "bone", "feather", "hide", "pelt", "fur", "scale", "shell", "horn",
            "fang", "claw", "pearl", "tear", "eye", "heart",
            "essence", "core", "fragment", "sliver", "flesh", "slime", "gunpowder",
            "blaze", "membrane", "web", "seed", "crop", "berry", "sapling", "flower",
            "mushroom", "wheat", "sugar", "coal", "charcoal", "fuel",
            "resin", "tar", "oil", "wax", "ash", "salt"
    };

    private static boolean matchesAny(String path, String[] words) {
        // Callers may pass paths that are not already lowercase, so the path is lowercased here
        // once more.
        String p = path.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (p.contains(w)) return true;
        }
        return false;
    }
}
