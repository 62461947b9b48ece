package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Projectile: an entity with an owner, who is forgotten once removed. */
public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Entity m_19749_() {
        return owner == null || owner.m_213877_() ? null : owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }
}
