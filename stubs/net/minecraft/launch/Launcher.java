// Stand-in for the Forge client with its integrated server (host not available here): loads the
// mod as Forge does, starts a world, logs in the local player and reads typed lines from standard
// input (see README). Chat, action-bar lines and sounds are printed by the player and sound stand-ins.
package net.minecraft.launch;

import com.evtano.EvtaNo;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;

public final class Launcher {
    private static boolean modLoaded;
    private static MinecraftServer server;
    private static CommandDispatcher<CommandSourceStack> dispatcher;
    private static ServerPlayer local;

    private Launcher() {}

    public static Path gameDir() {
        return Path.of(System.getProperty("evtano.gameDir", "run"));
    }

    /** Constructs the mod once, as Forge does: buses, subscribers, registries, config, setup, keys. */
    public static synchronized void loadMod() {
        if (modLoaded) return;
        modLoaded = true;
        VanillaContent.registerItems();
        ModpackContent.register();
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        new EvtaNo(context);
        IEventBus modBus = context.getModEventBus();
        for (Class<?> type : subscriberClasses()) {
            // Every annotated class is registered whatever sides its annotation names, where Forge
            // registers only those whose Dist list includes the running side.
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
        // A single RegisterEvent is posted here, where Forge posts one for each registry.
        modBus.post(new RegisterEvent());
        // All configs are read from the game's config folder before setup, where Forge reads
        // server configs later from the world's serverconfig folder when a world starts.
        for (ModConfig config : context.configs()) {
            config.spec().load(gameDir().resolve("config").resolve(config.fileName()));
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runQueuedWork();
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
    }

    /** The mod's classes that carry @Mod.EventBusSubscriber, found in its class folder or jar. */
    private static List<Class<?>> subscriberClasses() {
        List<Class<?>> found = new ArrayList<>();
        try {
            Path root = Path.of(EvtaNo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root.resolve("com/evtano"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    if (!rel.endsWith(".class")) continue;
                    Class<?> type = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false,
                            EvtaNo.class.getClassLoader());
                    if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) found.add(type);
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("could not scan the mod's classes", e);
        }
        return found;
    }

    /** Starts the integrated server on a world folder, reading back its saved clocks. */
    public static MinecraftServer startServer(Path world) {
        loadMod();
        CompoundTag level = readLevel(world);
        // A level.dat without a Seed falls back to one fixed seed, where Minecraft picks a random
        // seed for a new world.
        server = new MinecraftServer(world, level.m_128441_("Seed") ? level.m_128454_("Seed") : 20260101L);
        server.m_129783_().setGameTime(level.m_128454_("Time"));
        server.m_129783_().m_8615_(level.m_128441_("DayTime") ? level.m_128454_("DayTime") : 1000L);
        VanillaContent.addRecipes(server);
        ServerLifecycleHooks.setCurrentServer(server);
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public static MinecraftServer server() {
        return server;
    }

    public static CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    public static ServerPlayer localPlayer() {
        return local;
    }

    /** Logs a player in; the first one is the local player, bound to the client. */
    public static ServerPlayer join(String name) {
        ServerPlayer known = server.m_6846_().m_11255_(name);
        // A second join by a name that is already online returns that player, where Minecraft's
        // server disconnects the old session in favour of the new one.
        if (known != null) return known;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        ServerPlayer player = new ServerPlayer(server, id, name);
        server.m_6846_().m_11314_().add(player);
        if (local == null) {
            local = player;
            LocalPlayer client = new LocalPlayer(id, name);
            client.shareInventory(player.m_150109_());
            ClientLevel level = new ClientLevel();
            level.addPlayer(client);
            Minecraft.bind(client, level);
            for (SimpleChannel channel : NetworkRegistry.CHANNELS) channel.connect(player);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public static void leave(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        if (player == local) disconnectClient();
    }

    private static void disconnectClient() {
        Minecraft.m_91087_().m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        for (SimpleChannel channel : NetworkRegistry.CHANNELS) channel.connect(null);
        Minecraft.bind(null, null);
        local = null;
    }

    public static int command(ServerPlayer player, String line) {
        return Commands.perform(dispatcher, CommandSourceStack.of(player), line);
    }

    /** Runs ticks: server START and END, the client tick, the open screen's tick and one frame. */
    public static void tick(int count) {
        Minecraft mc = Minecraft.m_91087_();
        // Each tick runs the server and then the client in turn on this one thread and draws one
        // frame. In the game, the integrated server has its own thread, and frames are drawn apart
        // from ticks.
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.advanceTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            mc.tickScreen();
            mc.m_91106_().tick();
            mc.renderFrame(0f);
        }
    }

    /** Stops the server in the game's order: the stopping event, everyone leaves, the world is saved, the stopped event. */
    public static void stopServer() {
        if (server == null) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (local != null) disconnectClient();
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        }
        server.m_6846_().m_11314_().clear();
        server.saveAll();
        writeLevel(server);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
    }

    private static CompoundTag readLevel(Path world) {
        Path file = world.resolve("level.dat");
        if (!Files.exists(file)) return new CompoundTag();
        try (var in = new java.io.DataInputStream(Files.newInputStream(file))) {
            return CompoundTag.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeLevel(MinecraftServer s) {
        CompoundTag level = new CompoundTag();
        level.m_128356_("Seed", s.m_129783_().m_7328_());
        level.m_128356_("Time", s.m_129783_().m_46467_());
        level.m_128356_("DayTime", s.m_129783_().m_46468_());
        try {
            Files.createDirectories(s.worldFolder());
            try (var out = new java.io.DataOutputStream(Files.newOutputStream(s.worldFolder().resolve("level.dat")))) {
                level.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Handles one typed line; false on quit. */
    public static boolean handle(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        Minecraft mc = Minecraft.m_91087_();
        switch (w[0]) {
            case "" -> { }
            case "quit" -> { return false; }
            case "as" -> {
                String[] a = rest.split("\\s+", 2);
                ServerPlayer p = server.m_6846_().m_11255_(a[0]);
                if (p == null) System.out.println("no player " + a[0]);
                else command(p, a.length > 1 ? a[1] : "");
            }
            case "join" -> join(rest);
            case "leave" -> leave(rest);
            case "op" -> {
                ServerPlayer p = server.m_6846_().m_11255_(rest);
                if (p != null) p.setPermissionLevel(4);
                System.out.println(p == null ? "no player " + rest : "made " + rest + " an operator");
            }
            case "key" -> {
                // the running game sees the press at its next client tick
                mc.press(GLFW.GLFW_KEY_A + Character.toUpperCase(rest.charAt(0)) - 'A');
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
            case "click" -> {
                String[] a = rest.split("\\s+");
                mc.click(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            }
            case "press" -> mc.press(Integer.parseInt(rest));
            case "type" -> rest.chars().forEach(c -> mc.type((char) c));
            case "scroll" -> {
                String[] a = rest.split("\\s+");
                mc.scroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            }
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "screen" -> {
                mc.renderFrame(0f);
                System.out.println("[screen] " + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getSimpleName()));
                mc.lastFrame().drawnText().forEach(t -> System.out.println("  " + t));
            }
            default -> {
                if (line.trim().startsWith("/")) command(local, line.trim());
                else System.out.println("unknown input: " + line);
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        startServer(gameDir().resolve("world"));
        join(args.length > 0 ? args[0] : "Dev");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("> " + line);
            if (!handle(line)) break;
        }
        stopServer();
        System.out.println("stopped, world saved");
    }
}
