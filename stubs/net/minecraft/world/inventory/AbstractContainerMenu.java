// Stand-in for Minecraft's container menu (host not available here): the open menu, whose
// broadcastChanges has no client to update in this host.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** broadcastChanges */
    public void m_38946_() {
    }
}
