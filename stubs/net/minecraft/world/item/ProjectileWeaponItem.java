// Stand-in for Minecraft's ProjectileWeaponItem (host not available here): an item kind the classifier tells apart.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
