/*
 * Mod entry point that wires the compat layer into the mod and Forge event buses. The constructor
 * registers the common config spec, adds the setup listener, and registers the static event
 * handlers of the bridge and the battlefield systems. Common setup then initializes the
 * integration registry, optional add-on compat and CC: Tweaked compat through enqueueWork.
 */
package dev.manus.wariumsbwcompat;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(WariumSbwCompat.MOD_ID)
public final class WariumSbwCompat {
    public static final String MOD_ID = "warium_sbw_compat";

    public WariumSbwCompat() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CompatConfig.SPEC);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(WariumSbwCompat::onCommonSetup);
        // Registering the class rather than an instance subscribes its static @SubscribeEvent
        // methods.
        MinecraftForge.EVENT_BUS.register(SbwWariumBridge.class);
        MinecraftForge.EVENT_BUS.register(BattlefieldSystems.class);
    }

    private static void onCommonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // The integration registry is initialized before the other two compat layers.
            ModIntegrationRegistry.initialize();
            OptionalAddonCompat.initialize();
            CcTweakedCompat.initialize();
        });
    }
}
