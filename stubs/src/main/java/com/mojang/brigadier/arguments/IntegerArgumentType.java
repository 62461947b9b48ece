package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's IntegerArgumentType: a whole number no lower than a minimum. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int minimum) {
        return new IntegerArgumentType(minimum);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        try {
            // Integer.parseInt takes a leading +, which Brigadier's number reader does not read as
            // part of a number.
            int value = Integer.parseInt(word);
            if (value >= minimum) return value;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new CommandSyntaxException("Invalid integer '" + word + "' (at least " + minimum + ")");
    }
}
