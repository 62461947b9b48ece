package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Stand-in for Forge's ModConfig: a spec registered by a mod, read from {@code <modid>-<type>.toml}. */
public record ModConfig(Type type, ForgeConfigSpec spec, String modId) {
    public enum Type { COMMON, CLIENT, SERVER }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase() + ".toml";
    }
}
