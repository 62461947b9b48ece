/*
 * Caches whether each optional mod is loaded, as reported by ModList. isLoaded and status both
 * initialize first, so callers need no setup call.
 */
package dev.manus.wariumsbwcompat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.ModList;

/** Cached optional-mod checks. */
public final class ModIntegrationRegistry {
    private static boolean initialized;
    private static final Map<String, Boolean> LOADED = new LinkedHashMap<>();
    private static final String[] OPTIONAL_IDS = {
            "computercraft", "advancedperipherals", "tacz", "sbw_air_defense", "deepstrike",
            "sbw_ew_addon", "drone_detector", "vvp"
    };

    private ModIntegrationRegistry() {}

    public static void initialize() {
        if (initialized) return;
        // The flag is set before the loop, so the fill runs only once.
        initialized = true;
        for (String id : OPTIONAL_IDS) LOADED.put(id, ModList.get().isLoaded(id));
    }

    public static boolean isLoaded(String modId) {
        initialize();
        // Ids outside the fixed list are looked up on first query and then cached, so status()
        // includes them afterwards.
        return LOADED.computeIfAbsent(modId, id -> ModList.get().isLoaded(id));
    }

    public static Map<String, Boolean> status() {
        initialize();
        // Returns a copy in insertion order, so callers cannot change the cache.
        return new LinkedHashMap<>(LOADED);
    }
}
