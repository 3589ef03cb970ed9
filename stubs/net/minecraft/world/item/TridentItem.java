// Stand-in for Minecraft's TridentItem (host not available here): an item kind the classifier tells apart.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
