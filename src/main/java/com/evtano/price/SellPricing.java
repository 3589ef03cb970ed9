package com.evtano.price;

import com.evtano.config.ShopConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Pure sell-price math: durability scales the base price down, rounded down,
 * and each enchantment in the item's {@code Enchantments} NBT list adds the
 * configured sell bonus.
 */
public final class SellPricing {

    private SellPricing() {}

    /** Enchantment count in the item's raw {@code Enchantments} NBT list. */
    public static int enchantmentCount(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        // Stacks with no NBT count as having no enchantments.
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return 0;
        }
        ListTag list = stack.m_41785_();
        return list == null ? 0 : list.size();
    }

    /** The configured bonus times the enchantment count. */
    public static long enchantmentBonus(ItemStack stack) {
        int count = enchantmentCount(stack);
        if (count <= 0) {
            return 0;
        }
        return (long) count * ShopConfig.C.enchantmentSellBonus.get();
    }

    /**
     * Unit sell price for one item of {@code basePrice}:
     * {@code Math.floor(basePrice * Math.max(0, 1 - damage / max))} when the stack
     * is damageable and has a max durability, otherwise the base price itself,
     * plus the enchantment bonus.
     */
    public static long unitPrice(long basePrice, ItemStack stack) {
        long price = basePrice;
        // Only damageable stacks with a positive max durability are scaled, which avoids dividing
        // by zero.
        if (stack != null && stack.m_41763_() && stack.m_41776_() > 0) {
            double remaining = 1.0 - ((double) stack.m_41773_() / stack.m_41776_());
            // For example, a base of 100 with 30 of 120 damage gives floor(100 * 0.75) = 75;
            // damage past max gives 0.
            price = Math.max(0, (long) Math.floor(basePrice * Math.max(0, remaining)));
        }
        // The bonus is added after durability scaling, so a broken enchanted item still sells for
        // the bonus.
        long full = price + enchantmentBonus(stack);
        return Math.max(0, full);
    }
}
