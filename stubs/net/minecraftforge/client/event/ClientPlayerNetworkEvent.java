// Stand-in for Forge's ClientPlayerNetworkEvent (host not available here): posted on the Forge bus
// when the local player's connection changes; LoggingOut when the client leaves a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
