package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;

/** Stand-in for Forge's ForgeCapabilities. */
public final class ForgeCapabilities {
    /**
     * A plain new key, where Forge obtains this capability from its CapabilityManager.
     */
    public static final Capability<IEnergyStorage> ENERGY = new Capability<>();

    private ForgeCapabilities() {}
}
