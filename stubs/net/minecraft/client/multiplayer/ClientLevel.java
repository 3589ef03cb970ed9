// Stand-in for Minecraft's ClientLevel (host not available here): the level as the client sees it,
// here just the players in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    /** players */
    public List<AbstractClientPlayer> m_6907_() {
        return players;
    }

    /** Launcher helper: a player entering the client's view. */
    public void addPlayer(AbstractClientPlayer player) {
        players.add(player);
    }

    /** Launcher helper: a player leaving. */
    public void removePlayer(AbstractClientPlayer player) {
        players.remove(player);
    }
}
