// Stand-in for Minecraft's registry access (host not available here): passed to recipe results.
package net.minecraft.core;

/**
 * Holds no registries, unlike Minecraft's.
 */
public class RegistryAccess {
}
