// Stand-in for Brigadier's command node (host not available here): a literal or an argument with
// its permission check, command and children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    final String name;
    final ArgumentType<?> type;
    final Predicate<S> requirement;
    final Command<S> command;
    final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /** Adds a child; a literal of the same name merges into the existing one. */
    public void addChild(CommandNode<S> child) {
        for (CommandNode<S> known : children) {
            if (known.type == null && child.type == null && known.name.equals(child.name)) {
                // The merged node's command is dropped here, while Brigadier's addChild keeps it
                // on the existing node.
                child.children.forEach(known::addChild);
                return;
            }
        }
        if (child.type == null) {
            int at = 0;
            while (at < children.size() && children.get(at).type == null) at++;
            children.add(at, child);
        } else {
            children.add(child);
        }
    }
}
