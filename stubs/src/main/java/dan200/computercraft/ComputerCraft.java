package dan200.computercraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dan200.computercraft.api.ForgeComputerCraftAPI;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stand-in for CC: Tweaked (mod computercraft): one console computer per block, reached with
 * {@code computer <x> <y> <z> <method> [<arguments>...]}. The computer attaches to the peripheral
 * a provider offers there and stays attached, printing each event queued to it; each call runs on
 * the computer thread, as CC runs Lua, while the server thread keeps serving its tasks.
 * Arguments read like Lua: numbers, true/false, strings and tables written {key=value,...}.
 */
@Mod("computercraft")
public final class ComputerCraft {
    /**
     * A table token ends at the first }, so nested tables, which Lua allows, are cut short, and
     * quoted strings take no escapes.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{[^}]*}|\"[^\"]*\"|\\S+");
    private static final Map<BlockPos, Computer> COMPUTERS = new HashMap<>();
    private static final ILuaContext CONTEXT = new ILuaContext() {};
    private static final ExecutorService COMPUTER_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Computer");
        thread.setDaemon(true);
        return thread;
    });

    public ComputerCraft() {
        MinecraftForge.EVENT_BUS.register(ComputerCraft.class);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("computer").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("x", IntegerArgumentType.integer(Integer.MIN_VALUE))
                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(Integer.MIN_VALUE))
                                        .then(Commands.m_82129_("method", StringArgumentType.word())
                                                .executes(ctx -> call(ctx, ""))
                                                .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                                                        .executes(ctx -> call(ctx, StringArgumentType.getString(ctx, "arguments")))))))));
    }

    private static int call(CommandContext<CommandSourceStack> ctx, String arguments) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().m_81377_();
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
        IPeripheral found = ForgeComputerCraftAPI.getPeripheral(server.overworld(), pos, Direction.UP).orElse(null);
        if (!(found instanceof IDynamicPeripheral peripheral)) throw new CommandSyntaxException("No peripheral at " + pos);
        String method = StringArgumentType.getString(ctx, "method");
        int index = Arrays.asList(peripheral.getMethodNames()).indexOf(method);
        if (index < 0) throw new CommandSyntaxException("No such method " + method);
        Computer computer = COMPUTERS.computeIfAbsent(pos, ignored -> new Computer(ctx.getSource()));
        computer.attach(peripheral);
        ObjectArguments args = new ObjectArguments(parse(arguments));
        CompletableFuture<MethodResult> result = CompletableFuture.supplyAsync(() -> peripheral.callMethod(computer, CONTEXT, index, args), COMPUTER_THREAD);
        server.managedBlock(result::isDone);
        String values = Arrays.stream(result.join().getResult()).map(ComputerCraft::lua).collect(Collectors.joining(" "));
        ctx.getSource().m_288197_(() -> Component.m_237113_(values), false);
        return 1;
    }

    private static List<Object> parse(String text) {
        List<Object> values = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            String token = matcher.group();
            if (!token.startsWith("{")) {
                values.add(scalar(token));
                continue;
            }
            Map<Object, Object> table = new LinkedHashMap<>();
            for (String entry : token.substring(1, token.length() - 1).split(",")) {
                String[] pair = entry.split("=", 2);
                // Entries without = are dropped, where Lua would list them under the keys 1, 2 and
                // so on.
                if (pair.length == 2) table.put(pair[0].trim(), scalar(pair[1].trim()));
            }
            values.add(table);
        }
        return values;
    }

    private static Object scalar(String token) {
        // Only double quotes mark a string; Lua's single-quoted strings come through as bare
        // words.
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) return token.substring(1, token.length() - 1);
        if (token.equals("true") || token.equals("false")) return Boolean.parseBoolean(token);
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            // A bare word that is not a number or boolean becomes a string here; in Lua it names a
            // variable, and NaN or Infinity, which parse as numbers above, are names there too.
            return token;
        }
    }

    private static String lua(Object value) {
        if (value instanceof String text) return '"' + text + '"';
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> e.getKey() + "=" + lua(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        }
        if (value instanceof Collection<?> list) return list.stream().map(ComputerCraft::lua).collect(Collectors.joining(", ", "{", "}"));
        return value == null ? "nil" : value.toString();
    }

    private static final class Computer implements IComputerAccess {
        private final CommandSourceStack console;
        private IDynamicPeripheral peripheral;

        private Computer(CommandSourceStack console) {
            this.console = console;
        }

        /** Attaches once; a different peripheral at the block replaces the old one. */
        private void attach(IDynamicPeripheral next) {
            if (peripheral != null && peripheral.equals(next)) return;
            if (peripheral != null) peripheral.detach(this);
            peripheral = next;
            next.attach(this);
        }

        @Override
        public void queueEvent(String event, Object... arguments) {
            String line = Arrays.stream(arguments).map(ComputerCraft::lua).collect(Collectors.joining(" ", "event " + event + " ", ""));
            console.m_288197_(() -> Component.m_237113_(line), false);
        }
    }
}
