// Stand-in for Minecraft's server-side player (host not available here): the player's server,
// permission level, system messages and sounds sent to this player.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, UUID id, String name) {
        super(id, name);
        this.f_8924_ = server;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    /** playNotifySound: a sound heard by this player only. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Prints a line instead of a sound packet; volume and pitch are ignored.
        net.minecraft.launch.Output.line("[sound " + m_36316_().getName() + "] " + sound.m_11660_());
    }
}
