// Stand-in for Minecraft's chat colours (host not available here): the colour names the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA, DARK_GRAY, GOLD, GRAY, GREEN, RED, YELLOW
}
