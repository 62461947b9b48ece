package net.minecraftforge.registries;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/** Stand-in for Forge's ForgeRegistries. */
public final class ForgeRegistries {
    /**
     * Unlike Forge's registries, these start empty, without vanilla entries.
     */
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>();
    public static final ForgeRegistry<Block> BLOCKS = new ForgeRegistry<>();

    private ForgeRegistries() {}
}
