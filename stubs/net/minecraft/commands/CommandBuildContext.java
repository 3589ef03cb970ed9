// Stand-in for Minecraft's command build context (host not available here): handed to item arguments.
package net.minecraft.commands;

/**
 * Empty here; Minecraft's provides registry lookups.
 */
public class CommandBuildContext {
}
