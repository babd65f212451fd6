// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory: only what the mod uses.
package net.minecraft.world.entity;

/** The spawn group of an entity type. */
public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
