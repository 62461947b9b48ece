package crusty_chunks;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for Warium (crusty_chunks): registers the block crusty_chunks:radar. Its units are summoned by id. */
@Mod("crusty_chunks")
public final class WariumMod {
    public WariumMod() {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("crusty_chunks", "radar"), new Block(true, RadarBlockEntity::new));
    }
}
