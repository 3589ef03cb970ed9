// Stand-in for Minecraft's AbstractTexture (host not available here): a texture handle whose
// filter setting is kept; no image is loaded.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    private boolean blur;
    private boolean mipmap;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
