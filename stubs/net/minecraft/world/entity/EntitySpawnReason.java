// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: only what the mod uses.
package net.minecraft.world.entity;

/** Why an entity is being created. */
public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWN_ITEM_USE,
    MOB_SUMMONED,
    LOAD
}
