// Stand-in for Forge's packet direction (host not available here).
package net.minecraftforge.network;

/**
 * Play directions only; Forge also has login ones.
 */
public enum NetworkDirection {
    PLAY_TO_CLIENT, PLAY_TO_SERVER
}
