package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerLevel: a server-side level whose entities can be listed and looked up. */
public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension, false);
    }

    /** A copy, so entities may join or leave while the caller walks it. */
    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities());
    }

    public Entity m_8791_(UUID uuid) {
        for (Entity entity : entities()) if (entity.m_20148_().equals(uuid)) return entity;
        return null;
    }
}
