// Stand-in for Minecraft's client (host not available here): the singleton holding the local
// player, level, open screen, font, options and managers; setScreen closes the old screen and
// initialises the new one at a fixed GUI size. Plain helpers let a launcher render a frame (text
// is recorded, nothing is drawn), tick the screen and feed it mouse and keyboard input.
package net.minecraft.client;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    /** Scaled GUI size every screen is laid out for. */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();

    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();

    private double mouseX = -1;
    private double mouseY = -1;
    private GuiGraphics lastFrame = new GuiGraphics();

    private Minecraft() {
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /**
     * setScreen: the old screen is told it was removed, the new one (if any) is initialised at the
     * GUI size, which runs its init override.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) {
            old.m_7861_();
        }
        // Unlike the game, a null screen stays null: no title or death screen takes its place.
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    // ------------------------------------------------------------------
    // Launcher helpers (not part of the host's API)
    // ------------------------------------------------------------------

    /** Binds the client to a local player and level (null for both when logged out). */
    public static void bind(LocalPlayer player, ClientLevel level) {
        INSTANCE.f_91074_ = player;
        INSTANCE.f_91073_ = level;
    }

    /** Renders the open screen into a fresh GuiGraphics (mouse at its last position) and keeps it. */
    public void renderFrame(float partialTick) {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, (int) Math.floor(mouseX), (int) Math.floor(mouseY), partialTick);
            graphics.m_280262_();
        }
        lastFrame = graphics;
    }

    /** The GuiGraphics of the last rendered frame, with the text drawn in it and its positions. */
    public GuiGraphics lastFrame() {
        return lastFrame;
    }

    /** The strings drawn in the last rendered frame, in drawing order. */
    public List<String> lastFrameText() {
        return lastFrame.drawnStrings();
    }

    /** One client tick of the open screen. */
    public void tickScreen() {
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Press and release of a mouse button at (x, y) on the open screen; true if the press was handled.
     * As in the game, the pointer reaches (x, y) and a frame is drawn there before the press.
     */
    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        Screen screen = f_91080_;
        if (screen == null) {
            return false;
        }
        renderFrame(0f);
        boolean handled = screen.m_6375_(x, y, button);
        // The press may have closed or replaced the screen; the release goes to whatever is open now.
        if (f_91080_ != null) {
            f_91080_.m_6348_(x, y, button);
        }
        return handled;
    }

    /** Press at (fromX, fromY), drag in small steps to (toX, toY), release there. */
    public void drag(double fromX, double fromY, double toX, double toY, int button) {
        moveMouse(fromX, fromY);
        if (f_91080_ == null) {
            return;
        }
        f_91080_.m_6375_(fromX, fromY, button);
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 4.0));
        double lastX = fromX;
        double lastY = fromY;
        for (int i = 1; i <= steps && f_91080_ != null; i++) {
            double x = fromX + (toX - fromX) * i / steps;
            double y = fromY + (toY - fromY) * i / steps;
            moveMouse(x, y);
            f_91080_.m_7979_(x, y, button, x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        if (f_91080_ != null) {
            f_91080_.m_6348_(toX, toY, button);
        }
    }

    /**
     * A key press (GLFW key code). With a screen open, ScreenEvent.KeyPressed.Pre is posted first and
     * the screen gets the key only if no listener cancelled it; with no screen open, every key
     * mapping bound to the code gets a click.
     */
    public boolean press(int keyCode) {
        Screen screen = f_91080_;
        if (screen == null) {
            KeyMapping.click(keyCode);
            return true;
        }
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0, 0))) {
            return true;
        }
        // The game posts ScreenEvent.KeyPressed.Post when the screen leaves the key unhandled;
        // this stub never does.
        return screen.m_7933_(keyCode, 0, 0);
    }

    /** A typed character for the open screen. */
    public boolean type(char c) {
        return f_91080_ != null && f_91080_.m_5534_(c, 0);
    }

    /** A mouse wheel step at (x, y) on the open screen. */
    public boolean scroll(double x, double y, double delta) {
        moveMouse(x, y);
        return f_91080_ != null && f_91080_.m_6050_(x, y, delta);
    }
}
