package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge's registry: ids to values and back. */
public class ForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new HashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    public <T extends V> T register(ResourceLocation id, T value) {
        values.put(id, value);
        keys.put(value, id);
        return value;
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    /**
     * A missing id gives null here; Forge's defaulted registries, such as BLOCKS, give their
     * default.
     */
    public V getValue(ResourceLocation id) {
        return values.get(id);
    }
}
