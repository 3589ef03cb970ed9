// Stand-in for Minecraft's RenderSystem (host not available here): accepts the render state calls
// and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Every method here has an empty body, while Minecraft's RenderSystem sets GL state; this stub
 * sets nothing.
 */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}
