// Stand-in for Minecraft's player inventory (host not available here): 36 slots that take,
// merge and give back item stacks.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);

    /** getContainerSize */
    public int m_6643_() {
        // Counts only the 36 main slots; the host also counts armour and offhand, 41 in all.
        return f_35974_.size();
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < f_35974_.size() ? f_35974_.get(slot) : ItemStack.f_41583_;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        f_35974_.set(slot, stack);
    }

    /** setChanged */
    public void m_6596_() {
    }

    /**
     * add: merges into stacks of the same item, then fills empty slots; the given stack shrinks
     * by what was placed. True when all of it was placed.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                if (move > 0) {
                    here.m_41764_(here.m_41613_() + move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(move);
                f_35974_.set(i, placed);
                stack.m_41774_(move);
            }
        }
        return stack.m_41619_();
    }

    /** Counts the items of one kind (for the launcher's output). */
    public int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : f_35974_) if (!s.m_41619_() && s.m_41720_() == item) n += s.m_41613_();
        return n;
    }
}
