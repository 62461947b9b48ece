package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** Stand-in for Minecraft's LivingEntity: dies (LivingDeathEvent) before it is removed as killed. */
public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void kill() {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this));
        super.kill();
    }
}
