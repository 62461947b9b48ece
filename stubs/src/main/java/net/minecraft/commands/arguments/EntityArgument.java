package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stand-in for Minecraft's EntityArgument: {@code @e}, {@code @e[type=ns:path]}, {@code @e[tag=name]}
 * (filters joined by commas) or a UUID, over every level of the server.
 */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(Predicate<Entity> test) {}

    public static EntityArgument m_91460_() {
        return new EntityArgument();
    }

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Predicate<Entity> test = context.getArgument(name, Selector.class).test();
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : context.getSource().m_81377_().m_129785_()) {
            for (Entity entity : level.m_8583_()) if (test.test(entity)) found.add(entity);
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        // Player selectors such as @p, @a and @s, and player names, are not read here as they are
        // in Minecraft.
        if (text.equals("@e")) return new Selector(entity -> true);
        if (text.startsWith("@e[") && text.endsWith("]")) {
            Predicate<Entity> test = entity -> true;
            for (String filter : text.substring(3, text.length() - 1).split(",")) {
                String[] pair = filter.split("=", 2);
                if (pair.length != 2) throw new CommandSyntaxException("Invalid selector filter '" + filter + "'");
                String value = pair[1];
                // Only type and tag are known filters here, and a leading ! stays part of the
                // value instead of negating as in Minecraft; keys such as limit or distance are
                // errors.
                test = switch (pair[0]) {
                    case "type" -> test.and(entity -> new ResourceLocation(value).equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())));
                    case "tag" -> test.and(entity -> entity.m_19880_().contains(value));
                    default -> throw new CommandSyntaxException("Unknown selector filter '" + pair[0] + "'");
                };
            }
            return new Selector(test);
        }
        try {
            UUID uuid = UUID.fromString(text);
            return new Selector(entity -> entity.m_20148_().equals(uuid));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Invalid entity selector '" + text + "'");
        }
    }
}
