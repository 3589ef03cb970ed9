// Stand-in for Minecraft's Player (host not available here): a named player with an inventory,
// the open menu, and a message line that the launcher prints.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private Inventory inventory = new Inventory();
    public AbstractContainerMenu f_36095_ = new AbstractContainerMenu();

    protected Player(UUID id, String name) {
        super(id);
        this.profile = new GameProfile(id, name);
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** Shares one inventory between the server player and its client view (single player). */
    public void shareInventory(Inventory shared) {
        this.inventory = shared;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** displayClientMessage: chat, or the action bar when the flag is set. */
    public void m_5661_(Component message, boolean actionBar) {
        net.minecraft.launch.Output.line((actionBar ? "[action bar " : "[chat ") + profile.getName() + "] " + message.getString());
    }

    /** drop: the stack lands on the ground at the player's feet. */
    public void m_36176_(ItemStack stack, boolean throwRandomly) {
        net.minecraft.launch.Output.line("[dropped " + profile.getName() + "] " + stack);
        // Empties the caller's stack; the host instead puts that stack into a new item entity.
        stack.m_41764_(0);
    }
}
