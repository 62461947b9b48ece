package net.minecraftforge.energy;

/** Stand-in for Forge's IEnergyStorage. */
public interface IEnergyStorage {
    /**
     * Forge's interface also declares receiveEnergy; this stub leaves it out.
     */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
