package com.evtano;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.launch.Launcher;
import net.minecraft.launch.Output;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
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
        if (gameDir == null) {
            gameDir = Files.createTempDirectory("evtano-game");
            System.setProperty("evtano.gameDir", gameDir.toString());
        }
        Launcher.loadMod();
    }

    @BeforeEach
    void startWorld() throws IOException {
        world = Files.createTempDirectory(gameDir, "world");
        server = Launcher.startServer(world);
        player = Launcher.join("Dev");
        Output.drain();
    }

    @AfterEach
    void stopWorld() {
        Launcher.stopServer();
    }

    /** Stops and starts the server on the same world, logging "Dev" in again. */
    protected void restart() {
        Launcher.stopServer();
        server = Launcher.startServer(world);
        player = Launcher.join("Dev");
        Output.drain();
    }

    /** Runs a command as the player and returns what reached the players. */
    protected List<String> run(ServerPlayer as, String line) {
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

    protected static String joined(List<String> lines) {
        return String.join("\n", lines);
    }
}
