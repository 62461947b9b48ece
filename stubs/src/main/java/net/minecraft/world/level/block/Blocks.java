package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for Minecraft's Blocks: air and stone. */
public final class Blocks {
    public static final Block AIR = ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", "air"), new Block(false, null));
    public static final Block STONE = ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", "stone"), new Block(true, null));

    private Blocks() {}

    /** Registers the blocks above, by loading this class. */
    public static void bootstrap() {
    }
}
