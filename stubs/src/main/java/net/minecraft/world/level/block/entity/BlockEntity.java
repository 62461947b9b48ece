package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** Stand-in for Minecraft's BlockEntity with Forge's persistent data and capabilities. */
public class BlockEntity {
    private final BlockPos pos;
    private final CompoundTag persistentData = new CompoundTag();
    private Level level;
    private boolean removed;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Always empty here, where Forge also consults capabilities attached to the block entity.
     */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }

    /** Marks the block for saving; nothing is saved here. */
    public void m_6596_() {
    }

    public BlockPos m_58899_() {
        return pos;
    }

    public boolean m_58901_() {
        return removed;
    }

    public Level m_58904_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setRemoved() {
        removed = true;
    }
}
