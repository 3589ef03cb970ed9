// Stand-in for the modpack this mod is made for (host not available here): the four mods its
// compat modules serve, reported loaded, with a handful of items each and a few spells.
package net.minecraft.launch;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModpackContent {
    private static boolean registered;

    private ModpackContent() {}

    /** Declares the four mods loaded and fills their items and spells once. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ModList mods = ModList.get();
        mods.markLoaded("celestisynth", "Celestisynth");
        add("celestisynth", "celestial_core", new Item(new Properties().rarity(Rarity.RARE)));
        add("celestisynth", "lunar_scrap", new Item(new Properties()));
        add("celestisynth", "lunar_stone", new Item(new Properties()));
        add("celestisynth", "solaris", new TieredItem(9, new Properties().durability(2400).rarity(Rarity.EPIC)));
        add("celestisynth", "solar_crystal_chestplate",
                new ArmorItem(EquipmentSlot.CHEST, 8, new Properties().durability(600).rarity(Rarity.RARE)));
        add("celestisynth", "celestial_spell_book", new Item(new Properties().stacksTo(1)));

        mods.markLoaded("irons_spellbooks", "Iron's Spells 'n Spellbooks");
        add("irons_spellbooks", "arcane_essence", new Item(new Properties().rarity(Rarity.UNCOMMON)));
        add("irons_spellbooks", "arcane_ingot", new Item(new Properties().rarity(Rarity.UNCOMMON)));
        add("irons_spellbooks", "iron_spell_book", new Item(new Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        add("irons_spellbooks", "netherite_spell_book",
                new Item(new Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)));
        add("irons_spellbooks", "scroll", new Item(new Properties().stacksTo(1)));
        add("irons_spellbooks", "dev_staff", new Item(new Properties().stacksTo(1).rarity(Rarity.EPIC)));
        spell("ember_lance", SpellRarity.EPIC, 60, 600);
        spell("starfall", SpellRarity.LEGENDARY, 100, 600);
        spell("sunburst", SpellRarity.LEGENDARY, 200, 1200);

        mods.markLoaded("goety", "Goety");
        add("goety", "soul_shard", new Item(new Properties()));
        add("goety", "dark_matter", new Item(new Properties().rarity(Rarity.UNCOMMON)));
        add("goety", "necro_helmet",
                new ArmorItem(EquipmentSlot.HEAD, 3, new Properties().durability(400).rarity(Rarity.RARE)));
        add("goety", "philosophers_stone", new Item(new Properties().stacksTo(1).rarity(Rarity.EPIC)));
        add("goety", "apostle_spawn_egg", new Item(new Properties()));

        mods.markLoaded("traveloptics", "T.O Magic 'n Extras");
        add("traveloptics", "abyssal_shard", new Item(new Properties().rarity(Rarity.UNCOMMON)));
        add("traveloptics", "warden_amulet", new Item(new Properties().stacksTo(1).rarity(Rarity.RARE)));
        add("traveloptics", "leviathan_scythe",
                new TieredItem(11, new Properties().durability(3000).rarity(Rarity.EPIC)));
        add("traveloptics", "titan_spawn_egg", new Item(new Properties()));
    }

    private static void add(String mod, String path, Item item) {
        ResourceLocation id = new ResourceLocation(mod, path);
        item.bind(id, Set.of());
        ForgeRegistries.ITEMS.register(id, item);
    }

    private static void spell(String path, SpellRarity rarity, int mana, int cooldown) {
        ResourceLocation id = new ResourceLocation("irons_spellbooks", path);
        // Mana cost and rarity here ignore the spell level, where the spellbook mod's
        // AbstractSpell scales both with level.
        SpellRegistry.REGISTRY.get().register(id, new AbstractSpell() {
            @Override
            public String getSpellId() {
                return id.toString();
            }

            @Override
            public int getManaCost(int level) {
                return mana;
            }

            @Override
            public SpellRarity getRarity(int level) {
                return rarity;
            }

            @Override
            public int getSpellCooldown() {
                return cooldown;
            }
        });
    }
}
