// Stand-in for Minecraft's vertex format (host not available here): a named layout and the
// primitive modes a buffer can be begun with.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS,
        TRIANGLE_STRIP,
        TRIANGLE_FAN
    }
}
