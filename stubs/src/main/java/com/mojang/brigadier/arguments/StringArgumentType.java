// Stand-in for Brigadier's StringArgumentType (com.mojang.brigadier.arguments.StringArgumentType), word and greedy.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument: one unquoted word, or the whole rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        String word = reader.readUnquotedString();
        // An empty word throws here; Brigadier's word type returns the empty string from
        // readUnquotedString without this check.
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word", reader.getString(), reader.getCursor());
        return word;
    }
}
