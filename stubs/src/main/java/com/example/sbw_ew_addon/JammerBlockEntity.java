package com.example.sbw_ew_addon;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;

/** Stand-in for the Electronic Warfare addon's jammer: three jamming radii, run on its own Forge energy. */
public class JammerBlockEntity extends BlockEntity {
    private final EnergyStorage energy = new EnergyStorage(10000);

    public JammerBlockEntity(BlockPos pos) {
        super(pos);
    }

    /** The positions of the jammers placed in the level. */
    public static Set<BlockPos> getActiveJammers(Level level) {
        Set<BlockPos> jammers = new LinkedHashSet<>();
        for (BlockEntity blockEntity : level.blockEntities()) {
            if (blockEntity instanceof JammerBlockEntity) jammers.add(blockEntity.m_58899_());
        }
        return jammers;
    }

    public boolean hasOperationalPower() {
        return energy.getEnergyStored() > 0;
    }

    public int getJamRadius() {
        return 48;
    }

    public int getModerateRadius() {
        return 24;
    }

    public int getCriticalRadius() {
        return 12;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return capability == ForgeCapabilities.ENERGY ? LazyOptional.of(() -> (T) energy) : super.getCapability(capability);
    }
}
