/*
 * Draws a looping 13-frame animation stretched over a screen rectangle, picking the frame from
 * elapsed time. render() skips empty or near-invisible areas, then relies on ready(), which probes
 * every frame once and caches the result for the session, and finally rechecks the chosen frame
 * before drawing it with opacity blending.
 */
package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Полноэкранный зацикленный анимированный фон: покадровая нарезка
 * textures/gui/suka/suka_00.png ... suka_12.png, FPS кадров в секунду
 * по времени {@code time}, растянуто на заданную область экрана.
 *
 * ready(): при первом вызове ресурс-менеджер проверяется сразу на все 13 кадров.
 * Если хоть один отсутствует, слой окончательно отключается для сессии.
 */
public final class SukaBackdrop {
    public static final int FRAME_COUNT = 13;
    private static final int FRAME_W = 500;
    private static final int FRAME_H = 376;
    private static final float FPS = 12f;

    private static final ResourceLocation[] FRAMES = new ResourceLocation[FRAME_COUNT];
    static {
        for (int i = 0; i < FRAME_COUNT; i++) {
            FRAMES[i] = EvtaNo.id(String.format("textures/gui/suka/suka_%02d.png", i));
        }
    }

    /**
     * Boxed so that null means not yet checked; once set, it is never changed.
     */
    private static Boolean ready;
    /**
     * One flag per frame index, so each missing frame is logged at most once.
     */
    private static final boolean[] REPORTED = new boolean[FRAME_COUNT];

    private static boolean ready() {
        if (ready != null) return ready;
        List<String> missing = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (ResourceLocation frame : FRAMES) {
            if (resources.m_213713_(frame).isEmpty()) missing.add(frame.toString());
        }
        ready = missing.isEmpty();
        if (!ready) {
            EvtaNo.LOGGER.error("Lumenbay: {} of {} frames missing, layer disabled: {}",
                    missing.size(), FRAMES.length, missing);
        }
        return ready;
    }

    private SukaBackdrop() {}

    public static void render(GuiGraphics g, float x, float y, float w, float h, float time, float opacity) {
        // These early returns come before ready(), so no resource probe runs for an invisible
        // layer.
        if (w <= 0 || h <= 0 || opacity <= 0.01f) return;
        if (!ready()) return;
        // For example, time 2.5 gives 30, which wraps to frame 4.
        int frame = (int) (time * FPS) % FRAME_COUNT;
        // A negative time leaves a negative remainder: -0.1 gives -1, which becomes frame 12.
        if (frame < 0) {
            frame += FRAME_COUNT;
        }
        ResourceLocation texture = FRAMES[frame];
        // Вторичная проверка кадра перед отрисовкой, об отсутствии сообщается один раз на кадр.
        if (Minecraft.m_91087_().m_91098_().m_213713_(texture).isEmpty()) {
            if (!REPORTED[frame]) {
                REPORTED[frame] = true;
                EvtaNo.LOGGER.error("Lumenbay: suka frame {} is missing ({})", frame, texture);
            }
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        // The full 500×376 texture is scaled into the rounded rectangle.
        g.m_280411_(texture, Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                0, 0, FRAME_W, FRAME_H, FRAME_W, FRAME_H);
        g.m_280262_();
        // The shader colour is reset so that later draws are not tinted by this opacity.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
