// Stand-in for Minecraft's attribute list (host not available here): the attributes the mod checks.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}

    /** attack damage */
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage");
    /** attack speed */
    public static final Attribute f_22283_ = new Attribute("generic.attack_speed");
    /** armor */
    public static final Attribute f_22284_ = new Attribute("generic.armor");
}
