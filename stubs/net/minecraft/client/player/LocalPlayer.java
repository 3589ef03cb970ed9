// Stand-in for Minecraft's LocalPlayer (host not available here): the player this client plays.
package net.minecraft.client.player;

import java.util.UUID;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(UUID id, String name) {
        super(id, name);
    }
}
