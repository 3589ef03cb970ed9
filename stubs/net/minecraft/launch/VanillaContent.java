// Stand-in for the game's own content (host not available here): a small vanilla item registry
// covering the kinds the shop tells apart, with a few item tags and crafting recipes.
package net.minecraft.launch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraftforge.registries.ForgeRegistries;

public final class VanillaContent {
    private static final Map<String, Item> ITEMS = new HashMap<>();

    private VanillaContent() {}

    public static Item item(String path) {
        return ITEMS.get(path);
    }

    /** Fills the item registry once. */
    public static synchronized void registerItems() {
        if (!ITEMS.isEmpty()) return;
        add("stone", new BlockItem(new Block(1.5f), new Properties()), "forge:stone");
        add("cobblestone", new BlockItem(new Block(2f), new Properties()), "forge:cobblestone");
        add("oak_log", new BlockItem(new Block(2f), new Properties()), "minecraft:logs");
        add("oak_planks", new BlockItem(new Block(2f), new Properties()), "minecraft:planks");
        add("bedrock", new BlockItem(new Block(-1f), new Properties()));
        add("iron_ore", new BlockItem(new DropExperienceBlock(3f), new Properties()), "forge:ores");
        add("diamond_ore", new BlockItem(new DropExperienceBlock(3f), new Properties()), "forge:ores");
        add("stick", new Item(new Properties()), "forge:rods");
        add("iron_ingot", new Item(new Properties()), "forge:ingots", "forge:ingots/iron");
        add("gold_ingot", new Item(new Properties()), "forge:ingots", "forge:ingots/gold");
        add("diamond", new Item(new Properties()), "forge:gems", "forge:gems/diamond");
        add("emerald", new Item(new Properties()), "forge:gems");
        add("netherite_ingot", new Item(new Properties().fireResistant()), "forge:ingots", "forge:ingots/netherite");
        add("ender_pearl", new Item(new Properties().stacksTo(16)));
        add("apple", new Item(new Properties().food()));
        add("bread", new Item(new Properties().food()));
        add("golden_apple", new Item(new Properties().food().rarity(Rarity.RARE)));
        add("enchanted_golden_apple", new Item(new Properties().food().rarity(Rarity.EPIC)));
        add("experience_bottle", new Item(new Properties().rarity(Rarity.UNCOMMON)));
        add("nether_star", new Item(new Properties().rarity(Rarity.UNCOMMON).fireResistant()));
        add("milk_bucket", new Item(new Properties().stacksTo(1).remainder()));
        add("wooden_sword", new TieredItem(4, new Properties().durability(59).enchantable(15)));
        add("iron_sword", new TieredItem(6, new Properties().durability(250).enchantable(14)));
        add("diamond_pickaxe", new TieredItem(5, new Properties().durability(1561).enchantable(10)));
        add("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, 6, new Properties().durability(240).enchantable(9)));
        add("shield", new ShieldItem(new Properties().durability(336)));
        add("bow", new ProjectileWeaponItem(new Properties().durability(384).enchantable(1)));
        add("trident", new TridentItem(new Properties().durability(250).enchantable(1)));
    }

    private static void add(String path, Item item, String... tags) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        Set<TagKey<Item>> keys = new HashSet<>();
        for (String t : tags) keys.add(ItemTags.create(new ResourceLocation(t)));
        item.bind(id, keys);
        ForgeRegistries.ITEMS.register(id, item);
        ITEMS.put(path, item);
    }

    /** The server's crafting recipes. */
    public static void addRecipes(MinecraftServer server) {
        recipe(server, new ItemStack(item("oak_planks"), 4), "oak_log");
        recipe(server, new ItemStack(item("stick"), 4), "oak_planks", "oak_planks");
        recipe(server, new ItemStack(item("iron_sword")), "iron_ingot", "iron_ingot", "stick");
        recipe(server, new ItemStack(item("diamond_pickaxe")), "diamond", "diamond", "diamond", "stick", "stick");
        recipe(server, new ItemStack(item("iron_chestplate")), "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot",
                "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot");
        recipe(server, new ItemStack(item("golden_apple")), "gold_ingot", "gold_ingot", "gold_ingot", "gold_ingot",
                "apple", "gold_ingot", "gold_ingot", "gold_ingot", "gold_ingot");
        recipe(server, new ItemStack(item("shield")), "oak_planks", "iron_ingot", "oak_planks", "oak_planks",
                "oak_planks", "oak_planks", "oak_planks");
    }

    /**
     * Each recipe here is a flat list of ingredient slots with no grid width, height or pattern,
     * unlike a vanilla shaped recipe, and it is added straight to the server rather than loaded
     * from data packs as in the game.
     */
    private static void recipe(MinecraftServer server, ItemStack result, String... ingredients) {
        Ingredient[] slots = new Ingredient[ingredients.length];
        for (int i = 0; i < ingredients.length; i++) slots[i] = new Ingredient(new ItemStack(item(ingredients[i])));
        server.m_129894_().add(new ShapedRecipe(result, slots));
    }
}
