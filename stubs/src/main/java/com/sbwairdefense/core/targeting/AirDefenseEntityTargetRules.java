package com.sbwairdefense.core.targeting;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for the Air Defense mod's entity rules: one whitelist of entity type ids per level. */
public final class AirDefenseEntityTargetRules {
    private static final Map<ServerLevel, AirDefenseEntityTargetRules> RULES = new WeakHashMap<>();
    private final Set<ResourceLocation> whitelist = new LinkedHashSet<>();

    public static AirDefenseEntityTargetRules get(ServerLevel level) {
        return RULES.computeIfAbsent(level, ignored -> new AirDefenseEntityTargetRules());
    }

    public Collection<ResourceLocation> getWhitelist() {
        return List.copyOf(whitelist);
    }

    public void addWhitelist(ResourceLocation id) {
        whitelist.add(id);
    }
}
