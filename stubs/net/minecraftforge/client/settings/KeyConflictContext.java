// Stand-in for Forge's KeyConflictContext (host not available here): when a key mapping is
// meant to be active - IN_GAME is while no screen is open.
package net.minecraftforge.client.settings;

public enum KeyConflictContext {
    /**
     * Only IN_GAME here; the host also has UNIVERSAL and GUI.
     */
    IN_GAME
}
