package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Minecraft's Block: whether it stops rays and sky light, and its block entity, if any. */
public class Block {
    private final boolean solid;
    private final Function<BlockPos, BlockEntity> blockEntity;

    public Block(boolean solid, Function<BlockPos, BlockEntity> blockEntity) {
        this.solid = solid;
        this.blockEntity = blockEntity;
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockEntity newBlockEntity(BlockPos pos) {
        return blockEntity == null ? null : blockEntity.apply(pos);
    }
}
