/*
 * Writes typed values into entity and block-entity persistent data and toggles scoreboard tags.
 * Each writer first checks whether the key is missing or holds a different value, and writes only
 * then. Callers such as BattlefieldSystems.update can therefore republish the same values every
 * scan without rewriting unchanged entries.
 */
package dev.manus.wariumsbwcompat;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Persistent-data and scoreboard-tag writers that only write when the value
 * actually changes.
 */
final class EntityData {
    private EntityData() {}

    static void putBoolean(BlockEntity blockEntity, String key, boolean value) {
        var data = blockEntity.getPersistentData();
        if (!data.m_128441_(key) || data.m_128471_(key) != value) data.m_128379_(key, value);
    }

    static void putString(Entity entity, String key, String value) {
        var data = entity.getPersistentData();
        if (!data.m_128441_(key) || !value.equals(data.m_128461_(key))) data.m_128359_(key, value);
    }

    static void putBoolean(Entity entity, String key, boolean value) {
        var data = entity.getPersistentData();
        if (!data.m_128441_(key) || data.m_128471_(key) != value) data.m_128379_(key, value);
    }

    static void putInt(Entity entity, String key, int value) {
        var data = entity.getPersistentData();
        if (!data.m_128441_(key) || data.m_128451_(key) != value) data.m_128405_(key, value);
    }

    static void putDouble(Entity entity, String key, double value) {
        var data = entity.getPersistentData();
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (!data.m_128441_(key) || Double.compare(data.m_128459_(key), value) != 0) data.m_128347_(key, value);
    }

    static void putUUID(Entity entity, String key, UUID value) {
        var data = entity.getPersistentData();
        if (!data.m_128403_(key) || !value.equals(data.m_128342_(key))) data.m_128362_(key, value);
    }

    static void remove(Entity entity, String key) {
        var data = entity.getPersistentData();
        if (data.m_128441_(key)) data.m_128473_(key);
    }

    /**
     * Adds the tag only when turning on and it is absent, and removes it only when turning off and
     * it is present.
     */
    static void tag(Entity entity, String tag, boolean on) {
        boolean present = entity.m_19880_().contains(tag);
        if (on && !present) entity.m_20049_(tag);
        else if (!on && present) entity.m_20137_(tag);
    }
}
