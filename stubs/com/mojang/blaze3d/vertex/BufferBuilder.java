// Stand-in for Minecraft's BufferBuilder (host not available here): tracks begin/end and counts
// the vertices it is given; no geometry is kept or drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    /**
     * The pose matrix is ignored here, while Minecraft's BufferBuilder transforms the position by
     * it.
     */
    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    /** end: hands the finished batch over and is ready for the next begin. */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    /** A finished batch: its mode, format and vertex count. */
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
    }
}
