// Stand-in for Minecraft's built-in vertex formats (host not available here): the two layouts the
// mod begins buffers with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position and colour. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** Position and texture coordinate. */
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");

    private DefaultVertexFormat() {
    }
}
