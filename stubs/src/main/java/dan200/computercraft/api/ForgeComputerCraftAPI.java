package dan200.computercraft.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.IPeripheralProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Stand-in for CC: Tweaked's Forge API: the registered peripheral providers. */
public final class ForgeComputerCraftAPI {
    private static final List<IPeripheralProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ForgeComputerCraftAPI() {}

    public static void registerPeripheralProvider(IPeripheralProvider provider) {
        PROVIDERS.add(provider);
    }

    /** The first peripheral a provider offers for the block, as CC asks when a computer looks at a side. */
    public static Optional<IPeripheral> getPeripheral(Level level, BlockPos pos, Direction side) {
        for (IPeripheralProvider provider : PROVIDERS) {
            Optional<IPeripheral> peripheral = provider.getPeripheral(level, pos, side).resolve();
            if (peripheral.isPresent()) return peripheral;
        }
        return Optional.empty();
    }
}
