// Stand-in for Minecraft's command helpers (host not available here): literal and argument
// builders, and running a typed line with errors reported to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public final class Commands {
    private Commands() {}

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** performPrefixedCommand: runs the line (leading slash optional); 0 on an error. */
    public static int perform(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        // Only syntax errors are caught here; Minecraft also catches other exceptions and reports
        // them as failures.
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
