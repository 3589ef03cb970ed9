// Stand-in for Minecraft's Item (host not available here): an item kind with the properties the
// mod's pricing reads (stack size, durability, enchantability, food, fire resistance, rarity).
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class Item {
    private final Properties properties;
    private Holder.Reference<Item> holder;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** Called by the registry when the item gets its id. */
    public void bind(ResourceLocation id, Set<TagKey<Item>> tags) {
        this.holder = new Holder.Reference<>(new ResourceKey<>(id), this, tags);
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Item> m_204114_() {
        // This is null until bind is called. In the game, every Item gets its holder when it is
        // constructed.
        return holder;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return properties.maxStack;
    }

    /** getMaxDamage */
    public int m_41462_() {
        return properties.maxDamage;
    }

    /** canBeDepleted */
    public boolean m_41465_() {
        return properties.maxDamage > 0;
    }

    /** getEnchantmentValue */
    public int m_6473_() {
        return properties.enchantValue;
    }

    /** isEdible */
    public boolean m_41472_() {
        return properties.food;
    }

    /** isFireResistant */
    public boolean m_41475_() {
        return properties.fireResistant;
    }

    /** hasCraftingRemainingItem */
    public boolean m_41470_() {
        return properties.remainder;
    }

    public Rarity rarity() {
        return properties.rarity;
    }

    /** getDefaultAttributeModifiers */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    @Override
    public String toString() {
        // An item never bound prints as "item" in this stub. The game's Item prints its registry
        // path.
        return holder == null ? "item" : holder.m_205785_().m_135782_().m_135815_();
    }

    public static class Properties {
        int maxStack = 64;
        int maxDamage;
        int enchantValue;
        boolean food;
        boolean fireResistant;
        boolean remainder;
        Rarity rarity = Rarity.COMMON;

        public Properties stacksTo(int n) {
            maxStack = n;
            return this;
        }

        public Properties durability(int n) {
            maxDamage = n;
            maxStack = 1;
            return this;
        }

        public Properties enchantable(int n) {
            enchantValue = n;
            return this;
        }

        /**
         * This only marks the item edible, with no food values. The game's Properties.food takes a
         * FoodProperties.
         */
        public Properties food() {
            food = true;
            return this;
        }

        public Properties fireResistant() {
            fireResistant = true;
            return this;
        }

        public Properties remainder() {
            remainder = true;
            return this;
        }

        public Properties rarity(Rarity r) {
            rarity = r;
            return this;
        }
    }
}
