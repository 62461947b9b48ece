package crusty_chunks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;

/** Stand-in for Warium's radar block entity: its own Forge energy, exposed through ForgeCapabilities.ENERGY. */
public class RadarBlockEntity extends BlockEntity {
    private final EnergyStorage energy = new EnergyStorage(10000);

    public RadarBlockEntity(BlockPos pos) {
        super(pos);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return capability == ForgeCapabilities.ENERGY ? LazyOptional.of(() -> (T) energy) : super.getCapability(capability);
    }
}
