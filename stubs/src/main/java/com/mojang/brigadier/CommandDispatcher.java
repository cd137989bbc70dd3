// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher): registers command trees
// and runs one line through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The command tree of a server; top-level nodes are literals. */
public class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the line word by word: a literal child that names the word wins, otherwise the first argument
     * child that parses it. Nodes whose requirement fails for {@code source} are skipped. Runs the
     * command of the last node matched.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> values = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) reader.skip(); // the space ending the last node
            if (!reader.canRead()) break;
            ArgumentBuilder<S, ?> next = matchLiteral(children, reader, source);
            List<CommandSyntaxException> errors = new ArrayList<>();
            int start = reader.getCursor();
            for (int i = 0; next == null && i < children.size(); i++) {
                ArgumentBuilder<S, ?> child = children.get(i);
                if (child instanceof RequiredArgumentBuilder<?, ?> arg && child.getRequirement().test(source)) {
                    reader.setCursor(start);
                    try {
                        Object value = arg.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                                    input, reader.getCursor());
                        }
                        values.put(arg.getName(), value);
                        next = child;
                    } catch (CommandSyntaxException e) {
                        errors.add(e);
                    }
                }
            }
            if (next == null) {
                if (errors.size() == 1) throw errors.get(0);
                throw new CommandSyntaxException(node == null ? "Unknown or incomplete command" : "Incorrect argument for command",
                        input, start);
            }
            node = next;
            children = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, values));
    }

    /** The visible literal child equal to the next word, moving the reader past it; null if none. */
    private ArgumentBuilder<S, ?> matchLiteral(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source) {
        int end = reader.getString().indexOf(' ', reader.getCursor());
        if (end < 0) end = reader.getString().length();
        String word = reader.getString().substring(reader.getCursor(), end);
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> lit && lit.getLiteral().equals(word)
                    && child.getRequirement().test(source)) {
                reader.setCursor(end);
                return child;
            }
        }
        return null;
    }
}
