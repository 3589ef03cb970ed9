// Stand-in for Minecraft's GL state wrapper (host not available here): only the blend factor
// names the mod passes to RenderSystem.blendFunc; nothing reaches a GPU.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor {
        SRC_ALPHA,
        ONE
    }

    public enum DestFactor {
        ONE
    }
}
