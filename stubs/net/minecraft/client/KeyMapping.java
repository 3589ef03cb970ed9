// Stand-in for Minecraft's KeyMapping (host not available here): a named key binding that counts
// clicks; click(keyCode) adds a click to every mapping bound to that key and consumeClick takes
// them one at a time.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final KeyConflictContext context;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.context = context;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** matches: whether a key event is this mapping's key. */
    public boolean m_90832_(int keyCode, int scanCode) {
        // A scan-code mapping never matches here, unlike the game, which compares it with scanCode
        // when keyCode is unknown.
        return type == InputConstants.Type.KEYSYM && keyCode == this.keyCode;
    }

    /** Launcher helper: a press of the key with this GLFW code reaches every mapping bound to it. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.m_90832_(keyCode, 0)) {
                mapping.clickCount++;
            }
        }
    }
}
