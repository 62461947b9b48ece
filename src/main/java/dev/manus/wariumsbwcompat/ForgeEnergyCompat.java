/*
 * Reports Forge Energy state for block entities through their ENERGY capability. status returns a
 * map whose defaults stay in place when the capability is absent and are overwritten from the
 * IEnergyStorage when it is present. isPowered gives a single answer from the same capability.
 */
package dev.manus.wariumsbwcompat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Optional Forge Energy access for block entities that may or may not expose the capability.
 */
public final class ForgeEnergyCompat {
    private ForgeEnergyCompat() {}

    public static Map<String, Object> status(BlockEntity blockEntity) {
        // LinkedHashMap keeps the five keys in insertion order, and fill only overwrites them, so
        // the order never changes.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("supported", false);
        result.put("energy", 0);
        result.put("capacity", 0);
        result.put("can_extract", false);
        result.put("can_receive", false);
        blockEntity.getCapability(ForgeCapabilities.ENERGY).ifPresent(energy -> fill(result, energy));
        return result;
    }

    /** True unless the block has an energy capacity but currently holds no energy. */
    public static boolean isPowered(BlockEntity blockEntity) {
        // A one-element array lets the lambda change the result. A block without the capability,
        // or with capacity 0, stays powered.
        boolean[] powered = {true};
        blockEntity.getCapability(ForgeCapabilities.ENERGY).ifPresent(energy -> {
            if (energy.getMaxEnergyStored() > 0 && energy.getEnergyStored() <= 0) powered[0] = false;
        });
        return powered[0];
    }

    private static void fill(Map<String, Object> result, IEnergyStorage energy) {
        result.put("supported", true);
        result.put("energy", energy.getEnergyStored());
        result.put("capacity", energy.getMaxEnergyStored());
        result.put("can_extract", energy.canExtract());
        result.put("can_receive", energy.canReceive());
    }
}
