// Stand-in for Minecraft's client options (host not available here): the text background
// opacity setting and the list of registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /** Whether the text background opacity applies to chat only (the game's default). */
    public boolean backgroundForChatOnly = true;
    public double textBackgroundOpacity = 0.5;
    /** Key mappings registered through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    /** getBackgroundOpacity: the fallback unless the setting applies everywhere. */
    public float m_92141_(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
