package com.example.sbw_ew_addon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for the Electronic Warfare addon (sbw_ew_addon): registers the block sbw_ew_addon:jammer. */
@Mod("sbw_ew_addon")
public final class ElectronicWarfareMod {
    public ElectronicWarfareMod() {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("sbw_ew_addon", "jammer"), new Block(true, JammerBlockEntity::new));
    }
}
