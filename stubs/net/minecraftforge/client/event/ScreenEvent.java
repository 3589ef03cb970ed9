// Stand-in for Forge's ScreenEvent (host not available here): events about the open screen; the
// client posts KeyPressed.Pre before a key reaches the screen; cancelling it keeps the key from
// the screen.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class KeyPressed extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;

        protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            // Modifiers are dropped; the host event also offers getModifiers.
            this.scanCode = scanCode;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public int getScanCode() {
            return scanCode;
        }

        /** Before the screen handles the key; cancelable. */
        public static class Pre extends KeyPressed {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }

            public boolean isCancelable() {
                return true;
            }
        }
    }
}
