package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for Forge's ModContainer: one declared mod, its mods.toml info and its mod event bus. */
public class ModContainer {
    public record ModInfo(String modId, String version) {
        public String getVersion() {
            return version;
        }
    }

    private final ModInfo info;
    private final IEventBus eventBus = new EventBus();

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
    }

    public ModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
