package dev.sbw.deepstrike.game;

import net.minecraft.world.entity.Entity;

/** Stand-in for DeepStrike's air defence target rules: reads the published category tags. */
public final class AirDefenseTargets {
    private AirDefenseTargets() {}

    public static boolean aircraft(Entity entity) {
        return entity.m_19880_().contains("sbw_air_target");
    }

    public static boolean target(Entity entity) {
        return aircraft(entity) || entity.m_19880_().contains("sbw_projectile_target");
    }

    /** 1 for an aircraft, 2 for a projectile, else 0. */
    public static int kind(Entity entity) {
        if (aircraft(entity)) return 1;
        return entity.m_19880_().contains("sbw_projectile_target") ? 2 : 0;
    }
}
