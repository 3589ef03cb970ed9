// Stand-in for Minecraft's command source (host not available here): a player or the console,
// with its permission level and where its feedback is printed.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.f_8924_, player, player.permissionLevel());
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPlayer: null for the console. */
    public ServerPlayer m_230896_() {
        return player;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** getTextName */
    public String m_81368_() {
        return player == null ? "Server" : player.m_36316_().getName();
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored in this stub; in Minecraft, when it is set, the
        // message is also relayed to operators.
        send(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        // This stub marks a failure with a text prefix, where Minecraft sends the message styled
        // red.
        send(Component.m_237113_("[failure] " + message.getString()));
    }

    private void send(Component message) {
        if (player != null) player.m_213846_(message);
        else net.minecraft.launch.Output.line("[console] " + message.getString());
    }
}
