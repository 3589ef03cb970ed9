// Stand-in for Minecraft's input constants (host not available here): the kind of input a key
// mapping is bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
