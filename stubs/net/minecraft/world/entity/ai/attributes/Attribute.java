// Stand-in for Minecraft's entity attribute (host not available here): a named attribute.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name) {
}
