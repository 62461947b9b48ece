package com.sbwairdefense;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.sbwairdefense.core.targeting.AirDefenseEntityTargetRules;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stand-in for the Air Defense mod (sbw_air_defense): {@code airdefense whitelist add <ns:path>} and {@code airdefense whitelist list}. */
@Mod("sbw_air_defense")
public final class AirDefenseMod {
    public AirDefenseMod() {
        MinecraftForge.EVENT_BUS.register(AirDefenseMod.class);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("airdefense").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("whitelist")
                        .then(Commands.m_82127_("add").then(Commands.m_82129_("type", StringArgumentType.word()).executes(ctx -> {
                            ResourceLocation id = new ResourceLocation(StringArgumentType.getString(ctx, "type"));
                            AirDefenseEntityTargetRules.get(ctx.getSource().m_81377_().overworld()).addWhitelist(id);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Air defense whitelist: added " + id), true);
                            return 1;
                        })))
                        .then(Commands.m_82127_("list").executes(ctx -> {
                            var whitelist = AirDefenseEntityTargetRules.get(ctx.getSource().m_81377_().overworld()).getWhitelist();
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Air defense whitelist: " + whitelist), false);
                            return whitelist.size();
                        }))));
    }
}
