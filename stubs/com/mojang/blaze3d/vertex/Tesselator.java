// Stand-in for Minecraft's Tesselator (host not available here): one shared BufferBuilder; end()
// finishes the batch and draws nothing.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: finishes the current batch and uploads it (a no-op here). */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
