// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (not the real class): only what dev.mc3 and the
// host call. Parses a command line against the registered tree and runs the command it reaches.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /** Parses {@code input} (without a leading slash) and runs the command it names; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] lastError = new CommandSyntaxException[1];
        int[] deepest = new int[1];
        Match<S> match = descend(root, reader, arguments, source, true, lastError, deepest);
        if (match == null) {
            if (lastError[0] != null) throw lastError[0];
            throw new CommandSyntaxException("Unknown or incomplete command", input, deepest[0]);
        }
        return match.command().run(new CommandContext<>(source, input, match.arguments()));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    private Match<S> descend(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source,
                             boolean atRoot, CommandSyntaxException[] lastError, int[] deepest) {
        if (!atRoot) {
            if (!reader.canRead()) {
                deepest[0] = Math.max(deepest[0], reader.getCursor());
                return node.getCommand() == null ? null : new Match<>(node.getCommand(), arguments);
            }
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        deepest[0] = Math.max(deepest[0], start);
        // The first child, in the tree's order, whose branch reaches a command wins at once.
        // Brigadier instead parses every relevant child and sorts the results to pick one.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (!reader.canRead() || reader.peek() == ' ') {
                    Match<S> match = descend(child, reader, childArguments, source, false, lastError, deepest);
                    if (match != null) return match;
                } else {
                    lastError[0] = new CommandSyntaxException("Expected whitespace to end one argument",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException failure) {
                if (!(child instanceof LiteralCommandNode)) lastError[0] = failure;
            }
            reader.setCursor(start);
        }
        return null;
    }
}
