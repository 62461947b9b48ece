package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's CommandDispatcher: walks the registered trees word by word, skipping
 * nodes whose requirement the source does not meet, and runs the command of the node the whole
 * line reaches.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Roots with the same name stay separate here; Brigadier merges them.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, new StringReader(input), source, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            // Siblings are tried in order and the first match wins; Brigadier prefers a matching
            // literal over arguments.
            if (!node.getRequirement().test(source) || !node.parse(reader, arguments)) continue;
            if (!reader.canRead()) {
                if (node.getCommand() != null) return node.getCommand();
                continue;
            }
            if (reader.peek() != ' ') continue;
            reader.skip();
            Command<S> found = find(node.getArguments(), reader, source, arguments);
            if (found != null) return found;
        }
        return null;
    }
}
