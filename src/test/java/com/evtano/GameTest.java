package com.evtano;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.launch.Launcher;
import net.minecraft.launch.Output;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Loads the mod through the launcher once per JVM and gives each test a fresh world with player "Dev". */
public abstract class GameTest {
    protected static Path gameDir;
    protected Path world;
    protected MinecraftServer server;
    protected ServerPlayer player;

    @BeforeAll
    static void loadMod() throws IOException {
        // The directory and property are set once, before the first load, so every test class in
        // the JVM shares one game directory.
        if (gameDir == null) {
            gameDir = Files.createTempDirectory("evtano-game");
            System.setProperty("evtano.gameDir", gameDir.toString());
        }
        Launcher.loadMod();
    }

    @BeforeEach
    void startWorld() throws IOException {
        // Each test gets its own world folder inside the game directory.
        world = Files.createTempDirectory(gameDir, "world");
        server = Launcher.startServer(world);
        player = Launcher.join("Dev");
        // Output left over from startup and the join is dropped so the first command sees only its
        // own lines.
        Output.drain();
    }

    @AfterEach
    void stopWorld() {
        Launcher.stopServer();
    }

    /** Stops and starts the server on the same world, logging "Dev" in again. */
    protected void restart() {
        // Starting again on the same world folder is what lets saved data outlive the restart.
        Launcher.stopServer();
        server = Launcher.startServer(world);
        player = Launcher.join("Dev");
        Output.drain();
    }

    /** Runs a command as the player and returns what reached the players. */
    protected List<String> run(ServerPlayer as, String line) {
        // Drained first so lines from earlier ticks are not returned with this command's output.
        Output.drain();
        Launcher.command(as, line);
        return Output.drain();
    }

    protected List<String> run(String line) {
        return run(player, line);
    }

    protected static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** How many of an item the player holds. */
    protected int count(ResourceLocation id) {
        return player.m_150109_().count(ForgeRegistries.ITEMS.getValue(id));
    }

    /** Renders a frame and clicks a few pixels into the first text that reads {@code text}. */
    protected static GuiGraphics.DrawnText clickOn(String text) {
        mc().renderFrame(0f);
        GuiGraphics.DrawnText t = mc().lastFrame().drawnText().stream()
                .filter(d -> d.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not drawn: " + mc().lastFrameText()));
        // Offset by 3 pixels so the click lands inside the text rather than on its top-left
        // corner.
        mc().click(t.x() + 3, t.y() + 3, 0);
        return t;
    }

    protected static String joined(List<String> lines) {
        return String.join("\n", lines);
    }
}
