package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

/**
 * Stand-in for Minecraft's Entity: type, UUID, level, position, motion, scoreboard tags, Forge
 * persistent data, team, passengers, tick count and removal. Entities do not move by themselves.
 */
public class Entity {
    public enum RemovalReason { KILLED, DISCARDED }

    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Vec3 position = Vec3.ZERO;
    private Vec3 motion = Vec3.ZERO;
    private Team team;
    private RemovalReason removalReason;
    public int f_19797_;
    public boolean f_19812_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    /**
     * Adds with no cap, where Minecraft refuses a new tag once the entity already holds 1024.
     */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(m_20185_()), (int) Math.floor(m_20186_()), (int) Math.floor(m_20189_()));
    }

    /**
     * Fixed at 1.0, where Minecraft returns the height of the entity's current dimensions.
     */
    public float m_20206_() {
        return 1.0F;
    }

    public Level m_9236_() {
        return level;
    }

    public Team m_5647_() {
        return team;
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    /**
     * Minecraft has no such setter; there the team comes from the scoreboard.
     */
    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * Only adds to the vehicle's passenger list, with none of Minecraft's ride checks and no
     * vehicle link on the rider.
     */
    public void startRiding(Entity vehicle) {
        vehicle.passengers.add(this);
    }

    /** Takes the entity out of its level, which then posts EntityLeaveLevelEvent. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        level.removeEntity(this);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }
}
