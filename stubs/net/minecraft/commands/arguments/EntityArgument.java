// Stand-in for Minecraft's entity argument (host not available here): one or more online players
// by name, @s (self), @p (self or nearest) or @a (everyone).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** player */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    /** players */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false);
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, Selector.class).find(ctx.getSource());
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    /** getPlayers */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Selector.class).find(ctx.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw new CommandSyntaxException("Expected a player");
        if (single && text.equals("@a")) {
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        }
        return new Selector(text);
    }

    public record Selector(String text) {
        List<ServerPlayer> find(CommandSourceStack source) throws CommandSyntaxException {
            List<ServerPlayer> all = source.m_81377_().m_6846_().m_11314_();
            List<ServerPlayer> out = new ArrayList<>();
            switch (text) {
                case "@a" -> out.addAll(all);
                case "@s", "@p" -> {
                    // @p gives the sender when it is a player and otherwise the first listed
                    // player, where Minecraft picks the player nearest the source's position.
                    if (source.m_230896_() != null) out.add(source.m_230896_());
                    else if (text.equals("@p") && !all.isEmpty()) out.add(all.get(0));
                }
                default -> {
                    // Only a player name is matched here; Minecraft also accepts a UUID.
                    ServerPlayer p = source.m_81377_().m_6846_().m_11255_(text);
                    if (p != null) out.add(p);
                }
            }
            if (out.isEmpty()) throw new CommandSyntaxException("No player was found");
            return out;
        }
    }
}
