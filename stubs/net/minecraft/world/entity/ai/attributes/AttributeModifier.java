// Stand-in for Minecraft's attribute modifier (host not available here): a named amount.
package net.minecraft.world.entity.ai.attributes;

/**
 * No UUID or operation here; the host's modifier carries both.
 */
public record AttributeModifier(String name, double amount) {
}
