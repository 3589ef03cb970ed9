// Stand-in for Minecraft's vertex consumer (host not available here): the chained per-vertex
// calls (position, colour, texture coordinate, end of vertex).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    VertexConsumer m_6122_(int r, int g, int b, int a);

    VertexConsumer m_7421_(float u, float v);

    void m_5752_();
}
