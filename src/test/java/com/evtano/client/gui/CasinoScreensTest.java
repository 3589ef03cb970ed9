package com.evtano.client.gui;

import com.evtano.GameTest;
import net.minecraft.launch.Launcher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CasinoScreensTest extends GameTest {
    void dump(String label) {
        mc().renderFrame(0f);
        System.out.println("=== " + label + " " + mc().f_91080_);
        mc().lastFrame().drawnText().forEach(t -> System.out.println("  " + t));
    }

    @Test
    void explore() {
        server.m_129783_().m_8615_(14000);
        Launcher.tick(1);
        mc().press(GLFW.GLFW_KEY_B);
        Launcher.tick(1);
        dump("shop");
    }
}
