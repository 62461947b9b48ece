package net.minecraft.world.entity;

import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for Minecraft's EntityType: an identity whose id lives in ForgeRegistries.ENTITY_TYPES. */
public class EntityType<T extends Entity> {
    @Override
    public String toString() {
        return String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(this));
    }
}
