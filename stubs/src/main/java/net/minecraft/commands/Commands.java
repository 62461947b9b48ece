package net.minecraft.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stand-in for Minecraft's Commands: the command builders and the host's own console commands
 * (summon, tick, kill, damage, tag, team, weather, setblock, data get entity, stop), each for
 * permission level 2 and above.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(m_82127_("summon").requires(Commands::admin)
                .then(m_82129_("type", StringArgumentType.word())
                        .then(m_82129_("x", DoubleArgumentType.doubleArg())
                                .then(m_82129_("y", DoubleArgumentType.doubleArg())
                                        .then(m_82129_("z", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> summon(ctx, "mob"))
                                                .then(m_82127_("mob").executes(ctx -> summon(ctx, "mob")))
                                                .then(m_82127_("entity").executes(ctx -> summon(ctx, "entity")))
                                                .then(m_82127_("projectile")
                                                        .then(m_82129_("vx", DoubleArgumentType.doubleArg())
                                                                .then(m_82129_("vy", DoubleArgumentType.doubleArg())
                                                                        .then(m_82129_("vz", DoubleArgumentType.doubleArg())
                                                                                .executes(ctx -> summon(ctx, "projectile"))
                                                                                .then(m_82129_("owner", EntityArgument.m_91460_())
                                                                                        .executes(ctx -> summon(ctx, "owned"))))))))))));
        dispatcher.register(m_82127_("tick").requires(Commands::admin)
                .executes(ctx -> tick(ctx, 1))
                .then(m_82129_("count", IntegerArgumentType.integer(1))
                        .executes(ctx -> tick(ctx, IntegerArgumentType.getInteger(ctx, "count")))));
        dispatcher.register(m_82127_("kill").requires(Commands::admin)
                .then(m_82129_("targets", EntityArgument.m_91460_()).executes(ctx -> {
                    Collection<? extends Entity> targets = EntityArgument.m_91461_(ctx, "targets");
                    targets.forEach(Entity::kill);
                    return send(ctx, "Killed " + targets.size() + " entities", targets.size());
                })));
        dispatcher.register(m_82127_("damage").requires(Commands::admin)
                .then(m_82129_("target", EntityArgument.m_91460_())
                        .then(m_82129_("amount", DoubleArgumentType.doubleArg())
                                .then(m_82127_("by").then(m_82129_("attacker", EntityArgument.m_91460_()).executes(Commands::damage))))));
        dispatcher.register(m_82127_("tag").requires(Commands::admin)
                .then(m_82129_("targets", EntityArgument.m_91460_())
                        .then(m_82127_("add").then(m_82129_("name", StringArgumentType.word()).executes(ctx -> tag(ctx, true))))
                        .then(m_82127_("remove").then(m_82129_("name", StringArgumentType.word()).executes(ctx -> tag(ctx, false))))));
        dispatcher.register(m_82127_("team").requires(Commands::admin)
                .then(m_82127_("add").then(m_82129_("name", StringArgumentType.word()).executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "name");
                    // An existing team name is kept and still reported as created, where
                    // Minecraft's team add fails with an error.
                    ctx.getSource().m_81377_().teams().putIfAbsent(name, new Team(name));
                    return send(ctx, "Created team " + name, 1);
                })))
                .then(m_82127_("join").then(m_82129_("team", StringArgumentType.word())
                        .then(m_82129_("members", EntityArgument.m_91460_()).executes(Commands::joinTeam)))));
        dispatcher.register(m_82127_("weather").requires(Commands::admin)
                .then(m_82127_("clear").executes(ctx -> weather(ctx, 0, 0)))
                .then(m_82127_("rain").executes(ctx -> weather(ctx, 1, 0)))
                .then(m_82127_("thunder").executes(ctx -> weather(ctx, 1, 1))));
        dispatcher.register(m_82127_("setblock").requires(Commands::admin)
                .then(m_82129_("x", IntegerArgumentType.integer(Integer.MIN_VALUE))
                        .then(m_82129_("y", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                .then(m_82129_("z", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                        .then(m_82129_("block", StringArgumentType.word()).executes(Commands::setBlock))))));
        dispatcher.register(m_82127_("data").requires(Commands::admin)
                .then(m_82127_("get").then(m_82127_("entity").then(m_82129_("target", EntityArgument.m_91460_()).executes(Commands::dataGet)))));
        // Stop needs only level 2 here, where Minecraft asks for level 4.
        dispatcher.register(m_82127_("stop").requires(Commands::admin).executes(ctx -> {
            ctx.getSource().m_81377_().halt();
            return send(ctx, "Stopping the server", 1);
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    private static boolean admin(CommandSourceStack source) {
        return source.m_6761_(2);
    }

    private static int send(CommandContext<CommandSourceStack> ctx, String message, int result) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), true);
        return result;
    }

    private static Entity single(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = EntityArgument.m_91461_(ctx, name);
        if (found.size() != 1) throw new CommandSyntaxException("Only one entity is allowed, but the selector found " + found.size());
        return found.iterator().next();
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, String kind) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().m_81377_().overworld();
        ResourceLocation id = new ResourceLocation(StringArgumentType.getString(ctx, "type"));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        // An unknown id is registered as a new entity type here, where Minecraft's summon rejects
        // it.
        if (type == null) type = ForgeRegistries.ENTITY_TYPES.register(id, new EntityType<>());
        Entity entity = switch (kind) {
            case "entity" -> new Entity(type, level);
            case "mob" -> new Mob(type, level);
            default -> new Projectile(type, level);
        };
        entity.setPos(new Vec3(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z")));
        if (entity instanceof Projectile projectile) {
            projectile.m_20256_(new Vec3(DoubleArgumentType.getDouble(ctx, "vx"), DoubleArgumentType.getDouble(ctx, "vy"), DoubleArgumentType.getDouble(ctx, "vz")));
            if (kind.equals("owned")) projectile.setOwner(single(ctx, "owner"));
        }
        level.addFreshEntity(entity);
        return send(ctx, "Summoned " + id + " " + entity.m_20148_(), 1);
    }

    private static int tick(CommandContext<CommandSourceStack> ctx, int count) {
        MinecraftServer server = ctx.getSource().m_81377_();
        for (int i = 0; i < count; i++) server.tick();
        return send(ctx, "Ticked " + count + " times; tick " + server.m_129921_(), count);
    }

    private static int damage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!(single(ctx, "target") instanceof LivingEntity target)) throw new CommandSyntaxException("The target is not a living entity");
        Entity attacker = single(ctx, "attacker");
        Entity credited = attacker instanceof Projectile projectile && projectile.m_19749_() != null ? projectile.m_19749_() : attacker;
        // Only the Forge attack event is posted, with a projectile's owner (else the attacker) as
        // the credited entity; no health is taken and the amount is only echoed, unlike
        // Minecraft's damage command, which hurts the target.
        MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, new DamageSource(attacker, credited)));
        return send(ctx, "Attacked " + target.m_20148_() + " for " + DoubleArgumentType.getDouble(ctx, "amount") + " by " + attacker.m_20148_(), 1);
    }

    private static int tag(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        int changed = 0;
        for (Entity entity : EntityArgument.m_91461_(ctx, "targets")) {
            if (add ? entity.m_20049_(name) : entity.m_20137_(name)) changed++;
        }
        // Changing no entity reports 0 here, where Minecraft's tag command fails with an error.
        return send(ctx, (add ? "Added tag " : "Removed tag ") + name + " on " + changed + " entities", changed);
    }

    private static int joinTeam(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Team team = ctx.getSource().m_81377_().teams().get(StringArgumentType.getString(ctx, "team"));
        if (team == null) throw new CommandSyntaxException("Unknown team");
        Collection<? extends Entity> members = EntityArgument.m_91461_(ctx, "members");
        members.forEach(entity -> entity.setTeam(team));
        return send(ctx, "Added " + members.size() + " entities to team " + team.m_5758_(), members.size());
    }

    private static int weather(CommandContext<CommandSourceStack> ctx, float rain, float thunder) {
        for (ServerLevel level : ctx.getSource().m_81377_().m_129785_()) level.setWeather(rain, thunder);
        return send(ctx, "Weather: rain " + rain + ", thunder " + thunder, 1);
    }

    private static int setBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = new ResourceLocation(StringArgumentType.getString(ctx, "block"));
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) throw new CommandSyntaxException("Unknown block " + id);
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
        ctx.getSource().m_81377_().overworld().setBlock(pos, block);
        return send(ctx, "Changed the block at " + pos + " to " + id, 1);
    }

    private static int dataGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Entity entity = single(ctx, "target");
        // The reply is a plain list of lines, not the SNBT text that Minecraft's data get prints.
        StringBuilder out = new StringBuilder()
                .append("type: ").append(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))
                .append("\nuuid: ").append(entity.m_20148_())
                .append("\npos: ").append(entity.m_20182_())
                .append("\nmotion: ").append(entity.m_20184_())
                .append("\ntags: ").append(entity.m_19880_());
        if (entity instanceof Mob mob) {
            out.append("\ntarget: ").append(mob.m_5448_() == null ? "none" : mob.m_5448_().m_20148_());
        }
        out.append("\ndata:");
        for (String key : entity.getPersistentData().getAllKeys()) {
            out.append("\n  ").append(key).append(" = ").append(entity.getPersistentData().get(key));
        }
        return send(ctx, out.toString(), 1);
    }
}
