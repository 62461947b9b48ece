package com.sbwairdefense.core.targeting;

import net.minecraft.world.entity.Entity;

/** Stand-in for the Air Defense mod's targeting: reads the published category tags. */
public final class AirDefenseTargeting {
    private AirDefenseTargeting() {}

    public static boolean isAirTarget(Entity entity) {
        return entity.m_19880_().contains("sbw_air_target");
    }

    public static boolean isInterceptableMissileOrRocket(Entity entity) {
        return entity.m_19880_().contains("sbw_projectile_target");
    }
}
