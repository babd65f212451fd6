// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: only what the mod uses.
package net.minecraft.world.entity;

/** The slots a living entity holds items in. */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
