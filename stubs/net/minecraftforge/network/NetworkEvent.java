// Stand-in for Forge's network event (host not available here): the context a packet consumer
// gets: who sent it and whether it was handled.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final NetworkDirection direction;
        private boolean handled;

        public Context(ServerPlayer sender, NetworkDirection direction) {
            this.sender = sender;
            this.direction = direction;
        }

        /** The sending player, only for packets that reach the server. */
        public ServerPlayer getSender() {
            return sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean getPacketHandled() {
            return handled;
        }
    }
}
