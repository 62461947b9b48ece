package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * Stand-in for Minecraft's Level: the entities and the placed blocks of one dimension, its game
 * time and weather. Every position holds air unless a block was set there.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new ResourceLocation("minecraft", "overworld"));

    public final boolean f_46443_;
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final RandomSource random = new RandomSource();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, Block> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private long gameTime;
    private float rain;
    private float thunder;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension, boolean clientSide) {
        this.server = server;
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    /**
     * Both weather getters ignore partialTick, where Minecraft interpolates between the previous
     * and current levels by it.
     */
    public float m_46722_(float partialTick) {
        return rain;
    }

    public float m_46661_(float partialTick) {
        return thunder;
    }

    /** True when no solid block stands anywhere above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (Map.Entry<BlockPos, Block> entry : blocks.entrySet()) {
            BlockPos above = entry.getKey();
            if (entry.getValue().isSolid() && above.m_123341_() == pos.m_123341_() && above.m_123343_() == pos.m_123343_()
                    && above.m_123342_() > pos.m_123342_()) return false;
        }
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Tests each entity's position point, where Minecraft tests whether the entity's bounding box
     * intersects the box.
     */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && box.contains(entity.m_20182_())) found.add(type.cast(entity));
        }
        return found;
    }

    /** A BLOCK hit when the segment passes through a solid block, else a MISS. */
    public HitResult m_45547_(ClipContext context) {
        // Gives only the hit type, with no location or block, where Minecraft returns a
        // BlockHitResult.
        for (Map.Entry<BlockPos, Block> entry : blocks.entrySet()) {
            if (entry.getValue().isSolid() && new AABB(entry.getKey()).clips(context.getFrom(), context.getTo())) {
                return new HitResult(HitResult.Type.BLOCK);
            }
        }
        return new HitResult(HitResult.Type.MISS);
    }

    public RandomSource m_213780_() {
        return random;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    protected Collection<Entity> entities() {
        return entities.values();
    }

    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** Posts EntityJoinLevelEvent, then adds the entity. */
    public void addFreshEntity(Entity entity) {
        // Adds the entity whatever the listeners do, where in Forge a canceled join event keeps it
        // out of the level.
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        entities.put(entity.m_20148_(), entity);
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Replaces the block at the position; the old block entity is removed, the new one placed. */
    public void setBlock(BlockPos pos, Block block) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
        if (block == Blocks.AIR) blocks.remove(pos);
        else blocks.put(pos, block);
        BlockEntity blockEntity = block.newBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.setLevel(this);
            blockEntities.put(pos, blockEntity);
        }
    }

    public void setWeather(float rain, float thunder) {
        this.rain = rain;
        this.thunder = thunder;
    }

    /** One tick: game time and every entity's tick count advance. */
    public void tick() {
        gameTime++;
        for (Entity entity : entities.values()) entity.f_19797_++;
    }
}
